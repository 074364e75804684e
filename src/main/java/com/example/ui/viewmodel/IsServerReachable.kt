/*
 * Checks whether the sync server answers by POSTing a JSON ping that carries the sync key, on the
 * IO dispatcher. The result is true only for an HTTP 200 reply that contains a JSON object whose
 * status is not error and that shows a success marker. Any exception, such as a malformed URL, a
 * timeout or unparsable JSON, is logged and gives false.
 */
package com.example.ui.viewmodel

import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun AppViewModel.checkServerConnection(urlStr: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            // The connect and read limits are separate, so a slow server can take up to about
            // eight seconds before this returns false.
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

            val pingPayload = JSONObject().apply {
                put("action", "ping")
                put("secret_key", _syncKey.value)
            }
            OutputStreamWriter(conn.outputStream, "UTF-8").use { wr ->
                wr.write(pingPayload.toString())
                wr.flush()
            }

            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                val trimmed = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { reader -> reader.readText().trim() }
                conn.disconnect()
                // The response may carry extra text around the JSON object
                val jStart = trimmed.indexOf('{')
                val jEnd = trimmed.lastIndexOf('}')
                // For example, "ok {\"status\":\"success\"} x" parses the text from the first
                // brace to the last. A reply with no brace pair gives false.
                if (jStart != -1 && jEnd > jStart) {
                    val jsonObj = JSONObject(trimmed.substring(jStart, jEnd + 1))
                    val status = jsonObj.optString("status")
                    // A reply with no status field still passes if it has a customers or ping key.
                    if (status != "error") {
                        (status == "success" || jsonObj.has("customers") || jsonObj.has("ping"))
                    } else {
                        false
                    }
                } else {
                    false
                }
            } else {
                conn.disconnect()
                false
            }
        } catch (e: Exception) {
            Log.e("SyncCheck", "Server reachability check failed: ${e.message}")
            false
        }
    }
}
