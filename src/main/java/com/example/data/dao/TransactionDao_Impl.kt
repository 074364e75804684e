package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Transaction
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room-backed implementation of TransactionDao. Writes run in a write transaction; one-shot reads
 * run read-only without a transaction, and Flow reads re-run when `transactions` changes.
 */
class TransactionDao_Impl(
  private val __db: RoomDatabase,
) : TransactionDao {
  private val insertAdapterOfTransaction: EntityInsertAdapter<Transaction> = object : EntityInsertAdapter<Transaction>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh id. Any other id is
    // inserted as given and OR REPLACE replaces the row that has it: sync and restore re-insert
    // rows whose id already exists.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `transactions` (`id`,`customerId`,`type`,`amount`,`description`,`timestamp`,`jalaliDate`,`jalaliTime`,`isDeleted`,`deletedBy`,`deletedAt`,`createdBy`,`editedBy`,`fiscalYear`,`lastUpdated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Transaction) {
      bindTransaction(statement, entity)
    }
  }

  /**
   * Rewrites every column of the row whose id matches; a missing id changes nothing.
   */
  private val updateAdapterOfTransaction: EntityDeleteOrUpdateAdapter<Transaction> = object : EntityDeleteOrUpdateAdapter<Transaction>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `transactions` SET `id` = ?,`customerId` = ?,`type` = ?,`amount` = ?,`description` = ?,`timestamp` = ?,`jalaliDate` = ?,`jalaliTime` = ?,`isDeleted` = ?,`deletedBy` = ?,`deletedAt` = ?,`createdBy` = ?,`editedBy` = ?,`fiscalYear` = ?,`lastUpdated` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Transaction) {
      bindTransaction(statement, entity)
      // The WHERE placeholder comes 16th, after the 15 SET values.
      statement.bindLong(16, entity.id.toLong())
    }
  }

  public override suspend fun insertTransaction(transaction: Transaction): Long = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfTransaction.insertAndReturnId(_connection, transaction)
  }

  public override suspend fun updateTransaction(transaction: Transaction): Unit = performSuspending(__db, false, true) { _connection ->
    updateAdapterOfTransaction.handle(_connection, transaction)
  }

  public override suspend fun getTransactionById(id: Int): Transaction? = performSuspending(__db, true, false) { _connection ->
    queryTransactions(_connection, "SELECT * FROM transactions WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, id.toLong())
    }.firstOrNull()
  }

  /**
   * Hard delete by id, whether or not the row is soft-deleted. An unknown id deletes nothing.
   */
  public override suspend fun deleteTransactionById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM transactions WHERE id = ?")
    try {
      _stmt.bindLong(1, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun getAllTransactions(fiscalYear: String): Flow<List<Transaction>> {
    val _sql: String = "SELECT * FROM transactions WHERE isDeleted = 0 AND $IN_FISCAL_YEAR ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      queryTransactions(_connection, _sql) { _stmt -> bindFiscalYear(_stmt, 1, fiscalYear) }
    }
  }

  public override fun getTransactionsForCustomer(customerId: Int, fiscalYear: String): Flow<List<Transaction>> {
    val _sql: String = "SELECT * FROM transactions WHERE customerId = ? AND isDeleted = 0 AND $IN_FISCAL_YEAR ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      queryTransactions(_connection, _sql) { _stmt ->
        _stmt.bindLong(1, customerId.toLong())
        bindFiscalYear(_stmt, 2, fiscalYear)
      }
    }
  }

  /**
   * In DESC order SQLite places NULL deletedAt values last.
   */
  public override fun getDeletedTransactions(): Flow<List<Transaction>> = createFlow(__db, false, arrayOf("transactions")) { _connection ->
    queryTransactions(_connection, DELETED_SQL)
  }

  public override suspend fun getDeletedTransactionsDirect(): List<Transaction> = performSuspending(__db, true, false) { _connection ->
    queryTransactions(_connection, DELETED_SQL)
  }

  /**
   * Counts every row of the customer, soft-deleted ones and all fiscal years included.
   */
  public override suspend fun getTransactionCountForCustomer(customerId: Int): Int = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM transactions WHERE customerId = ?")
    try {
      _stmt.bindLong(1, customerId.toLong())
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns every row, including soft-deleted ones, in no particular order.
   */
  public override suspend fun getAllTransactionsUnfiltered(): List<Transaction> = performSuspending(__db, true, false) { _connection ->
    queryTransactions(_connection, "SELECT * FROM transactions")
  }

  public override suspend fun deleteAllTransactions(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM transactions")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds slots 1 to 15 in column order, as both the insert and the update list them.
   */
  private fun bindTransaction(statement: SQLiteStatement, entity: Transaction) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.customerId.toLong())
    statement.bindText(3, entity.type)
    statement.bindLong(4, entity.amount)
    statement.bindText(5, entity.description)
    statement.bindLong(6, entity.timestamp)
    statement.bindText(7, entity.jalaliDate)
    statement.bindText(8, entity.jalaliTime)
    statement.bindLong(9, if (entity.isDeleted) 1L else 0L)
    val _tmpDeletedBy: String? = entity.deletedBy
    if (_tmpDeletedBy == null) statement.bindNull(10) else statement.bindText(10, _tmpDeletedBy)
    val _tmpDeletedAt: Long? = entity.deletedAt
    if (_tmpDeletedAt == null) statement.bindNull(11) else statement.bindLong(11, _tmpDeletedAt)
    statement.bindText(12, entity.createdBy)
    val _tmpEditedBy: String? = entity.editedBy
    if (_tmpEditedBy == null) statement.bindNull(13) else statement.bindText(13, _tmpEditedBy)
    statement.bindText(14, entity.fiscalYear)
    statement.bindLong(15, entity.lastUpdated)
  }

  /**
   * The fiscal-year rule has five placeholders, all taking the same year, from [first] on.
   */
  private fun bindFiscalYear(statement: SQLiteStatement, first: Int, fiscalYear: String) {
    for (_argIndex in first until first + 5) {
      statement.bindText(_argIndex, fiscalYear)
    }
  }

  /**
   * Runs a SELECT * over transactions and maps every row; [bind] fills the placeholders.
   */
  private fun queryTransactions(_connection: SQLiteConnection, _sql: String, bind: (SQLiteStatement) -> Unit = {}): List<Transaction> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      val _columns = TransactionColumns(_stmt)
      val _result: MutableList<Transaction> = mutableListOf()
      while (_stmt.step()) {
        _result.add(readTransaction(_stmt, _columns))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Column indexes looked up by name once per query, since SELECT * returns columns in
   * table-schema order. A missing column throws before any row is read.
   */
  private class TransactionColumns(_stmt: SQLiteStatement) {
    val id: Int = getColumnIndexOrThrow(_stmt, "id")
    val customerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
    val type: Int = getColumnIndexOrThrow(_stmt, "type")
    val amount: Int = getColumnIndexOrThrow(_stmt, "amount")
    val description: Int = getColumnIndexOrThrow(_stmt, "description")
    val timestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val jalaliDate: Int = getColumnIndexOrThrow(_stmt, "jalaliDate")
    val jalaliTime: Int = getColumnIndexOrThrow(_stmt, "jalaliTime")
    val isDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
    val deletedBy: Int = getColumnIndexOrThrow(_stmt, "deletedBy")
    val deletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
    val createdBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
    val editedBy: Int = getColumnIndexOrThrow(_stmt, "editedBy")
    val fiscalYear: Int = getColumnIndexOrThrow(_stmt, "fiscalYear")
    val lastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
  }

  /**
   * Builds the Transaction of the current row. Any nonzero isDeleted counts as true.
   */
  private fun readTransaction(_stmt: SQLiteStatement, c: TransactionColumns): Transaction = Transaction(
    id = _stmt.getLong(c.id).toInt(),
    customerId = _stmt.getLong(c.customerId).toInt(),
    type = _stmt.getText(c.type),
    amount = _stmt.getLong(c.amount),
    description = _stmt.getText(c.description),
    timestamp = _stmt.getLong(c.timestamp),
    jalaliDate = _stmt.getText(c.jalaliDate),
    jalaliTime = _stmt.getText(c.jalaliTime),
    isDeleted = _stmt.getLong(c.isDeleted) != 0L,
    deletedBy = if (_stmt.isNull(c.deletedBy)) null else _stmt.getText(c.deletedBy),
    deletedAt = if (_stmt.isNull(c.deletedAt)) null else _stmt.getLong(c.deletedAt),
    createdBy = _stmt.getText(c.createdBy),
    editedBy = if (_stmt.isNull(c.editedBy)) null else _stmt.getText(c.editedBy),
    fiscalYear = _stmt.getText(c.fiscalYear),
    lastUpdated = _stmt.getLong(c.lastUpdated),
  )

  public companion object {
    private const val DELETED_SQL: String = "SELECT * FROM transactions WHERE isDeleted = 1 ORDER BY deletedAt DESC"

    /**
     * The fiscal-year rule of CustomerDao_Impl's balance query: 'همه' or 'All' takes every year,
     * and year 1405 also takes rows without a year.
     */
    private const val IN_FISCAL_YEAR: String = "(? = 'همه' OR ? = 'All' OR fiscalYear = ? OR ((? = '۱۴۰۵' OR ? = '1405') AND (fiscalYear = '' OR fiscalYear IS NULL OR fiscalYear = '۱۴۰۵' OR fiscalYear = '1405')))"

    /**
     * This DAO uses no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
