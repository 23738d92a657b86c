/*
 * Turns a saved photo into the review stage, or deletes it and returns to the live camera with an
 * error message.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveCapture(
    file: File,
    stage: MutableState<CamStage>,
    error: MutableState<String?>,
) {
    // Decoding runs on the IO dispatcher, and the state writes below run back on the caller's
    // context.
    val preview = withContext(Dispatchers.IO) { normalizeCaptureOrNull(file) }
    if (preview != null) {
        stage.value = CamStage.Review(file, preview)
    } else {
        // A file that cannot be decoded is removed so that it is not left in the capture
        // directory.
        file.delete()
        error.value = "No pudimos guardar la foto. Inténtalo otra vez."
        stage.value = CamStage.Live
    }
}
