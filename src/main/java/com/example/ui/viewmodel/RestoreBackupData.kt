/*
 * Replaces the database contents with backup data: six tables are emptied with raw SQL, progress
 * is set to 0.6, then each list is deduplicated by id and inserted through its DAO, one row at a
 * time.
 */
package com.example.ui.viewmodel

import androidx.sqlite.db.SupportSQLiteDatabase

import com.example.data.AppDatabase
import com.example.data.model.ChatMessage
import com.example.data.model.Customer
import com.example.data.model.Product
import com.example.data.model.ProductCategory
import com.example.data.model.Transaction
import com.example.data.model.User

suspend fun AppViewModel.restoreBackupData(
    sdb: SupportSQLiteDatabase,
    db: AppDatabase,
    uList: List<User>,
    cList: List<Customer>,
    validBackupTxs: List<Transaction>,
    chatList: List<ChatMessage>,
    catList: List<ProductCategory>,
    pList: List<Product>
) {
    // All tables are emptied before any insert, so restored ids cannot collide with rows already
    // on the device.
    sdb.execSQL("DELETE FROM transactions")
    sdb.execSQL("DELETE FROM customers")
    sdb.execSQL("DELETE FROM chat_messages")
    sdb.execSQL("DELETE FROM products")
    sdb.execSQL("DELETE FROM product_categories")
    sdb.execSQL("DELETE FROM users")

    _restoreProgress.value = 0.6f
    _restoreProgressMessage.value = "در حال بازنویسی اطلاعات در دیتابیس دستگاه..."

    // ذخیره کاربران؛ در صورت نبود کاربر در پشتیبان، مدیر پیش‌فرض ساخته می‌شود
    val userList = uList.distinctBy { it.id }
    userList.forEach { db.userDao().insertUser(it) }
    // uList and its deduplicated list are empty together, so the default admin with id 1 is added
    // only when the backup has no users.
    if (uList.isEmpty()) {
        db.userDao().insertUser(User(id = 1, username = "admin", password = "123", role = "ADMIN"))
    }
    // ذخیره مشتریان
    val customerList = cList.distinctBy { it.id }
    customerList.forEach { db.customerDao().insertCustomer(it) }
    // ذخیره تراکنش ها
    val transactionList = validBackupTxs.distinctBy { it.id }
    transactionList.forEach { db.transactionDao().insertTransaction(it) }
    // ذخیره پیام های چت
    val chatMessageList = chatList.distinctBy { it.id }
    chatMessageList.forEach { db.chatMessageDao().insertMessage(it) }
    // ذخیره دسته‌بندی کالاها
    val categoryList = catList.distinctBy { it.id }
    categoryList.forEach { db.productCategoryDao().insertCategory(it) }
    // ذخیره کالاها
    val productList = pList.distinctBy { it.id }
    productList.forEach { db.productDao().insertProduct(it) }
}
