/*
 * Declares the customer queries. The main one left-joins each live customer with its transactions
 * and sums them under the fiscal-year rule in T_IN_FISCAL_YEAR. The others fetch a customer by id,
 * the live customers, all rows, or soft-deleted customers, and remove rows outright.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Customer
import kotlinx.coroutines.flow.Flow

/**
 * Fiscal-year rule of the balance query for transactions aliased t: 'همه' or 'All' takes every
 * year, and year 1405 also takes rows without a year.
 */
private const val T_IN_FISCAL_YEAR = "(:activeFiscalYear = 'همه' OR :activeFiscalYear = 'All' OR t.fiscalYear = :activeFiscalYear OR ((:activeFiscalYear = '۱۴۰۵' OR :activeFiscalYear = '1405') AND (t.fiscalYear = '' OR t.fiscalYear IS NULL OR t.fiscalYear = '۱۴۰۵' OR t.fiscalYear = '1405')))"

/**
 * Customers and their balances. Implemented by hand in CustomerDao_Impl; the annotations document
 * the statements it runs.
 */
@Dao
interface CustomerDao {
    /** A duplicate id throws (OR ABORT); an id of 0 gets a fresh id. */
    @Insert
    suspend fun insertCustomer(customer: Customer): Long

    /**
     * Removes the row by primary key outright, unlike the isDeleted flag that the filtered queries
     * honour.
     */
    @Delete
    suspend fun deleteCustomer(customer: Customer)

    @Update
    suspend fun updateCustomer(customer: Customer)

    /**
     * LEFT JOIN keeps customers without transactions; COALESCE turns their sums into 0 and the
     * timestamps stay NULL. Example: DEBT 500 and 300 plus SETTLEMENT 200 in the year give
     * totalDebt 800, totalSettlement 200 and balance 600. A deleted transaction or one from
     * another year adds 0 to every sum.
     */
    @Query("""
        SELECT 
            c.id, c.name, c.phone, c.maxDebtLimit, c.manualCategory, c.note,
            c.createdBy, c.editedBy,
            COALESCE(SUM(CASE WHEN t.type = 'DEBT' AND t.isDeleted = 0 AND $T_IN_FISCAL_YEAR THEN t.amount ELSE 0 END), 0) as totalDebt,
            COALESCE(SUM(CASE WHEN t.type = 'SETTLEMENT' AND t.isDeleted = 0 AND $T_IN_FISCAL_YEAR THEN t.amount ELSE 0 END), 0) as totalSettlement,
            (COALESCE(SUM(CASE WHEN t.type = 'DEBT' AND t.isDeleted = 0 AND $T_IN_FISCAL_YEAR THEN t.amount ELSE 0 END), 0) - COALESCE(SUM(CASE WHEN t.type = 'SETTLEMENT' AND t.isDeleted = 0 AND $T_IN_FISCAL_YEAR THEN t.amount ELSE 0 END), 0)) as balance,
            MAX(CASE WHEN t.isDeleted = 0 AND $T_IN_FISCAL_YEAR THEN t.timestamp ELSE NULL END) as lastTransactionTimestamp,
            MAX(CASE WHEN t.type = 'SETTLEMENT' AND t.isDeleted = 0 AND $T_IN_FISCAL_YEAR THEN t.timestamp ELSE NULL END) as lastSettlementTimestamp
        FROM customers c
        LEFT JOIN transactions t ON c.id = t.customerId
        WHERE c.isDeleted = 0
        GROUP BY c.id
        ORDER BY c.name ASC
    """)
    fun getCustomersWithBalance(activeFiscalYear: String): Flow<List<CustomerWithBalance>>

    @Query("SELECT * FROM customers WHERE id = :id")
    suspend fun getCustomerById(id: Int): Customer?

    @Query("SELECT * FROM customers WHERE isDeleted = 0")
    suspend fun getAllCustomersDirect(): List<Customer>

    /**
     * Includes soft-deleted customers, unlike getAllCustomersDirect.
     */
    @Query("SELECT * FROM customers")
    suspend fun getAllCustomersUnfiltered(): List<Customer>

    /**
     * Soft-deleted customers with the latest deletion first. Rows with a null deletedAt come last,
     * since SQLite sorts NULL lowest.
     */
    @Query("SELECT * FROM customers WHERE isDeleted = 1 ORDER BY deletedAt DESC")
    fun getDeletedCustomers(): Flow<List<Customer>>

    /**
     * Permanent delete by id; an unknown id deletes nothing.
     */
    @Query("DELETE FROM customers WHERE id = :id")
    suspend fun deleteCustomerById(id: Int)

    @Query("DELETE FROM customers")
    suspend fun deleteAllCustomers()
}
