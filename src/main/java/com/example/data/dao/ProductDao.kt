package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Product
import kotlinx.coroutines.flow.Flow

/**
 * The product catalog. Implemented by hand in ProductDao_Impl; the annotations document the
 * statements it runs.
 */
@Dao
interface ProductDao {
    @Query("SELECT * FROM products WHERE isDeleted = 0 ORDER BY name ASC")
    fun getAllProductsFlow(): Flow<List<Product>>

    /** An id of 0 gets a fresh id; a known id replaces its row (sync and restore rely on it). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProduct(product: Product): Long

    @Update
    suspend fun updateProduct(product: Product)

    /** Hard delete by id; soft deletes go through insertProduct/updateProduct with isDeleted. */
    @Delete
    suspend fun deleteProduct(product: Product)

    @Query("SELECT * FROM products WHERE id = :id")
    suspend fun getProductById(id: Int): Product?

    @Query("SELECT * FROM products WHERE isDeleted = 0")
    suspend fun getAllProductsDirect(): List<Product>

    @Query("SELECT * FROM products")
    suspend fun getAllProductsUnfiltered(): List<Product>

    @Query("DELETE FROM products")
    suspend fun deleteAllProducts()
}
