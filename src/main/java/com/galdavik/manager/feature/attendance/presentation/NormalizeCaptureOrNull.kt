/*
 * Wraps normalizeCapture so that any Throwable yields null instead of propagating.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.graphics.Bitmap

import java.io.File

@Suppress("TooGenericExceptionCaught")
internal fun normalizeCaptureOrNull(file: File): Bitmap? =
    runCatching { normalizeCapture(file) }.getOrNull()
