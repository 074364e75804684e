/*
 * Stores and reads product categories through a Room database. Writes go through the two adapters,
 * which turn a ProductCategory into a prepared INSERT or DELETE. Every read goes through
 * queryCategories, which looks up the column indexes and then maps each row with
 * readProductCategory. The Flow lists categories by name. getAllCategoriesDirect has no ORDER BY,
 * so its order is not fixed by SQL.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.ProductCategory
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room-backed implementation of ProductCategoryDao. Writes run in a write transaction; one-shot
 * reads run read-only without a transaction, and the Flow re-runs when `product_categories`
 * changes.
 */
class ProductCategoryDao_Impl(
  private val __db: RoomDatabase,
) : ProductCategoryDao {
  private val insertAdapterOfProductCategory: EntityInsertAdapter<ProductCategory> = object : EntityInsertAdapter<ProductCategory>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh id. Any other id is
    // inserted as given and OR REPLACE replaces the row that has it: sync and restore re-insert
    // rows whose id already exists.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `product_categories` (`id`,`name`) VALUES (nullif(?, 0),?)"

    // Slot 1 takes the id, so an id of 0 reaches nullif and becomes NULL. Slot 2 takes the name.
    protected override fun bind(statement: SQLiteStatement, entity: ProductCategory) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.name)
    }
  }

  /**
   * Matches on id alone, so a row with the same name but a different id stays. An unknown id
   * deletes nothing.
   */
  private val deleteAdapterOfProductCategory: EntityDeleteOrUpdateAdapter<ProductCategory> = object : EntityDeleteOrUpdateAdapter<ProductCategory>() {
    protected override fun createQuery(): String = "DELETE FROM `product_categories` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ProductCategory) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  /**
   * Re-runs the whole query on each change to product_categories, so every emission is a complete,
   * name-sorted list.
   */
  public override fun getAllCategoriesFlow(): Flow<List<ProductCategory>> = createFlow(__db, false, arrayOf("product_categories")) { _connection ->
    queryCategories(_connection, "SELECT * FROM product_categories ORDER BY name ASC")
  }

  public override suspend fun insertCategory(category: ProductCategory): Long = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfProductCategory.insertAndReturnId(_connection, category)
  }

  public override suspend fun deleteCategory(category: ProductCategory): Unit = performSuspending(__db, false, true) { _connection ->
    deleteAdapterOfProductCategory.handle(_connection, category)
  }

  /**
   * Without ORDER BY, callers get rows in whatever order SQLite returns them.
   */
  public override suspend fun getAllCategoriesDirect(): List<ProductCategory> = performSuspending(__db, true, false) { _connection ->
    queryCategories(_connection, "SELECT * FROM product_categories")
  }

  /**
   * The single step() runs the DELETE, and finally closes the statement even if step() throws.
   */
  public override suspend fun deleteAllCategories(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM product_categories")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs a SELECT * over product_categories and maps every row.
   */
  private fun queryCategories(_connection: SQLiteConnection, _sql: String): List<ProductCategory> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Indexes are found by name once, before the loop. A missing column throws before any row is
      // read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _result: MutableList<ProductCategory> = mutableListOf()
      while (_stmt.step()) {
        _result.add(readProductCategory(_stmt, _columnIndexOfId, _columnIndexOfName))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The id column is read as a Long and narrowed to Int.
   */
  private fun readProductCategory(_stmt: SQLiteStatement, iId: Int, iName: Int): ProductCategory = ProductCategory(
    id = _stmt.getLong(iId).toInt(),
    name = _stmt.getText(iName),
  )

  /**
   * Returns an empty list, since this DAO uses no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
