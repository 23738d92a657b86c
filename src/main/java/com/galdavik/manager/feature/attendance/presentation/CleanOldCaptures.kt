/*
 * Deletes capture files whose last modification is older than ten minutes.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.content.Context

import java.io.File

internal fun cleanOldCaptures(context: Context) {
    // A null listing, such as a missing directory, skips cleanup; 10 * 60_000 ms is ten minutes.
    captureDir(context).listFiles()
        ?.filter { System.currentTimeMillis() - it.lastModified() > 10 * 60_000 }
        ?.forEach(File::delete)
}
