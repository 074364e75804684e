/*
 * Exercises login and user management through the ViewModel's extension functions. loginAttempt
 * and addUser report through callbacks that the helpers capture. updateUser and deleteUser launch
 * jobs whose end shows up as a new uiMessage. The assertions then read the users table and
 * currentUser. They also read the prefs sets deleted_usernames, reactivated_usernames and
 * deleted_users, and the stored logged-in and biometric user ids.
 */
package com.example

import com.example.data.model.User
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.addUser
import com.example.ui.viewmodel.deleteUser
import com.example.ui.viewmodel.loginAttempt
import com.example.ui.viewmodel.setCurrentUser
import com.example.ui.viewmodel.updateUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/** Login, and adding, updating and deleting users. */
@RunWith(RobolectricTestRunner::class)
class UsersAndLoginTest {
    /**
     * The callback must have fired by the time await returns, or result!! throws.
     */
    private fun AppViewModel.login(name: String, pw: String, year: String = "۱۴۰۵"): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        await { loginAttempt(name, pw, year) { ok, msg -> result = ok to msg } }
        return result!!
    }

    /**
     * Only role and bio vary; every other positional flag is the same in each test.
     */
    private fun AppViewModel.add(name: String, pw: String = "pw", role: String = "USER", bio: Boolean = false): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        await {
            addUser(name, pw, { ok, msg -> result = ok to msg }, role, false, true, false, true, true, true, true, true,
                true, true, true, true, true, false, false, true, bio)
        }
        return result!!
    }

    private fun AppViewModel.user(name: String) = await { repository.getUserByUsername(name) }
    private fun AppViewModel.set(key: String) = prefs.getStringSet(key, emptySet())!!

    /** Runs a launched job and waits for the message it ends with. */
    private fun TestApp.launched(job: () -> Unit): String {
        // Counting first keeps a message already in the list from being taken as this job's
        // result.
        val n = messages.size
        job()
        idleUntil { messages.size > n }
        return messages.last()
    }

    @Test fun loginRefusesBlanksAndWrongPasswordsAndCreatesTheDefaultAdminOnce() {
        TestApp().use { app ->
            val vm = app.vm
            val blank = "نام کاربری و رمز عبور نمی‌تواند خالی باشد."
            // A username of one space counts as blank. Failed logins create no user, so the count
            // stays 0.
            assertEquals(false to blank, vm.login(" ", "admin"))
            assertEquals(false to blank, vm.login("admin", ""))
            assertEquals(false to "کاربر یافت نشد.", vm.login("ali", "1"))
            assertEquals(0, vm.await { repository.getUserCount() })

            // With no users yet, admin/admin creates an ADMIN whose password is admin and whose
            // year is the chosen one. It signs that user in and stores the year and the user id in
            // prefs.
            assertEquals(true to "موفقیت‌آمیز", vm.login("admin", "admin", "۱۴۰۴"))
            assertEquals("ورود با موفقیت انجام شد: admin", app.messages.last())
            val admin = vm.user("admin")!!
            assertEquals(listOf("ADMIN", "admin", "۱۴۰۴"), listOf(admin.role, admin.password, admin.preferredFiscalYear))
            assertEquals(admin, vm.currentUser.value)
            assertEquals("۱۴۰۴", vm._activeFiscalYear.value)
            assertEquals("۱۴۰۴", vm.prefs.getString("active_fiscal_year", null))
            assertEquals(admin.id, vm.prefs.getInt("logged_in_user_id", -1))

            assertEquals(false to "رمز عبور اشتباه است.", vm.login("admin", "x"))
            // A second login finds the existing admin: there is still one user, and its preferred
            // year becomes ۱۴۰۵.
            assertEquals(true to "موفقیت‌آمیز", vm.login("admin", "admin", "۱۴۰۵"))
            assertEquals(1, vm.await { repository.getUserCount() })
            assertEquals("۱۴۰۵", vm.user("admin")!!.preferredFiscalYear)
        }
        // A restarted app finds the signed-in user and the chosen year again
        TestApp().use { app ->
            idleUntil { app.vm.currentUser.value?.username == "admin" }
            // The new ViewModel reloads the stored user id and year.
            assertEquals("۱۴۰۵", app.vm._activeFiscalYear.value)
        }
    }

    /**
     * Binding port 0 and closing the socket gives a port with no listener. Login still succeeds
     * after posting the sync message.
     */
    @Test fun loginGoesOnWhenTheConfiguredServerIsUnreachable() =
        TestApp(syncUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/sync.php").use { app ->
            assertEquals(true to "موفقیت‌آمیز", app.vm.login("admin", "admin"))
            assertEquals(listOf("در حال بررسی اطلاعات و همگام‌سازی با سرور...", "ورود با موفقیت انجام شد: admin"), app.messages)
            assertEquals("admin", app.vm.currentUser.value?.username)
        }

    @Test fun addAndUpdateUsersKeepTheirRulesAndMarkers() = TestApp().use { app ->
        val vm = app.vm
        assertEquals(false to "نام کاربری و رمز عبور الزامی است.", vm.add("sara", " "))
        // Adding " sara " trims the name, takes it out of deleted_usernames and puts it into
        // reactivated_usernames. A USER keeps biometrics, while an ADMIN has them turned off.
        vm.prefs.edit().putStringSet("deleted_usernames", setOf("sara", "reza")).commit()
        assertEquals(true to "بله", vm.add(" sara ", bio = true))
        assertEquals("کاربر جدید ایجاد شد: sara", app.messages.last())
        assertEquals(false to "این نام کاربری از قبل موجود است.", vm.add("sara"))
        assertEquals(setOf("reza"), vm.set("deleted_usernames"))
        assertEquals(setOf("sara"), vm.set("reactivated_usernames"))
        assertTrue(vm.user("sara")!!.isBiometricEnabled)
        vm.add("Admin", role = "ADMIN", bio = true)
        assertFalse(vm.user("Admin")!!.isBiometricEnabled)

        // updateUser: admin keeps biometrics off, the signed-in user is refreshed, the binding follows
        val admin = vm.user("Admin")!!
        // Updating the signed-in admin saves the new password and refreshes currentUser.
        // Biometrics are still stored as off, so the device stays unbound.
        vm.setCurrentUser(admin)
        assertEquals("اطلاعات کاربر Admin با موفقیت بروزرسانی شد.",
            app.launched { vm.updateUser(admin.copy(password = "new", isBiometricEnabled = true)) })
        assertEquals(admin.copy(password = "new"), vm.user("Admin"))
        assertEquals(admin.copy(password = "new"), vm.currentUser.value)
        assertEquals(-1, vm.prefs.getInt("biometric_device_user_id", -1))
        val sara = vm.user("sara")!!
        // Updating Sara, whose biometrics are on, binds the device to her id and leaves the
        // signed-in admin unchanged.
        app.launched { vm.updateUser(sara) }
        assertEquals(sara.id, vm.prefs.getInt("biometric_device_user_id", -1))
        assertEquals(admin.copy(password = "new"), vm.currentUser.value)
        // Turning biometrics off resets the binding to -1. Her id leaves deleted_users while 99
        // stays.
        vm.prefs.edit().putStringSet("deleted_users", setOf(sara.id.toString(), "99")).commit()
        app.launched { vm.updateUser(sara.copy(isBiometricEnabled = false)) }
        assertEquals(-1, vm.prefs.getInt("biometric_device_user_id", -1))
        assertEquals(setOf("99"), vm.set("deleted_users"))
        assertFalse(vm.user("sara")!!.isBiometricEnabled)
    }

    @Test fun deleteUserKeepsTheOnlyAdminAndLogsOutOnSelfDeletion() = TestApp().use { app ->
        val vm = app.vm
        vm.login("admin", "admin")
        vm.add("sara")
        idleUntil { vm.getAllUsers().value.size == 2 }
        val admin = vm.user("admin")!!
        // The only admin cannot be deleted and stays unchanged.
        assertEquals("امکان حذف تنها ادمین سیستم وجود ندارد.", app.launched { vm.deleteUser(admin) })
        assertEquals(admin, vm.user("admin"))

        val sara = vm.user("sara")!!
        // Deleting Sara records her id and her name as deleted and leaves the signed-in admin
        // alone.
        assertEquals("کاربر sara با موفقیت حذف شد.", app.launched { vm.deleteUser(sara) })
        assertNull(vm.user("sara"))
        assertEquals(setOf(sara.id.toString()), vm.set("deleted_users"))
        assertEquals(setOf("sara"), vm.set("deleted_usernames"))
        assertEquals(emptySet<String>(), vm.set("reactivated_usernames"))
        assertEquals(admin.username, vm.currentUser.value?.username)

        // With a second admin, the signed-in admin can delete itself and is logged out
        vm.add("boss", role = "ADMIN")
        idleUntil { vm.getAllUsers().value.map { it.username } == listOf("admin", "boss") }
        // Once boss exists, the admin may delete itself, which clears currentUser and the stored
        // user id.
        app.launched { vm.deleteUser(admin) }
        idleUntil { vm.currentUser.value == null }
        assertNull(vm.user("admin"))
        assertEquals(-1, vm.prefs.getInt("logged_in_user_id", -1))

        // The default admin is only for a device with no users: once deleted, admin/admin opens nothing
        assertEquals(false to "کاربر یافت نشد.", vm.login("admin", "admin"))
        assertNull(vm.user("admin"))
        assertNull(vm.currentUser.value)
    }

    @Test fun setCurrentUserLogoutAndTheAccountDeletedNotices() = TestApp().use { app ->
        val vm = app.vm
        val sara = User(id = 7, username = "sara", password = "p", role = "USER")
        // Both removal notices sign the user out, clear logged_in_user_id and post the same
        // message. logout posts nothing, so exactly two messages are collected.
        for (removed in listOf<suspend AppViewModel.() -> Unit>({ onCurrentUserRemovedByName() }, { onCurrentUserRemovedById() })) {
            vm.setCurrentUser(sara)
            vm.prefs.edit().putInt("logged_in_user_id", 7).commit()
            assertEquals(sara, vm.currentUser.value)
            vm.await(removed)
            assertNull(vm.currentUser.value)
            assertEquals(-1, vm.prefs.getInt("logged_in_user_id", -1))
            assertEquals("حساب کاربری شما حذف شده است.", app.messages.last())
        }
        vm.setCurrentUser(sara)
        vm.logout()
        assertNull(vm.currentUser.value)
        assertEquals(listOf("حساب کاربری شما حذف شده است.", "حساب کاربری شما حذف شده است."), app.messages)
    }
}
