package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.ProductCategory
import kotlinx.coroutines.flow.Flow

/**
 * Product categories. Implemented by hand in ProductCategoryDao_Impl; the annotations document the
 * statements it runs.
 */
@Dao
interface ProductCategoryDao {
    @Query("SELECT * FROM product_categories ORDER BY name ASC")
    fun getAllCategoriesFlow(): Flow<List<ProductCategory>>

    /** An id of 0 gets a fresh id; a known id replaces its row (sync and restore rely on it). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategory(category: ProductCategory): Long

    @Delete
    suspend fun deleteCategory(category: ProductCategory)

    @Query("SELECT * FROM product_categories")
    suspend fun getAllCategoriesDirect(): List<ProductCategory>

    @Query("DELETE FROM product_categories")
    suspend fun deleteAllCategories()
}
