/*
 * Maps User objects to rows of the users table in SQLite through Room, and maps rows back to User
 * objects. Writes go through three adapter objects built once in init. Inserts replace rows on
 * conflict, updates abort on conflict, and deletes match by id alone. Each write runs through
 * performSuspending inside a write transaction. Reads prepare a SELECT, look up each column index
 * by name, step through the rows, turn 0/1 integers back into Booleans and build User objects by
 * position, closing the statement in a finally block. getAllUsers wraps that read in a Flow that
 * runs the query again when the users table changes, while the other reads run once; all of them
 * share the one RoomDatabase passed to the constructor.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements UserDao against one RoomDatabase. The constructor only stores that database and
 * builds the three write adapters, so no SQL runs until a DAO method is called.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  /**
   * Source of connections for every method here. Each call to performSuspending or createFlow
   * takes a connection from it for the length of one block.
   */
  private val __db: RoomDatabase

  /**
   * Writes all 22 columns with INSERT OR REPLACE. An id of 0 becomes NULL through nullif, so
   * SQLite assigns a fresh id and a new User can be built with id 0. Any other id is stored as
   * given, and a row that already has it (or conflicts on any other unique column) is deleted
   * first, so the new row takes its place.
   */
  private val __insertAdapterOfUser: EntityInsertAdapter<User>

  /**
   * Deletes by id alone. Only entity.id is bound, so every other field of the User passed in is
   * ignored, and a User whose id has no row deletes nothing and raises no error.
   */
  private val __deleteAdapterOfUser: EntityDeleteOrUpdateAdapter<User>

  /**
   * Rewrites every column of the row whose id matches entity.id, using UPDATE OR ABORT. A
   * constraint conflict makes the statement fail with an error instead of replacing another row,
   * which differs from the insert adapter's REPLACE behaviour.
   */
  private val __updateAdapterOfUser: EntityDeleteOrUpdateAdapter<User>
  /**
   * Each adapter holds only its SQL text and binding code. It receives a connection on each call
   * from the method that uses it, so the adapters keep no connection between calls.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfUser = object : EntityInsertAdapter<User>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `users` (`id`,`username`,`password`,`role`,`canManageSettings`,`canRegisterTx`,`canEditDeleteTx`,`canManageCustomers`,`canViewReports`,`canManagePricing`,`canCreateProduct`,`canViewPricing`,`preferredFiscalYear`,`canAccessStoreSettings`,`canAccessFiscalSettings`,`canAccessOfflineBackup`,`canAccessOnlineSync`,`canAccessCpanelGuide`,`canAccessTrashBin`,`canAccessUsersSettings`,`canManageBulkPricing`,`isBiometricEnabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds slots 1 to 22 in column order. The id is bound as the entity holds it; an id of 0
      // becomes NULL through nullif in the statement above and gets a fresh id, and a known id
      // replaces its row.
      protected override fun bind(statement: SQLiteStatement, entity: User) {
        statement.bindLong(1, entity.id.toLong())
        // bindText takes a non-null String, so this adapter never writes NULL to username,
        // password or role; each is stored exactly as the entity holds it.
        statement.bindText(2, entity.username)
        statement.bindText(3, entity.password)
        statement.bindText(4, entity.role)
        // Each Boolean flag is stored as the integer 1 or 0. The read methods turn any nonzero
        // value back into true, so a flag written here reads back unchanged.
        val _tmp: Int = if (entity.canManageSettings) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.canRegisterTx) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.canEditDeleteTx) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.canManageCustomers) 1 else 0
        statement.bindLong(8, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.canViewReports) 1 else 0
        statement.bindLong(9, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.canManagePricing) 1 else 0
        statement.bindLong(10, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.canCreateProduct) 1 else 0
        statement.bindLong(11, _tmp_6.toLong())
        val _tmp_7: Int = if (entity.canViewPricing) 1 else 0
        statement.bindLong(12, _tmp_7.toLong())
        // preferredFiscalYear is bound as text at slot 13, between the flag slots. Slot numbers
        // must keep following the column list in the SQL, because two flags swapped by slot would
        // still bind without error and land in each other's columns.
        statement.bindText(13, entity.preferredFiscalYear)
        val _tmp_8: Int = if (entity.canAccessStoreSettings) 1 else 0
        statement.bindLong(14, _tmp_8.toLong())
        val _tmp_9: Int = if (entity.canAccessFiscalSettings) 1 else 0
        statement.bindLong(15, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.canAccessOfflineBackup) 1 else 0
        statement.bindLong(16, _tmp_10.toLong())
        val _tmp_11: Int = if (entity.canAccessOnlineSync) 1 else 0
        statement.bindLong(17, _tmp_11.toLong())
        val _tmp_12: Int = if (entity.canAccessCpanelGuide) 1 else 0
        statement.bindLong(18, _tmp_12.toLong())
        val _tmp_13: Int = if (entity.canAccessTrashBin) 1 else 0
        statement.bindLong(19, _tmp_13.toLong())
        val _tmp_14: Int = if (entity.canAccessUsersSettings) 1 else 0
        statement.bindLong(20, _tmp_14.toLong())
        val _tmp_15: Int = if (entity.canManageBulkPricing) 1 else 0
        statement.bindLong(21, _tmp_15.toLong())
        val _tmp_16: Int = if (entity.isBiometricEnabled) 1 else 0
        statement.bindLong(22, _tmp_16.toLong())
      }
    }
    this.__deleteAdapterOfUser = object : EntityDeleteOrUpdateAdapter<User>() {
      // With id 7 this runs DELETE FROM users WHERE id = 7. A new User built with id 0 matches no
      // row added through the insert adapter, because that adapter swaps 0 for a fresh id.
      protected override fun createQuery(): String = "DELETE FROM `users` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: User) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    this.__updateAdapterOfUser = object : EntityDeleteOrUpdateAdapter<User>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `users` SET `id` = ?,`username` = ?,`password` = ?,`role` = ?,`canManageSettings` = ?,`canRegisterTx` = ?,`canEditDeleteTx` = ?,`canManageCustomers` = ?,`canViewReports` = ?,`canManagePricing` = ?,`canCreateProduct` = ?,`canViewPricing` = ?,`preferredFiscalYear` = ?,`canAccessStoreSettings` = ?,`canAccessFiscalSettings` = ?,`canAccessOfflineBackup` = ?,`canAccessOnlineSync` = ?,`canAccessCpanelGuide` = ?,`canAccessTrashBin` = ?,`canAccessUsersSettings` = ?,`canManageBulkPricing` = ?,`isBiometricEnabled` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: User) {
        // Slot 1 sets id to entity.id and slot 23 selects the row by the same value, so an update
        // never changes a row's id. For id 7 it runs SET id = 7 … WHERE id = 7.
        statement.bindLong(1, entity.id.toLong())
        // Slots 2 to 22 repeat the insert adapter's order and Boolean conversions. A column added
        // to one statement needs the same slot and conversion in the other.
        statement.bindText(2, entity.username)
        statement.bindText(3, entity.password)
        statement.bindText(4, entity.role)
        val _tmp: Int = if (entity.canManageSettings) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.canRegisterTx) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.canEditDeleteTx) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.canManageCustomers) 1 else 0
        statement.bindLong(8, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.canViewReports) 1 else 0
        statement.bindLong(9, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.canManagePricing) 1 else 0
        statement.bindLong(10, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.canCreateProduct) 1 else 0
        statement.bindLong(11, _tmp_6.toLong())
        val _tmp_7: Int = if (entity.canViewPricing) 1 else 0
        statement.bindLong(12, _tmp_7.toLong())
        statement.bindText(13, entity.preferredFiscalYear)
        val _tmp_8: Int = if (entity.canAccessStoreSettings) 1 else 0
        statement.bindLong(14, _tmp_8.toLong())
        val _tmp_9: Int = if (entity.canAccessFiscalSettings) 1 else 0
        statement.bindLong(15, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.canAccessOfflineBackup) 1 else 0
        statement.bindLong(16, _tmp_10.toLong())
        val _tmp_11: Int = if (entity.canAccessOnlineSync) 1 else 0
        statement.bindLong(17, _tmp_11.toLong())
        val _tmp_12: Int = if (entity.canAccessCpanelGuide) 1 else 0
        statement.bindLong(18, _tmp_12.toLong())
        val _tmp_13: Int = if (entity.canAccessTrashBin) 1 else 0
        statement.bindLong(19, _tmp_13.toLong())
        val _tmp_14: Int = if (entity.canAccessUsersSettings) 1 else 0
        statement.bindLong(20, _tmp_14.toLong())
        val _tmp_15: Int = if (entity.canManageBulkPricing) 1 else 0
        statement.bindLong(21, _tmp_15.toLong())
        val _tmp_16: Int = if (entity.isBiometricEnabled) 1 else 0
        statement.bindLong(22, _tmp_16.toLong())
        // Fills the WHERE placeholder. If no row has this id, the statement changes nothing and
        // handle completes without an error.
        statement.bindLong(23, entity.id.toLong())
      }
    }
  }

  /**
   * Runs the insert inside a write transaction and returns the row id that SQLite reports for the
   * inserted row. When REPLACE first deletes a conflicting row, the returned id belongs to the new
   * row.
   */
  public override suspend fun insertUser(user: User): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfUser.insertAndReturnId(_connection, user)
    _result
  }

  /**
   * Deletes inside a write transaction. The affected-row count from handle is not returned, so
   * callers cannot tell whether a row was actually removed.
   */
  public override suspend fun deleteUser(user: User) {
    performSuspending(__db, false, true) { _connection ->
      __deleteAdapterOfUser.handle(_connection, user)
    }
  }

  /**
   * Applies the update adapter inside a write transaction. As with deleteUser, callers get no
   * signal when no row had the user's id, while a constraint conflict surfaces as an exception
   * from the ABORT statement.
   */
  public override suspend fun updateUser(user: User) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfUser.handle(_connection, user)
    }
  }

  /**
   * Returns a Flow of the whole table sorted by username. The block below runs on first collection
   * and again after Room sees a change to the users table, and each run produces a fresh list.
   */
  public override fun getAllUsers(): Flow<List<User>> {
    // Ascending order uses the username column's collation. Under SQLite's default binary
    // collation uppercase letters sort first, so 'Zoe' comes before 'adam'.
    val _sql: String = "SELECT * FROM users ORDER BY username ASC"
    // The false argument runs the read outside a transaction. The array names the tables whose
    // changes trigger the query again.
    return createFlow(__db, false, arrayOf("users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are found by name from the result set, so the physical column order of
        // users does not matter. A missing or renamed column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfCanManageSettings: Int = getColumnIndexOrThrow(_stmt, "canManageSettings")
        val _columnIndexOfCanRegisterTx: Int = getColumnIndexOrThrow(_stmt, "canRegisterTx")
        val _columnIndexOfCanEditDeleteTx: Int = getColumnIndexOrThrow(_stmt, "canEditDeleteTx")
        val _columnIndexOfCanManageCustomers: Int = getColumnIndexOrThrow(_stmt, "canManageCustomers")
        val _columnIndexOfCanViewReports: Int = getColumnIndexOrThrow(_stmt, "canViewReports")
        val _columnIndexOfCanManagePricing: Int = getColumnIndexOrThrow(_stmt, "canManagePricing")
        val _columnIndexOfCanCreateProduct: Int = getColumnIndexOrThrow(_stmt, "canCreateProduct")
        val _columnIndexOfCanViewPricing: Int = getColumnIndexOrThrow(_stmt, "canViewPricing")
        val _columnIndexOfPreferredFiscalYear: Int = getColumnIndexOrThrow(_stmt,
            "preferredFiscalYear")
        val _columnIndexOfCanAccessStoreSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessStoreSettings")
        val _columnIndexOfCanAccessFiscalSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessFiscalSettings")
        val _columnIndexOfCanAccessOfflineBackup: Int = getColumnIndexOrThrow(_stmt,
            "canAccessOfflineBackup")
        val _columnIndexOfCanAccessOnlineSync: Int = getColumnIndexOrThrow(_stmt,
            "canAccessOnlineSync")
        val _columnIndexOfCanAccessCpanelGuide: Int = getColumnIndexOrThrow(_stmt,
            "canAccessCpanelGuide")
        val _columnIndexOfCanAccessTrashBin: Int = getColumnIndexOrThrow(_stmt, "canAccessTrashBin")
        val _columnIndexOfCanAccessUsersSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessUsersSettings")
        val _columnIndexOfCanManageBulkPricing: Int = getColumnIndexOrThrow(_stmt,
            "canManageBulkPricing")
        val _columnIndexOfIsBiometricEnabled: Int = getColumnIndexOrThrow(_stmt,
            "isBiometricEnabled")
        // Starts empty, so an empty table emits an empty list rather than null.
        val _result: MutableList<User> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: User
          val _tmpId: Int
          // SQLite integers are 64-bit, and toInt keeps only the low 32 bits. A stored 2147483648
          // would therefore read as -2147483648.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpCanManageSettings: Boolean
          val _tmp: Int
          // A flag reads as true for any nonzero value. A stored 1 gives true, 0 gives false, and
          // any other integer such as 2 also gives true.
          _tmp = _stmt.getLong(_columnIndexOfCanManageSettings).toInt()
          _tmpCanManageSettings = _tmp != 0
          val _tmpCanRegisterTx: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCanRegisterTx).toInt()
          _tmpCanRegisterTx = _tmp_1 != 0
          val _tmpCanEditDeleteTx: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCanEditDeleteTx).toInt()
          _tmpCanEditDeleteTx = _tmp_2 != 0
          val _tmpCanManageCustomers: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfCanManageCustomers).toInt()
          _tmpCanManageCustomers = _tmp_3 != 0
          val _tmpCanViewReports: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfCanViewReports).toInt()
          _tmpCanViewReports = _tmp_4 != 0
          val _tmpCanManagePricing: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfCanManagePricing).toInt()
          _tmpCanManagePricing = _tmp_5 != 0
          val _tmpCanCreateProduct: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfCanCreateProduct).toInt()
          _tmpCanCreateProduct = _tmp_6 != 0
          val _tmpCanViewPricing: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfCanViewPricing).toInt()
          _tmpCanViewPricing = _tmp_7 != 0
          val _tmpPreferredFiscalYear: String
          _tmpPreferredFiscalYear = _stmt.getText(_columnIndexOfPreferredFiscalYear)
          val _tmpCanAccessStoreSettings: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfCanAccessStoreSettings).toInt()
          _tmpCanAccessStoreSettings = _tmp_8 != 0
          val _tmpCanAccessFiscalSettings: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfCanAccessFiscalSettings).toInt()
          _tmpCanAccessFiscalSettings = _tmp_9 != 0
          val _tmpCanAccessOfflineBackup: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfCanAccessOfflineBackup).toInt()
          _tmpCanAccessOfflineBackup = _tmp_10 != 0
          val _tmpCanAccessOnlineSync: Boolean
          val _tmp_11: Int
          _tmp_11 = _stmt.getLong(_columnIndexOfCanAccessOnlineSync).toInt()
          _tmpCanAccessOnlineSync = _tmp_11 != 0
          val _tmpCanAccessCpanelGuide: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfCanAccessCpanelGuide).toInt()
          _tmpCanAccessCpanelGuide = _tmp_12 != 0
          val _tmpCanAccessTrashBin: Boolean
          val _tmp_13: Int
          _tmp_13 = _stmt.getLong(_columnIndexOfCanAccessTrashBin).toInt()
          _tmpCanAccessTrashBin = _tmp_13 != 0
          val _tmpCanAccessUsersSettings: Boolean
          val _tmp_14: Int
          _tmp_14 = _stmt.getLong(_columnIndexOfCanAccessUsersSettings).toInt()
          _tmpCanAccessUsersSettings = _tmp_14 != 0
          val _tmpCanManageBulkPricing: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfCanManageBulkPricing).toInt()
          _tmpCanManageBulkPricing = _tmp_15 != 0
          val _tmpIsBiometricEnabled: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfIsBiometricEnabled).toInt()
          _tmpIsBiometricEnabled = _tmp_16 != 0
          // Arguments are passed by position, so their order must match User's constructor.
          // Swapping two Boolean flags would still compile and would quietly exchange those two
          // values.
          _item =
              User(_tmpId,_tmpUsername,_tmpPassword,_tmpRole,_tmpCanManageSettings,_tmpCanRegisterTx,_tmpCanEditDeleteTx,_tmpCanManageCustomers,_tmpCanViewReports,_tmpCanManagePricing,_tmpCanCreateProduct,_tmpCanViewPricing,_tmpPreferredFiscalYear,_tmpCanAccessStoreSettings,_tmpCanAccessFiscalSettings,_tmpCanAccessOfflineBackup,_tmpCanAccessOnlineSync,_tmpCanAccessCpanelGuide,_tmpCanAccessTrashBin,_tmpCanAccessUsersSettings,_tmpCanManageBulkPricing,_tmpIsBiometricEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a row
        // conversion throws. This happens on every run of the Flow's query.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query and row mapping as getAllUsers, but returns a one-time snapshot. It
   * suspends, reads once and returns the list, with no later updates.
   */
  public override suspend fun getAllUsersDirect(): List<User> {
    val _sql: String = "SELECT * FROM users ORDER BY username ASC"
    // true marks the work as read-only and false skips the transaction, since only one SELECT
    // runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These lookups repeat on every call. A renamed column must be changed in all four SELECT
        // methods here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfCanManageSettings: Int = getColumnIndexOrThrow(_stmt, "canManageSettings")
        val _columnIndexOfCanRegisterTx: Int = getColumnIndexOrThrow(_stmt, "canRegisterTx")
        val _columnIndexOfCanEditDeleteTx: Int = getColumnIndexOrThrow(_stmt, "canEditDeleteTx")
        val _columnIndexOfCanManageCustomers: Int = getColumnIndexOrThrow(_stmt, "canManageCustomers")
        val _columnIndexOfCanViewReports: Int = getColumnIndexOrThrow(_stmt, "canViewReports")
        val _columnIndexOfCanManagePricing: Int = getColumnIndexOrThrow(_stmt, "canManagePricing")
        val _columnIndexOfCanCreateProduct: Int = getColumnIndexOrThrow(_stmt, "canCreateProduct")
        val _columnIndexOfCanViewPricing: Int = getColumnIndexOrThrow(_stmt, "canViewPricing")
        val _columnIndexOfPreferredFiscalYear: Int = getColumnIndexOrThrow(_stmt,
            "preferredFiscalYear")
        val _columnIndexOfCanAccessStoreSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessStoreSettings")
        val _columnIndexOfCanAccessFiscalSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessFiscalSettings")
        val _columnIndexOfCanAccessOfflineBackup: Int = getColumnIndexOrThrow(_stmt,
            "canAccessOfflineBackup")
        val _columnIndexOfCanAccessOnlineSync: Int = getColumnIndexOrThrow(_stmt,
            "canAccessOnlineSync")
        val _columnIndexOfCanAccessCpanelGuide: Int = getColumnIndexOrThrow(_stmt,
            "canAccessCpanelGuide")
        val _columnIndexOfCanAccessTrashBin: Int = getColumnIndexOrThrow(_stmt, "canAccessTrashBin")
        val _columnIndexOfCanAccessUsersSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessUsersSettings")
        val _columnIndexOfCanManageBulkPricing: Int = getColumnIndexOrThrow(_stmt,
            "canManageBulkPricing")
        val _columnIndexOfIsBiometricEnabled: Int = getColumnIndexOrThrow(_stmt,
            "isBiometricEnabled")
        // An empty table yields an empty list.
        val _result: MutableList<User> = mutableListOf()
        while (_stmt.step()) {
          val _item: User
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpCanManageSettings: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanManageSettings).toInt()
          _tmpCanManageSettings = _tmp != 0
          val _tmpCanRegisterTx: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCanRegisterTx).toInt()
          _tmpCanRegisterTx = _tmp_1 != 0
          val _tmpCanEditDeleteTx: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCanEditDeleteTx).toInt()
          _tmpCanEditDeleteTx = _tmp_2 != 0
          val _tmpCanManageCustomers: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfCanManageCustomers).toInt()
          _tmpCanManageCustomers = _tmp_3 != 0
          val _tmpCanViewReports: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfCanViewReports).toInt()
          _tmpCanViewReports = _tmp_4 != 0
          val _tmpCanManagePricing: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfCanManagePricing).toInt()
          _tmpCanManagePricing = _tmp_5 != 0
          val _tmpCanCreateProduct: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfCanCreateProduct).toInt()
          _tmpCanCreateProduct = _tmp_6 != 0
          val _tmpCanViewPricing: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfCanViewPricing).toInt()
          _tmpCanViewPricing = _tmp_7 != 0
          val _tmpPreferredFiscalYear: String
          _tmpPreferredFiscalYear = _stmt.getText(_columnIndexOfPreferredFiscalYear)
          val _tmpCanAccessStoreSettings: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfCanAccessStoreSettings).toInt()
          _tmpCanAccessStoreSettings = _tmp_8 != 0
          val _tmpCanAccessFiscalSettings: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfCanAccessFiscalSettings).toInt()
          _tmpCanAccessFiscalSettings = _tmp_9 != 0
          val _tmpCanAccessOfflineBackup: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfCanAccessOfflineBackup).toInt()
          _tmpCanAccessOfflineBackup = _tmp_10 != 0
          val _tmpCanAccessOnlineSync: Boolean
          val _tmp_11: Int
          _tmp_11 = _stmt.getLong(_columnIndexOfCanAccessOnlineSync).toInt()
          _tmpCanAccessOnlineSync = _tmp_11 != 0
          val _tmpCanAccessCpanelGuide: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfCanAccessCpanelGuide).toInt()
          _tmpCanAccessCpanelGuide = _tmp_12 != 0
          val _tmpCanAccessTrashBin: Boolean
          val _tmp_13: Int
          _tmp_13 = _stmt.getLong(_columnIndexOfCanAccessTrashBin).toInt()
          _tmpCanAccessTrashBin = _tmp_13 != 0
          val _tmpCanAccessUsersSettings: Boolean
          val _tmp_14: Int
          _tmp_14 = _stmt.getLong(_columnIndexOfCanAccessUsersSettings).toInt()
          _tmpCanAccessUsersSettings = _tmp_14 != 0
          val _tmpCanManageBulkPricing: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfCanManageBulkPricing).toInt()
          _tmpCanManageBulkPricing = _tmp_15 != 0
          val _tmpIsBiometricEnabled: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfIsBiometricEnabled).toInt()
          _tmpIsBiometricEnabled = _tmp_16 != 0
          // Same positional constructor call as in getAllUsers. Both calls must change together if
          // User's parameters change.
          _item =
              User(_tmpId,_tmpUsername,_tmpPassword,_tmpRole,_tmpCanManageSettings,_tmpCanRegisterTx,_tmpCanEditDeleteTx,_tmpCanManageCustomers,_tmpCanViewReports,_tmpCanManagePricing,_tmpCanCreateProduct,_tmpCanViewPricing,_tmpPreferredFiscalYear,_tmpCanAccessStoreSettings,_tmpCanAccessFiscalSettings,_tmpCanAccessOfflineBackup,_tmpCanAccessOnlineSync,_tmpCanAccessCpanelGuide,_tmpCanAccessTrashBin,_tmpCanAccessUsersSettings,_tmpCanManageBulkPricing,_tmpIsBiometricEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one user by exact username match and returns null when none exists. If several rows
   * share a username, LIMIT 1 returns only the first row SQLite yields.
   */
  public override suspend fun getUserByUsername(username: String): User? {
    val _sql: String = "SELECT * FROM users WHERE username = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite numbers placeholders from 1, not 0.
        var _argIndex: Int = 1
        // Binds the username to the only placeholder. The comparison follows the column's
        // collation, which is case-sensitive under SQLite's default, so 'Admin' does not match
        // 'admin'.
        _stmt.bindText(_argIndex, username)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfCanManageSettings: Int = getColumnIndexOrThrow(_stmt, "canManageSettings")
        val _columnIndexOfCanRegisterTx: Int = getColumnIndexOrThrow(_stmt, "canRegisterTx")
        val _columnIndexOfCanEditDeleteTx: Int = getColumnIndexOrThrow(_stmt, "canEditDeleteTx")
        val _columnIndexOfCanManageCustomers: Int = getColumnIndexOrThrow(_stmt, "canManageCustomers")
        val _columnIndexOfCanViewReports: Int = getColumnIndexOrThrow(_stmt, "canViewReports")
        val _columnIndexOfCanManagePricing: Int = getColumnIndexOrThrow(_stmt, "canManagePricing")
        val _columnIndexOfCanCreateProduct: Int = getColumnIndexOrThrow(_stmt, "canCreateProduct")
        val _columnIndexOfCanViewPricing: Int = getColumnIndexOrThrow(_stmt, "canViewPricing")
        val _columnIndexOfPreferredFiscalYear: Int = getColumnIndexOrThrow(_stmt,
            "preferredFiscalYear")
        val _columnIndexOfCanAccessStoreSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessStoreSettings")
        val _columnIndexOfCanAccessFiscalSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessFiscalSettings")
        val _columnIndexOfCanAccessOfflineBackup: Int = getColumnIndexOrThrow(_stmt,
            "canAccessOfflineBackup")
        val _columnIndexOfCanAccessOnlineSync: Int = getColumnIndexOrThrow(_stmt,
            "canAccessOnlineSync")
        val _columnIndexOfCanAccessCpanelGuide: Int = getColumnIndexOrThrow(_stmt,
            "canAccessCpanelGuide")
        val _columnIndexOfCanAccessTrashBin: Int = getColumnIndexOrThrow(_stmt, "canAccessTrashBin")
        val _columnIndexOfCanAccessUsersSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessUsersSettings")
        val _columnIndexOfCanManageBulkPricing: Int = getColumnIndexOrThrow(_stmt,
            "canManageBulkPricing")
        val _columnIndexOfIsBiometricEnabled: Int = getColumnIndexOrThrow(_stmt,
            "isBiometricEnabled")
        // Declared without a value, so each branch below must assign it exactly once; Kotlin's
        // definite-assignment check enforces this.
        val _result: User?
        if (_stmt.step()) {
          // step is called only once here, which matches LIMIT 1, so at most one row is converted.
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpCanManageSettings: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanManageSettings).toInt()
          _tmpCanManageSettings = _tmp != 0
          val _tmpCanRegisterTx: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCanRegisterTx).toInt()
          _tmpCanRegisterTx = _tmp_1 != 0
          val _tmpCanEditDeleteTx: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCanEditDeleteTx).toInt()
          _tmpCanEditDeleteTx = _tmp_2 != 0
          val _tmpCanManageCustomers: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfCanManageCustomers).toInt()
          _tmpCanManageCustomers = _tmp_3 != 0
          val _tmpCanViewReports: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfCanViewReports).toInt()
          _tmpCanViewReports = _tmp_4 != 0
          val _tmpCanManagePricing: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfCanManagePricing).toInt()
          _tmpCanManagePricing = _tmp_5 != 0
          val _tmpCanCreateProduct: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfCanCreateProduct).toInt()
          _tmpCanCreateProduct = _tmp_6 != 0
          val _tmpCanViewPricing: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfCanViewPricing).toInt()
          _tmpCanViewPricing = _tmp_7 != 0
          val _tmpPreferredFiscalYear: String
          _tmpPreferredFiscalYear = _stmt.getText(_columnIndexOfPreferredFiscalYear)
          val _tmpCanAccessStoreSettings: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfCanAccessStoreSettings).toInt()
          _tmpCanAccessStoreSettings = _tmp_8 != 0
          val _tmpCanAccessFiscalSettings: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfCanAccessFiscalSettings).toInt()
          _tmpCanAccessFiscalSettings = _tmp_9 != 0
          val _tmpCanAccessOfflineBackup: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfCanAccessOfflineBackup).toInt()
          _tmpCanAccessOfflineBackup = _tmp_10 != 0
          val _tmpCanAccessOnlineSync: Boolean
          val _tmp_11: Int
          _tmp_11 = _stmt.getLong(_columnIndexOfCanAccessOnlineSync).toInt()
          _tmpCanAccessOnlineSync = _tmp_11 != 0
          val _tmpCanAccessCpanelGuide: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfCanAccessCpanelGuide).toInt()
          _tmpCanAccessCpanelGuide = _tmp_12 != 0
          val _tmpCanAccessTrashBin: Boolean
          val _tmp_13: Int
          _tmp_13 = _stmt.getLong(_columnIndexOfCanAccessTrashBin).toInt()
          _tmpCanAccessTrashBin = _tmp_13 != 0
          val _tmpCanAccessUsersSettings: Boolean
          val _tmp_14: Int
          _tmp_14 = _stmt.getLong(_columnIndexOfCanAccessUsersSettings).toInt()
          _tmpCanAccessUsersSettings = _tmp_14 != 0
          val _tmpCanManageBulkPricing: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfCanManageBulkPricing).toInt()
          _tmpCanManageBulkPricing = _tmp_15 != 0
          val _tmpIsBiometricEnabled: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfIsBiometricEnabled).toInt()
          _tmpIsBiometricEnabled = _tmp_16 != 0
          _result =
              User(_tmpId,_tmpUsername,_tmpPassword,_tmpRole,_tmpCanManageSettings,_tmpCanRegisterTx,_tmpCanEditDeleteTx,_tmpCanManageCustomers,_tmpCanViewReports,_tmpCanManagePricing,_tmpCanCreateProduct,_tmpCanViewPricing,_tmpPreferredFiscalYear,_tmpCanAccessStoreSettings,_tmpCanAccessFiscalSettings,_tmpCanAccessOfflineBackup,_tmpCanAccessOnlineSync,_tmpCanAccessCpanelGuide,_tmpCanAccessTrashBin,_tmpCanAccessUsersSettings,_tmpCanManageBulkPricing,_tmpIsBiometricEnabled)
        } else {
          // No row matched, so the caller receives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the user with the given id, or null if there is none. The id is the same column that
   * the delete and update adapters match on.
   */
  public override suspend fun getUserById(id: Int): User? {
    val _sql: String = "SELECT * FROM users WHERE id = ? LIMIT 1"
    // Read-only and outside a transaction, like the other single-statement reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int id is widened to Long for binding. Zero or negative ids are bound as given and
        // simply match no row unless a row holds that value.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfCanManageSettings: Int = getColumnIndexOrThrow(_stmt, "canManageSettings")
        val _columnIndexOfCanRegisterTx: Int = getColumnIndexOrThrow(_stmt, "canRegisterTx")
        val _columnIndexOfCanEditDeleteTx: Int = getColumnIndexOrThrow(_stmt, "canEditDeleteTx")
        val _columnIndexOfCanManageCustomers: Int = getColumnIndexOrThrow(_stmt, "canManageCustomers")
        val _columnIndexOfCanViewReports: Int = getColumnIndexOrThrow(_stmt, "canViewReports")
        val _columnIndexOfCanManagePricing: Int = getColumnIndexOrThrow(_stmt, "canManagePricing")
        val _columnIndexOfCanCreateProduct: Int = getColumnIndexOrThrow(_stmt, "canCreateProduct")
        val _columnIndexOfCanViewPricing: Int = getColumnIndexOrThrow(_stmt, "canViewPricing")
        val _columnIndexOfPreferredFiscalYear: Int = getColumnIndexOrThrow(_stmt,
            "preferredFiscalYear")
        val _columnIndexOfCanAccessStoreSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessStoreSettings")
        val _columnIndexOfCanAccessFiscalSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessFiscalSettings")
        val _columnIndexOfCanAccessOfflineBackup: Int = getColumnIndexOrThrow(_stmt,
            "canAccessOfflineBackup")
        val _columnIndexOfCanAccessOnlineSync: Int = getColumnIndexOrThrow(_stmt,
            "canAccessOnlineSync")
        val _columnIndexOfCanAccessCpanelGuide: Int = getColumnIndexOrThrow(_stmt,
            "canAccessCpanelGuide")
        val _columnIndexOfCanAccessTrashBin: Int = getColumnIndexOrThrow(_stmt, "canAccessTrashBin")
        val _columnIndexOfCanAccessUsersSettings: Int = getColumnIndexOrThrow(_stmt,
            "canAccessUsersSettings")
        val _columnIndexOfCanManageBulkPricing: Int = getColumnIndexOrThrow(_stmt,
            "canManageBulkPricing")
        val _columnIndexOfIsBiometricEnabled: Int = getColumnIndexOrThrow(_stmt,
            "isBiometricEnabled")
        val _result: User?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpCanManageSettings: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanManageSettings).toInt()
          _tmpCanManageSettings = _tmp != 0
          val _tmpCanRegisterTx: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCanRegisterTx).toInt()
          _tmpCanRegisterTx = _tmp_1 != 0
          val _tmpCanEditDeleteTx: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCanEditDeleteTx).toInt()
          _tmpCanEditDeleteTx = _tmp_2 != 0
          val _tmpCanManageCustomers: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfCanManageCustomers).toInt()
          _tmpCanManageCustomers = _tmp_3 != 0
          val _tmpCanViewReports: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfCanViewReports).toInt()
          _tmpCanViewReports = _tmp_4 != 0
          val _tmpCanManagePricing: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfCanManagePricing).toInt()
          _tmpCanManagePricing = _tmp_5 != 0
          val _tmpCanCreateProduct: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfCanCreateProduct).toInt()
          _tmpCanCreateProduct = _tmp_6 != 0
          val _tmpCanViewPricing: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfCanViewPricing).toInt()
          _tmpCanViewPricing = _tmp_7 != 0
          val _tmpPreferredFiscalYear: String
          _tmpPreferredFiscalYear = _stmt.getText(_columnIndexOfPreferredFiscalYear)
          val _tmpCanAccessStoreSettings: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfCanAccessStoreSettings).toInt()
          _tmpCanAccessStoreSettings = _tmp_8 != 0
          val _tmpCanAccessFiscalSettings: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfCanAccessFiscalSettings).toInt()
          _tmpCanAccessFiscalSettings = _tmp_9 != 0
          val _tmpCanAccessOfflineBackup: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfCanAccessOfflineBackup).toInt()
          _tmpCanAccessOfflineBackup = _tmp_10 != 0
          val _tmpCanAccessOnlineSync: Boolean
          val _tmp_11: Int
          _tmp_11 = _stmt.getLong(_columnIndexOfCanAccessOnlineSync).toInt()
          _tmpCanAccessOnlineSync = _tmp_11 != 0
          val _tmpCanAccessCpanelGuide: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfCanAccessCpanelGuide).toInt()
          _tmpCanAccessCpanelGuide = _tmp_12 != 0
          val _tmpCanAccessTrashBin: Boolean
          val _tmp_13: Int
          _tmp_13 = _stmt.getLong(_columnIndexOfCanAccessTrashBin).toInt()
          _tmpCanAccessTrashBin = _tmp_13 != 0
          val _tmpCanAccessUsersSettings: Boolean
          val _tmp_14: Int
          _tmp_14 = _stmt.getLong(_columnIndexOfCanAccessUsersSettings).toInt()
          _tmpCanAccessUsersSettings = _tmp_14 != 0
          val _tmpCanManageBulkPricing: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfCanManageBulkPricing).toInt()
          _tmpCanManageBulkPricing = _tmp_15 != 0
          val _tmpIsBiometricEnabled: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfIsBiometricEnabled).toInt()
          _tmpIsBiometricEnabled = _tmp_16 != 0
          _result =
              User(_tmpId,_tmpUsername,_tmpPassword,_tmpRole,_tmpCanManageSettings,_tmpCanRegisterTx,_tmpCanEditDeleteTx,_tmpCanManageCustomers,_tmpCanViewReports,_tmpCanManagePricing,_tmpCanCreateProduct,_tmpCanViewPricing,_tmpPreferredFiscalYear,_tmpCanAccessStoreSettings,_tmpCanAccessFiscalSettings,_tmpCanAccessOfflineBackup,_tmpCanAccessOnlineSync,_tmpCanAccessCpanelGuide,_tmpCanAccessTrashBin,_tmpCanAccessUsersSettings,_tmpCanManageBulkPricing,_tmpIsBiometricEnabled)
        } else {
          // No row has this id, so null is returned.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows in users. COUNT(*) always yields exactly one row, so the else branch returning
   * 0 only covers a statement that produced no row.
   */
  public override suspend fun getUserCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM users"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the count, read as a Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every user in one statement and ignores ids entirely, unlike deleteUser. An already
   * empty table is not an error.
   */
  public override suspend fun deleteAllUsers() {
    val _sql: String = "DELETE FROM users"
    // Runs as a write inside a transaction. The block yields Unit, which matches the function's
    // return type.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step executes the whole DELETE. It removes every row and returns no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO relies on. The list is empty because every column maps
   * directly through getLong or getText to an Int, String or Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
