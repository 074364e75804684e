/*
 * Applies one sync response to the local database in a fixed order: server-reported deletions of
 * customers, transactions, products and users run first, then merges of updated users, customers,
 * transactions, chat messages, products and categories. Most merges let the remote record win when
 * its lastUpdated is greater than or equal to the local one, and fall back to matching by trimmed
 * name or by a customerId_timestamp key when ids differ. The code also touches view-model state:
 * the current user, the "deleted_transactions" preference set and the customer JSON files. invoke
 * is a suspend function and switches to Dispatchers.Main only to tell the view model that the
 * current user was removed.
 */
package com.example.ui.viewmodel

import com.example.data.AppDatabase
import com.example.data.model.ChatMessage
import com.example.data.model.Customer
import com.example.data.model.Product
import com.example.data.model.ProductCategory
import com.example.data.model.Transaction
import com.example.data.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSONArray fields hold the ids, timestamps and usernames that the server reports as deleted.
 * The List fields hold the updated records that are merged afterwards.
 */
internal class OnlineSyncSuccessBlock(
    private val respDeletedCustIds: JSONArray,
    private val db: AppDatabase,
    private val viewModel: AppViewModel,
    private val respDeletedTxIds: JSONArray,
    private val respDeletedTxTimestamps: JSONArray,
    private val respDeletedProdIds: JSONArray,
    private val respDeletedUsernames: JSONArray,
    private val respDeletedUserIds: JSONArray,
    private val updatedUsers: List<User>,
    private val updatedCusts: List<Customer>,
    private val validSyncTxs: List<Transaction>,
    private val updatedChats: List<ChatMessage>,
    private val updatedProducts: List<Product>,
    private val updatedCategories: List<ProductCategory>
) {

    /**
     * Table snapshots for the merges are read after the deletion loops. So a customer that is
     * deleted here and also listed as a non-deleted update is inserted again further down.
     */
    suspend operator fun invoke() {
        // Apply the deleted lists and merge into the DB
        for (i in 0 until respDeletedCustIds.length()) {
            // org.json optInt returns 0 for missing or non-numeric entries, so the > 0 check skips
            // them. Customers are removed for good, together with their JSON file.
            val dId = respDeletedCustIds.optInt(i)
            if (dId > 0) {
                db.customerDao().deleteCustomerById(dId)
                viewModel.deleteCustomerJsonFile(dId)
            }
        }
        for (i in 0 until respDeletedTxIds.length()) {
            // Transactions are only soft-deleted. Rows that are already deleted are skipped, so
            // their lastUpdated stays unchanged.
            val dTxId = respDeletedTxIds.optInt(i)
            if (dTxId > 0) {
                val localTx = db.transactionDao().getTransactionById(dTxId)
                if (localTx != null && !localTx.isDeleted) {
                    db.transactionDao().updateTransaction(localTx.copy(isDeleted = true, lastUpdated = System.currentTimeMillis()))
                }
            }
        }
        for (i in 0 until respDeletedTxTimestamps.length()) {
            val dTxTs = respDeletedTxTimestamps.optLong(i)
            if (dTxTs > 0) {
                // This reads the whole table once per timestamp and flags every transaction with
                // that timestamp, across all customers. For example, entries for customers 3 and 8
                // that both have timestamp 1700 are both marked deleted.
                val matchingTxs = db.transactionDao().getAllTransactionsUnfiltered().filter { it.timestamp == dTxTs }
                for (ltx in matchingTxs) {
                    if (!ltx.isDeleted) {
                        db.transactionDao().updateTransaction(ltx.copy(isDeleted = true, lastUpdated = System.currentTimeMillis()))
                    }
                }
            }
        }
        for (i in 0 until respDeletedProdIds.length()) {
            val dProdId = respDeletedProdIds.optInt(i)
            if (dProdId > 0) {
                val localProd = db.productDao().getProductById(dProdId)
                if (localProd != null && !localProd.isDeleted) {
                    // Products are soft-deleted by writing the same row back through insertProduct
                    // with isDeleted set.
                    db.productDao().insertProduct(localProd.copy(lastUpdated = System.currentTimeMillis(), isDeleted = true))
                }
            }
        }
        // The current username is read once, before any user is deleted, and compared later with
        // exact, case-sensitive equality.
        val currentUsername = viewModel._currentUser.value?.username
        for (i in 0 until respDeletedUsernames.length()) {
            val dName = respDeletedUsernames.optString(i)
            // Empty names (optString gives "" for missing entries) and "admin" in any letter case
            // are never deleted.
            if (dName.isNotEmpty() && dName.lowercase() != "admin") {
                val localUser = db.userDao().getUserByUsername(dName)
                if (localUser != null) {
                    db.userDao().deleteUser(localUser)
                    if (currentUsername == dName) {
                        withContext(Dispatchers.Main) {
                            viewModel.onCurrentUserRemovedByName()
                        }
                    }
                }
            }
        }
        for (i in 0 until respDeletedUserIds.length()) {
            val dUId = respDeletedUserIds.optInt(i)
            if (dUId > 0) {
                val localUser = db.userDao().getUserById(dUId)
                // The id path applies the same admin protection. The username is kept before the
                // delete so it can be compared with the current user.
                if (localUser != null && localUser.username.lowercase() != "admin") {
                    val uName = localUser.username
                    db.userDao().deleteUser(localUser)
                    if (currentUsername == uName) {
                        withContext(Dispatchers.Main) {
                            viewModel.onCurrentUserRemovedById()
                        }
                    }
                }
            }
        }
        // Users are matched by username, not id. The first occurrence of each username is kept,
        // and the remote id is replaced by the local id, or by 0 when no local user exists.
        for (u in updatedUsers.distinctBy { it.username }) {
            val localUser = db.userDao().getUserByUsername(u.username)
            if (localUser != null) {
                db.userDao().insertUser(u.copy(id = localUser.id))
            } else {
                db.userDao().insertUser(u.copy(id = 0))
            }
        }
        
        val localCusts = db.customerDao().getAllCustomersUnfiltered().associateBy { it.id }
        // If two local customers share a trimmed name, associateBy keeps the last one.
        val localCustsByName = db.customerDao().getAllCustomersUnfiltered().associateBy { it.name.trim() }
        for (c in updatedCusts.distinctBy { it.id }) {
            // A remote deletion always removes the customer, whatever the timestamps.
            if (c.isDeleted) {
                db.customerDao().deleteCustomerById(c.id)
                viewModel.deleteCustomerJsonFile(c.id)
            } else {
                val lById = localCusts[c.id]
                if (lById != null) {
                    if (c.lastUpdated >= lById.lastUpdated) {
                        // Equal timestamps also overwrite. Because the copy starts from the local
                        // row, fields not listed here, such as createdBy, stay local.
                        db.customerDao().updateCustomer(lById.copy(name = c.name, phone = c.phone, maxDebtLimit = c.maxDebtLimit, manualCategory = c.manualCategory, note = c.note, isDeleted = false, lastUpdated = c.lastUpdated))
                    }
                } else {
                    val lByName = localCustsByName[c.name.trim()]
                    if (lByName != null) {
                        if (c.lastUpdated >= lByName.lastUpdated) {
                            // A name match with a different id replaces the row. For example,
                            // local id 5 "Ann" and remote id 9 "Ann " lead to row 5 being deleted
                            // and row 9 inserted, keeping row 5's createdBy and editedBy.
                            if (lByName.id != c.id) db.customerDao().deleteCustomer(lByName)
                            db.customerDao().insertCustomer(c.copy(createdBy = lByName.createdBy, editedBy = lByName.editedBy))
                        }
                    } else {
                        db.customerDao().insertCustomer(c)
                    }
                }
            }
        }
        
        val localTxs = db.transactionDao().getAllTransactionsUnfiltered()
        val localTxsById = localTxs.associateBy { it.id }
        val localTxsByKey = localTxs.associateBy { "${it.customerId}_${it.timestamp}" }
        
        val deletedTxPrefSet = viewModel.prefs.getStringSet("deleted_transactions", emptySet()) ?: emptySet()
        // Preference entries are either plain id strings or JSON objects with an "id" field.
        // Unparseable entries are dropped, and a JSON entry without an id yields 0.
        val deletedTxIdsSet = deletedTxPrefSet.mapNotNull { s ->
            try {
                if (s.startsWith("{")) JSONObject(s).optInt("id") else s.toInt()
            } catch (_: Exception) { null }
        }.toSet()

        for (t in validSyncTxs.distinctBy { it.id }) {
            val l = localTxsById[t.id]
            // A transaction counts as locally deleted if its row is flagged or its id is in the
            // preference set.
            val isLocallyDeleted = (l != null && l.isDeleted) || deletedTxIdsSet.contains(t.id)
            
            if (l != null) {
                if (isLocallyDeleted && !t.isDeleted) {
                    // The local deletion wins when it is at least as recent. For example, local
                    // deleted at 200 against remote alive at 150 stays deleted with lastUpdated
                    // 200. Remote 250 revives it.
                    if (l.lastUpdated >= t.lastUpdated) {
                        db.transactionDao().insertTransaction(t.copy(isDeleted = true, deletedBy = l.deletedBy, deletedAt = l.deletedAt, lastUpdated = l.lastUpdated))
                    } else {
                        db.transactionDao().insertTransaction(t)
                    }
                } else if (t.lastUpdated >= l.lastUpdated) {
                    db.transactionDao().insertTransaction(t)
                }
            } else {
                // When there is no id match, the same rules apply to the customerId_timestamp key.
                // A matched row with another id is removed so the key is not stored twice.
                val lKey = "${t.customerId}_${t.timestamp}"
                val lByKey = localTxsByKey[lKey]
                val isKeyDeleted = (lByKey != null && lByKey.isDeleted) || deletedTxIdsSet.contains(t.id)
                
                if (lByKey != null) {
                    if (isKeyDeleted && !t.isDeleted) {
                        if (lByKey.lastUpdated >= t.lastUpdated) {
                            db.transactionDao().insertTransaction(t.copy(isDeleted = true, deletedBy = lByKey.deletedBy, deletedAt = lByKey.deletedAt, lastUpdated = lByKey.lastUpdated))
                        } else {
                            if (lByKey.id != t.id) db.transactionDao().deleteTransactionById(lByKey.id)
                            db.transactionDao().insertTransaction(t)
                        }
                    } else {
                        if (t.lastUpdated >= lByKey.lastUpdated) {
                            if (lByKey.id != t.id) db.transactionDao().deleteTransactionById(lByKey.id)
                            db.transactionDao().insertTransaction(t)
                        }
                    }
                } else {
                    // An unknown transaction whose id was deleted locally is stored already
                    // flagged as deleted.
                    if (deletedTxIdsSet.contains(t.id)) {
                        db.transactionDao().insertTransaction(t.copy(isDeleted = true))
                    } else {
                        db.transactionDao().insertTransaction(t)
                    }
                }
            }
        }

        // Drop synced non-deleted transactions from the deleted_transactions pref
        val curDelTxsPref = viewModel.prefs.getStringSet("deleted_transactions", emptySet())?.toMutableSet() ?: mutableSetOf()
        var delPrefModified = false
        // Every non-deleted remote transaction removes its matching entries, whatever the merge
        // above decided. The \b stops "id":12 from matching "id":123.
        for (t in validSyncTxs) {
            if (!t.isDeleted) {
                val removed = curDelTxsPref.removeAll { s ->
                    if (s == t.id.toString()) true
                    else if (s.startsWith("{")) {
                        // JSON entries are matched on their text, by either whole id or whole timestamp.
                        s.contains(Regex("\"id\":${t.id}\\b")) || s.contains(Regex("\"timestamp\":${t.timestamp}\\b"))
                    } else false
                }
                if (removed) delPrefModified = true
            }
        }
        // The preference is only written back when at least one entry was removed.
        if (delPrefModified) {
            viewModel.prefs.edit().putStringSet("deleted_transactions", curDelTxsPref).apply()
        }

        val localChats = db.chatMessageDao().getAllMessagesDirect()
        // Chats have no shared id, so they are keyed by sender and timestamp. If two local rows
        // share a key, the last one wins.
        val localChatsMap = localChats.associateBy { Pair(it.sender, it.timestamp) }
        for (m in updatedChats.distinctBy { Pair(it.sender, it.timestamp) }) {
            val l = localChatsMap[Pair(m.sender, m.timestamp)]
            if (l != null) {
                // There is no timestamp check here, so the remote text and reply fields always
                // replace the local ones. The local id and other fields are kept.
                db.chatMessageDao().insertMessage(l.copy(message = m.message, isEdited = m.isEdited, replyToSender = m.replyToSender, replyToText = m.replyToText))
            } else {
                // New messages get id 0 instead of the remote id.
                db.chatMessageDao().insertMessage(m.copy(id = 0))
            }
        }
        
        // Products logic
        val allProducts = db.productDao().getAllProductsUnfiltered()
        val localProdsById = allProducts.associateBy { it.id }
        val localProdsByName = allProducts.associateBy { it.name.trim() }
        // Products follow the same id-then-name matching as customers, but the whole remote record
        // is written, so no local fields are kept.
        for (p in updatedProducts.distinctBy { it.id }) {
            if (!p.isDeleted) {
                val lById = localProdsById[p.id]
                if (lById != null) {
                    if (p.lastUpdated >= lById.lastUpdated) db.productDao().insertProduct(p)
                } else {
                    val lByName = localProdsByName[p.name.trim()]
                    if (lByName != null) {
                        if (p.lastUpdated >= lByName.lastUpdated) {
                            if (lByName.id != p.id) db.productDao().deleteProduct(lByName)
                            db.productDao().insertProduct(p)
                        }
                    } else {
                        db.productDao().insertProduct(p)
                    }
                }
            } else {
                // Soft delete the local copies
                localProdsById[p.id]?.let {
                    // A remote deletion soft-deletes the local copies found by id and by trimmed
                    // name, stamped with the remote lastUpdated and with no timestamp comparison.
                    db.productDao().insertProduct(it.copy(lastUpdated = p.lastUpdated, isDeleted = true))
                }
                localProdsByName[p.name.trim()]?.let {
                    if (it.id != p.id) { // Same id was already soft deleted above
                        db.productDao().insertProduct(it.copy(lastUpdated = p.lastUpdated, isDeleted = true))
                    }
                }
            }
        }

        // Categories logic
        for (cat in updatedCategories.distinctBy { it.id }) {
            // Categories are written as received, with no timestamp or name matching.
            db.productCategoryDao().insertCategory(cat)
        }
    }
}
