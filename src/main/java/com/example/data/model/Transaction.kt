/*
 * Describes one customer transaction as an immutable value, with soft-delete and audit fields
 * recording who created, edited or deleted it.
 */
package com.example.data.model

/**
 * Only customerId, type, amount, description and jalaliDate lack defaults; timestamp and
 * lastUpdated each read the clock separately when an instance is built.
 */
data class Transaction(
    val id: Int = 0,
    val customerId: Int,
    val type: String,
    val amount: Long,
    val description: String,
    val timestamp: Long = System.currentTimeMillis(),
    val jalaliDate: String,
    val jalaliTime: String = "",
    val isDeleted: Boolean = false, 
    val deletedBy: String? = null,
    val deletedAt: Long? = null,
    val createdBy: String = "system",
    val editedBy: String? = null,
    val fiscalYear: String = "۱۴۰۵",
    val lastUpdated: Long = System.currentTimeMillis()
)
