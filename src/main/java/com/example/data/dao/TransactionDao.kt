package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * The fiscal-year rule of CustomerDao.getCustomersWithBalance: 'همه' or 'All' takes every year,
 * and year 1405 also takes rows without a year.
 */
private const val IN_FISCAL_YEAR = "(:fiscalYear = 'همه' OR :fiscalYear = 'All' OR fiscalYear = :fiscalYear OR ((:fiscalYear = '۱۴۰۵' OR :fiscalYear = '1405') AND (fiscalYear = '' OR fiscalYear IS NULL OR fiscalYear = '۱۴۰۵' OR fiscalYear = '1405')))"

/**
 * Debts and settlements. Implemented by hand in TransactionDao_Impl; the annotations document the
 * statements it runs.
 */
@Dao
interface TransactionDao {
    /** An id of 0 gets a fresh id; a known id replaces its row (sync and restore rely on it). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTransaction(transaction: Transaction): Long

    @Update
    suspend fun updateTransaction(transaction: Transaction)

    @Query("SELECT * FROM transactions WHERE id = :id")
    suspend fun getTransactionById(id: Int): Transaction?

    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteTransactionById(id: Int)

    @Query("SELECT * FROM transactions WHERE isDeleted = 0 AND $IN_FISCAL_YEAR ORDER BY timestamp DESC")
    fun getAllTransactions(fiscalYear: String): Flow<List<Transaction>>

    @Query("SELECT * FROM transactions WHERE customerId = :customerId AND isDeleted = 0 AND $IN_FISCAL_YEAR ORDER BY timestamp DESC")
    fun getTransactionsForCustomer(customerId: Int, fiscalYear: String): Flow<List<Transaction>>

    @Query("SELECT * FROM transactions WHERE isDeleted = 1 ORDER BY deletedAt DESC")
    fun getDeletedTransactions(): Flow<List<Transaction>>

    @Query("SELECT * FROM transactions WHERE isDeleted = 1 ORDER BY deletedAt DESC")
    suspend fun getDeletedTransactionsDirect(): List<Transaction>

    /** Counts every row of the customer, deleted ones and all fiscal years included. */
    @Query("SELECT COUNT(*) FROM transactions WHERE customerId = :customerId")
    suspend fun getTransactionCountForCustomer(customerId: Int): Int

    @Query("SELECT * FROM transactions")
    suspend fun getAllTransactionsUnfiltered(): List<Transaction>

    @Query("DELETE FROM transactions")
    suspend fun deleteAllTransactions()
}
