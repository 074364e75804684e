/*
 * Holds the app's state as flows backed by one Room database and the app_settings preferences, and
 * runs the jobs that change them. Lists that come from the database are StateFlows that start
 * eagerly, and several are keyed on the active fiscal year, so a change of year restarts their
 * queries. Online sync sends every table plus the locally kept sets of deleted ids, under a mutex,
 * and OnlineSyncSuccessBlock merges the server's reply. A permanent delete first writes a JSON
 * record to the recycle_bin folder, then marks the id in a stored set for the server, then starts
 * a sync; a restore undoes both.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.room.withTransaction
import com.example.R
import com.example.data.AppDatabase
import com.example.data.dao.CustomerWithBalance
import com.example.data.model.ChatMessage
import com.example.data.model.Customer
import com.example.data.model.Transaction
import com.example.data.model.User
import com.example.data.repository.AppRepository
import com.example.util.JalaliHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's one ViewModel: owns the database, the settings (SharedPreferences "app_settings") and
 * the state every screen reads. The jobs themselves live in the extension files of this package.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The database is built once per ViewModel and closed in onCleared. The repository and every
     * flow below read from it.
     */
    val db: AppDatabase = Room.databaseBuilder(application, AppDatabase::class.java, "ledger_database").build()
    val repository = AppRepository(db.customerDao(), db.transactionDao(), db.userDao(), db.chatMessageDao(), db.productDao(), db.productCategoryDao())
    /**
     * This must stay above the settings flows. Kotlin runs property initializers top to bottom, so
     * if it moved lower, the getString calls below would find it still unset.
     */
    val prefs: SharedPreferences = application.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * There is no replay, so a message emitted while no screen collects is lost. The 16-slot
     * buffer lets emit return without waiting for slow collectors until the buffer fills.
     */
    internal val _uiMessage = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val uiMessage: SharedFlow<String> = _uiMessage

    internal val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser
    /**
     * Collection starts when the ViewModel is created, so getAllUsers already holds the latest
     * list. It is empty until the first query result arrives.
     */
    private val allUsers = repository.allUsers.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    fun getAllUsers(): StateFlow<List<User>> = allUsers

    /**
     * Each setting is read from prefs once, here. Synced changes are written back to prefs in
     * applySettingsJson.
     */
    internal val _storeName = MutableStateFlow(prefs.getString("store_name", "") ?: "")
    internal val _storeContact = MutableStateFlow(prefs.getString("store_contact", "") ?: "")
    /**
     * When nothing has been saved yet, the defaults are 30 days for bad debtors and 7 days for
     * good customers.
     */
    internal val _badDebtorDays = MutableStateFlow(prefs.getInt("bad_debtor_days", 30))
    internal val _goodCustomerDays = MutableStateFlow(prefs.getInt("good_customer_days", 7))
    internal val _autoSyncEnabled = MutableStateFlow(prefs.getBoolean("auto_sync_enabled", false))
    internal val _autoSyncIntervalSeconds = MutableStateFlow(prefs.getInt("auto_sync_interval_seconds", 60))
    internal val _autoBackupEnabled = MutableStateFlow(prefs.getBoolean("auto_backup_enabled", false))
    internal val _autoBackupIntervalMinutes = MutableStateFlow(prefs.getInt("auto_backup_interval_minutes", 60))
    internal val _syncUrl = MutableStateFlow(prefs.getString("sync_url", "") ?: "")
    internal val _syncKey = MutableStateFlow(prefs.getString("sync_key", "") ?: "")
    /**
     * This default year string is used until one is stored. Every year-keyed flow below restarts
     * when this value changes.
     */
    internal val _activeFiscalYear = MutableStateFlow(prefs.getString("active_fiscal_year", "۱۴۰۵") ?: "۱۴۰۵")
    internal val _lastSyncError = MutableStateFlow("")
    internal val _restoreProgress = MutableStateFlow(0f)
    internal val _restoreProgressMessage = MutableStateFlow("")
    internal val _updateProgress = MutableStateFlow(0f)
    internal val _simulatedVersionCode = MutableStateFlow(0)
    internal val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    internal val _newChatNotification = MutableStateFlow<ChatMessage?>(null)
    internal val notifiedChatMsgKeys = mutableSetOf<String>()
    internal val _syncCheckDialog = MutableStateFlow(SyncCheckDialogState())
    internal val _backupFiles = MutableStateFlow<List<BackupFile>>(emptyList())
    internal val _recycleBinItems = MutableStateFlow<List<RecycleJsonItem>>(emptyList())
    internal val _selectedCustomerId = MutableStateFlow<Int?>(null)
    /**
     * Serializes performOnlineSyncSuspend. A second sync, such as one started by a delete while an
     * auto sync runs, waits for the first instead of sending an overlapping payload.
     */
    private val syncMutex = Mutex()

    /**
     * flatMapLatest cancels the previous year's query as soon as the year changes, so a late
     * result for the old year is not emitted.
     */
    val customersWithBalance: StateFlow<List<CustomerWithBalance>> =
        _activeFiscalYear.flatMapLatest { flow { collectCustomersWithBalance(it, this@AppViewModel) } }.eager(emptyList())
    val allTransactions: StateFlow<List<Transaction>> =
        _activeFiscalYear.flatMapLatest { flow { collectAllTransactions(it, this@AppViewModel) } }.eager(emptyList())
    /**
     * Recomputed whenever either the id or the balance list changes, so the selected customer's
     * balance follows database updates.
     */
    val selectedCustomer: StateFlow<CustomerWithBalance?> =
        combine(_selectedCustomerId, customersWithBalance) { id, list -> findCustomerById(id, list) }.eager(null)
    private val transactionsTransform = TransactionsLatestTransform(this)
    /**
     * Pairing the customer with the year restarts the transaction query when either one changes.
     * With no customer selected, the pair carries null.
     */
    val selectedCustomerTransactions: StateFlow<List<Transaction>> =
        combine(selectedCustomer, _activeFiscalYear) { c, y -> c?.let { pairCustomerYear(it, y) } ?: Pair(null, y) }
            .flatMapLatest { pair -> flow { transactionsTransform.invoke(this, pair) } }.eager(emptyList())
    val deletedCustomers: StateFlow<List<Customer>> = repository.deletedCustomers.eager(emptyList())
    val deletedTransactions: StateFlow<List<Transaction>> = repository.deletedTransactions.eager(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = repository.allChatMessages.eager(emptyList())
    val products = repository.allProducts.eager(emptyList())
    val categories = repository.allCategories.eager(emptyList())
    val recycleBinItems: StateFlow<List<RecycleJsonItem>> = _recycleBinItems
    val backupFiles: StateFlow<List<BackupFile>> = _backupFiles

    /**
     * These are getters, so each use builds a fresh File. Listing a folder that does not exist yet
     * gives an empty result through orEmpty.
     */
    internal val backupDir get() = File(getApplication<Application>().filesDir, "backups")
    internal val recycleDir get() = File(getApplication<Application>().filesDir, "recycle_bin")

    init {
        // The stored user id is resolved before the recycle bin loads; -1 means no login was
        // saved.
        viewModelScope.launch {
            val loggedInId = prefs.getInt("logged_in_user_id", -1)
            if (loggedInId != -1) _currentUser.value = repository.getUserById(loggedInId)
            loadRecycleBin()
        }
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime and passes each new message list to
            // ChatMessageCollector.
            repository.allChatMessages.collect(ChatMessageCollector(this@AppViewModel))
        }
        // Called directly, not launched, so the backup list is read from disk on the constructing
        // thread.
        loadBackupFiles()
    }

    /**
     * Shared by all the flows here: it starts collecting at once in viewModelScope and keeps the
     * latest value, showing initial until the first emission.
     */
    private fun <T> Flow<T>.eager(initial: T): StateFlow<T> = stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /** Runs one of the suspend jobs of this package (addUser, loginAttempt, addProduct, …) for the UI. */
    fun launchJob(block: suspend AppViewModel.() -> Unit): Job = viewModelScope.launch { block() }

    fun selectCustomer(id: Int?) {
        _selectedCustomerId.value = id
    }

    fun logout() {
        // Clearing the stored id as well stops the next init from signing this user back in.
        _currentUser.value = null
        prefs.edit().remove("logged_in_user_id").apply()
    }

    suspend fun onCurrentUserRemovedByName() = logoutAndNotifyRemovedByName()

    suspend fun onCurrentUserRemovedById() = logoutAndNotifyRemovedById()

    /** Adds https:// when no scheme is given; blank stays blank. */
    fun normalizeUrl(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.isBlank() || trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "https://$trimmed"
    }

    /**
     * normalizeUrl returns a bare scheme unchanged, so these two strings count as no address, just
     * like blank.
     */
    private fun hasSyncUrl(url: String) = url.isNotBlank() && url != "https://" && url != "http://"

    /**
     * Fire-and-forget wrapper: the result shows only through _lastSyncError.
     */
    fun performOnlineSync(isAutoSync: Boolean): Job = viewModelScope.launch { performOnlineSyncSuspend(isAutoSync) }

    /**
     * Uploads every local row and the locally deleted lists, then merges the server's reply.
     * Returns false, with the reason in _lastSyncError, when no server is set or the sync fails.
     */
    suspend fun performOnlineSyncSuspend(isAutoSync: Boolean): Boolean = syncMutex.withLock {
        val url = normalizeUrl(_syncUrl.value)
        if (!hasSyncUrl(url)) {
            _lastSyncError.value = "آدرس سرور همگام‌سازی تنظیم نشده است."
            return@withLock false
        }
        try {
            // The secret key travels inside the JSON body, next to all six tables.
            val payload = tablesJson().put("action", "sync").put("secret_key", _syncKey.value)
            // Each stored set goes up as a JSON array. getStringSet returns the emptySet default
            // for a key that was never written, so the !! holds.
            for (key in listOf("deleted_users", "deleted_usernames", "deleted_customers", "deleted_transactions", "reactivated_usernames")) {
                payload.put(key, JSONArray(prefs.getStringSet(key, emptySet())!!.toList()))
            }
            // Moves the blocking network call off the calling thread.
            val reply = withContext(Dispatchers.IO) { postJson(url, payload) }
            // Any status other than success counts as failure. The server's message is used when
            // it sends one.
            if (reply.optString("status") != "success") {
                _lastSyncError.value = reply.optString("message").ifBlank { "پاسخ نامعتبر از سرور" }
                return@withLock false
            }
            // Missing arrays become empty ones, so OnlineSyncSuccessBlock gets the same shape
            // whatever the server leaves out.
            fun ids(key: String) = reply.optJSONArray(key) ?: JSONArray()
            OnlineSyncSuccessBlock(
                ids("deleted_customers"), db, this, ids("deleted_transactions"), ids("deleted_transaction_timestamps"),
                ids("deleted_products"), ids("deleted_usernames"), ids("deleted_user_ids"),
                reply.listOf("users") { it.toUser() }, reply.listOf("customers") { it.toCustomer() },
                validTransactions(reply), reply.listOf("chat_messages") { it.toChatMessage() },
                reply.listOf("products") { it.toProduct() }, reply.listOf("categories") { it.toCategory() }
            ).invoke()
            // Settings are applied only after the data merge returns without throwing.
            reply.optJSONObject("settings")?.let { applySettingsJson(it) }
            _lastSyncError.value = ""
            Log.d("Sync", "sync done (auto: $isAutoSync)")
            true
        } catch (e: Exception) {
            // A failure while building, sending, parsing or merging lands here. The exception's
            // class name is used when it has no message.
            _lastSyncError.value = e.message ?: e.javaClass.simpleName
            false
        }
    }

    private fun applySettingsJson(s: JSONObject) {
        // Each key falls back to the current value, so a reply that leaves out a setting keeps it
        // unchanged.
        applySyncedSettings(
            s.optString("store_name", _storeName.value), s.optString("store_contact", _storeContact.value),
            s.optInt("bad_debtor_days", _badDebtorDays.value), s.optInt("good_customer_days", _goodCustomerDays.value),
            s.optBoolean("auto_sync_enabled", _autoSyncEnabled.value), s.optInt("auto_sync_interval_seconds", _autoSyncIntervalSeconds.value),
            s.optBoolean("auto_backup_enabled", _autoBackupEnabled.value), s.optInt("auto_backup_interval_minutes", _autoBackupIntervalMinutes.value)
        )
        // Writes the flow values back to prefs after applySyncedSettings has run, so prefs hold
        // the settings the app now shows.
        prefs.edit().putString("store_name", _storeName.value).putString("store_contact", _storeContact.value)
            .putInt("bad_debtor_days", _badDebtorDays.value).putInt("good_customer_days", _goodCustomerDays.value)
            .putBoolean("auto_sync_enabled", _autoSyncEnabled.value).putInt("auto_sync_interval_seconds", _autoSyncIntervalSeconds.value)
            .putBoolean("auto_backup_enabled", _autoBackupEnabled.value).putInt("auto_backup_interval_minutes", _autoBackupIntervalMinutes.value)
            .apply()
    }

    /** Transactions that can't be read (missing customer, type or amount) are left out. */
    private fun validTransactions(json: JSONObject): List<Transaction> =
        json.listOf("transactions") { runCatching { it.toTransaction() }.getOrNull() }.filterNotNull()

    private fun postJson(url: String, body: JSONObject): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Connecting gives up after 15 s and each read after 30 s. A timeout throws, and the sync
        // fails with that message.
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request. Any code other than 200 throws, with the
            // code in the message.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw Exception("خطای سرور (کد ${conn.responseCode})")
            // The trim below works like this: a reply of ok {"status":"success"} end parses as
            // {"status":"success"}. With no braces at all, substring throws and the sync fails.
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The reply may carry extra text around the JSON object
            return JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))
        } finally {
            // Runs whether the exchange succeeded or threw.
            conn.disconnect()
        }
    }

    /** Every row of the six tables, in the JSON form backups and the sync share. */
    private suspend fun tablesJson(): JSONObject = JSONObject()
        .put("users", db.userDao().getAllUsersDirect().toJsonArray { it.toJson() })
        .put("customers", repository.getAllCustomersUnfiltered().toJsonArray { it.toJson() })
        .put("transactions", db.transactionDao().getAllTransactionsUnfiltered().toJsonArray { it.toJson() })
        .put("chat_messages", db.chatMessageDao().getAllMessagesDirect().toJsonArray { it.toJson() })
        .put("categories", repository.getAllCategoriesDirect().toJsonArray { it.toJson() })
        .put("products", repository.getAllProductsUnfiltered().toJsonArray { it.toJson() })

    suspend fun writeBackupToFile(context: Context, file: File) {
        // Creates the folder on first use. The app and created_at keys are written alongside the
        // six tables.
        file.parentFile?.mkdirs()
        file.writeText(tablesJson().put("app", context.packageName).put("created_at", System.currentTimeMillis()).toString())
    }

    fun createBackup(): Job = viewModelScope.launch {
        try {
            // The millisecond timestamp in the name keeps each backup in its own file.
            saveBackupToFile(getApplication(), File(backupDir, "backup_${System.currentTimeMillis()}.json"))
            // Reloaded before the message, so the list already shows the new file.
            loadBackupFiles()
            _uiMessage.emit("نسخه پشتیبان با موفقیت ذخیره شد.")
        } catch (e: Exception) {
            _uiMessage.emit("خطا در ذخیره نسخه پشتیبان: ${e.message}")
        }
    }

    fun loadBackupFiles() {
        // Only .json files count. A missing folder gives null from listFiles, which orEmpty turns
        // into an empty list.
        val files = backupDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedWith(FileLastModifiedComparator())
        _backupFiles.value = files.map {
            val ts = it.lastModified()
            // The size is shown in KB with one decimal; for example, 2560 bytes gives 2.5 KB, then
            // shown in Persian digits.
            BackupFile(it.name, "${JalaliHelper.getJalaliDate(ts)} ${JalaliHelper.getJalaliTime(ts)}",
                JalaliHelper.convertToPersianDigits(String.format("%.1f KB", it.length() / 1024.0)), it.absolutePath, ts)
        }.sortedWith(BackupFileComparator())
    }

    /** Replaces all six tables with the backup's rows in one database transaction. */
    fun restoreBackup(backupFile: BackupFile): Job = viewModelScope.launch {
        try {
            // Progress steps of 0.1, 0.3 and 1 drive the restore indicator, and the catch resets
            // it to 0.
            _restoreProgress.value = 0.1f
            _restoreProgressMessage.value = "در حال خواندن فایل پشتیبان..."
            val json = withContext(Dispatchers.IO) { JSONObject(File(backupFile.absolutePath).readText()) }
            _restoreProgress.value = 0.3f
            // Opening the writable database may touch disk, so it happens on IO before the
            // transaction starts. restoreBackupData receives both handles.
            val sdb = withContext(Dispatchers.IO) { db.openHelper.writableDatabase }
            // Room rolls the transaction back if restoreBackupData throws, so a failed restore
            // keeps the old rows.
            db.withTransaction {
                restoreBackupData(
                    sdb, db, json.listOf("users") { it.toUser() }, json.listOf("customers") { it.toCustomer() },
                    validTransactions(json), json.listOf("chat_messages") { it.toChatMessage() },
                    json.listOf("categories") { it.toCategory() }, json.listOf("products") { it.toProduct() }
                )
            }
            // Looks up the signed-in user again by username in the restored tables, because the
            // in-memory copy came from the old rows.
            _currentUser.value = _currentUser.value?.let { repository.getUserByUsername(it.username) }
            // Records whose rows the backup brought back drop out of the bin here.
            loadRecycleBin()
            _restoreProgress.value = 1f
            _restoreProgressMessage.value = "بازیابی اطلاعات کامل شد."
            _uiMessage.emit("اطلاعات با موفقیت از نسخه پشتیبان بازیابی شد.")
        } catch (e: Exception) {
            _restoreProgress.value = 0f
            _restoreProgressMessage.value = ""
            _uiMessage.emit("خطا در بازیابی نسخه پشتیبان: ${e.message}")
        }
    }

    fun updateStoredSet(key: String, change: MutableSet<String>.() -> Unit) {
        // The set is copied because Android's SharedPreferences docs forbid changing the set that
        // getStringSet returns; the copy is what gets stored.
        val set = prefs.getStringSet(key, emptySet())!!.toMutableSet().apply(change)
        prefs.edit().putStringSet(key, set).apply()
    }

    // Recycle bin: one JSON record per customer or transaction, "<time>_<type>_<id>.json"; the bin
    // lists the records whose row is gone from the database, newest first.
    suspend fun saveTransactionToJson(tx: Transaction) {
        // Uses a placeholder name when the customer row no longer exists.
        val name = repository.getCustomerById(tx.customerId)?.name ?: "نامشخص"
        // Type DEBT gets one label and every other type gets the other, followed by the formatted
        // amount and the description.
        val detail = "${if (tx.type == "DEBT") "خرید نسیه" else "تسویه حساب"} ${JalaliHelper.formatNumber(tx.amount)} تومان - ${tx.description}"
        writeRecord("transaction", tx.id, name, detail, JSONObject().put("row", tx.toJson()))
    }

    private suspend fun saveCustomerToJson(customer: Customer, transactions: List<Transaction>) {
        // The customer's transactions go into the same record, so restoreRecycleItem can put them
        // all back together.
        val record = JSONObject().put("row", customer.toJson()).put("transactions", transactions.toJsonArray { it.toJson() })
        writeRecord("customer", customer.id, customer.name, "تلفن: ${customer.phone} | ${transactions.size} سند", record)
    }

    private suspend fun writeRecord(type: String, id: Int, name: String, detail: String, record: JSONObject) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Older records for the same type and id are removed first, so each row ends up with one
        // file. For example, customer 42 deleted at time 1000 becomes 1000_customer_42.json.
        recordFiles(type, id).forEach { it.delete() }
        recycleDir.mkdirs()
        record.put("fileType", type).put("id", id).put("name", name).put("detail", detail)
            .put("date", "${JalaliHelper.getJalaliDate(now)} ${JalaliHelper.getJalaliTime(now)}")
            .put("deletedBy", _currentUser.value?.username ?: "system")
        File(recycleDir, "${now}_${type}_$id.json").writeText(record.toString())
    }

    /**
     * The leading underscore stops id 4 from matching a file for id 14, because "_customer_4.json"
     * is not a suffix of "_customer_14.json".
     */
    private fun recordFiles(type: String, id: Int) = recycleDir.listFiles { f -> f.name.endsWith("_${type}_$id.json") }.orEmpty().toList()

    fun deleteCustomerJsonFile(customerId: Int) {
        recordFiles("customer", customerId).forEach { it.delete() }
        // Updates the shown list directly instead of rescanning the folder.
        _recycleBinItems.value = _recycleBinItems.value.filterNot { it.fileType == "customer" && it.id == customerId }
    }

    suspend fun loadRecycleBin() {
        _recycleBinItems.value = withContext(Dispatchers.IO) {
            recycleDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().mapNotNull { file ->
                val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@mapNotNull null
                // optInt gives 0 when the id is missing.
                val id = json.optInt("id")
                val type = json.optString("fileType")
                // Any fileType other than customer is looked up as a transaction.
                val rowExists = if (type == "customer") repository.getCustomerById(id) != null else repository.getTransactionById(id) != null
                // A record whose row is still in the database is hidden, so a row brought back by
                // a restore or a sync drops out of the bin.
                if (rowExists) null
                else RecycleJsonItem(file.name, type, id, json.optString("name"), json.optString("detail"), json.optString("date"), json.optString("deletedBy"))
            }.sortedWith(RecycleBinJsonItemComparator())
        }
    }

    fun restoreCustomer(customerId: Int): Job = viewModelScope.launch {
        // Works only on a soft-deleted row that is still in the table. An unknown id does nothing.
        val customer = repository.getCustomerById(customerId) ?: return@launch
        val now = System.currentTimeMillis()
        // The customer and its transactions share one timestamp, so they are all marked as updated
        // together for the sync.
        repository.updateCustomer(customer.copy(isDeleted = false, deletedBy = null, deletedAt = null, lastUpdated = now))
        // Only this customer's deleted transactions are brought back.
        repository.getDeletedTransactionsDirect().filter { it.customerId == customerId }.forEach { restoreTransactionRow(it, now) }
        // The sync runs as its own job, so this one ends without waiting for it. The mutex queues
        // it behind any sync already running.
        performOnlineSync(true)
    }

    /** Its transactions go with it (into deleted_transactions for the server), and its id into deleted_customers. */
    fun deleteCustomerPermanently(customerId: Int): Job = viewModelScope.launch {
        val customer = repository.getCustomerById(customerId) ?: return@launch
        val transactions = db.transactionDao().getAllTransactionsUnfiltered().filter { it.customerId == customerId }
        // The record is written before any row is deleted, while the customer and its transactions
        // can still be read.
        saveCustomerToJson(customer, transactions)
        transactions.forEach { deleteTransactionRow(it) }
        repository.deleteCustomer(customer)
        // Kept for the server, because the local row is gone and the next sync sends this set.
        updateStoredSet("deleted_customers") { add(customerId.toString()) }
        // The new record appears in the bin now that its row is gone.
        loadRecycleBin()
        performOnlineSync(true)
    }

    private suspend fun deleteTransactionRow(tx: Transaction) {
        repository.deleteTransactionById(tx.id)
        // Stored as a JSON string that holds the id and timestamp, the form that
        // unmarkDeletedTransaction and the sync read back.
        updateStoredSet("deleted_transactions") { add(JSONObject().put("id", tx.id).put("timestamp", tx.timestamp).toString()) }
    }

    /** Entries are a bare id or a JSON object with "id", as OnlineSyncSuccessBlock reads them. */
    private fun unmarkDeletedTransaction(txId: Int) = updateStoredSet("deleted_transactions") {
        // Removes the entry for this id in either form. For id 5, both "5" and {"id":5,…} go;
        // entries that fail to parse stay.
        removeAll { runCatching { if (it.startsWith("{")) JSONObject(it).optInt("id") else it.toInt() }.getOrNull() == txId }
    }

    private suspend fun restoreTransactionRow(tx: Transaction, now: Long) {
        // Clears the soft-delete fields and unmarks the id, so the next sync does not report it as
        // deleted.
        repository.updateTransaction(tx.copy(isDeleted = false, deletedBy = null, deletedAt = null, lastUpdated = now))
        unmarkDeletedTransaction(tx.id)
    }

    fun restoreTransaction(txId: Int): Job = viewModelScope.launch {
        // An unknown id ends the job without changes.
        val tx = repository.getTransactionById(txId) ?: return@launch
        restoreTransactionRow(tx, System.currentTimeMillis())
        performOnlineSync(true)
    }

    fun deleteTransactionPermanently(txId: Int): Job = viewModelScope.launch {
        val tx = repository.getTransactionById(txId) ?: return@launch
        // The record is written before the row is deleted, so the bin keeps a full copy.
        saveTransactionToJson(tx)
        deleteTransactionRow(tx)
        loadRecycleBin()
        performOnlineSync(true)
    }

    /** Puts a recycle-bin record's rows back into the database and drops the record. */
    fun restoreRecycleItem(item: RecycleJsonItem): Job = viewModelScope.launch {
        val file = File(recycleDir, item.fileName)
        // readText and the JSON parsing throw on a missing or broken file, which ends the job
        // before any row is written.
        val record = withContext(Dispatchers.IO) { JSONObject(file.readText()) }
        val now = System.currentTimeMillis()
        val row = record.getJSONObject("row")
        // A customer record carries its transactions, while a transaction record is itself the
        // row.
        val txs = if (item.fileType == "customer") record.listOf("transactions") { it.toTransaction() } else listOf(row.toTransaction())
        if (item.fileType == "customer") {
            repository.insertCustomer(row.toCustomer().copy(isDeleted = false, deletedBy = null, deletedAt = null, lastUpdated = now))
            // Removed from the stored set, so the next sync stops reporting this customer as
            // deleted.
            updateStoredSet("deleted_customers") { remove(item.id.toString()) }
        }
        txs.forEach {
            // Each transaction is inserted with its delete fields cleared and a new lastUpdated,
            // then its id is unmarked.
            repository.insertTransaction(it.copy(isDeleted = false, deletedBy = null, deletedAt = null, lastUpdated = now))
            unmarkDeletedTransaction(it.id)
        }
        // The file is deleted only after every row is back.
        file.delete()
        loadRecycleBin()
        performOnlineSync(true)
    }

    fun deleteRecycleItem(item: RecycleJsonItem): Job = viewModelScope.launch {
        // Drops only the record. The database and the stored deleted sets stay as they are.
        withContext(Dispatchers.IO) { File(recycleDir, item.fileName).delete() }
        loadRecycleBin()
    }

    fun triggerAndroidNotification(msg: ChatMessage) {
        val context = getApplication<Application>()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so this runs for every
            // notification.
            manager.createNotificationChannel(NotificationChannel("chat", "پیام‌های گفتگو", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, "chat")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("پیام جدید از ${msg.sender}")
            .setContentText(msg.message)
            .setAutoCancel(true)
            .build()
        // The id comes from the message's id, timestamp and sender, so the same message reuses the
        // same id and replaces its earlier notification.
        manager.notify("${msg.id}_${msg.timestamp}_${msg.sender}".hashCode(), notification)
    }

    /** Latin, Persian and Arabic digits become Latin; everything else but a leading + is dropped. */
    fun cleanPhoneNumber(phone: String): String {
        // For example, " +۹۸ ۱۲-۳۴" becomes Latin digits with spaces and dashes dropped, giving
        // +981234. A lone "+" gives an empty string.
        val digits = phone.trim().map { ch ->
            when (ch) {
                in '۰'..'۹' -> '0' + (ch - '۰')
                in '٠'..'٩' -> '0' + (ch - '٠')
                else -> ch
            }
        }.filter { it.isDigit() }.joinToString("")
        // The plus sign is kept only when there is at least one digit after it.
        return if (digits.isNotEmpty() && phone.trim().startsWith("+")) "+$digits" else digits
    }

    fun generateBalanceSmsText(name: String, balance: Long, date: String): String {
        // The sign of the balance picks the label, and the amount below is shown without a sign.
        val state = when {
            balance > 0 -> "بدهکار"
            balance < 0 -> "بستانکار"
            else -> "تسویه"
        }
        val amount = JalaliHelper.formatNumber(kotlin.math.abs(balance))
        // A generic store word is used when no store name is set.
        val store = _storeName.value.ifBlank { "فروشگاه" }
        return "$name عزیز، مانده حساب شما تا تاریخ $date مبلغ $amount تومان ($state) است.\n$store"
    }

    fun addCategory(name: String): Job = viewModelScope.launch { addCategoryFor(this@AppViewModel, name) }

    fun bulkUpdatePrices(category: String, percentage: Double, isIncrease: Boolean, roundZeros: Int, onSuccess: () -> Unit = {}): Job =
        viewModelScope.launch { BulkUpdatePricesSuspend(percentage, this@AppViewModel, category, roundZeros, onSuccess, isIncrease).run() }

    /** Looks for a version file next to the sync address and at the server's /update/ folder. */
    fun checkForUpdates(): Job = viewModelScope.launch {
        val syncUrl = normalizeUrl(_syncUrl.value)
        // With no usable sync address, there is nothing to try, and the check ends with info null.
        val candidates = if (!hasSyncUrl(syncUrl)) emptyList() else {
            val origin = URL(syncUrl).let { "${it.protocol}://${it.authority}" }
            listOf(URL(URL(syncUrl), "version.json").toString(), "$origin/update/version.json").distinct()
        }
        val check = CheckForUpdatesSuspend(candidates, this@AppViewModel, syncUrl)
        // The check runs on IO, and foundInfo is read only after it returns.
        withContext(Dispatchers.IO) { check.run() }
        val info = check.foundInfo
        _updateInfo.value = info
        _uiMessage.emit(
            when {
                info == null -> "اطلاعات نسخه جدید از سرور دریافت نشد."
                info.hasNewVersion -> "نسخه جدید ${info.versionName} آماده دریافت است."
                else -> "شما از آخرین نسخه برنامه استفاده می‌کنید."
            }
        )
    }

    /** Checks the server first and runs [action] once it answers; otherwise shows the error. */
    fun runAfterServerCheck(action: suspend () -> Unit): Job = viewModelScope.launch {
        // Shows the dialog in its checking state and keeps the action in the state while the
        // server is tried.
        _syncCheckDialog.value = SyncCheckDialogState(isShowing = true, isChecking = true, pendingAction = action)
        if (checkServerConnection(normalizeUrl(_syncUrl.value))) {
            _syncCheckDialog.value = SyncCheckDialogState()
            action()
        } else {
            // The dialog stays open with the error, and the pending action stays in the state.
            _syncCheckDialog.value = _syncCheckDialog.value.copy(isChecking = false, errorMessage = "ارتباط با سرور برقرار نشد. آدرس سرور و اتصال اینترنت را بررسی کنید.")
        }
    }

    override fun onCleared() {
        // Closes the database that every flow here reads from.
        db.close()
    }
}
