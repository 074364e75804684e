/*
 * Declares the Room database: six entity tables at schema version 1, plus one abstract accessor
 * per DAO that AppDatabase_Impl implements with a cached instance.
 */
package com.example.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.example.data.dao.ChatMessageDao
import com.example.data.dao.CustomerDao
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

/**
 * The app's Room database. Room.databaseBuilder(context, AppDatabase::class.java, name).build()
 * finds the hand-written AppDatabase_Impl by reflection; whoever builds it also closes it.
 */
@Database(
    entities = [User::class, Customer::class, Transaction::class, Product::class, ProductCategory::class, ChatMessage::class],
    version = 1,
    exportSchema = false
)
/**
 * AppDatabase_Impl lists the tables itself for creating, dropping, tracking and validating them.
 * An entity added here needs its table added there as well.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun customerDao(): CustomerDao
    abstract fun transactionDao(): TransactionDao
    abstract fun userDao(): UserDao
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun productDao(): ProductDao
    abstract fun productCategoryDao(): ProductCategoryDao
}
