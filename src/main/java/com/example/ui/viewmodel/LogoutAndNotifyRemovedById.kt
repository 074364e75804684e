package com.example.ui.viewmodel

/**
 * Same steps and message as logoutAndNotifyRemovedByName; keep both in step.
 */
suspend fun AppViewModel.logoutAndNotifyRemovedById() {
    logout()
    _uiMessage.emit("حساب کاربری شما حذف شده است.")
}
