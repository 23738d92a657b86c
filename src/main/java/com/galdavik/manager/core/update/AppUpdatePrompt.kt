/*
 * Runs an in-app update dialog as a small state machine held in one Compose state, `stage`: null
 * hides the dialog, and each UpdateStage variant picks the title, body text, buttons and progress
 * bar. On each resume, the composable either finishes a pending install or, when the dialog is
 * hidden and the interval has passed, runs `updater.check` in a coroutine. The private helpers
 * `start` and `install` receive a `setStage` callback so they can move the state from outside the
 * composable. `start` sets Downloading and reports progress, then hands over to `install`, which
 * chooses Ready, NeedsPermission or Failed. A postponed version code lives in UpdateMemory, shared
 * across checks.
 */
package com.galdavik.manager.core.update

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.shell.ModuleIcon
import com.galdavik.manager.shell.ModuleTone
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Minimum time between two silent update checks (30 minutes). */
private const val CHECK_INTERVAL_MS = 30 * 60 * 1000L

/**
 * Governs the in-place APK update flow: a periodic silent check, a small
 * floating prompt, a determinate download, and either an immediate system
 * install or a pointer to the "install unknown apps" permission, resuming
 * automatically once the user comes back with it granted. The prompt can be
 * postponed, except for a mandatory release or while downloading.
 */
@Composable
fun AppUpdatePrompt() {
    val context = LocalContext.current
    // Keyed on the context, so a different context gets a fresh updater instead of reusing one
    // bound to the old context.
    val updater = remember(context) { AppUpdater(context) }
    val scope = rememberCoroutineScope()
    // Held only with `remember`, not `rememberSaveable`, so the stage is lost whenever this
    // composable leaves composition.
    var stage by remember { mutableStateOf<UpdateStage?>(null) }

    // On every resume: finish a pending install if the permission is now
    // granted, or otherwise check for updates at most once per interval.
    LifecycleResumeEffect(Unit) {
        val now = System.currentTimeMillis()
        // Copied into a local so the `is` check below can smart-cast it; a delegated `var` cannot
        // be smart-cast.
        val blocking = stage
        if (blocking is UpdateStage.NeedsPermission && updater.canInstall()) {
            install(updater, { stage = it }, context, blocking.release, blocking.apk)
        } else if (blocking == null && now - UpdateMemory.lastCheck > CHECK_INTERVAL_MS) {
            // Stamped before launching, so a quick second resume does not start a parallel check,
            // even if this one later returns null or fails.
            UpdateMemory.lastCheck = now
            scope.launch {
                val found = updater.check() ?: return@launch
                // `stage` is read again because the user may have opened a stage while the check
                // was suspended. If 42 was postponed, a non-mandatory 42 stays hidden, while 43 or
                // a mandatory 42 is shown.
                if ((found.mandatory || found.versionCode != UpdateMemory.postponed) &&
                    stage == null
                ) {
                    stage = UpdateStage.Available(found)
                }
            }
        }
        // The resume work needs no cleanup on pause, but the effect requires this block.
        onPauseOrDispose { }
    }

    val current = stage ?: return
    // Every variant carries its release; the `when` has no `else`, so adding a variant breaks
    // compilation here until it is handled.
    val release = when (current) {
        is UpdateStage.Available -> current.release
        is UpdateStage.Downloading -> current.release
        is UpdateStage.NeedsPermission -> current.release
        is UpdateStage.Ready -> current.release
        is UpdateStage.Failed -> current.release
    }
    // A mandatory release, or one still downloading, can only be left by finishing the flow, never
    // by postponing it.
    val dismissible = !release.mandatory && current !is UpdateStage.Downloading
    val colors = GaldavikDesignSystem.colors
    val type = GaldavikDesignSystem.typography

    // With outside clicks disabled, the only ways out are back press and «Más tarde», and both go
    // through the `dismissible` guard.
    Dialog(
        onDismissRequest = {
            if (dismissible) {
                // Remembering the version code makes later silent checks skip this same version
                // unless it becomes mandatory.
                UpdateMemory.postponed = release.versionCode
                stage = null
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(colors.surface)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ModuleIcon(Icons.Rounded.SystemUpdate, ModuleTone.Blue, size = 56.dp)
            Spacer(Modifier.height(14.dp))

            BasicText(
                text = when (current) {
                    is UpdateStage.NeedsPermission -> "Falta un permiso"
                    is UpdateStage.Downloading -> "Descargando GALDAVIK ${release.versionName}"
                    is UpdateStage.Ready -> "Lista para instalar"
                    is UpdateStage.Failed -> "No se pudo actualizar"
                    is UpdateStage.Available -> "Nueva versión ${release.versionName}"
                },
                style = type.title.copy(color = colors.textPrimary, textAlign = TextAlign.Center),
            )
            Spacer(Modifier.height(8.dp))
            BasicText(
                text = when (current) {
                    is UpdateStage.Downloading -> "No cierres la app. Tarda unos segundos."
                    is UpdateStage.NeedsPermission ->
                        "Android pide permitir que GALDAVIK instale su actualización. " +
                            "Actívalo en la siguiente pantalla y vuelve."
                    is UpdateStage.Ready -> "Toca «Instalar» en la ventana de Android. Tus datos se mantienen."
                    is UpdateStage.Failed -> current.message
                    is UpdateStage.Available -> release.notes?.ifBlank { null }
                        ?: "Hay mejoras listas para ti. La actualización se instala encima y conserva tus datos."
                },
                style = type.body.copy(color = colors.textSecondary, textAlign = TextAlign.Center),
            )

            if (current is UpdateStage.Downloading) {
                Spacer(Modifier.height(18.dp))
                ProgressBar(progress = current.progress)
                Spacer(Modifier.height(6.dp))
                // `toInt` truncates, so a progress of 0.456 shows as "45 %".
                BasicText(
                    text = "${(current.progress * 100).toInt()} %",
                    style = type.bodySmall.copy(color = colors.textSecondary),
                )
            }
            Spacer(Modifier.height(20.dp))

            // Downloading gets no button; together with `dismissible` being false, the dialog
            // cannot be closed until the download ends.
            when (current) {
                is UpdateStage.Available, is UpdateStage.Failed -> GaldavikPrimaryButton(
                    text = if (current is UpdateStage.Failed) "Reintentar" else "Actualizar",
                    onClick = { start(scope, { stage = it }, updater, context, release) },
                    modifier = Modifier.fillMaxWidth(),
                )

                // Opens the permission screen; the resume handler above
                // re-checks the permission as soon as the user comes back.
                is UpdateStage.NeedsPermission -> GaldavikPrimaryButton(
                    text = "Dar permiso",
                    onClick = {
                        runCatching { context.startActivity(updater.permissionIntent()) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                // Reopens the system installer for the downloaded APK.
                is UpdateStage.Ready -> GaldavikPrimaryButton(
                    text = "Instalar",
                    onClick = {
                        install(updater, { stage = it }, context, release, current.apk)
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                is UpdateStage.Downloading -> Unit
            }
            // Has the same effect as the dialog's dismiss request, for users who do not use back
            // press.
            if (dismissible) {
                Spacer(Modifier.height(10.dp))
                GaldavikSecondaryButton(
                    text = "Más tarde",
                    onClick = {
                        UpdateMemory.postponed = release.versionCode
                        stage = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Hands a downloaded APK to the Android system installer if the install
 * permission is held; otherwise the prompt flips to the permission stage and
 * [LifecycleResumeEffect] finishes the job on return without another tap.
 */
private fun install(
    updater: AppUpdater,
    setStage: (UpdateStage) -> Unit,
    context: Context,
    release: AppRelease,
    apk: File,
) {
    if (updater.canInstall()) {
        // Set before the installer opens, so if the user backs out of it, the Ready stage's
        // «Instalar» button can reopen it with the same file.
        setStage(UpdateStage.Ready(release, apk))
        // If the installer cannot start, the stage becomes Failed, whose «Reintentar» button
        // downloads again through `start`.
        runCatching { context.startActivity(updater.installIntent(apk)) }
            .onFailure { setStage(UpdateStage.Failed(release, "No se pudo abrir el instalador.")) }
        return
    }
    // Keeping the APK in this stage lets the resume handler install it without downloading again.
    setStage(UpdateStage.NeedsPermission(release, apk))
}

/**
 * Starts a download for `release` and passes the resulting file to `install`; any non-cancellation
 * error ends in the Failed stage with a connection hint.
 */
private fun start(
    scope: CoroutineScope,
    setStage: (UpdateStage) -> Unit,
    updater: AppUpdater,
    context: Context,
    release: AppRelease,
) {
    // Switching to Downloading at 0 before the coroutine runs makes the dialog non-dismissible at
    // once and shows the bar at its minimum width.
    setStage(UpdateStage.Downloading(release, 0f))
    // The scope comes from `rememberCoroutineScope`, so leaving composition cancels the download.
    scope.launch {
        try {
            val apk = updater.download(release) { progress ->
                setStage(UpdateStage.Downloading(release, progress))
            }
            install(updater, setStage, context, release, apk)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            setStage(
                UpdateStage.Failed(
                    release,
                    "No se pudo descargar la actualización. Revisa tu conexión e inténtalo otra vez.",
                ),
            )
        }
    }
}

/**
 * Draws a filled bar over a track, both 8 dp high with rounded ends.
 */
@Composable
private fun ProgressBar(progress: Float) {
    val colors = GaldavikDesignSystem.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colors.track),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0.02f, 1f))
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colors.primary),
        )
    }
}
