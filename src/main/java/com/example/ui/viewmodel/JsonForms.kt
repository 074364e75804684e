/*
 * Converts each stored row type (users, customers, transactions, products, categories and chat
 * messages) to a JSONObject and back, one writer and one reader per type sharing the same key
 * names. Each reader uses get* for the fields a row cannot lack, such as a name or a transaction's
 * customer, type and amount, so a JSON object without them throws JSONException. It fills every
 * other field with a default when the key is absent. Nullable fields that are null are dropped on
 * write, since JSONObject.put with a null value removes the key. The private isNull-based helpers
 * read them back as null. Two generic helpers turn a list into a JSONArray and read a keyed array
 * back into a list.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.Customer
import com.example.data.model.Product
import com.example.data.model.ProductCategory
import com.example.data.model.Transaction
import com.example.data.model.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * One JSON form per table, keyed by the model's field names. Backup files, the server sync and the
 * recycle-bin records all read and write rows through these functions.
 */
internal fun User.toJson(): JSONObject = JSONObject()
    .put("id", id).put("username", username).put("password", password).put("role", role)
    .put("canManageSettings", canManageSettings).put("canRegisterTx", canRegisterTx)
    .put("canEditDeleteTx", canEditDeleteTx).put("canManageCustomers", canManageCustomers)
    .put("canViewReports", canViewReports).put("canManagePricing", canManagePricing)
    .put("canCreateProduct", canCreateProduct).put("canViewPricing", canViewPricing)
    .put("preferredFiscalYear", preferredFiscalYear).put("canAccessStoreSettings", canAccessStoreSettings)
    .put("canAccessFiscalSettings", canAccessFiscalSettings).put("canAccessOfflineBackup", canAccessOfflineBackup)
    .put("canAccessOnlineSync", canAccessOnlineSync).put("canAccessCpanelGuide", canAccessCpanelGuide)
    .put("canAccessTrashBin", canAccessTrashBin).put("canAccessUsersSettings", canAccessUsersSettings)
    .put("canManageBulkPricing", canManageBulkPricing).put("isBiometricEnabled", isBiometricEnabled)

/** Permission flags missing from the JSON keep the model's defaults. */
internal fun JSONObject.toUser(): User {
    // The defaults-only User supplies the fallback for every missing flag and for
    // preferredFiscalYear, so those defaults are defined once, in the model. For example,
    // {"username":"a"} reads as id 0, an empty password, role "USER" and every flag at its model
    // default. A missing username throws from getString.
    val d = User(username = "", password = "", role = "")
    return User(
        id = optInt("id"), username = getString("username"), password = optString("password"),
        role = optString("role", "USER"),
        canManageSettings = optBoolean("canManageSettings", d.canManageSettings),
        canRegisterTx = optBoolean("canRegisterTx", d.canRegisterTx),
        canEditDeleteTx = optBoolean("canEditDeleteTx", d.canEditDeleteTx),
        canManageCustomers = optBoolean("canManageCustomers", d.canManageCustomers),
        canViewReports = optBoolean("canViewReports", d.canViewReports),
        canManagePricing = optBoolean("canManagePricing", d.canManagePricing),
        canCreateProduct = optBoolean("canCreateProduct", d.canCreateProduct),
        canViewPricing = optBoolean("canViewPricing", d.canViewPricing),
        preferredFiscalYear = optString("preferredFiscalYear", d.preferredFiscalYear),
        canAccessStoreSettings = optBoolean("canAccessStoreSettings", d.canAccessStoreSettings),
        canAccessFiscalSettings = optBoolean("canAccessFiscalSettings", d.canAccessFiscalSettings),
        canAccessOfflineBackup = optBoolean("canAccessOfflineBackup", d.canAccessOfflineBackup),
        canAccessOnlineSync = optBoolean("canAccessOnlineSync", d.canAccessOnlineSync),
        canAccessCpanelGuide = optBoolean("canAccessCpanelGuide", d.canAccessCpanelGuide),
        canAccessTrashBin = optBoolean("canAccessTrashBin", d.canAccessTrashBin),
        canAccessUsersSettings = optBoolean("canAccessUsersSettings", d.canAccessUsersSettings),
        canManageBulkPricing = optBoolean("canManageBulkPricing", d.canManageBulkPricing),
        isBiometricEnabled = optBoolean("isBiometricEnabled", d.isBiometricEnabled)
    )
}

/**
 * Nullable deletedBy, deletedAt and editedBy are left out of the object when null. toCustomer
 * reads an absent key back as null.
 */
internal fun Customer.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("phone", phone).put("maxDebtLimit", maxDebtLimit)
    .put("manualCategory", manualCategory).put("note", note).put("isDeleted", isDeleted)
    .put("deletedBy", deletedBy).put("deletedAt", deletedAt).put("createdBy", createdBy)
    .put("editedBy", editedBy).put("lastUpdated", lastUpdated)

/**
 * Only name is required. A missing createdBy becomes "system", numbers default to 0 and booleans
 * to false.
 */
internal fun JSONObject.toCustomer() = Customer(
    id = optInt("id"), name = getString("name"), phone = optString("phone"),
    maxDebtLimit = optLong("maxDebtLimit"), manualCategory = optString("manualCategory"),
    note = optString("note"), isDeleted = optBoolean("isDeleted"), deletedBy = optNullableString("deletedBy"),
    deletedAt = optNullableLong("deletedAt"), createdBy = optString("createdBy", "system"),
    editedBy = optNullableString("editedBy"), lastUpdated = optLong("lastUpdated")
)

/**
 * Every Transaction field is written, so a backup or sync copy keeps its fiscal year, editor and
 * deletion details.
 */
internal fun Transaction.toJson(): JSONObject = JSONObject()
    .put("id", id).put("customerId", customerId).put("type", type).put("amount", amount)
    .put("description", description).put("timestamp", timestamp).put("jalaliDate", jalaliDate)
    .put("jalaliTime", jalaliTime).put("isDeleted", isDeleted).put("deletedBy", deletedBy)
    .put("deletedAt", deletedAt).put("createdBy", createdBy).put("editedBy", editedBy)
    .put("fiscalYear", fiscalYear).put("lastUpdated", lastUpdated)

/**
 * customerId, type and amount use get*, so a row such as {"id":4,"customerId":7,"amount":9} throws
 * JSONException for the missing type. The caller decides whether to skip that row or fail.
 * timestamp and lastUpdated default to 0 when absent.
 */
internal fun JSONObject.toTransaction() = Transaction(
    id = optInt("id"), customerId = getInt("customerId"), type = getString("type"),
    amount = getLong("amount"), description = optString("description"), timestamp = optLong("timestamp"),
    jalaliDate = optString("jalaliDate"), jalaliTime = optString("jalaliTime"),
    isDeleted = optBoolean("isDeleted"), deletedBy = optNullableString("deletedBy"),
    deletedAt = optNullableLong("deletedAt"), createdBy = optString("createdBy", "system"),
    editedBy = optNullableString("editedBy"), fiscalYear = optString("fiscalYear"),
    lastUpdated = optLong("lastUpdated")
)

internal fun Product.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("category", category).put("salePrice", salePrice)
    .put("prevPrice", prevPrice).put("imageUrl", imageUrl).put("localImagePath", localImagePath)
    .put("createdAt", createdAt).put("isDeleted", isDeleted).put("lastUpdated", lastUpdated)

/**
 * Only name is required. Prices and times default to 0, and the two image fields default to null
 * when absent.
 */
internal fun JSONObject.toProduct() = Product(
    id = optInt("id"), name = getString("name"), category = optString("category"),
    salePrice = optLong("salePrice"), prevPrice = optLong("prevPrice"),
    imageUrl = optNullableString("imageUrl"), localImagePath = optNullableString("localImagePath"),
    createdAt = optLong("createdAt"), isDeleted = optBoolean("isDeleted"), lastUpdated = optLong("lastUpdated")
)

internal fun ProductCategory.toJson(): JSONObject = JSONObject().put("id", id).put("name", name)

/**
 * A category needs a name. A missing id reads as 0.
 */
internal fun JSONObject.toCategory() = ProductCategory(id = optInt("id"), name = getString("name"))

internal fun ChatMessage.toJson(): JSONObject = JSONObject()
    .put("id", id).put("sender", sender).put("message", message).put("timestamp", timestamp)
    .put("jalaliDate", jalaliDate).put("jalaliTime", jalaliTime).put("isEdited", isEdited)
    .put("replyToSender", replyToSender).put("replyToText", replyToText)

/**
 * Only sender is required. The two reply fields come back null when the message was not a reply.
 */
internal fun JSONObject.toChatMessage() = ChatMessage(
    id = optInt("id"), sender = getString("sender"), message = optString("message"),
    timestamp = optLong("timestamp"), jalaliDate = optString("jalaliDate"), jalaliTime = optString("jalaliTime"),
    isEdited = optBoolean("isEdited"), replyToSender = optNullableString("replyToSender"),
    replyToText = optNullableString("replyToText")
)

/**
 * Keeps the list order: element i of the list becomes element i of the array.
 */
internal fun <T> List<T>.toJsonArray(form: (T) -> JSONObject): JSONArray = JSONArray().also { a -> forEach { a.put(form(it)) } }

/** A missing key or a missing array gives an empty list. */
internal fun <T> JSONObject.listOf(key: String, read: (JSONObject) -> T): List<T> {
    // optJSONArray also gives null when the key holds something other than an array, so that case
    // reads as empty as well.
    val array = optJSONArray(key) ?: return emptyList()
    // Elements are read in array order. A non-object element, or an exception from read, aborts
    // the whole list rather than skipping that element.
    return (0 until array.length()).map { read(array.getJSONObject(it)) }
}

/**
 * isNull is true both for an absent key and for an explicit JSON null, so both read as null. Any
 * other value is returned through optString.
 */
private fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * Same rule as optNullableString for a Long. A present value that is not numeric falls back to
 * optLong's 0.
 */
private fun JSONObject.optNullableLong(key: String): Long? = if (isNull(key)) null else optLong(key)
