/*
 * Turns camera shots and gallery picks into document-photo evidence for attendance.
 * rememberEvidencePickers collects uris from the system photo picker and from an in-app camera
 * into one queue. A LaunchedEffect hands them to the caller one at a time, only while the caller
 * is not busy and still has room. The camera dialog moves through Permission, Live, Saving and
 * Review stages. DocumentPreview binds CameraX and passes a shutter lambda back up to the dialog.
 * normalizeCapture rotates the saved JPEG to match its EXIF orientation and builds the downsampled
 * bitmap that the Review stage shows.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlashOff
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSpinner
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ---- Evidence sources: camera and gallery pickers ----------------------------------------

/**
 * Camera and gallery pickers for the document-photo evidence. Picked and captured images are
 * queued and handed to [onUri] one at a time.
 */
@Composable
internal fun rememberEvidencePickers(
    remaining: Int,
    busy: Boolean,
    onUri: (Uri) -> Unit,
): EvidencePickers {
    // Shared inbox for both gallery launchers and the camera's onUse; the effect below drains it.
    // It is held with remember, so it survives recomposition but is not saved across configuration
    // changes.
    var queue by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Controls whether DocumentCameraDialog is composed; openCamera sets it and every dialog
    // callback clears it again.
    var showCamera by remember { mutableStateOf(false) }

    // Single-image launcher; a cancelled pick delivers null and leaves the queue as it was.
    val single = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) queue = queue + uri
    }
    // The contract caps the selection at three and take(3) caps the result again, so one launch
    // adds at most three uris.
    val multi = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 3),
    ) { uris -> queue = queue + uris.take(3) }

    // Hand queued images over one at a time, only while nothing else is busy.
    LaunchedEffect(queue, busy, remaining) {
        // The effect restarts on any change of queue, busy or remaining, so each hand-over re-runs
        // it with the shortened queue. With remaining 2 and queue [a, b, c], a is handed over and
        // the queue becomes [b, c]. When busy is false again and remaining is 1, b goes and the
        // queue becomes [c]. If remaining then reports 0, c is discarded without reaching onUri.
        if (queue.isNotEmpty() && !busy) {
            // Nothing is handed over once no slots are left; the line below then empties the
            // queue.
            if (remaining > 0) onUri(queue.first())
            // Drop what is handled *and* what no longer fits.
            queue = if (remaining > 0) queue.drop(1) else emptyList()
        }
    }

    // The multi picker opens only when more than one slot is left. Any picks beyond the slots
    // still free are later dropped by the effect above.
    val openGallery = remember(remaining, single, multi) {
        {
            // ImageOnly limits both launchers to still images.
            val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            if (remaining > 1) multi.launch(request) else single.launch(request)
        }
    }
    // The pickers object is rebuilt only when remaining changes. openCamera only flips showCamera;
    // the dialog itself is composed below.
    val pickers = remember(remaining) { EvidencePickers(openCamera = { showCamera = true }, openGallery = openGallery) }

    // The dialog is composed from inside this function, so it shows only while the caller keeps
    // calling rememberEvidencePickers.
    if (showCamera) {
        // Each callback closes the camera first. onGallery then launches the same picker used by
        // the gallery button.
        DocumentCameraDialog(
            onDismiss = { showCamera = false },
            // The capture is shared through our FileProvider authority, so it can join the queue.
            onUse = { uri -> showCamera = false; queue = queue + uri },
            onGallery = { showCamera = false; openGallery() },
        )
    }
    return pickers
}

/**
 * Camera + gallery buttons and the status line. The button row hides once `count` reaches `limit`;
 * the status line stays.
 */
@Composable
internal fun EvidenceSourceButtons(
    count: Int,
    limit: Int?,
    enabled: Boolean,
    loading: Boolean,
    pickers: EvidencePickers,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography

    Column {
        // A null limit means unbounded. With count 3 and limit 3 the row is hidden and only the
        // status line is left.
        if (limit == null || count < limit) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Both tiles are disabled while an image is being prepared, even when enabled is
                // true.
                SourceButton(
                    icon = Icons.Rounded.PhotoCamera,
                    label = "Tomar foto",
                    enabled = enabled && !loading,
                    modifier = Modifier.weight(1f),
                    onClick = pickers.openCamera,
                )
                SourceButton(
                    icon = Icons.Rounded.PhotoLibrary,
                    label = "Galería",
                    enabled = enabled && !loading,
                    modifier = Modifier.weight(1f),
                    onClick = pickers.openGallery,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A small spinner leads the status text only while loading.
            if (loading) {
                GaldavikSpinner(size = 14.dp, color = colors.primary)
                Spacer(Modifier.width(6.dp))
            }
            BasicText(
                text = if (loading) "Preparando la imagen…" else "JPG, PNG o WebP · máx. 4 MB cada una",
                style = typography.bodySmall.copy(color = colors.textSecondary),
                modifier = Modifier.weight(1f),
            )
            // The counter shows only when there is a limit; it switches to the primary colour once
            // full, e.g. "3/3".
            if (limit != null) {
                BasicText(
                    text = "$count/$limit",
                    style = typography.bodySmall.copy(
                        color = if (count >= limit) colors.primary else colors.textSecondary,
                    ),
                )
            }
        }
    }
}

/**
 * Tall tile with its icon above the label. Fill, border, icon and text all switch to the disabled
 * tokens when not enabled. The semantics merge the icon and label into one button node for
 * accessibility.
 */
@Composable
private fun SourceButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .height(84.dp)
            .galdavikClickable(shape = shape, enabled = enabled, onClick = onClick, pressedScale = 0.97f)
            .clip(shape)
            .background(if (enabled) colors.tone else colors.disabledFill)
            .border(1.5.dp, if (enabled) colors.toneStrong else colors.border, shape)
            .semantics(mergeDescendants = true) { role = Role.Button },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GaldavikIcon(icon = icon, tint = if (enabled) colors.primary else colors.disabledContent, size = 26.dp)
        Spacer(Modifier.height(6.dp))
        BasicText(
            text = label,
            style = GaldavikDesignSystem.typography.label.copy(
                color = if (enabled) colors.primary else colors.disabledContent,
            ),
        )
    }
}

// ---- Capture: in-app camera with a document frame ----------------------------------------

internal fun captureDir(context: Context) = File(context.cacheDir, "attendance-capture").apply { mkdirs() }

/**
 * Full-screen camera (CameraX) with a visible page frame and a review step. The accepted capture
 * is handed over as a FileProvider uri.
 */
@Composable
private fun DocumentCameraDialog(
    onDismiss: () -> Unit,
    onUse: (Uri) -> Unit,
    onGallery: () -> Unit,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current as? ComponentActivity
    val scope = rememberCoroutineScope()

    // The starting stage comes from the current permission, so a camera that is already allowed
    // opens straight into Live without a prompt.
    var stage by remember {
        mutableStateOf(
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                CamStage.Live
            } else {
                CamStage.Permission
            },
        )
    }
    var flash by remember { mutableStateOf(false) }
    // When set, this replaces the framing hint in the top banner; the next shutter press clears
    // it.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Shutter action supplied by DocumentPreview once the camera is bound, and reset to null on
    // disposal. The shutter stays disabled while this is null.
    var takePhoto by remember { mutableStateOf<(() -> Unit)?>(null) }

    // The system prompt's answer picks the stage: granted goes to Live, refused goes to Denied.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        stage = if (granted) CamStage.Live else CamStage.Denied
    }
    // Runs once each time the dialog is entered. It creates the capture directory on IO, then asks
    // for the permission only if it was missing at the start.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { captureDir(context) }
        if (stage == CamStage.Permission) permission.launch(Manifest.permission.CAMERA)
    }

    val typography = GaldavikDesignSystem.typography

    // usePlatformDefaultWidth false lets the dialog span the full width. decorFitsSystemWindows
    // false lets it draw behind the system bars, which is why each panel pads itself by the
    // safeDrawing insets.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // Binding the stage to current lets the Review branch smart-cast and read its file and
            // preview.
            when (val current = stage) {
                is CamStage.Review -> Column(
                    modifier = Modifier.fillMaxSize()
                        .background(GaldavikPalette.ink)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(20.dp),
                ) {
                    BasicText("¿Se lee bien el documento?", style = typography.title.copy(color = Color.White))
                    Spacer(Modifier.height(4.dp))
                    BasicText(
                        "Revisa que el texto, la fecha y los sellos se vean nítidos.",
                        style = typography.bodySmall.copy(color = Color.White.copy(alpha = 0.8f)),
                    )
                    Spacer(Modifier.height(16.dp))
                    // This shows the downsampled bitmap from normalizeCapture, not the full-size
                    // file.
                    Image(
                        bitmap = current.preview.asImageBitmap(),
                        contentDescription = "Foto del documento",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(18.dp)),
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Retaking deletes the rejected capture before returning to the live
                        // camera.
                        GaldavikSecondaryButton(
                            text = "Repetir",
                            onClick = { current.file.delete(); stage = CamStage.Live },
                            modifier = Modifier.weight(1f),
                        )
                        // The uri is built for the authority packageName plus ".files" over the
                        // normalised file; the caller's onUse closes the dialog.
                        GaldavikPrimaryButton(
                            text = "Usar foto",
                            leadingIcon = GaldavikIcons.check,
                            onClick = {
                                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", current.file)
                                onUse(uri)
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // One panel serves both while waiting for the system prompt and after a refusal.
                CamStage.Permission, CamStage.Denied -> Column(
                    modifier = Modifier.fillMaxSize()
                        .background(GaldavikPalette.ink)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    GaldavikIcon(Icons.Rounded.PhotoCamera, tint = Color.White, size = 48.dp)
                    Spacer(Modifier.height(16.dp))
                    BasicText(
                        if (current == CamStage.Denied) "Sin permiso de cámara" else "Permiso de cámara",
                        style = typography.title.copy(color = Color.White),
                    )
                    Spacer(Modifier.height(8.dp))
                    BasicText(
                        "Para tomar la foto del documento, permite el uso de la cámara. " +
                            "También puedes elegir una imagen de tu galería.",
                        style = typography.body.copy(color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center),
                    )
                    Spacer(Modifier.height(24.dp))
                    // A retry button appears only after a refusal; in the Permission stage the
                    // system prompt is already showing.
                    if (current == CamStage.Denied) {
                        GaldavikPrimaryButton(
                            text = "Permitir cámara",
                            onClick = { permission.launch(Manifest.permission.CAMERA) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    GaldavikSecondaryButton("Elegir de la galería", onGallery, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(10.dp))
                    GaldavikSecondaryButton("Cancelar", onDismiss, modifier = Modifier.fillMaxWidth())
                }

                // Saving keeps the preview composed, so the camera stays bound while the photo is
                // written and normalised.
                CamStage.Live, CamStage.Saving -> {
                    // Without a ComponentActivity no preview is bound, but the frame and controls
                    // still draw.
                    if (activity != null) {
                        DocumentPreview(
                            activity = activity,
                            flash = flash,
                            onShutter = { takePhoto = it },
                            onSaved = { file ->
                                // The spinner keeps spinning until the file is normalised and the
                                // review panel takes over.
                                scope.launch {
                                    try {
                                        // Normalising runs off the main thread. Any exception,
                                        // such as a decode or IO failure, shows the error banner
                                        // and returns to Live.
                                        val preview = withContext(Dispatchers.IO) { normalizeCapture(file) }
                                        stage = CamStage.Review(file = file, preview = preview)
                                    } catch (_: Exception) {
                                        errorText = "No pudimos tomar la foto. Inténtalo otra vez."
                                        stage = CamStage.Live
                                    }
                                }
                            },
                            onFailed = {
                                errorText = "No pudimos tomar la foto. Inténtalo otra vez."
                                stage = CamStage.Live
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // Drawn above the preview and below the controls, so the buttons stay
                    // unscrimmed.
                    FrameOverlay(Modifier.fillMaxSize())

                    Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            RoundIcon(GaldavikIcons.close, "Cerrar cámara", onDismiss)
                            Spacer(Modifier.weight(1f))
                            RoundIcon(
                                icon = if (flash) Icons.Rounded.FlashOn else Icons.Rounded.FlashOff,
                                description = if (flash) "Apagar flash" else "Encender flash",
                            ) { flash = !flash }
                        }

                        Spacer(Modifier.height(8.dp))
                        // The banner turns red with the error text when one is set; otherwise it
                        // shows the framing hint on a dark pill.
                        BasicText(
                            text = errorText ?: "Encuadra el documento dentro del marco",
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                                .clip(CircleShape)
                                .background(
                                    if (errorText != null) GaldavikPalette.red else Color.Black.copy(alpha = 0.55f),
                                )
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            style = typography.label.copy(color = Color.White),
                        )

                        Spacer(Modifier.weight(1f))

                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 24.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            RoundIcon(Icons.Rounded.PhotoLibrary, "Elegir de la galería", onGallery)
                            // The shutter below is enabled only in Live with a bound takePhoto. A
                            // press clears the error and moves to Saving, which disables the
                            // shutter against double taps, before it triggers the capture.
                            Spacer(Modifier.weight(1f))

                            // Shutter
                            Box(
                                modifier = Modifier
                                    .size(76.dp)
                                    .clip(CircleShape)
                                    .border(4.dp, Color.White, CircleShape)
                                    .padding(6.dp)
                                    .clip(CircleShape)
                                    .background(Color.White)
                                    .galdavikClickable(
                                        shape = CircleShape,
                                        enabled = stage == CamStage.Live && takePhoto != null,
                                        onClick = { errorText = null; stage = CamStage.Saving; takePhoto?.invoke() },
                                        pressedScale = 0.9f,
                                    )
                                    .semantics { contentDescription = "Tomar foto del documento" },
                                contentAlignment = Alignment.Center,
                            ) {
                                if (stage == CamStage.Saving) {
                                    GaldavikSpinner(size = 26.dp, color = GaldavikPalette.blue, strokeWidth = 3.dp)
                                }
                            }

                            Spacer(Modifier.weight(1f))
                            // This blank 48dp slot mirrors the gallery button's width, so the
                            // shutter stays centred.
                            Spacer(Modifier.size(48.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Binds a CameraX preview and a still-capture use case to the activity. Through onShutter it
 * publishes a lambda that saves one JPEG per call into the capture directory. It reports through
 * onSaved or onFailed, and it unbinds and withdraws the lambda when it leaves composition.
 */
@Composable
@Suppress("LongParameterList")
private fun DocumentPreview(
    activity: ComponentActivity,
    flash: Boolean,
    onShutter: ((() -> Unit)?) -> Unit,
    onSaved: (File) -> Unit,
    onFailed: () -> Unit,
    modifier: Modifier,
) {
    val ctx = LocalContext.current
    // The PreviewView is kept across recompositions. COMPATIBLE uses a TextureView, and
    // FILL_CENTER fills the view by cropping the camera frame.
    val previewView = remember(ctx) {
        PreviewView(ctx).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // Held in state so that the flash effect can reach the use case once binding finishes.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // The flash mode is reapplied when the toggle changes or a capture is first bound; before
    // binding, the safe call does nothing.
    LaunchedEffect(flash, imageCapture) {
        imageCapture?.flashMode = if (flash) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
    }

    AndroidView(factory = { previewView }, modifier = modifier)

    // The binding is keyed on the view and the activity, so a new view or activity unbinds the old
    // use cases and binds fresh ones.
    DisposableEffect(previewView, activity) {
        val mainExecutor = ContextCompat.getMainExecutor(ctx)
        val providerFuture = ProcessCameraProvider.getInstance(ctx)
        // Provider and capture callbacks arrive asynchronously; this flag stops them from touching
        // state after disposal.
        var disposed = false
        // The bound objects are recorded so that onDispose unbinds only these use cases, not
        // everything on the shared provider.
        var boundProvider: ProcessCameraProvider? = null
        var boundPreview: Preview? = null
        var boundCapture: ImageCapture? = null

        providerFuture.addListener({
            if (disposed) return@addListener
            try {
                val provider = providerFuture.get()
                boundProvider = provider
                // The back camera is preferred, with the front camera as the fallback.
                val selector = if (provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
                // The display is null until the view is attached, so rotation then defaults to
                // ROTATION_0.
                val rotation = previewView.display?.rotation ?: Surface.ROTATION_0
                // Capped at ~4MP, largest first.
                val resolution = ResolutionSelector.Builder()
                    .setResolutionFilter { sizes, _ ->
                        sizes.filter { it.width.toLong() * it.height <= 4_000_000L }
                            .sortedByDescending { it.width.toLong() * it.height }
                    }
                    .build()
                // The resolution filter above keeps sizes up to 4,000,000 pixels, computed as
                // Long. For example, 2304×1728 = 3,981,312 passes and 2592×1944 = 5,038,848 is
                // dropped. The rest are tried largest first, with JPEG quality 90.
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setResolutionSelector(resolution)
                    .setTargetRotation(rotation)
                    .setJpegQuality(90)
                    .build()
                val preview = Preview.Builder().setTargetRotation(rotation).build()
                    .also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // Binding follows the activity's lifecycle, not the dialog's, which is why
                // onDispose unbinds explicitly.
                provider.bindToLifecycle(activity, selector, preview, capture)
                boundPreview = preview
                boundCapture = capture
                // Publishing the capture to state triggers the flash effect above.
                imageCapture = capture
                // Each press names its file by the wall-clock time, e.g. a shot at 14:30:05
                // becomes Foto-documento-143005.jpg in the capture directory.
                onShutter {
                    val stamp = SimpleDateFormat("HHmmss", Locale.US).format(Date())
                    val file = File(captureDir(ctx), "Foto-documento-$stamp.jpg")
                    // Results arrive on the main executor, so onSaved and onFailed may update
                    // Compose state directly.
                    capture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(file).build(),
                        mainExecutor,
                        object : ImageCapture.OnImageSavedCallback {
                            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                if (!disposed) onSaved(file)
                            }

                            override fun onError(exception: ImageCaptureException) {
                                if (!disposed) onFailed()
                            }
                        },
                    )
                }
            } catch (_: Exception) {
                // A failure to get the provider or to bind reports the same error as a failed
                // shot, which returns the dialog to Live.
                if (!disposed) onFailed()
            }
        }, mainExecutor)

        onDispose {
            // Setting the flag first silences any callback still in flight. onShutter(null) then
            // disables the dialog's shutter.
            disposed = true
            onShutter(null)
            boundProvider?.let { provider ->
                listOfNotNull(boundPreview, boundCapture).forEach { provider.unbind(it) }
            }
        }
    }
}

/**
 * Cuts the page frame out of a 50% scrim, done on an offscreen layer so the `Clear` blend punches
 * a real hole instead of clearing the scrim itself.
 */
@Composable
private fun FrameOverlay(modifier: Modifier) {
    // The offscreen layer lets the Clear blend below cut through the scrim.
    Canvas(modifier = modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        // The frame is 82% of the width, with height = width / 0.72 capped at 62% of the height,
        // and it is raised by 3% of the height. For a 1080×2400 canvas, width is 885.6 and height
        // is 1230 (under the 1488 cap). left is 97.2 and top is 585 − 72 = 513.
        val width = size.width * 0.82f
        val height = (width / 0.72f).coerceAtMost(size.height * 0.62f)
        val left = (size.width - width) / 2f
        val top = (size.height - height) / 2f - size.height * 0.03f
        val radius = 18.dp.toPx()

        // A half-transparent black scrim covers the whole canvas before the hole is cut.
        drawRect(Color.Black.copy(alpha = 0.5f))
        drawRoundRect(
            color = Color.Black,
            topLeft = Offset(left, top),
            size = Size(width, height),
            cornerRadius = CornerRadius(radius),
            blendMode = BlendMode.Clear,
        )

        val arm = 30.dp.toPx()
        val stroke = 4.dp.toPx()
        // Draws an L-shaped bracket at corner (ex, ey); the signs of dx and dy point both arms
        // into the frame.
        fun corner(ex: Float, ey: Float, dx: Float, dy: Float) {
            drawLine(Color.White, Offset(ex, ey + arm * dy), Offset(ex, ey), stroke, StrokeCap.Round)
            drawLine(Color.White, Offset(ex, ey), Offset(ex + arm * dx, ey), stroke, StrokeCap.Round)
        }
        corner(left, top, 1f, 1f)
        corner(left + width, top, -1f, 1f)
        corner(left, top + height, 1f, -1f)
        corner(left + width, top + height, -1f, -1f)

        // A faint 1dp outline traces the full rounded frame between the corner brackets.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.35f),
            topLeft = Offset(left, top),
            size = Size(width, height),
            cornerRadius = CornerRadius(radius),
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}

/**
 * A 48dp translucent circular icon button whose description doubles as its accessibility label.
 */
@Composable
private fun RoundIcon(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f))
            .galdavikClickable(shape = CircleShape, onClick = onClick, pressedScale = 0.9f)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        GaldavikIcon(icon = icon, tint = Color.White, size = 24.dp)
    }
}

/**
 * Honours the EXIF orientation (rewriting the file as JPEG 90 when it has to rotate) and returns a
 * preview bitmap downsampled by powers of two until its long edge is at most 1600px.
 */
@Throws(IOException::class)
internal fun normalizeCapture(file: File): Bitmap {
    // Only the three pure rotations are honoured; mirrored, transposed and unknown orientations
    // fall to 0 and leave the file untouched.
    val exif = ExifInterface(file.path)
    val rotation = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (rotation != 0f) {
        // Decoding at full size is needed here because the whole image is rewritten; a null decode
        // throws.
        val oriented = BitmapFactory.decodeFile(file.path) ?: error("decode")
        // filter=true smooths the pixels when the matrix is applied.
        val rotated = Bitmap.createBitmap(
            oriented,
            0,
            0,
            oriented.width,
            oriented.height,
            Matrix().apply { postRotate(rotation) },
            true,
        )
        // The file is overwritten in place. Bitmap.compress writes no EXIF, so the stored pixels
        // are now upright with no orientation tag left to apply.
        file.outputStream().use { rotated.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // createBitmap may return its source unchanged, and this check keeps that shared bitmap
        // from being recycled twice.
        if (rotated !== oriented) oriented.recycle()
        rotated.recycle()
    }

    // The first pass reads only the dimensions, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // Halves until the long edge fits. For 4000×3000: 4000/1 and 4000/2 = 2000 exceed 1600, 4000/4
    // = 1000 does not, so sample is 4 and the preview is about 1000×750.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2

    // A failed decode throws IllegalStateException through error(), which the camera dialog's
    // catch turns into its error banner.
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: error("decode")
}
