package com.example.data.dao

/**
 * One row of CustomerDao.getCustomersWithBalance: a customer with the sums of its transactions in
 * the chosen fiscal year. balance is totalDebt minus totalSettlement; the timestamps are null when
 * the customer has no such transaction.
 */
data class CustomerWithBalance(
    val id: Int,
    val name: String,
    val phone: String,
    val maxDebtLimit: Long,
    val manualCategory: String,
    val note: String,
    val totalDebt: Long,
    val totalSettlement: Long,
    val balance: Long,
    val lastTransactionTimestamp: Long?,
    val lastSettlementTimestamp: Long?,
    val createdBy: String,
    val editedBy: String?
)
