/*
 * Turns typed correction times into LocalTime values: maskCorrectionTime keeps at most four digits
 * and puts a colon after the second, and parseCorrectionTime accepts only that two-digit HH:mm
 * shape.
 */
package com.galdavik.manager.feature.attendance.presentation

import java.time.LocalTime
import java.time.format.DateTimeParseException

const val CORRECTION_REASON_MAX = 200

fun parseCorrectionTime(value: String): LocalTime? = try {
    // "9:30" fails the regex; "25:00" fails LocalTime.parse; both yield null.
    if (value.matches(Regex("\\d{2}:\\d{2}"))) LocalTime.parse(value) else null
} catch (_: DateTimeParseException) {
    null
}

fun maskCorrectionTime(input: String): String {
    val digits = input.filter(Char::isDigit).take(4)
    // Example: "1a234" gives "12:34".
    return if (digits.length <= 2) digits else "${digits.take(2)}:${digits.drop(2)}"
}
