package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.model.User
import kotlinx.coroutines.launch

fun AppViewModel.deleteUser(user: User) {
    viewModelScope.launch {
        try {
            if (user.role == "ADMIN") {
                val allUsers = getAllUsers().value
                val adminCount = allUsers.count { it.role == "ADMIN" }
                if (adminCount <= 1) {
                    _uiMessage.emit("امکان حذف تنها ادمین سیستم وجود ندارد.")
                    return@launch
                }
            }

            val deletedUserIds = prefs.getStringSet("deleted_users", emptySet())?.toMutableSet() ?: mutableSetOf()
            deletedUserIds.add(user.id.toString())
            prefs.edit().putStringSet("deleted_users", deletedUserIds).apply()
            // Track by username
            val deletedUsernames = prefs.getStringSet("deleted_usernames", emptySet())?.toMutableSet() ?: mutableSetOf()
            deletedUsernames.add(user.username)
            prefs.edit().putStringSet("deleted_usernames", deletedUsernames).apply()
            // Clear from reactivated usernames
            val reactivatedSet = prefs.getStringSet("reactivated_usernames", emptySet())?.toMutableSet() ?: mutableSetOf()
            if (reactivatedSet.contains(user.username)) {
                reactivatedSet.remove(user.username)
                prefs.edit().putStringSet("reactivated_usernames", reactivatedSet).apply()
            }

            repository.deleteUser(user)
            _uiMessage.emit("کاربر ${user.username} با موفقیت حذف شد.")
            performOnlineSync(true)
            
            // If self-deletion, logout
            if (_currentUser.value?.id == user.id || _currentUser.value?.username == user.username) {
                logout() 
            }
        } catch (e: Exception) {
            _uiMessage.emit("خطا در حذف کاربر: ${e.message}")
        }
    }
}
