/*
 * Logs out first, then emits a fixed notice to _uiMessage.
 */
package com.example.ui.viewmodel

suspend fun AppViewModel.logoutAndNotifyRemovedByName() {
    logout()
    _uiMessage.emit("حساب کاربری شما حذف شده است.")
}
