/*
 * Caps for the absence form: attachment count, text lengths, date window.
 */
package com.galdavik.manager.feature.attendance.presentation

const val ABSENCE_DOCUMENT_LIMIT: Int = 3

const val ABSENCE_REASON_MAX: Int = 80

const val ABSENCE_EXPLANATION_MAX: Int = 200

const val ABSENCE_DATE_WINDOW_DAYS: Long = 365L
