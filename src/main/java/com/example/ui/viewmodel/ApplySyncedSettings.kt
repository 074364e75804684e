/*
 * Copies synced settings straight into the view model's state holders, one assignment per value,
 * in the order given; the numeric day and interval values are stored without any range check.
 */
package com.example.ui.viewmodel

fun AppViewModel.applySyncedSettings(
    sName: String,
    sContact: String,
    sBadDays: Int,
    sGoodDays: Int,
    sAutoSyncOn: Boolean,
    sAutoSyncSec: Int,
    sAutoBackupOn: Boolean,
    sAutoBackupMin: Int
) {
    _storeName.value = sName
    _storeContact.value = sContact
    _badDebtorDays.value = sBadDays
    _goodCustomerDays.value = sGoodDays
    _autoSyncEnabled.value = sAutoSyncOn
    _autoSyncIntervalSeconds.value = sAutoSyncSec
    _autoBackupEnabled.value = sAutoBackupOn
    _autoBackupIntervalMinutes.value = sAutoBackupMin
}
