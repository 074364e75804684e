/*
 * Sends a customer a balance SMS that includes today's Jalali date. It tries SmsManager when
 * SEND_SMS is granted, and otherwise opens a messaging app through an ACTION_SENDTO intent, then
 * an ACTION_VIEW intent. Results are reported on _uiMessage and failures are logged under the SMS
 * tag. sendBalanceSms is the public entry point.
 */
package com.example.ui.viewmodel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.example.data.dao.CustomerWithBalance
import com.example.util.JalaliHelper
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * The outer catch turns any error into a user message instead of letting it escape the coroutine.
 */
private suspend fun AppViewModel.sendDirectSms(customer: CustomerWithBalance, context: Context) {
    try {
        if (customer.phone.isBlank()) {
            _uiMessage.emit("شماره تلفن مشتری وارد نشده است.")
            return
        }
        val cleanedPhone = cleanPhoneNumber(customer.phone)
        // Checked again after cleaning, so a cleaned result that is blank stops here even when the
        // raw value was not blank.
        if (cleanedPhone.isBlank()) {
            _uiMessage.emit("شماره تلفن مشتری معتبر نیست.")
            return
        }

        val currentJalali = JalaliHelper.getJalaliDate(System.currentTimeMillis())
        val smsText = generateBalanceSmsText(customer.name, customer.balance, currentJalali)

        var sentDirectly = false

        // Try to send directly with SmsManager
        val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            try {
                // From API 31 the manager comes from getSystemService, falling back to getDefault
                // if that throws.
                val smsManager: SmsManager? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        context.getSystemService(SmsManager::class.java)
                    } catch (e: Throwable) {
                        @Suppress("DEPRECATION")
                        SmsManager.getDefault()
                    }
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getDefault()
                }

                // A null manager skips direct sending and drops through to the intent path.
                if (smsManager != null) {
                    // If splitting throws, parts becomes null and the whole text is sent in one
                    // call below.
                    val parts = try {
                        smsManager.divideMessage(smsText)
                    } catch (e: Throwable) {
                        null
                    }
                    var sentSuccessfully = false
                    // Example: three parts go out as one multipart send, one part goes out through
                    // sendTextMessage, and a null or empty list sends smsText unsplit.
                    if (parts != null && parts.size > 1) {
                        smsManager.sendMultipartTextMessage(cleanedPhone, null, parts, null, null)
                        sentSuccessfully = true
                    }
                    if (!sentSuccessfully && parts != null && parts.size == 1) {
                        smsManager.sendTextMessage(cleanedPhone, null, parts[0], null, null)
                        sentSuccessfully = true
                    }
                    if (!sentSuccessfully) {
                        smsManager.sendTextMessage(cleanedPhone, null, smsText, null, null)
                    }
                    // Success is reported once the message is handed over, because the sent and
                    // delivery intents are null.
                    sentDirectly = true
                    _uiMessage.emit("پیامک تسویه با موفقیت به شماره $cleanedPhone ارسال شد.")
                    return
                }
            } catch (t: Throwable) {
                // Any failure on the direct path is only logged, so the intent path still runs.
                Log.e("SMS", "Direct SmsManager failed: ${t.message}", t)
            }
        }

        if (!sentDirectly) {
            try {
                // This opens a messaging app with the number and body filled in. NEW_TASK is
                // needed because the context may not be an Activity.
                val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("smsto:$cleanedPhone")
                    putExtra("sms_body", smsText)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(smsIntent)
                _uiMessage.emit("برنامه پیامک جهت ارسال پیامک باز شد.")
            } catch (e: Throwable) {
                try {
                    // This runs if no app handled SENDTO. It retries with ACTION_VIEW and an sms:
                    // URI.
                    val smsIntent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("sms:$cleanedPhone")
                        putExtra("sms_body", smsText)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(smsIntent)
                    _uiMessage.emit("برنامه پیامک جهت ارسال باز شد.")
                } catch (e2: Throwable) {
                    // Both intents failed, so the user is told that no way to send is available.
                    Log.e("SMS", "Fallback Intent failed: ${e2.message}", e2)
                    _uiMessage.emit("امکان ارسال مستقیم یا با پیام\u200cرسان روی این دستگاه وجود ندارد.")
                }
            }
        }
    } catch (e: Throwable) {
        Log.e("SMS", "Error sending sms", e)
        _uiMessage.emit("خطا در ارسال پیامک: ${e.localizedMessage ?: e.message}")
    }
}

fun AppViewModel.sendBalanceSms(customer: CustomerWithBalance, context: Context) {
    // Returns immediately. The send runs in viewModelScope and is cancelled when the ViewModel is
    // cleared.
    viewModelScope.launch { sendDirectSms(customer, context) }
}
