/*
 * Gives the rest of the app one object for reaching six data-access objects: customers,
 * transactions, users, chat messages, products and categories. Each member passes its call
 * straight to one DAO and returns that DAO's result unchanged, with no caching, mapping or thread
 * switching of its own. Observable reads come back as Flow values, either as properties or as
 * functions taking a fiscal year. One-shot reads and all writes are suspend functions. Only
 * clearDatabase combines two DAO calls.
 */
package com.example.data.repository

import com.example.data.dao.ChatMessageDao
import com.example.data.dao.CustomerDao
import com.example.data.dao.CustomerWithBalance
import com.example.data.dao.ProductCategoryDao
import com.example.data.dao.ProductDao
import com.example.data.dao.TransactionDao
import com.example.data.dao.UserDao
import com.example.data.model.ChatMessage
import com.example.data.model.Customer
import com.example.data.model.Product
import com.example.data.model.ProductCategory
import com.example.data.model.Transaction
import com.example.data.model.User
import kotlinx.coroutines.flow.Flow

/**
 * All six DAOs arrive through the constructor, and the class keeps no other state.
 */
class AppRepository(
    private val customerDao: CustomerDao,
    private val transactionDao: TransactionDao,
    private val userDao: UserDao,
    private val chatMessageDao: ChatMessageDao,
    private val productDao: ProductDao,
    private val productCategoryDao: ProductCategoryDao
) {
    /**
     * The fiscal year string reaches the DAO query exactly as given. Nothing here checks or parses
     * it, so an empty or malformed value is passed through unchanged.
     */
    fun getCustomersWithBalance(fiscalYear: String): Flow<List<CustomerWithBalance>> = customerDao.getCustomersWithBalance(fiscalYear)
    fun getAllTransactions(fiscalYear: String): Flow<List<Transaction>> = transactionDao.getAllTransactions(fiscalYear)
    
    // User operations
    val allUsers: Flow<List<User>> = userDao.getAllUsers()
    
    // Trash Can operations
    val deletedCustomers: Flow<List<Customer>> = customerDao.getDeletedCustomers()
    /**
     * These Flow properties are assigned once, when the repository is built. Every reader
     * therefore shares the same Flow instance, instead of getting a new one on each access.
     */
    val deletedTransactions: Flow<List<Transaction>> = transactionDao.getDeletedTransactions()

    // Chat operations
    val allChatMessages: Flow<List<ChatMessage>> = chatMessageDao.getAllMessages()


    // Catalog / Products operations
    val allProducts: Flow<List<Product>> = productDao.getAllProductsFlow()
    val allCategories: Flow<List<ProductCategory>> = productCategoryDao.getAllCategoriesFlow()

    suspend fun insertProduct(product: Product): Long = productDao.insertProduct(product)
    suspend fun updateProduct(product: Product) = productDao.updateProduct(product)
    suspend fun deleteProduct(product: Product) = productDao.deleteProduct(product)
    suspend fun getProductById(id: Int): Product? = productDao.getProductById(id)
    /**
     * Both of these are one-shot list reads. How their results differ is decided by the DAO
     * queries, not by this class.
     */
    suspend fun getAllProductsDirect(): List<Product> = productDao.getAllProductsDirect()
    suspend fun getAllProductsUnfiltered(): List<Product> = productDao.getAllProductsUnfiltered()

    suspend fun insertCategory(category: ProductCategory): Long = productCategoryDao.insertCategory(category)
    suspend fun deleteCategory(category: ProductCategory) = productCategoryDao.deleteCategory(category)
    suspend fun getAllCategoriesDirect(): List<ProductCategory> = productCategoryDao.getAllCategoriesDirect()
    /**
     * Products and categories are cleared by separate calls, so a caller who wants both emptied
     * must invoke each one.
     */
    suspend fun clearAllProducts() = productDao.deleteAllProducts()
    suspend fun clearAllCategories() = productCategoryDao.deleteAllCategories()

    suspend fun insertChatMessage(message: ChatMessage): Long = chatMessageDao.insertMessage(message)
    suspend fun deleteChatMessage(message: ChatMessage) = chatMessageDao.deleteMessage(message)
    suspend fun updateChatMessage(message: ChatMessage) = chatMessageDao.updateMessage(message)
    suspend fun clearAllChatMessages() = chatMessageDao.clearAllMessages()

    suspend fun deleteAllUsers() = userDao.deleteAllUsers()

    /**
     * The nullable result comes straight from the DAO. This layer adds no fallback and throws
     * nothing of its own.
     */
    suspend fun getUserByUsername(username: String): User? = userDao.getUserByUsername(username)
    suspend fun getUserById(id: Int): User? = userDao.getUserById(id)
    suspend fun insertUser(user: User): Long = userDao.insertUser(user)
    suspend fun updateUser(user: User) = userDao.updateUser(user)
    suspend fun deleteUser(user: User) = userDao.deleteUser(user)
    suspend fun getUserCount(): Int = userDao.getUserCount()

    // Per-customer transaction queries
    fun getTransactionsForCustomer(customerId: Int, fiscalYear: String): Flow<List<Transaction>> = transactionDao.getTransactionsForCustomer(customerId, fiscalYear)
    /**
     * Unlike the Flow query for the same customer, this count takes no fiscal year argument.
     */
    suspend fun getTransactionCountForCustomer(customerId: Int): Int = transactionDao.getTransactionCountForCustomer(customerId)

    // Customer and Transaction operations
    suspend fun getCustomerById(id: Int): Customer? = customerDao.getCustomerById(id)
    suspend fun getAllCustomersUnfiltered(): List<Customer> = customerDao.getAllCustomersUnfiltered()
    suspend fun insertCustomer(customer: Customer): Long = customerDao.insertCustomer(customer)
    suspend fun updateCustomer(customer: Customer) = customerDao.updateCustomer(customer)
    suspend fun deleteCustomer(customer: Customer) = customerDao.deleteCustomer(customer)

    suspend fun insertTransaction(transaction: Transaction): Long = transactionDao.insertTransaction(transaction)
    suspend fun updateTransaction(transaction: Transaction) = transactionDao.updateTransaction(transaction)
    suspend fun getTransactionById(id: Int): Transaction? = transactionDao.getTransactionById(id)
    /**
     * Deletes by id without loading the row first, whereas deleteCustomer and
     * deleteTransaction-style calls elsewhere take a whole entity.
     */
    suspend fun deleteTransactionById(id: Int) = transactionDao.deleteTransactionById(id)

    // One-shot (non-Flow) getter for deleted transactions
    suspend fun getDeletedTransactionsDirect(): List<Transaction> = transactionDao.getDeletedTransactionsDirect()

    /**
     * Runs two deletes in sequence, transactions before customers, with no surrounding transaction
     * in this code. If the second call throws, the first delete has already taken effect. Users,
     * products, categories and chat messages are left untouched, because each has its own clear
     * method.
     */
    suspend fun clearDatabase() {
        transactionDao.deleteAllTransactions()
        customerDao.deleteAllCustomers()
    }
}
