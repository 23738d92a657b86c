/*
 * Shows a full-screen, non-dismissable secure dialog that takes an attendance photo through its
 * stages: asking for camera permission, live preview and capture, processing, review and error.
 * The screen holds no flow logic of its own. It renders what `AttendanceCameraState` says and
 * reports user actions and platform results back to `MyAttendanceViewModel`, and each call carries
 * a session id. The permission request, the preview timeout and the decoding of the review image
 * run as effects keyed on session, stage, readiness or photo, so a change to any of those restarts
 * or cancels them. The preview component hands its capture action up through a callback, and the
 * shutter button invokes it.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Renders one camera session from `state`. `state.stage` picks both the centre area and the bottom
 * controls. `siteName` only appears in the subtitle next to the mark label.
 */
@Composable
fun AttendanceCameraScreen(
    state: AttendanceCameraState,
    siteName: String,
    viewModel: MyAttendanceViewModel
) {
    // This is null when the host is not a `ComponentActivity`. In that case the permission stage
    // reports a failure and no live preview is composed.
    val activity = LocalActivity.current as? ComponentActivity
    val context = LocalContext.current
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // Mixes the primary colour 65% of the way toward black, giving a dark backdrop that the white
    // text and the accent strokes stand out on.
    val scrim = lerp(colors.primary, Color.Black, .65f)
    // Reuses the break-start mark colour for the frame brackets, the shutter ring and the outline
    // buttons.
    val accent = AttendanceVisuals.color(AttendanceMarkType.BREAK_START)
    val sessionId = state.session.id
    // Records which session launched the system permission request. It is saveable, so the pending
    // request survives recreation and the result is still credited to that session. While it is
    // non-null, the effect below will not launch a second request.
    var permissionSession by rememberSaveable { mutableStateOf<Long?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The contract's boolean result is ignored and the permission is checked again directly.
        // The pending marker is cleared first so a later retry can request again. A result that
        // arrives with no pending request is dropped.
        val requested = permissionSession
        permissionSession = null
        if (requested == null) return@rememberLauncherForActivityResult
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // Counts as permanently denied only when the permission is not granted and the system says
        // no rationale should be shown. With no activity it is treated as not permanent.
        val permanentlyDenied = !granted && activity?.let {
            !ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)
        } ?: false
        viewModel.cameraPermission(requested, granted, permanentlyDenied)
    }
    // A change to session, stage or readiness restarts this effect, which also cancels any pending
    // timeout delay below.
    LaunchedEffect(sessionId, state.stage, state.ready) {
        if (!viewModel.cameraSessionIsValid(sessionId)) return@LaunchedEffect
        if (state.stage == AttendanceCameraStage.Permission) {
            // Branch order matters. A missing activity fails at once. An already granted
            // permission is reported as granted without a system dialog. Otherwise a request is
            // launched only if none is pending, and while one is pending nothing happens.
            when {
                activity == null -> viewModel.cameraFailed(
                    sessionId,
                    "No pudimos acceder a la cámara."
                )
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED -> {
                    viewModel.cameraPermission(sessionId, true, false)
                }
                permissionSession == null -> {
                    // Set before launching so that a rerun of this effect while the system dialog
                    // is open does not start a second request.
                    permissionSession = sessionId
                    try {
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    } catch (_: Exception) {
                        // If launching throws, the marker is cleared so that a later retry can
                        // launch again, and the failure is reported with a pointer to settings.
                        permissionSession = null
                        viewModel.cameraFailed(
                            sessionId,
                            "No pudimos solicitar el permiso de cámara. Reintenta desde los ajustes."
                        )
                    }
                }
            }
        }
        // Times out an unready preview. For example, if `ready` turns true after 3 s, the key
        // change cancels this 15 s delay and no timeout is reported. It only fires if the preview
        // stays unready for the full 15 s with session and stage unchanged.
        if (state.stage == AttendanceCameraStage.Preview && !state.ready) {
            delay(15_000)
            viewModel.cameraPreviewTimedOut(sessionId)
        }
    }
    // Holds the capture action the preview supplies through `onShutter`. It is keyed on the
    // session, so a new session starts with null and keeps the shutter disabled until its own
    // preview provides an action.
    val captureState = remember(sessionId) { mutableStateOf<(() -> Unit)?>(null) }
    // Reset to null whenever the photo changes, so the confirm button stays disabled until the new
    // photo's preview has been decoded.
    var reviewBitmap by remember(state.photo) { mutableStateOf<Bitmap?>(null) }
    // Builds the review image from the photo. Running out of memory gets its own message.
    // Cancellation is rethrown, so a photo change or leaving the screen ends the coroutine without
    // reporting a failure. Any other error asks the user to capture again.
    LaunchedEffect(state.photo) {
        state.photo?.let {
            try {
                reviewBitmap = it.preview()
            } catch (_: OutOfMemoryError) {
                viewModel.cameraFailed(
                    sessionId,
                    "No hay memoria suficiente para revisar la fotografía."
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                viewModel.cameraFailed(
                    sessionId,
                    "No pudimos mostrar la fotografía. Repite la captura."
                )
            }
        }
    }
    // Back presses and outside taps are ignored, so the flow can only be left through the view
    // model. `SecureOn` marks the window secure, which blocks screenshots and screen recording.
    // The dialog spans the full width and draws behind the system bars.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val view = LocalView.current
        // The dialog's window is reached through the view's parent. If that cast fails, the
        // controller is null and the system bars are left as they are.
        val windowProvider = view.parent as? DialogWindowProvider
        val window = windowProvider?.window
        // Hides the status bar while the dialog is shown and asks for light bar icons over the
        // dark backdrop. A swipe reveals the bars transiently. When the dialog leaves composition
        // or the window changes, the status bar is shown again.
        DisposableEffect(window) {
            val controller = window?.let { WindowInsetsControllerCompat(it, it.decorView) }
            controller?.apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.statusBars())
            }
            onDispose {
                controller?.show(WindowInsetsCompat.Type.statusBars())
            }
        }
        // Because the dialog does not fit system windows, safe-drawing insets keep the content
        // clear of cutouts and the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(scrim)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .semantics { paneTitle = "Fotografía de asistencia" }
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BasicText(
                    text = if (state.stage == AttendanceCameraStage.Review) {
                        "Revisar fotografía"
                    } else {
                        "Fotografía de asistencia"
                    },
                    style = typography.subtitle.copy(
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                )
                BasicText(
                    text = "${AttendanceVisuals.label(state.session.approval.mark.type)} · $siteName",
                    style = typography.body.copy(
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                )
            }
            // Takes all the height left between the header and the controls. It is inset
            // horizontally only in review, so the photo sits framed while the live preview runs
            // edge to edge.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = if (state.stage == AttendanceCameraStage.Review) 16.dp else 0.dp),
                contentAlignment = Alignment.Center
            ) {
                when (state.stage) {
                    AttendanceCameraStage.Preview,
                    AttendanceCameraStage.Capturing -> {
                        if (activity != null) {
                            // `onShutter` receives the capture action and stores it so the shutter
                            // button below can call it.
                            AttendanceCameraPreview(
                                session = state.session,
                                activity = activity,
                                viewModel = viewModel,
                                onShutter = { captureState.value = it },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // Corner brackets framing the capture area.
                        Canvas(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                            val corner = 24.dp.toPx()
                            val stroke = 3.dp.toPx()
                            // Iterates over the four corners, with x in {0, width} and y in {0,
                            // height}. Each corner gets a 24 dp horizontal stroke and a 24 dp
                            // vertical stroke pointing inward. For the top-right corner, the lines
                            // run from (width, 0) to (width − 24 dp, 0) and from (width, 0) to
                            // (width, 24 dp).
                            listOf(0f, size.width).forEach { x ->
                                listOf(0f, size.height).forEach { y ->
                                    drawLine(
                                        accent,
                                        Offset(x, y),
                                        Offset(if (x == 0f) corner else x - corner, y),
                                        stroke,
                                        cap = StrokeCap.Round
                                    )
                                    drawLine(
                                        accent,
                                        Offset(x, y),
                                        Offset(x, if (y == 0f) corner else y - corner),
                                        stroke,
                                        cap = StrokeCap.Round
                                    )
                                }
                            }
                        }
                    }
                    AttendanceCameraStage.Review -> {
                        // Nothing is drawn until decoding finishes. `Fit` shows the whole photo
                        // without cropping, letterboxed inside the rounded border.
                        reviewBitmap?.let { bitmap ->
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = "Fotografía recién capturada para revisión",
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(GaldavikDesignSystem.shapes.large)
                                    .border(
                                        1.dp,
                                        Color.White.copy(alpha = .6f),
                                        GaldavikDesignSystem.shapes.large
                                    ),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                    else -> {
                        // A message from the state takes precedence. Otherwise the text falls back
                        // to a per-stage default, and any stage not listed shows the
                        // camera-preparing text.
                        BasicText(
                            state.message ?: when (state.stage) {
                                AttendanceCameraStage.Processing -> "Preparando fotografía…"
                                AttendanceCameraStage.Permission -> {
                                    "Permite el acceso a la cámara para continuar."
                                }
                                else -> "Preparando cámara…"
                            },
                            modifier = Modifier.padding(24.dp),
                            style = typography.body.copy(
                                color = Color.White,
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                }
            }
            // The control area is capped at 270 dp and scrolls, so large text settings cannot
            // squeeze the preview area away.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 270.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                when (state.stage) {
                    AttendanceCameraStage.Preview,
                    AttendanceCameraStage.Capturing -> {
                        BasicText(
                            if (state.stage == AttendanceCameraStage.Capturing) {
                                "Capturando fotografía…"
                            } else {
                                "Ubica tu rostro dentro del encuadre."
                            },
                            style = typography.body.copy(
                                color = Color.White,
                                textAlign = TextAlign.Center
                            )
                        )
                        // The shutter is enabled only in `Preview`, only once the camera is ready,
                        // and only after a capture action has been supplied. It is therefore
                        // disabled during `Capturing`, so a second tap starts nothing. The fill
                        // stays half transparent until the camera is ready.
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .border(2.dp, accent, CircleShape)
                                .padding(6.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = if (state.ready) 1f else .5f))
                                .galdavikClickable(
                                    shape = CircleShape,
                                    enabled = state.stage == AttendanceCameraStage.Preview &&
                                        state.ready &&
                                        captureState.value != null,
                                    onClickLabel = "Capturar fotografía",
                                    onClick = { captureState.value?.invoke() }
                                )
                                .semantics { contentDescription = "Capturar fotografía" }
                        )
                    }
                    AttendanceCameraStage.Review -> {
                        BasicText(
                            "¿La fotografía se ve bien?",
                            style = typography.subtitle.copy(
                                color = Color.White,
                                textAlign = TextAlign.Center
                            )
                        )
                        // Stays disabled until the review bitmap has been decoded, so a photo the
                        // user has not seen cannot be confirmed.
                        GaldavikPrimaryButton(
                            text = "Confirmar foto",
                            onClick = { viewModel.confirmPhoto(sessionId) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = reviewBitmap != null
                        )
                        CameraOutlineButton("Repetir foto", accent) {
                            viewModel.repeatPhoto(sessionId)
                        }
                    }
                    AttendanceCameraStage.Error -> {
                        // Appears only when the state asks for it. If the helper returns false
                        // because the settings screen could not be opened, that outcome is
                        // reported through `cameraFailed` for the same session.
                        if (state.settings) {
                            CameraOutlineButton("Abrir ajustes", accent) {
                                if (!context.openAttendanceGpsSettings(
                                        AttendanceGpsSettings.AppPermissions
                                    )
                                ) {
                                    viewModel.cameraFailed(
                                        sessionId,
                                        "No pudimos abrir los ajustes del dispositivo."
                                    )
                                }
                            }
                        }
                        // Retrying from an error uses the same `repeatPhoto` call as the "Repetir
                        // foto" button in review.
                        GaldavikPrimaryButton(
                            text = "Reintentar cámara",
                            onClick = { viewModel.repeatPhoto(sessionId) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    else -> Unit
                }
            }
        }
    }
}

/**
 * A full-width bordered button with a minimum touch height of 48 dp. It is drawn in the accent
 * colour with a white centred label and is used for the secondary actions in review and error.
 */
@Composable
private fun CameraOutlineButton(text: String, accent: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .border(1.dp, accent, GaldavikDesignSystem.shapes.control)
            .galdavikClickable(GaldavikDesignSystem.shapes.control, onClick = onClick)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        BasicText(
            text,
            style = GaldavikDesignSystem.typography.button.copy(
                color = Color.White,
                textAlign = TextAlign.Center
            )
        )
    }
}
