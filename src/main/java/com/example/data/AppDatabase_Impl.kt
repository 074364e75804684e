/*
 * Implements AppDatabase for Room. It supplies the open delegate that creates, drops and validates
 * the six tables, the invalidation tracker behind the Flow queries, and DAO implementations built
 * lazily. When a file is new, Room runs createAllTables, which issues the DDL and stores
 * IDENTITY_HASH. When a file already exists, onValidateSchema compares each table on disk with the
 * column lists built by col. The TABLES array is shared by dropAllTables, the tracker and
 * clearAllTables, so a table left out of it is not dropped, tracked or cleared.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.example.data.dao.ChatMessageDao
import com.example.data.dao.ChatMessageDao_Impl
import com.example.data.dao.CustomerDao
import com.example.data.dao.CustomerDao_Impl
import com.example.data.dao.ProductCategoryDao
import com.example.data.dao.ProductCategoryDao_Impl
import com.example.data.dao.ProductDao
import com.example.data.dao.ProductDao_Impl
import com.example.data.dao.TransactionDao
import com.example.data.dao.TransactionDao_Impl
import com.example.data.dao.UserDao
import com.example.data.dao.UserDao_Impl
import kotlin.reflect.KClass

/**
 * Hand-written in the shape room-compiler 2.8.4 generates. The tables hold exactly the columns the
 * DAO _Impl classes bind and read; onValidateSchema checks an existing file against them.
 */
class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access and reused afterwards. lazy's default synchronized mode
   * yields one instance per database even across threads.
   */
  private val _customerDao: Lazy<CustomerDao> = lazy { CustomerDao_Impl(this) }
  private val _transactionDao: Lazy<TransactionDao> = lazy { TransactionDao_Impl(this) }
  private val _userDao: Lazy<UserDao> = lazy { UserDao_Impl(this) }
  private val _chatMessageDao: Lazy<ChatMessageDao> = lazy { ChatMessageDao_Impl(this) }
  private val _productDao: Lazy<ProductDao> = lazy { ProductDao_Impl(this) }
  private val _productCategoryDao: Lazy<ProductCategoryDao> = lazy { ProductCategoryDao_Impl(this) }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 plus the same hash passed as both identity and legacy hash; Room compares these
    // with what the file stores.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      // Runs only for a new database file. IF NOT EXISTS leaves a table that is already present
      // untouched.
      override fun createAllTables(connection: SQLiteConnection) {
        // Booleans are stored as INTEGER 0 or 1, and only id is the autoincrement primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `role` TEXT NOT NULL, `canManageSettings` INTEGER NOT NULL, `canRegisterTx` INTEGER NOT NULL, `canEditDeleteTx` INTEGER NOT NULL, `canManageCustomers` INTEGER NOT NULL, `canViewReports` INTEGER NOT NULL, `canManagePricing` INTEGER NOT NULL, `canCreateProduct` INTEGER NOT NULL, `canViewPricing` INTEGER NOT NULL, `preferredFiscalYear` TEXT NOT NULL, `canAccessStoreSettings` INTEGER NOT NULL, `canAccessFiscalSettings` INTEGER NOT NULL, `canAccessOfflineBackup` INTEGER NOT NULL, `canAccessOnlineSync` INTEGER NOT NULL, `canAccessCpanelGuide` INTEGER NOT NULL, `canAccessTrashBin` INTEGER NOT NULL, `canAccessUsersSettings` INTEGER NOT NULL, `canManageBulkPricing` INTEGER NOT NULL, `isBiometricEnabled` INTEGER NOT NULL)")
        // Only deletedBy, deletedAt and editedBy are nullable, and the validation below marks
        // exactly these three with notNull false.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `maxDebtLimit` INTEGER NOT NULL, `manualCategory` TEXT NOT NULL, `note` TEXT NOT NULL, `isDeleted` INTEGER NOT NULL, `deletedBy` TEXT, `deletedAt` INTEGER, `createdBy` TEXT NOT NULL, `editedBy` TEXT, `lastUpdated` INTEGER NOT NULL)")
        // customerId carries no foreign key, so removing a customer row does not touch its
        // transactions.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `customerId` INTEGER NOT NULL, `type` TEXT NOT NULL, `amount` INTEGER NOT NULL, `description` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `jalaliDate` TEXT NOT NULL, `jalaliTime` TEXT NOT NULL, `isDeleted` INTEGER NOT NULL, `deletedBy` TEXT, `deletedAt` INTEGER, `createdBy` TEXT NOT NULL, `editedBy` TEXT, `fiscalYear` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `salePrice` INTEGER NOT NULL, `prevPrice` INTEGER NOT NULL, `imageUrl` TEXT, `localImagePath` TEXT, `createdAt` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `lastUpdated` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `product_categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sender` TEXT NOT NULL, `message` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `jalaliDate` TEXT NOT NULL, `jalaliTime` TEXT NOT NULL, `isEdited` INTEGER NOT NULL, `replyToSender` TEXT, `replyToText` TEXT)")
        // Row 42 of room_master_table holds the hash. Room reads it back on later opens and
        // refuses the file when it differs from IDENTITY_HASH.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      // Drops only the tables in TABLES and leaves room_master_table alone; Room calls this for a
      // destructive migration.
      override fun dropAllTables(connection: SQLiteConnection) {
        for (_table in TABLES) {
          connection.execSQL("DROP TABLE IF EXISTS `$_table`")
        }
      }

      // There is nothing to seed after the tables are first created.
      override fun onCreate(connection: SQLiteConnection) {}

      // Sets up the invalidation tracker on this connection so that later writes to tracked tables
      // re-run the Flow queries.
      override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears FTS sync triggers before any migration; no FTS tables are declared here.
      override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      override fun onPostMigrate(connection: SQLiteConnection) {}

      // Tables are checked in order and the first mismatch is returned. validateTable yields null
      // on a match, so ?: moves to the next table, and only a full match reaches the final valid
      // result.
      override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // col(name, type, notNull = true); "id" is the primary key of every table.
        return validateTable(connection, "users", "User",
            col("id", "INTEGER"), col("username", "TEXT"), col("password", "TEXT"), col("role", "TEXT"),
            col("canManageSettings", "INTEGER"), col("canRegisterTx", "INTEGER"), col("canEditDeleteTx", "INTEGER"),
            col("canManageCustomers", "INTEGER"), col("canViewReports", "INTEGER"), col("canManagePricing", "INTEGER"),
            col("canCreateProduct", "INTEGER"), col("canViewPricing", "INTEGER"), col("preferredFiscalYear", "TEXT"),
            col("canAccessStoreSettings", "INTEGER"), col("canAccessFiscalSettings", "INTEGER"),
            col("canAccessOfflineBackup", "INTEGER"), col("canAccessOnlineSync", "INTEGER"),
            col("canAccessCpanelGuide", "INTEGER"), col("canAccessTrashBin", "INTEGER"),
            col("canAccessUsersSettings", "INTEGER"), col("canManageBulkPricing", "INTEGER"),
            col("isBiometricEnabled", "INTEGER"))
          ?: validateTable(connection, "customers", "Customer",
            col("id", "INTEGER"), col("name", "TEXT"), col("phone", "TEXT"), col("maxDebtLimit", "INTEGER"),
            col("manualCategory", "TEXT"), col("note", "TEXT"), col("isDeleted", "INTEGER"),
            col("deletedBy", "TEXT", false), col("deletedAt", "INTEGER", false), col("createdBy", "TEXT"),
            col("editedBy", "TEXT", false), col("lastUpdated", "INTEGER"))
          ?: validateTable(connection, "transactions", "Transaction",
            col("id", "INTEGER"), col("customerId", "INTEGER"), col("type", "TEXT"), col("amount", "INTEGER"),
            col("description", "TEXT"), col("timestamp", "INTEGER"), col("jalaliDate", "TEXT"),
            col("jalaliTime", "TEXT"), col("isDeleted", "INTEGER"), col("deletedBy", "TEXT", false),
            col("deletedAt", "INTEGER", false), col("createdBy", "TEXT"), col("editedBy", "TEXT", false),
            col("fiscalYear", "TEXT"), col("lastUpdated", "INTEGER"))
          ?: validateTable(connection, "products", "Product",
            col("id", "INTEGER"), col("name", "TEXT"), col("category", "TEXT"), col("salePrice", "INTEGER"),
            col("prevPrice", "INTEGER"), col("imageUrl", "TEXT", false), col("localImagePath", "TEXT", false),
            col("createdAt", "INTEGER"), col("isDeleted", "INTEGER"), col("lastUpdated", "INTEGER"))
          ?: validateTable(connection, "product_categories", "ProductCategory",
            col("id", "INTEGER"), col("name", "TEXT"))
          ?: validateTable(connection, "chat_messages", "ChatMessage",
            col("id", "INTEGER"), col("sender", "TEXT"), col("message", "TEXT"), col("timestamp", "INTEGER"),
            col("jalaliDate", "TEXT"), col("jalaliTime", "TEXT"), col("isEdited", "INTEGER"),
            col("replyToSender", "TEXT", false), col("replyToText", "TEXT", false))
          ?: RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow or view tables are declared, so the tracker watches exactly TABLES. For example,
    // an insert into chat_messages re-runs getAllMessages.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLES)
  }

  override fun clearAllTables() {
    // false means no foreign keys need deferring while the listed tables are emptied.
    super.performClear(false, *TABLES)
  }

  /**
   * Room checks each converter class listed per DAO against the converters given to the builder.
   */
  override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
    CustomerDao::class to CustomerDao_Impl.getRequiredConverters(),
    TransactionDao::class to TransactionDao_Impl.getRequiredConverters(),
    UserDao::class to UserDao_Impl.getRequiredConverters(),
    ChatMessageDao::class to ChatMessageDao_Impl.getRequiredConverters(),
    ProductDao::class to ProductDao_Impl.getRequiredConverters(),
    ProductCategoryDao::class to ProductCategoryDao_Impl.getRequiredConverters(),
  )

  /**
   * No auto-migrations are declared, so any version change needs manual Migration objects added to
   * the builder.
   */
  override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  override fun createAutoMigrations(
    autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
  ): List<Migration> = emptyList()

  /**
   * Each accessor returns the one cached instance on every call.
   */
  override fun customerDao(): CustomerDao = _customerDao.value

  override fun transactionDao(): TransactionDao = _transactionDao.value

  override fun userDao(): UserDao = _userDao.value

  override fun chatMessageDao(): ChatMessageDao = _chatMessageDao.value

  override fun productDao(): ProductDao = _productDao.value

  override fun productCategoryDao(): ProductCategoryDao = _productCategoryDao.value

  private companion object {
    // Room stores it in room_master_table and compares it on open; it changes together with the
    // schema (with a version bump and a migration).
    const val IDENTITY_HASH: String = "3f1c0e8a9b7d4c2e6a5f1b0d9e8c7a61"

    /**
     * Listed in creation order; dropAllTables, the tracker and clearAllTables all iterate this
     * array.
     */
    val TABLES: Array<String> = arrayOf("users", "customers", "transactions", "products", "product_categories", "chat_messages")

    /** An entity column; "id" is the primary key, every other column has primaryKeyPosition 0. */
    fun col(name: String, type: String, notNull: Boolean = true): TableInfo.Column =
      TableInfo.Column(name, type, notNull, if (name == "id") 1 else 0, null, TableInfo.CREATED_FROM_ENTITY)

    /** Compares [table] on disk with the expected columns; null when they match. */
    fun validateTable(connection: SQLiteConnection, table: String, entity: String, vararg columns: TableInfo.Column): RoomOpenDelegate.ValidationResult? {
      // Empty foreign-key and index sets are expected, so a table on disk that carries either one
      // compares unequal.
      val _info = TableInfo(table, columns.associateBy { it.name }, mutableSetOf(), mutableSetOf())
      // read fetches the actual columns, foreign keys and indices of the table through the open
      // connection.
      val _existing: TableInfo = read(connection, table)
      // The failure text names the table and entity class and prints both TableInfo values, so a
      // mismatch can be read off directly.
      return if (_info == _existing) null else RoomOpenDelegate.ValidationResult(false, "$table(com.example.data.model.$entity).\n Expected:\n$_info\n Found:\n$_existing")
    }
  }
}
