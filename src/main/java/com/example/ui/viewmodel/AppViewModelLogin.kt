package com.example.ui.viewmodel

import android.util.Log
import com.example.data.model.User

suspend fun AppViewModel.loginAttempt(
    username: String,
    password: String,
    chosenFiscalYear: String,
    onResult: (Boolean, String) -> Unit
) {
    try {
        if (username.isBlank() || password.isBlank()) {
            val errorMsg = "نام کاربری و رمز عبور نمی‌تواند خالی باشد."
            _uiMessage.emit(errorMsg)
            onResult(false, errorMsg)
            return
        }

        val trimmedUsername = username.trim()
        val urlStr = _syncUrl.value.trim()

        // Sync with the server before the user lookup when a sync URL is configured
        if (urlStr.isNotBlank() && urlStr != "https://" && urlStr != "http://") {
            _uiMessage.emit("در حال بررسی اطلاعات و همگام‌سازی با سرور...")
            val syncSuccess = performOnlineSyncSuspend(isAutoSync = true)
            if (syncSuccess) {
                Log.d("LoginSync", "Initial fast sync on login succeeded.")
            } else {
                Log.w("LoginSync", "Initial fast sync on login failed.")
            }
        }

        // Look up the user by username
        var user: User? = repository.getUserByUsername(trimmedUsername)
        // The default admin is only for a device that has no users yet
        val noUsersYet = user == null && repository.getUserCount() == 0
        
        // If 'admin' is not found on a device with no users, create the default admin account and load it
        if (user == null) {
            if (noUsersYet && trimmedUsername.lowercase() == "admin") {
                try {
                    repository.insertUser(
                        User(
                            username = "admin",
                            password = "admin",
                            role = "ADMIN"
                        )
                    )
                    user = repository.getUserByUsername("admin")
                } catch (dbEx: Exception) {
                    Log.e("UserLogin", "Failed to auto-create admin on the fly", dbEx)
                }
            }
        }

        // If the admin still could not be loaded on a device with no users, allow admin/admin with a temporary in-memory user
        if (user == null) {
            if (noUsersYet && trimmedUsername.lowercase() == "admin" && password == "admin") {
                user = User(
                    id = 999999,
                    username = "admin",
                    password = "admin",
                    role = "ADMIN"
                )
            }
        }

        if (user == null) {
            val errorMsg = "کاربر یافت نشد."
            _uiMessage.emit(errorMsg)
            onResult(false, errorMsg)
            return
        }

        if (user.password != password) {
            val errorMsg = "رمز عبور اشتباه است."
            _uiMessage.emit(errorMsg)
            onResult(false, errorMsg)
            return
        }

        // Save the selected fiscal year with the user, except for the temporary admin
        val finalUser = user.copy(preferredFiscalYear = chosenFiscalYear)
        if (user.id != 999999) {
            repository.updateUser(finalUser)
        }

        // Set authentication successful
        _currentUser.value = finalUser
        _activeFiscalYear.value = chosenFiscalYear

        // Store the fiscal year selection in preferences
        prefs.edit().putString("active_fiscal_year", chosenFiscalYear).apply()

        // Remember the logged-in user
        prefs.edit()
            .putInt("logged_in_user_id", finalUser.id)
            .putString("last_active_username", finalUser.username)
            .apply()

        // Bind biometric login to this user if enabled
        if (finalUser.isBiometricEnabled && !finalUser.username.equals("admin", ignoreCase = true)) {
            prefs.edit().putInt("biometric_device_user_id", finalUser.id).apply()
        }

        _uiMessage.emit("ورود با موفقیت انجام شد: ${finalUser.username}")
        
        // Sync again after login
        performOnlineSyncSuspend(isAutoSync = true)
        onResult(true, "موفقیت‌آمیز")
    } catch (e: Exception) {
        val errorMsg = "خطا در ورود: ${e.message}"
        _uiMessage.emit(errorMsg)
        onResult(false, errorMsg)
    }
}
