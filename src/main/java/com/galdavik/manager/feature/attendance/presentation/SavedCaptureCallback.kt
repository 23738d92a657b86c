/*
 * CameraX save callback that passes the written file on, or reports a failure, unless the shared
 * disposed flag shows the camera was torn down.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import java.io.File

import kotlin.jvm.internal.Ref

private class SavedCaptureCallback(
    private val disposed: Ref.BooleanRef,
    private val onSaved: (File) -> Unit,
    private val file: File,
    private val onFailed: () -> Unit,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // After disposal, the saved file is left for cleanOldCaptures to remove once it is ten
        // minutes old.
        if (!disposed.element) onSaved(file)
    }

    override fun onError(exception: ImageCaptureException) {
        // Deletion happens even after disposal, so failed output is removed regardless of screen
        // state.
        file.delete()
        if (!disposed.element) onFailed()
    }
}
