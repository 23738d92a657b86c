/*
 * Shows a CameraX preview inside Compose for one attendance camera session, binds a preview and a
 * still-capture use case to the activity once the view is laid out, and hands the caller a shutter
 * action through onShutter. Progress goes to the view model: binding while setting up or when the
 * stream stops, ready while streaming, device failure on camera errors or setup exceptions, and
 * per-shot results tagged with the id from beginCapture. The setup state lives in local variables
 * of the DisposableEffect and is shared by the orientation listener, the observers, the provider
 * callback and onDispose. The disposed flag makes late callbacks do nothing.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.view.OrientationEventListener
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

@Composable
fun AttendanceCameraPreview(
    session: AttendanceCameraSession,
    activity: ComponentActivity,
    viewModel: MyAttendanceViewModel,
    onShutter: ((() -> Unit)?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered per session id, so a new session gets a fresh PreviewView instead of reusing the
    // old surface.
    val previewView = remember(session.id, context) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // Keyed on the view, so a new session's view replaces the old one in the layout.
    key(previewView) { AndroidView(factory = { previewView }, modifier = modifier) }

    // The effect restarts whenever the session, view or activity changes, and each run first
    // reports the session as binding.
    DisposableEffect(session.id, previewView, activity) {
        viewModel.cameraBinding(session.id)
        var disposed = false
        var provider: ProcessCameraProvider? = null
        var captureUseCase: ImageCapture? = null
        var previewUseCase: Preview? = null
        var cameraState: LiveData<CameraState>? = null
        // Holds the last snapped device rotation. It stays null until the listener reports one, or
        // for good if the sensor cannot detect orientation, and then the display rotation is used
        // instead.
        var captureRotation: Int? = null

        val orientationListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(angle: Int) {
                if (disposed || angle == ORIENTATION_UNKNOWN) return
                // Snaps the angle to the nearest Surface rotation, so a device held at 80 degrees
                // gives ROTATION_270.
                captureRotation = ImageCapture.snapToSurfaceRotation(angle)
                captureUseCase?.targetRotation = checkNotNull(captureRotation)
            }
        }.also { if (it.canDetectOrientation()) it.enable() }

        val stateObserver = Observer<CameraState> { state ->
            if (!disposed && state.error != null) {
                viewModel.cameraDeviceFailed(session.id)
            }
        }
        // Any state other than STREAMING, such as a stall back to IDLE, returns the session to
        // binding until frames flow again.
        val streamObserver = Observer<PreviewView.StreamState> { state ->
            if (disposed) return@Observer
            if (state == PreviewView.StreamState.STREAMING) {
                viewModel.cameraReady(session.id)
            } else {
                viewModel.cameraBinding(session.id)
            }
        }
        previewView.previewStreamState.observe(activity, streamObserver)

        val mainExecutor = ContextCompat.getMainExecutor(context)
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            if (disposed) return@addListener
            // Waits for layout because previewView.viewPort stays null until the view has a size,
            // and the checkNotNull below would then fail.
            previewView.doOnLayout {
                // Checked again here because layout can finish after the session has been replaced
                // or ended.
                if (disposed || !viewModel.cameraSessionIsValid(session.id)) return@doOnLayout
                try {
                    val cameraProvider = providerFuture.get()
                    provider = cameraProvider
                    // Prefers the front camera and falls back to the back one. If there is
                    // neither, the throw is caught below and reported as a device failure.
                    val selector = when {
                        cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
                            CameraSelector.DEFAULT_BACK_CAMERA
                        else -> throw IllegalStateException("No camera")
                    }

                    // The display is null while the view is detached, so ROTATION_0 is the
                    // fallback.
                    val displayRotation = previewView.display?.rotation ?: Surface.ROTATION_0
                    // Sizes up to 4 megapixels, largest first
                    val resolutionSelector = ResolutionSelector.Builder()
                        .setResolutionFilter { supportedSizes, _ ->
                            supportedSizes
                                .filter { it.width.toLong() * it.height <= 4_000_000L }
                                .sortedByDescending { it.width.toLong() * it.height }
                        }
                        .build()
                    // The Long product keeps large sizes from overflowing. For example, 2592x1944
                    // (5,038,848) is dropped, while 2048x1536 (3,145,728) is kept and ranked above
                    // smaller sizes.
                    val capture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setOutputFormat(ImageCapture.OUTPUT_FORMAT_JPEG)
                        .setResolutionSelector(resolutionSelector)
                        .setTargetRotation(captureRotation ?: displayRotation)
                        .build()
                    val preview = Preview.Builder()
                        .setTargetRotation(displayRotation)
                        .build()
                    captureUseCase = capture
                    previewUseCase = preview
                    preview.surfaceProvider = previewView.surfaceProvider
                    // Putting both use cases under the preview's viewport makes captured frames
                    // share the visible crop.
                    val viewPort = checkNotNull(previewView.viewPort) { "No viewport" }
                    val group = UseCaseGroup.Builder()
                        .setViewPort(viewPort)
                        .addUseCase(preview)
                        .addUseCase(capture)
                        .build()
                    val camera = cameraProvider.bindToLifecycle(activity, selector, group)
                    cameraState = camera.cameraInfo.cameraState
                    cameraState?.observe(activity, stateObserver)

                    // The shutter is only given out after binding succeeds. A null id from
                    // beginCapture means the press starts no capture.
                    onShutter {
                        val captureId = viewModel.beginCapture(session.id) ?: return@onShutter
                        try {
                            // Rotation is refreshed on every press, so each photo follows the
                            // latest device orientation.
                            capture.targetRotation = captureRotation ?: previewView.display?.rotation ?: displayRotation
                            capture.takePicture(mainExecutor, object : ImageCapture.OnImageCapturedCallback() {
                                override fun onCaptureSuccess(image: ImageProxy) {
                                    viewModel.imageCaptured(session.id, captureId, image)
                                }

                                override fun onError(exception: ImageCaptureException) {
                                    viewModel.captureFailed(session.id, captureId)
                                }
                            })
                        } catch (_: Exception) {
                            // Synchronous failures from takePicture are reported like asynchronous
                            // ones, so every started capture id ends in a result or a failure.
                            viewModel.captureFailed(session.id, captureId)
                        }
                    }
                } catch (_: Exception) {
                    viewModel.cameraDeviceFailed(session.id)
                }
            }
        }, mainExecutor)

        onDispose {
            // Set first so that observers and pending callbacks ignore anything that arrives
            // during teardown.
            disposed = true
            orientationListener.disable()
            onShutter(null)
            previewView.previewStreamState.removeObserver(streamObserver)
            cameraState?.removeObserver(stateObserver)
            // Only this effect's own use cases are unbound. If binding never happened, the list is
            // empty and the provider is left alone.
            val useCases = listOfNotNull(previewUseCase, captureUseCase).toTypedArray()
            if (useCases.isNotEmpty()) {
                provider?.unbind(*useCases)
            }
        }
    }
}
