package com.example.ui.viewmodel

/**
 * Same steps and message as logoutAndNotifyFirst; keep both in step.
 */
suspend fun AppViewModel.logoutAndNotifySecond() {
    logout()
    _uiMessage.emit("حساب کاربری شما حذف شده است.")
}
