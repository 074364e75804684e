package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for the products table. An id of 0 counts as unset, so a new key is assigned on
 * insert. prevPrice holds the sale price before the last change; isDeleted marks a soft delete.
 */
@Entity(tableName = "products")
data class Product(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val category: String = "",
    val salePrice: Long = 0,
    val prevPrice: Long = 0,
    val imageUrl: String? = null,
    val localImagePath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis()
)
