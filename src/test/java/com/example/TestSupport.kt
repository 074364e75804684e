package com.example

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.ui.viewmodel.AppViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Runs the main looper (viewModelScope's dispatcher) until [condition] holds. */
fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs a suspend job on viewModelScope, as the UI's launchers do, and waits for it. */
fun <T> AppViewModel.await(block: suspend AppViewModel.() -> T): T {
    var result: Result<T>? = null
    val job = viewModelScope.launch { result = runCatching { block() } }
    idleUntil { job.isCompleted }
    return result!!.getOrThrow()
}

/**
 * Robolectric gives each test a new Application and data dir, but keeps static fields: FileProvider's
 * cached roots and the lifecycle library's shared AndroidViewModelFactory (which would build the
 * next test's ViewModel on the previous test's Application) are dropped here.
 */
fun forgetPreviousTests() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Starts the app as the launcher does, after [forgetPreviousTests]. */
fun launchMain(): ActivityScenario<MainActivity> {
    forgetPreviousTests()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** A ViewModel built as MainActivity's is, with every uiMessage it emits collected in [messages]. */
class TestApp(syncUrl: String? = null, syncKey: String = "shop-key") : Closeable {
    val context: android.app.Application = ApplicationProvider.getApplicationContext()
    val messages = mutableListOf<String>()
    private val store = ViewModelStore()
    val vm: AppViewModel

    init {
        if (syncUrl != null) {
            context.getSharedPreferences("app_settings", 0).edit().putString("sync_url", syncUrl).putString("sync_key", syncKey).commit()
        }
        forgetPreviousTests()
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(context))[AppViewModel::class.java]
        vm.viewModelScope.launch { vm.uiMessage.collect { messages.add(it) } }
        idleUntil { true }
    }

    /** Clears the ViewModel as a finished Activity does: its scope is cancelled and the database closed. */
    override fun close() = store.clear()
}

/** The shop server stand-in of stubs/, started on 127.0.0.1 at a free port. */
class ShopServer(vararg args: String) : Closeable {
    private val process = ProcessBuilder(listOf("python3", "stubs/shop_server.py", "--port", "0") + args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val port = process.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim().toInt()
    val base = "http://127.0.0.1:$port"
    val syncUrl = "$base/sync.php"

    /** Posts as another device of the shop would. */
    fun post(body: JSONObject): JSONObject {
        val conn = URL(syncUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

fun screenshotFile(name: String) = File(System.getProperty("user.dir"), "target/screenshots/$name.png").also { it.parentFile!!.mkdirs() }
