/*
 * Saves edited user details on the view model's scope and keeps related state in step. It forces
 * biometric login off for the admin username and refreshes the current user when that user
 * matches. It also updates the SharedPreferences entries for the biometric-bound user and for
 * deleted and reactivated users. It then reports success and starts an online sync, and any
 * exception is turned into an error message.
 */
package com.example.ui.viewmodel

import com.example.data.model.User
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Body of the updateUser coroutine. */
private class UpdateUserBlock(
        private val user: User,
        private val viewModel: AppViewModel,
    ) {
        suspend fun invoke() {
            try {
                // The admin account is stored with biometric login turned off
                val isAdmin = user.username.equals("admin", ignoreCase = true)
                val sanitizedUser = if (isAdmin) user.copy(isBiometricEnabled = false) else user
                viewModel.repository.updateUser(sanitizedUser)

                // Update current active user if it's the one being updated
                if (viewModel._currentUser.value?.id == sanitizedUser.id) {
                    viewModel._currentUser.value = sanitizedUser
                } else if (viewModel._currentUser.value?.username == sanitizedUser.username) {
                    viewModel._currentUser.value = sanitizedUser
                }

                // Persist biometric device changes
                if (sanitizedUser.isBiometricEnabled && !sanitizedUser.username.equals("admin", ignoreCase = true)) {
                    // Binds the device's biometric login to this user id, replacing any earlier
                    // binding.
                    viewModel.prefs.edit().putInt("biometric_device_user_id", sanitizedUser.id).apply()
                } else {
                    // The binding is cleared only if it points to this user, so another user's
                    // binding survives; -1 means no binding.
                    val boundId = viewModel.prefs.getInt("biometric_device_user_id", -1)
                    if (boundId == sanitizedUser.id) {
                        viewModel.prefs.edit().remove("biometric_device_user_id").apply()
                    }
                }

                // Un-delete user if it was previously marked deleted and is now saved
                val deletedIds = viewModel.prefs.getStringSet("deleted_users", emptySet())?.toMutableSet() ?: mutableSetOf<String>()
                if (deletedIds.contains(user.id.toString())) {
                    deletedIds.remove(user.id.toString())
                    viewModel.prefs.edit().putStringSet("deleted_users", deletedIds).apply()
                }
                val deletedNames = viewModel.prefs.getStringSet("deleted_usernames", emptySet())?.toMutableSet() ?: mutableSetOf<String>()
                if (deletedNames.contains(user.username)) {
                    deletedNames.remove(user.username)
                    viewModel.prefs.edit().putStringSet("deleted_usernames", deletedNames).apply()
                }
                // Record the username as reactivated
                val reactivatedNames = viewModel.prefs.getStringSet("reactivated_usernames", emptySet())?.toMutableSet() ?: mutableSetOf<String>()
                // Every successful update adds the username here, whether or not it had been
                // marked deleted.
                reactivatedNames.add(user.username)
                viewModel.prefs.edit().putStringSet("reactivated_usernames", reactivatedNames).apply()

                viewModel._uiMessage.emit("اطلاعات کاربر ${user.username} با موفقیت بروزرسانی شد.")
                viewModel.performOnlineSync(true)
            } catch (e: Exception) {
                viewModel._uiMessage.emit("خطا در بروزرسانی کاربر: ${e.message}")
            }
        }
    }

fun AppViewModel.updateUser(user: User) {
    viewModelScope.launch { UpdateUserBlock(user, this@updateUser).invoke() }
}
