/*
 * Checks the update flow against a ShopServer process. checkForUpdates reads version data found
 * next to the sync address into _updateInfo and posts a uiMessage. downloadAndInstallUpdate
 * fetches the APK, moves _updateProgress and starts an install Activity through the FileProvider.
 * Each helper launches the ViewModel job and idles the main looper until that job completes.
 */
package com.example

import android.content.Intent
import com.example.ui.viewmodel.UpdateInfo
import com.example.ui.viewmodel.downloadAndInstallUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Returns null when nothing could be read, as happens once the server is closed.
     */
    private fun TestApp.checkUpdate(): UpdateInfo? {
        val job = vm.checkForUpdates()
        idleUntil { job.isCompleted }
        return vm._updateInfo.value
    }

    private fun TestApp.download(info: UpdateInfo) {
        val job = vm.downloadAndInstallUpdate(info)
        idleUntil { job.isCompleted }
    }

    /**
     * The APK is expected in the external files dir, or in filesDir when that is null.
     */
    private val TestApp.apk get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "update.apk")

    /** A newer version next to the sync address is found, downloaded through the redirect and handed to the installer. */
    @Test fun updateFoundDownloadedAndInstalled() = ShopServer().use { server ->
        TestApp(syncUrl = "${server.base}/api/sync.php").use { app ->
            app.vm._simulatedVersionCode.value = 3
            // A simulated code of 3 is no newer than the one the server offers. A code of 0 is
            // older, so the next check finds an update.
            assertFalse(app.checkUpdate()!!.hasNewVersion)
            app.vm._simulatedVersionCode.value = 0
            val info = app.checkUpdate()
            // The APK link resolves against the sync address's /api/ directory.
            assertEquals(UpdateInfo(3, "3.0", "نسخه آزمایشی 3: رفع اشکال و بهبود همگام‌سازی", "${server.base}/api/app-release.apk", true), info)
            assertEquals("نسخه جدید 3.0 آماده دریافت است.", app.messages.last())

            app.download(info!!)
            assertEquals(1f, app.vm._updateProgress.value)
            val intent = shadowOf(app.context).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The APK is handed over as a FileProvider URI with read permission granted, and all
            // 200 KB of it is kept on disk.
            assertEquals("content://com.example.fileprovider/updates/update.apk", intent.data.toString())
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertEquals(200 * 1024L, app.apk.length())
        }
    }

    /** A link from the server's root, with a sync address that has no path, is joined to that address's host. */
    @Test fun rootRelativeApkLinkKeepsTheHost() = ShopServer("--apk-url", "/files/app-release.apk").use { server ->
        TestApp(syncUrl = server.base).use { app ->
            assertEquals("${server.base}/files/app-release.apk", app.checkUpdate()!!.apkUrl)
        }
    }

    /** Same version as installed: no update; a file under 100 KB or a missing one is refused; no server: nothing found. */
    @Test fun noUpdateAndRefusedDownloads() = ShopServer("--version-code", "2").use { server ->
        TestApp(syncUrl = server.syncUrl).use { app ->
            val info = app.checkUpdate()!!
            assertFalse(info.hasNewVersion)
            assertEquals("شما از آخرین نسخه برنامه استفاده می‌کنید.", app.messages.last())

            // A 1 KB file is refused: nothing is kept on disk and progress goes back to 0.
            app.download(info.copy(apkUrl = "${server.base}/small.apk"))
            assertEquals("خطا در دریافت نسخه جدید: فایل دریافت شده نامعتبر یا خیلی کوچک است. حجم فایل: 1 کیلوبایت", app.messages.last())
            assertFalse(app.apk.exists())
            assertEquals(0f, app.vm._updateProgress.value)
            // A 404 is refused too, and neither failed download starts an installer Activity.
            app.download(info.copy(apkUrl = "${server.base}/missing.apk"))
            assertEquals("خطا در دریافت نسخه جدید: پاسخ نامعتبر از سرور دریافت شد (کد خطا: 404)", app.messages.last())
            assertNull(shadowOf(app.context).nextStartedActivity)

            // With the server stopped, the check yields null and a message that nothing was
            // received.
            server.close()
            assertNull(app.checkUpdate())
            assertEquals("اطلاعات نسخه جدید از سرور دریافت نشد.", app.messages.last())
        }
    }
}
