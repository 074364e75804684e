/*
 * Stores and reads rows of the customers table through Room's SQLite driver API, and adds up each
 * customer's transactions into balances. Three entity adapters hold fixed INSERT, DELETE and
 * UPDATE statements and bind a Customer's fields to numbered positions. The suspend write methods
 * run those adapters, or plain DELETE statements, inside a write transaction via
 * performSuspending. Read methods prepare a statement, bind parameters, step through the rows into
 * Customer or CustomerWithBalance objects, and close the statement in a finally block. Two methods
 * return Flows that rerun their query when the listed tables change. Deletion is tracked in the
 * isDeleted, deletedBy and deletedAt columns, and the queries filter on isDeleted in different
 * ways.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Customer
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Wraps one RoomDatabase. Every method gets its connection from it, and the three adapters are
 * built once per instance and reused on each call.
 */
class CustomerDao_Impl(
  private val __db: RoomDatabase,
) : CustomerDao {
  /**
   * The bind positions must match the column list in the INSERT text, from 1 for id to 12 for
   * lastUpdated. Adding a field to Customer means changing both the column list and the bind calls
   * in step.
   */
  private val insertAdapterOfCustomer: EntityInsertAdapter<Customer> = object : EntityInsertAdapter<Customer>() {
    // nullif(?, 0) turns an id of 0 into NULL, so a new customer built with id 0 gets a key chosen
    // by the database; any other id is inserted as given. With OR ABORT, a constraint clash stops
    // this statement and raises an error instead of replacing the existing row.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `customers` (`id`,`name`,`phone`,`maxDebtLimit`,`manualCategory`,`note`,`isDeleted`,`deletedBy`,`deletedAt`,`createdBy`,`editedBy`,`lastUpdated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Customer) {
      // The Int id is widened to Long for binding, which loses nothing.
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.phone)
      statement.bindLong(4, entity.maxDebtLimit)
      statement.bindText(5, entity.manualCategory)
      statement.bindText(6, entity.note)
      // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below map any
      // nonzero value back to true.
      val _tmp: Int = if (entity.isDeleted) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      // bindText and bindLong take non-null values, so each nullable field is checked first and
      // bound as an explicit NULL when absent.
      val _tmpDeletedBy: String? = entity.deletedBy
      if (_tmpDeletedBy == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpDeletedBy)
      }
      val _tmpDeletedAt: Long? = entity.deletedAt
      if (_tmpDeletedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpDeletedAt)
      }
      // createdBy is non-null in Customer and is bound directly, unlike deletedBy and editedBy
      // around it.
      statement.bindText(10, entity.createdBy)
      val _tmpEditedBy: String? = entity.editedBy
      if (_tmpEditedBy == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpEditedBy)
      }
      statement.bindLong(12, entity.lastUpdated)
    }
  }

  /**
   * Deletes by primary key only. Every other field of the passed Customer is ignored, so a
   * Customer with the right id is enough.
   */
  private val deleteAdapterOfCustomer: EntityDeleteOrUpdateAdapter<Customer> = object : EntityDeleteOrUpdateAdapter<Customer>() {
    protected override fun createQuery(): String = "DELETE FROM `customers` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Customer) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  /**
   * Uses the same twelve bindings as the insert, plus the id again at position 13 for the WHERE
   * clause. SET id = ? writes back the same value. A Customer whose id matches no row changes
   * nothing, and OR ABORT makes a constraint clash raise an error.
   */
  private val updateAdapterOfCustomer: EntityDeleteOrUpdateAdapter<Customer> = object : EntityDeleteOrUpdateAdapter<Customer>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `customers` SET `id` = ?,`name` = ?,`phone` = ?,`maxDebtLimit` = ?,`manualCategory` = ?,`note` = ?,`isDeleted` = ?,`deletedBy` = ?,`deletedAt` = ?,`createdBy` = ?,`editedBy` = ?,`lastUpdated` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Customer) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.phone)
      statement.bindLong(4, entity.maxDebtLimit)
      statement.bindText(5, entity.manualCategory)
      statement.bindText(6, entity.note)
      val _tmp: Int = if (entity.isDeleted) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      val _tmpDeletedBy: String? = entity.deletedBy
      if (_tmpDeletedBy == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpDeletedBy)
      }
      val _tmpDeletedAt: Long? = entity.deletedAt
      if (_tmpDeletedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpDeletedAt)
      }
      statement.bindText(10, entity.createdBy)
      val _tmpEditedBy: String? = entity.editedBy
      if (_tmpEditedBy == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpEditedBy)
      }
      statement.bindLong(12, entity.lastUpdated)
      statement.bindLong(13, entity.id.toLong())
    }
  }

  /**
   * Runs the insert as a write (read-only false) inside a transaction and returns the row id
   * SQLite assigned; when customer.id was 0, that is the newly chosen key.
   */
  public override suspend fun insertCustomer(customer: Customer): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = insertAdapterOfCustomer.insertAndReturnId(_connection, customer)
    _result
  }

  /**
   * Removes the row whose id matches customer.id, inside a write transaction. The row count from
   * handle is discarded, so deleting a customer that is not there raises no error. Keeping the row
   * but flagging it is possible through updateCustomer, whose statement writes isDeleted,
   * deletedBy and deletedAt.
   */
  public override suspend fun deleteCustomer(customer: Customer): Unit = performSuspending(__db, false, true) { _connection ->
    deleteAdapterOfCustomer.handle(_connection, customer)
  }

  /**
   * Overwrites every column of the row with the same id, inside a write transaction. Fields meant
   * to stay unchanged must be carried over from a previously read Customer, or their old values
   * are lost.
   */
  public override suspend fun updateCustomer(customer: Customer): Unit = performSuspending(__db, false, true) { _connection ->
    updateAdapterOfCustomer.handle(_connection, customer)
  }

  /**
   * Emits one entry per customer whose isDeleted is 0, with sums over that customer's transactions
   * limited by activeFiscalYear, sorted by name. The list is recomputed whenever customers or
   * transactions change.
   */
  public override fun getCustomersWithBalance(activeFiscalYear: String): Flow<List<CustomerWithBalance>> {
    // Each of the six CASE expressions repeats the same five-placeholder filter. A transaction
    // that is not deleted counts if the parameter equals either of two catch-all literals, one
    // being 'All', or if its fiscalYear equals the parameter. When the parameter is '1405' or the
    // literal written beside it, transactions with an empty, NULL or matching fiscalYear also
    // count. Any other parameter counts only exact matches, so rows with a NULL fiscalYear drop
    // out.
    val _sql: String = """
        |
        |        SELECT 
        |            c.id, c.name, c.phone, c.maxDebtLimit, c.manualCategory, c.note,
        |            c.createdBy, c.editedBy,
        |            COALESCE(SUM(CASE WHEN t.type = 'DEBT' AND t.isDeleted = 0 AND (? = 'همه' OR ? = 'All' OR t.fiscalYear = ? OR ((? = '۱۴۰۵' OR ? = '1405') AND (t.fiscalYear = '' OR t.fiscalYear IS NULL OR t.fiscalYear = '۱۴۰۵' OR t.fiscalYear = '1405'))) THEN t.amount ELSE 0 END), 0) as totalDebt,
        |            COALESCE(SUM(CASE WHEN t.type = 'SETTLEMENT' AND t.isDeleted = 0 AND (? = 'همه' OR ? = 'All' OR t.fiscalYear = ? OR ((? = '۱۴۰۵' OR ? = '1405') AND (t.fiscalYear = '' OR t.fiscalYear IS NULL OR t.fiscalYear = '۱۴۰۵' OR t.fiscalYear = '1405'))) THEN t.amount ELSE 0 END), 0) as totalSettlement,
        |            (COALESCE(SUM(CASE WHEN t.type = 'DEBT' AND t.isDeleted = 0 AND (? = 'همه' OR ? = 'All' OR t.fiscalYear = ? OR ((? = '۱۴۰۵' OR ? = '1405') AND (t.fiscalYear = '' OR t.fiscalYear IS NULL OR t.fiscalYear = '۱۴۰۵' OR t.fiscalYear = '1405'))) THEN t.amount ELSE 0 END), 0) - COALESCE(SUM(CASE WHEN t.type = 'SETTLEMENT' AND t.isDeleted = 0 AND (? = 'همه' OR ? = 'All' OR t.fiscalYear = ? OR ((? = '۱۴۰۵' OR ? = '1405') AND (t.fiscalYear = '' OR t.fiscalYear IS NULL OR t.fiscalYear = '۱۴۰۵' OR t.fiscalYear = '1405'))) THEN t.amount ELSE 0 END), 0)) as balance,
        |            MAX(CASE WHEN t.isDeleted = 0 AND (? = 'همه' OR ? = 'All' OR t.fiscalYear = ? OR ((? = '۱۴۰۵' OR ? = '1405') AND (t.fiscalYear = '' OR t.fiscalYear IS NULL OR t.fiscalYear = '۱۴۰۵' OR t.fiscalYear = '1405'))) THEN t.timestamp ELSE NULL END) as lastTransactionTimestamp,
        |            MAX(CASE WHEN t.type = 'SETTLEMENT' AND t.isDeleted = 0 AND (? = 'همه' OR ? = 'All' OR t.fiscalYear = ? OR ((? = '۱۴۰۵' OR ? = '1405') AND (t.fiscalYear = '' OR t.fiscalYear IS NULL OR t.fiscalYear = '۱۴۰۵' OR t.fiscalYear = '1405'))) THEN t.timestamp ELSE NULL END) as lastSettlementTimestamp
        |        FROM customers c
        |        LEFT JOIN transactions t ON c.id = t.customerId
        |        WHERE c.isDeleted = 0
        |        GROUP BY c.id
        |        ORDER BY c.name ASC
        |    
        """.trimMargin()
    // With inTransaction false, createFlow reruns this block each time the customers or
    // transactions table is invalidated. Removing "transactions" from the array would leave
    // balances stale after a transaction is added.
    return createFlow(__db, false, arrayOf("customers", "transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The binds walk positions 1 to 30, matching the 30 placeholders in the SQL text. If a CASE
      // expression is added or removed, the number of binds must change with it, because a
      // placeholder left unbound is NULL in SQLite and every comparison with it fails.
      var _argIndex: Int = 1
      try {
        // All 30 placeholders take the same fiscal year
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 2
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 3
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 4
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 5
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 6
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 7
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 8
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 9
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 10
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 11
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 12
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 13
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 14
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 15
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 16
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 17
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 18
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 19
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 20
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 21
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 22
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 23
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 24
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 25
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 26
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 27
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 28
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 29
        _stmt.bindText(_argIndex, activeFiscalYear)
        _argIndex = 30
        _stmt.bindText(_argIndex, activeFiscalYear)
        // Positions are fixed by the SELECT order, from id at 0 to lastSettlementTimestamp at 12,
        // and are not looked up by name. Reordering or adding selected columns must shift these
        // numbers.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfPhone: Int = 2
        val _columnIndexOfMaxDebtLimit: Int = 3
        val _columnIndexOfManualCategory: Int = 4
        val _columnIndexOfNote: Int = 5
        val _columnIndexOfCreatedBy: Int = 6
        val _columnIndexOfEditedBy: Int = 7
        val _columnIndexOfTotalDebt: Int = 8
        val _columnIndexOfTotalSettlement: Int = 9
        val _columnIndexOfBalance: Int = 10
        val _columnIndexOfLastTransactionTimestamp: Int = 11
        val _columnIndexOfLastSettlementTimestamp: Int = 12
        val _result: MutableList<CustomerWithBalance> = mutableListOf()
        // GROUP BY c.id collapses all of a customer's joined transactions into one row. The LEFT
        // JOIN keeps customers with no transactions: their CASE values are 0, so both totals and
        // the balance are 0 and both timestamps are NULL.
        while (_stmt.step()) {
          val _item: CustomerWithBalance
          val _tmpId: Int
          // The stored integer is read as Long and narrowed to Int to fit the id field.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpMaxDebtLimit: Long
          _tmpMaxDebtLimit = _stmt.getLong(_columnIndexOfMaxDebtLimit)
          val _tmpManualCategory: String
          _tmpManualCategory = _stmt.getText(_columnIndexOfManualCategory)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          // Only editedBy and the two timestamps can be NULL in this result. The other text
          // columns are read with getText as non-null.
          val _tmpEditedBy: String?
          if (_stmt.isNull(_columnIndexOfEditedBy)) {
            _tmpEditedBy = null
          } else {
            _tmpEditedBy = _stmt.getText(_columnIndexOfEditedBy)
          }
          val _tmpTotalDebt: Long
          _tmpTotalDebt = _stmt.getLong(_columnIndexOfTotalDebt)
          val _tmpTotalSettlement: Long
          _tmpTotalSettlement = _stmt.getLong(_columnIndexOfTotalSettlement)
          val _tmpBalance: Long
          // The balance comes from the SQL, not from Kotlin. Both totals use the same filtered
          // rows, so for example debts of 500 and 300 with one settlement of 200 give 800, 200 and
          // a balance of 600. A transaction with isDeleted 1 adds nothing to any of them.
          _tmpBalance = _stmt.getLong(_columnIndexOfBalance)
          // MAX over only NULLs yields NULL, so this stays null when no transaction passes the
          // filter.
          val _tmpLastTransactionTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfLastTransactionTimestamp)) {
            _tmpLastTransactionTimestamp = null
          } else {
            _tmpLastTransactionTimestamp = _stmt.getLong(_columnIndexOfLastTransactionTimestamp)
          }
          // Only SETTLEMENT rows feed this maximum, so it can be null while
          // lastTransactionTimestamp is set.
          val _tmpLastSettlementTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfLastSettlementTimestamp)) {
            _tmpLastSettlementTimestamp = null
          } else {
            _tmpLastSettlementTimestamp = _stmt.getLong(_columnIndexOfLastSettlementTimestamp)
          }
          // The constructor takes arguments in a different order from the columns: createdBy and
          // editedBy come last here, so these positions must follow CustomerWithBalance's
          // parameter order.
          _item =
              CustomerWithBalance(_tmpId,_tmpName,_tmpPhone,_tmpMaxDebtLimit,_tmpManualCategory,_tmpNote,_tmpTotalDebt,_tmpTotalSettlement,_tmpBalance,_tmpLastTransactionTimestamp,_tmpLastSettlementTimestamp,_tmpCreatedBy,_tmpEditedBy)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if a bind or read throws. Each Flow rerun
        // prepares a new statement.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by id on a read-only connection without a transaction. It does not filter on
   * isDeleted, so a flagged customer is still returned, and an id with no row gives null.
   */
  public override suspend fun getCustomerById(id: Int): Customer? {
    val _sql: String = "SELECT * FROM customers WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id.toLong())
        // SELECT * returns columns in the table's own order, so indexes are resolved by name. A
        // missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfMaxDebtLimit: Int = getColumnIndexOrThrow(_stmt, "maxDebtLimit")
        val _columnIndexOfManualCategory: Int = getColumnIndexOrThrow(_stmt, "manualCategory")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfEditedBy: Int = getColumnIndexOrThrow(_stmt, "editedBy")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: Customer?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpMaxDebtLimit: Long
          _tmpMaxDebtLimit = _stmt.getLong(_columnIndexOfMaxDebtLimit)
          val _tmpManualCategory: String
          _tmpManualCategory = _stmt.getText(_columnIndexOfManualCategory)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          val _tmpIsDeleted: Boolean
          // Any nonzero stored value counts as deleted, the inverse of the 1/0 binding in the
          // adapters.
          _tmpIsDeleted = _tmp != 0
          val _tmpDeletedBy: String?
          if (_stmt.isNull(_columnIndexOfDeletedBy)) {
            _tmpDeletedBy = null
          } else {
            _tmpDeletedBy = _stmt.getText(_columnIndexOfDeletedBy)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpEditedBy: String?
          if (_stmt.isNull(_columnIndexOfEditedBy)) {
            _tmpEditedBy = null
          } else {
            _tmpEditedBy = _stmt.getText(_columnIndexOfEditedBy)
          }
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _result =
              Customer(_tmpId,_tmpName,_tmpPhone,_tmpMaxDebtLimit,_tmpManualCategory,_tmpNote,_tmpIsDeleted,_tmpDeletedBy,_tmpDeletedAt,_tmpCreatedBy,_tmpEditedBy,_tmpLastUpdated)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns customers whose isDeleted is 0 as a one-shot list, not a Flow, so later changes are
   * not reflected. With no ORDER BY, the row order is whatever SQLite produces.
   */
  public override suspend fun getAllCustomersDirect(): List<Customer> {
    val _sql: String = "SELECT * FROM customers WHERE isDeleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfMaxDebtLimit: Int = getColumnIndexOrThrow(_stmt, "maxDebtLimit")
        val _columnIndexOfManualCategory: Int = getColumnIndexOrThrow(_stmt, "manualCategory")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfEditedBy: Int = getColumnIndexOrThrow(_stmt, "editedBy")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<Customer> = mutableListOf()
        while (_stmt.step()) {
          val _item: Customer
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpMaxDebtLimit: Long
          _tmpMaxDebtLimit = _stmt.getLong(_columnIndexOfMaxDebtLimit)
          val _tmpManualCategory: String
          _tmpManualCategory = _stmt.getText(_columnIndexOfManualCategory)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          val _tmpIsDeleted: Boolean
          _tmpIsDeleted = _tmp != 0
          val _tmpDeletedBy: String?
          if (_stmt.isNull(_columnIndexOfDeletedBy)) {
            _tmpDeletedBy = null
          } else {
            _tmpDeletedBy = _stmt.getText(_columnIndexOfDeletedBy)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpEditedBy: String?
          if (_stmt.isNull(_columnIndexOfEditedBy)) {
            _tmpEditedBy = null
          } else {
            _tmpEditedBy = _stmt.getText(_columnIndexOfEditedBy)
          }
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item =
              Customer(_tmpId,_tmpName,_tmpPhone,_tmpMaxDebtLimit,_tmpManualCategory,_tmpNote,_tmpIsDeleted,_tmpDeletedBy,_tmpDeletedAt,_tmpCreatedBy,_tmpEditedBy,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row, including flagged ones, as a one-shot read with no ordering. It is the only
   * list query here with no isDeleted condition.
   */
  public override suspend fun getAllCustomersUnfiltered(): List<Customer> {
    val _sql: String = "SELECT * FROM customers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfMaxDebtLimit: Int = getColumnIndexOrThrow(_stmt, "maxDebtLimit")
        val _columnIndexOfManualCategory: Int = getColumnIndexOrThrow(_stmt, "manualCategory")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfEditedBy: Int = getColumnIndexOrThrow(_stmt, "editedBy")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<Customer> = mutableListOf()
        while (_stmt.step()) {
          val _item: Customer
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpMaxDebtLimit: Long
          _tmpMaxDebtLimit = _stmt.getLong(_columnIndexOfMaxDebtLimit)
          val _tmpManualCategory: String
          _tmpManualCategory = _stmt.getText(_columnIndexOfManualCategory)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          val _tmpIsDeleted: Boolean
          _tmpIsDeleted = _tmp != 0
          val _tmpDeletedBy: String?
          if (_stmt.isNull(_columnIndexOfDeletedBy)) {
            _tmpDeletedBy = null
          } else {
            _tmpDeletedBy = _stmt.getText(_columnIndexOfDeletedBy)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpEditedBy: String?
          if (_stmt.isNull(_columnIndexOfEditedBy)) {
            _tmpEditedBy = null
          } else {
            _tmpEditedBy = _stmt.getText(_columnIndexOfEditedBy)
          }
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item =
              Customer(_tmpId,_tmpName,_tmpPhone,_tmpMaxDebtLimit,_tmpManualCategory,_tmpNote,_tmpIsDeleted,_tmpDeletedBy,_tmpDeletedAt,_tmpCreatedBy,_tmpEditedBy,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits customers with isDeleted equal to 1, newest deletedAt first. SQLite sorts NULL as the
   * smallest value, so flagged rows with a NULL deletedAt come last. Only the customers table is
   * observed.
   */
  public override fun getDeletedCustomers(): Flow<List<Customer>> {
    val _sql: String = "SELECT * FROM customers WHERE isDeleted = 1 ORDER BY deletedAt DESC"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfMaxDebtLimit: Int = getColumnIndexOrThrow(_stmt, "maxDebtLimit")
        val _columnIndexOfManualCategory: Int = getColumnIndexOrThrow(_stmt, "manualCategory")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfEditedBy: Int = getColumnIndexOrThrow(_stmt, "editedBy")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<Customer> = mutableListOf()
        while (_stmt.step()) {
          val _item: Customer
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpMaxDebtLimit: Long
          _tmpMaxDebtLimit = _stmt.getLong(_columnIndexOfMaxDebtLimit)
          val _tmpManualCategory: String
          _tmpManualCategory = _stmt.getText(_columnIndexOfManualCategory)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          val _tmpIsDeleted: Boolean
          _tmpIsDeleted = _tmp != 0
          val _tmpDeletedBy: String?
          if (_stmt.isNull(_columnIndexOfDeletedBy)) {
            _tmpDeletedBy = null
          } else {
            _tmpDeletedBy = _stmt.getText(_columnIndexOfDeletedBy)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpEditedBy: String?
          if (_stmt.isNull(_columnIndexOfEditedBy)) {
            _tmpEditedBy = null
          } else {
            _tmpEditedBy = _stmt.getText(_columnIndexOfEditedBy)
          }
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item =
              Customer(_tmpId,_tmpName,_tmpPhone,_tmpMaxDebtLimit,_tmpManualCategory,_tmpNote,_tmpIsDeleted,_tmpDeletedBy,_tmpDeletedAt,_tmpCreatedBy,_tmpEditedBy,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id inside a write transaction. step() runs the DELETE once, and an
   * id with no row is not an error.
   */
  public override suspend fun deleteCustomerById(id: Int): Unit {
    val _sql: String = "DELETE FROM customers WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every customer row, flagged or not, with one statement inside a write transaction. It
   * has no WHERE clause, so nothing limits its reach.
   */
  public override suspend fun deleteAllCustomers(): Unit {
    val _sql: String = "DELETE FROM customers"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no type converters: every field is bound with bindLong or bindText directly, and the
     * Boolean flag is converted inline to 1 or 0.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
