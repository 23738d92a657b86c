/*
 * Compose effect cleanup for the camera: it marks the session disposed, clears the shutter handler
 * and unbinds whichever preview and capture use cases were bound.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

private class DisposeCameraBindings(
    private val disposed: Ref.BooleanRef,
    private val onShutter: ((() -> Unit)?) -> Unit,
    private val preview: Ref.ObjectRef<UseCase?>,
    private val imageCapture: Ref.ObjectRef<UseCase?>,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so callbacks that read this shared flag stop reporting results.
        disposed.element = true
        onShutter(null)
        // Null use cases are dropped, and when none remain, unbind is not called.
        arrayOf(preview.element, imageCapture.element)
            .filterNotNull()
            .takeIf { it.isNotEmpty() }
            ?.let { provider.element?.unbind(*it.toTypedArray()) }
    }
}
