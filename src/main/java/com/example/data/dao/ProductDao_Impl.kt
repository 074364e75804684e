package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Product
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room-backed implementation of ProductDao. Writes run in a write transaction; one-shot reads run
 * read-only without a transaction, and the Flow re-runs when `products` changes.
 */
class ProductDao_Impl(
  private val __db: RoomDatabase,
) : ProductDao {
  private val insertAdapterOfProduct: EntityInsertAdapter<Product> = object : EntityInsertAdapter<Product>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh id. Any other id is
    // inserted as given and OR REPLACE replaces the row that has it: sync and restore re-insert
    // rows whose id already exists.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `products` (`id`,`name`,`category`,`salePrice`,`prevPrice`,`imageUrl`,`localImagePath`,`createdAt`,`isDeleted`,`lastUpdated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Product) {
      bindProduct(statement, entity)
    }
  }

  /**
   * Matches on the primary key alone: a hard delete, whatever isDeleted holds.
   */
  private val deleteAdapterOfProduct: EntityDeleteOrUpdateAdapter<Product> = object : EntityDeleteOrUpdateAdapter<Product>() {
    protected override fun createQuery(): String = "DELETE FROM `products` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Product) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  /**
   * Rewrites every column of the row whose id matches; a missing id changes nothing.
   */
  private val updateAdapterOfProduct: EntityDeleteOrUpdateAdapter<Product> = object : EntityDeleteOrUpdateAdapter<Product>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `products` SET `id` = ?,`name` = ?,`category` = ?,`salePrice` = ?,`prevPrice` = ?,`imageUrl` = ?,`localImagePath` = ?,`createdAt` = ?,`isDeleted` = ?,`lastUpdated` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Product) {
      bindProduct(statement, entity)
      // The WHERE placeholder comes 11th, after the 10 SET values.
      statement.bindLong(11, entity.id.toLong())
    }
  }

  public override fun getAllProductsFlow(): Flow<List<Product>> = createFlow(__db, false, arrayOf("products")) { _connection ->
    queryProducts(_connection, "SELECT * FROM products WHERE isDeleted = 0 ORDER BY name ASC")
  }

  public override suspend fun insertProduct(product: Product): Long = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfProduct.insertAndReturnId(_connection, product)
  }

  public override suspend fun updateProduct(product: Product): Unit = performSuspending(__db, false, true) { _connection ->
    updateAdapterOfProduct.handle(_connection, product)
  }

  public override suspend fun deleteProduct(product: Product): Unit = performSuspending(__db, false, true) { _connection ->
    deleteAdapterOfProduct.handle(_connection, product)
  }

  /**
   * No isDeleted filter, so a soft-deleted product is still returned.
   */
  public override suspend fun getProductById(id: Int): Product? = performSuspending(__db, true, false) { _connection ->
    queryProducts(_connection, "SELECT * FROM products WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, id.toLong())
    }.firstOrNull()
  }

  public override suspend fun getAllProductsDirect(): List<Product> = performSuspending(__db, true, false) { _connection ->
    queryProducts(_connection, "SELECT * FROM products WHERE isDeleted = 0")
  }

  public override suspend fun getAllProductsUnfiltered(): List<Product> = performSuspending(__db, true, false) { _connection ->
    queryProducts(_connection, "SELECT * FROM products")
  }

  public override suspend fun deleteAllProducts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM products")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds slots 1 to 10 in column order, as both the insert and the update list them.
   */
  private fun bindProduct(statement: SQLiteStatement, entity: Product) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.category)
    statement.bindLong(4, entity.salePrice)
    statement.bindLong(5, entity.prevPrice)
    val _tmpImageUrl: String? = entity.imageUrl
    if (_tmpImageUrl == null) statement.bindNull(6) else statement.bindText(6, _tmpImageUrl)
    val _tmpLocalImagePath: String? = entity.localImagePath
    if (_tmpLocalImagePath == null) statement.bindNull(7) else statement.bindText(7, _tmpLocalImagePath)
    statement.bindLong(8, entity.createdAt)
    statement.bindLong(9, if (entity.isDeleted) 1L else 0L)
    statement.bindLong(10, entity.lastUpdated)
  }

  /**
   * Runs a SELECT * over products and maps every row; [bind] fills the placeholders.
   */
  private fun queryProducts(_connection: SQLiteConnection, _sql: String, bind: (SQLiteStatement) -> Unit = {}): List<Product> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      val _columns = ProductColumns(_stmt)
      val _result: MutableList<Product> = mutableListOf()
      while (_stmt.step()) {
        _result.add(readProduct(_stmt, _columns))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Column indexes looked up by name once per query. A missing column throws before any row is
   * read.
   */
  private class ProductColumns(_stmt: SQLiteStatement) {
    val id: Int = getColumnIndexOrThrow(_stmt, "id")
    val name: Int = getColumnIndexOrThrow(_stmt, "name")
    val category: Int = getColumnIndexOrThrow(_stmt, "category")
    val salePrice: Int = getColumnIndexOrThrow(_stmt, "salePrice")
    val prevPrice: Int = getColumnIndexOrThrow(_stmt, "prevPrice")
    val imageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
    val localImagePath: Int = getColumnIndexOrThrow(_stmt, "localImagePath")
    val createdAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val isDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
    val lastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
  }

  /**
   * Builds the Product of the current row. Any nonzero isDeleted counts as true.
   */
  private fun readProduct(_stmt: SQLiteStatement, c: ProductColumns): Product = Product(
    id = _stmt.getLong(c.id).toInt(),
    name = _stmt.getText(c.name),
    category = _stmt.getText(c.category),
    salePrice = _stmt.getLong(c.salePrice),
    prevPrice = _stmt.getLong(c.prevPrice),
    imageUrl = if (_stmt.isNull(c.imageUrl)) null else _stmt.getText(c.imageUrl),
    localImagePath = if (_stmt.isNull(c.localImagePath)) null else _stmt.getText(c.localImagePath),
    createdAt = _stmt.getLong(c.createdAt),
    isDeleted = _stmt.getLong(c.isDeleted) != 0L,
    lastUpdated = _stmt.getLong(c.lastUpdated),
  )

  public companion object {
    /**
     * This DAO uses no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
