package com.example.util

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Jalali (Solar Hijri) dates and Persian digits for display. Dates and times are taken in the
 * device's default time zone.
 */
object JalaliHelper {
    /** Day of the Gregorian year at which each month starts, in a non-leap year. */
    private val GREGORIAN_MONTH_START = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)

    /** "۱۴۰۵/۰۹/۲۵": Jalali year/month/day, month and day zero-padded, in Persian digits. */
    fun getJalaliDate(ms: Long): String {
        val calendar = calendarAt(ms)
        val (jy, jm, jd) = gregorianToJalali(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        return convertToPersianDigits("$jy/${twoDigits(jm)}/${twoDigits(jd)}")
    }

    /** "HH:mm" on the 24-hour clock, in Persian digits. */
    fun getJalaliTime(ms: Long): String {
        val calendar = calendarAt(ms)
        return convertToPersianDigits("${twoDigits(calendar.get(Calendar.HOUR_OF_DAY))}:${twoDigits(calendar.get(Calendar.MINUTE))}")
    }

    /** Groups thousands with "," and writes Persian digits; a negative number keeps its "-". */
    fun formatNumber(number: Long): String {
        val digits = number.toString().removePrefix("-")
        val grouped = digits.reversed().chunked(3).joinToString(",").reversed()
        return convertToPersianDigits(if (number < 0) "-$grouped" else grouped)
    }

    /** Replaces the ASCII digits 0-9 with ۰-۹ and leaves every other character as it is. */
    fun convertToPersianDigits(input: String): String = buildString(input.length) {
        for (c in input) append(if (c in '0'..'9') '۰' + (c - '0') else c)
    }

    // GregorianCalendar rather than Calendar.getInstance(), which some locales make non-Gregorian
    private fun calendarAt(ms: Long): Calendar =
        GregorianCalendar(TimeZone.getDefault()).apply { timeInMillis = ms }

    private fun twoDigits(value: Int): String = value.toString().padStart(2, '0')

    /**
     * Converts a Gregorian date (month 1-12) to Jalali year, month and day. Counts the days since
     * a fixed epoch, then splits them into 33-year cycles, 4-year groups and years; the first six
     * Jalali months have 31 days, the next five 30 and the last 29 or 30.
     */
    private fun gregorianToJalali(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
        // Leap days up to this date: the current year's counts only once February is over.
        val gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
            gd + GREGORIAN_MONTH_START[gm - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        return if (days < 186) {
            Triple(jy, 1 + days / 31, 1 + days % 31)
        } else {
            Triple(jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30)
        }
    }
}
