package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for the customers table. An id of 0 counts as unset, so a new key is assigned on
 * insert. A deleted customer stays in the table with isDeleted set until it is removed for good.
 */
@Entity(tableName = "customers")
data class Customer(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val phone: String,
    val maxDebtLimit: Long = 0,
    val manualCategory: String = "",
    val note: String = "",
    val isDeleted: Boolean = false,
    val deletedBy: String? = null,
    val deletedAt: Long? = null,
    val createdBy: String = "system",
    val editedBy: String? = null,
    val lastUpdated: Long = System.currentTimeMillis()
)
