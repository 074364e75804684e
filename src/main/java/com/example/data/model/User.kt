/*
 * Room entity for the "users" table, one row per account, holding login credentials, a free-form
 * role string, per-feature boolean permission flags, a preferred fiscal year and a biometric
 * toggle.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert. Any flag not passed to the constructor
 * takes its default, so a new User gets canRegisterTx true but canEditDeleteTx, canManageSettings
 * and canAccessTrashBin false.
 */
@Entity(tableName = "users")
data class User(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val username: String,
    val password: String,
    val role: String,
    val canManageSettings: Boolean = false,
    val canRegisterTx: Boolean = true,
    val canEditDeleteTx: Boolean = false,
    val canManageCustomers: Boolean = true,
    val canViewReports: Boolean = true,
    val canManagePricing: Boolean = true,
    // اجازه دسترسی به منوی "ایجاد جنس"
    val canCreateProduct: Boolean = true,
    // اجازه دسترسی به مدیریت قیمت‌های فروشگاه
    val canViewPricing: Boolean = true,
    // سال مالی ترجیحی کاربر
    val preferredFiscalYear: String = "۱۴۰۵",
    // دسترسی‌های جزئی از بخش تنظیمات
    val canAccessStoreSettings: Boolean = true,
    val canAccessFiscalSettings: Boolean = true,
    val canAccessOfflineBackup: Boolean = true,
    val canAccessOnlineSync: Boolean = true,
    val canAccessCpanelGuide: Boolean = true,
    val canAccessTrashBin: Boolean = false,
    val canAccessUsersSettings: Boolean = false,
    val canManageBulkPricing: Boolean = true,
    val isBiometricEnabled: Boolean = false
)
