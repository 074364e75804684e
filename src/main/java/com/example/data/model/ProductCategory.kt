package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for the product_categories table. An id of 0 counts as unset, so a new key is
 * assigned on insert.
 */
@Entity(tableName = "product_categories")
data class ProductCategory(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String
)
