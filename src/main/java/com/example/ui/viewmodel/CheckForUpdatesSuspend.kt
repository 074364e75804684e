/*
 * Looks for an app update by trying each candidate URL in order until one returns JSON with
 * version fields. The response body is cut down to its outermost braces and parsed. The server
 * version code is then compared with the larger of the installed version code and the view model's
 * simulated one. The APK link is resolved to an absolute URL, and the result is stored in
 * foundInfo, which callers read after run returns. It stays null if no candidate succeeds.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class CheckForUpdatesSuspend(
    private val candidates: List<String>,
    private val viewModel: AppViewModel,
    private val syncUrl: String
) {
    /**
     * This is set even when the server version is not newer, so callers must check hasNewVersion
     * rather than just null.
     */
    var foundInfo: UpdateInfo? = null

    suspend fun run() {

        for (updateUrl in candidates) {
            try {
                val url = URL(updateUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                conn.setRequestProperty("Accept", "application/json")
                
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val rawText = conn.inputStream.bufferedReader().use { it.readText() }.trim()
                    // Slicing from the first '{' to the last '}' lets the parser accept a body
                    // with extra text before or after the JSON object.
                    val startIdx = rawText.indexOf('{')
                    val endIdx = rawText.lastIndexOf('}')
                    if (startIdx != -1 && endIdx != -1 && endIdx > startIdx) {
                        val cleanJson = rawText.substring(startIdx, endIdx + 1)
                        val jsonObj = JSONObject(cleanJson)

                        // A valid object with neither key does not count as a match, so the loop
                        // moves on to the next candidate.
                        if (jsonObj.has("versionCode") || jsonObj.has("versionName")) {
                            val serverVCStr = jsonObj.optString("versionCode")
                            // This accepts a version code sent either as a numeric string or as a
                            // number. If the field is missing or cannot be read, the code falls to
                            // 0, and 0 is never newer than the current version.
                            val serverCode = serverVCStr.toIntOrNull() ?: jsonObj.optInt("versionCode", 0)
                            val sName = jsonObj.optString("versionName", "1.0")
                            val chLog = jsonObj.optString("changelog", "تغییرات نسخه جدید")
                            val apkUrlEndpoint = jsonObj.optString("apkUrl", "https://portal.example/ledger/update/app-release.apk")
                            val context = viewModel.getApplication<Application>()

                            // Get real current app version code from system package info
                            val currentVCodeActual = try {
                                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    pInfo.longVersionCode.toInt()
                                } else {
                                    @Suppress("DEPRECATION")
                                    pInfo.versionCode
                                }
                            } catch (e: Exception) {
                                // If the package lookup fails, the installed version is taken to
                                // be 1.
                                1
                            }

                            val simulatedVCode = viewModel._simulatedVersionCode.value
                            // A simulated code can raise the baseline. With 5 installed, 9
                            // simulated and 7 on the server, no update is reported.
                            val effectiveCurrentVCode = maxOf(currentVCodeActual, simulatedVCode)

                            val isNew = serverCode > effectiveCurrentVCode
                            
                            // An absolute link is used unchanged. A path starting with '/' is
                            // joined to the scheme and authority of syncUrl. Any other relative
                            // name is joined to the directory of the candidate URL.
                            val finalApkUrl = if (apkUrlEndpoint.startsWith("http://") || apkUrlEndpoint.startsWith("https://")) {
                                apkUrlEndpoint
                            } else {
                                val baseUrlDir = updateUrl.substringBeforeLast('/')
                                if (apkUrlEndpoint.startsWith("/")) {
                                    val syncOrigin = if (syncUrl.isNotBlank()) {
                                        // A malformed syncUrl throws here, and the catch below
                                        // then drops this candidate.
                                        URL(syncUrl).let { "${it.protocol}://${it.authority}" }
                                    } else "https://portal.example"
                                    "$syncOrigin$apkUrlEndpoint"
                                } else {
                                    "$baseUrlDir/$apkUrlEndpoint"
                                }
                            }

                            foundInfo = UpdateInfo(
                                versionCode = serverCode,
                                versionName = sName,
                                changelog = chLog,
                                apkUrl = finalApkUrl,
                                hasNewVersion = isNew
                            )
                            // Only the first candidate that parses ends the search, so an earlier
                            // candidate takes priority over later ones.
                            break // candidate link matched and parsed fine
                        }
                    }
                } else conn.disconnect()
            } catch (e: Exception) {
                // Network errors, non-JSON bodies and parse failures are only logged, and the loop
                // continues with the next URL.
                Log.d("Updater", "Candidate URL failed: $updateUrl -> ${e.message}")
            }
        }
    }
}
