/*
 * Creates a user account from the given role and permission flags. It rejects blank input and
 * usernames already stored, inserts the User through the repository, and then updates the deleted
 * and reactivated username sets in shared preferences. It finishes with a UI message and an online
 * sync. Every outcome, including any exception, is reported through onResult as a success flag and
 * a message.
 */
package com.example.ui.viewmodel

import com.example.data.model.User

suspend fun AppViewModel.addUser(username: String, password: String, onResult: (Boolean, String) -> Unit, role: String, canManageSettings: Boolean, canRegisterTx: Boolean, canEditDeleteTx: Boolean, canManageCustomers: Boolean, canViewReports: Boolean, canManagePricing: Boolean, canCreateProduct: Boolean, canViewPricing: Boolean, canAccessStoreSettings: Boolean, canAccessFiscalSettings: Boolean, canAccessOfflineBackup: Boolean, canAccessOnlineSync: Boolean, canAccessCpanelGuide: Boolean, canAccessTrashBin: Boolean, canAccessUsersSettings: Boolean, canManageBulkPricing: Boolean, isBiometricEnabled: Boolean) {
    try {
        // Blank checks use the raw inputs, but the username is trimmed for lookup and storage, so
        // "  bob " is stored as "bob". The password is kept exactly as given.
        if (username.isBlank() || password.isBlank()) {
            onResult(false, "نام کاربری و رمز عبور الزامی است.")
            return
        }
        // Lookup uses the trimmed name, so a duplicate differing only by surrounding spaces is
        // rejected.
        val existing = repository.getUserByUsername(username.trim())
        if (existing != null) {
            onResult(false, "این نام کاربری از قبل موجود است.")
            return
        }
        // Biometrics are forced off when the trimmed username equals "admin" in any case, for
        // example "Admin".
        val newUser = User(
            username = username.trim(),
            password = password,
            role = role,
            canManageSettings = canManageSettings,
            canRegisterTx = canRegisterTx,
            canEditDeleteTx = canEditDeleteTx,
            canManageCustomers = canManageCustomers,
            canViewReports = canViewReports,
            canManagePricing = canManagePricing,
            canCreateProduct = canCreateProduct,
            canViewPricing = canViewPricing,
            canAccessStoreSettings = canAccessStoreSettings,
            canAccessFiscalSettings = canAccessFiscalSettings,
            canAccessOfflineBackup = canAccessOfflineBackup,
            canAccessOnlineSync = canAccessOnlineSync,
            canAccessCpanelGuide = canAccessCpanelGuide,
            canAccessTrashBin = canAccessTrashBin,
            canAccessUsersSettings = canAccessUsersSettings,
            canManageBulkPricing = canManageBulkPricing,
            isBiometricEnabled = if (username.trim().equals("admin", ignoreCase = true)) false else isBiometricEnabled
        )
        // The preference updates below run only after insertUser returns. If it throws, the catch
        // reports failure and the preferences stay unchanged.
        repository.insertUser(newUser)

		// Clear earlier deletion markers that match the new user
		val deletedUsers = prefs.getStringSet("deleted_users", emptySet())?.toMutableSet() ?: mutableSetOf()
		// The preference set is copied with toMutableSet before editing. It is written back only
		// when an entry was actually removed.
		if (deletedUsers.contains(newUser.id.toString())) {
			deletedUsers.remove(newUser.id.toString())
			prefs.edit().putStringSet("deleted_users", deletedUsers).apply()
		}
		
		val deletedUsernames = prefs.getStringSet("deleted_usernames", emptySet())?.toMutableSet() ?: mutableSetOf()
		if (deletedUsernames.contains(newUser.username)) {
			deletedUsernames.remove(newUser.username)
			prefs.edit().putStringSet("deleted_usernames", deletedUsernames).apply()
		}
		
		// Mark the username as reactivated
		val reactivatedUsernames = prefs.getStringSet("reactivated_usernames", emptySet())?.toMutableSet() ?: mutableSetOf()
		// The username is added whether or not it was ever in the deleted sets.
		reactivatedUsernames.add(newUser.username)
		prefs.edit().putStringSet("reactivated_usernames", reactivatedUsernames).apply()

        _uiMessage.emit("کاربر جدید ایجاد شد: ${username.trim()}")
		
		// Sync the new user right away
		performOnlineSync(true)

        onResult(true, "بله")
    } catch (e: Exception) {
        // An exception from the repository, the preferences or the sync lands here. A null message
        // appears as the text "null".
        onResult(false, "خطا: ${e.message}")
    }
}
