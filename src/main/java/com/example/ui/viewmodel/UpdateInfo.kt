/*
 * Immutable record of a version code and name, changelog text, APK URL and a new-version flag.
 */
package com.example.ui.viewmodel

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val apkUrl: String,
    val hasNewVersion: Boolean
)
