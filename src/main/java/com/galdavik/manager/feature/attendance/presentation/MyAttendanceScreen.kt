/*
 * Draws the employee's daily attendance screen in Compose and chooses its content by priority: an
 * open registration sheet first, then the location flow whenever `gpsState` is not `Hidden`, and
 * otherwise the branch that matches `MyAttendanceUiState`. Two view-model flows, `cameraState` and
 * `registrationState`, are collected here and combined with the `state` and `gpsState` passed in.
 * Three effects tie them together: observation runs only while the day can be marked and the
 * activity is resumed, the camera opens once location is accepted, and a recovered registration
 * closes itself after a pause. The private helpers draw the schedule card, action circle, mark
 * progress row, notices, loading skeleton and dividers, and share sizes computed by the main
 * screen.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikMessage
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.SkeletonBlock
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.remote.AttendanceStatus
import kotlinx.coroutines.delay

/**
 * Entry composable. A null `onStartMark` leaves the action circle without a start callback, and
 * `onOpenCamera` defaults to the view model's `openCamera` so a caller only has to supply it to
 * take over camera launching.
 */
@Composable
internal fun MyAttendanceScreen(
    state: MyAttendanceUiState,
    gpsState: AttendanceGpsState,
    viewModel: MyAttendanceViewModel,
    onRetry: () -> Unit,
    onUpdateContext: () -> Unit,
    onStartMark: ((MyAttendanceMarkStart) -> Unit)? = null,
    onOpenCamera: (AttendanceCameraStart) -> Unit = viewModel::openCamera,
) {
    // Invoked on every composition before anything else, with the current GPS state and the view
    // model's permission-result and pause callbacks.
    AttendanceLocationPermissions(gpsState, viewModel::onLocationPermission, viewModel::pauseAttendance)
    val camera by viewModel.cameraState.collectAsState()
    val registration by viewModel.registrationState.collectAsState()
    // The activity's lifecycle drives the resumed-only observation in the effect below.
    val activity = LocalActivity.current as ComponentActivity
    // True only when no registration or camera is open, the location flow is hidden, and the state
    // is `Content` whose day has a non-null `nextAction`. A `Loading` state, or `Content` with no
    // next action, gives false.
    val readyToMark = registration == null && camera == null &&
        gpsState == AttendanceGpsState.Hidden &&
        (state as? MyAttendanceUiState.Content)?.day?.nextAction != null
    // Keyed on `readyToMark`, so the effect restarts when it flips. While true,
    // `repeatOnLifecycle` starts `observeWhileResumed` each time the activity reaches RESUMED and
    // cancels it when it drops below. When it turns false, the restarted effect does nothing and
    // the earlier observation is cancelled.
    LaunchedEffect(viewModel, activity, readyToMark) {
        if (readyToMark) {
            activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.observeWhileResumed()
            }
        }
    }
    // Relaunched on every GPS state change, but only `Accepted` acts on it. If `takeCameraStart`
    // returns null, no camera is opened.
    LaunchedEffect(gpsState) {
        if (gpsState is AttendanceGpsState.Accepted) {
            viewModel.takeCameraStart()?.let(onOpenCamera)
        }
    }
    // Keyed on the recovery value, so if it changes away from `Close` during the 1200 ms delay the
    // effect is cancelled and `closeRegistration` is not called.
    LaunchedEffect(registration?.recovery) {
        // Close the registration sheet automatically after a short pause
        if (registration?.recovery == AttendanceRegistrationRecovery.Close) {
            delay(1200)
            viewModel.closeRegistration()
        }
    }
    val spacing = GaldavikDesignSystem.spacing
    val colors = GaldavikDesignSystem.colors
    // The constraints scope supplies `maxWidth` and `maxHeight` for sizing the action circle
    // below.
    BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
        val outcomeState = state as? MyAttendanceUiState.Content
        // The backdrop appears for a completed day or when the next action is `BREAK_END` or
        // `CLOCK_OUT`. With no next action the type is null, and `null in listOf(...)` is false.
        if (outcomeState?.day?.status == AttendanceStatus.COMPLETED || outcomeState?.day?.nextAction?.type in listOf(
                AttendanceMarkType.BREAK_END,
                AttendanceMarkType.CLOCK_OUT,
            )
        ) {
            AttendanceBackdrop(Modifier.matchParentSize())
        }
        // The same 560 dp limit as the column below, so the circle is sized against the width the
        // content really gets.
        val width = minOf(maxWidth, 560.dp)
        val fontScale = LocalDensity.current.fontScale
        // Above a font scale of 1.3 the circle is sized from width alone, with a higher cap,
        // leaving room for larger text around it.
        val accessibilityScale = fontScale > 1.3f
        val available = width - spacing.lg * 2f
        // Example: with available = 360 dp and maxHeight = 700 dp, normal scale gives min(266.4,
        // 308) = 266.4 dp, inside 160..280. Accessibility scale gives 338.4 dp, which is clamped
        // to 320 dp.
        val circle = if (accessibilityScale) {
            (available * 0.94f).coerceIn(160.dp, 320.dp)
        } else {
            minOf(available * 0.74f, maxHeight * 0.44f).coerceIn(160.dp, 280.dp)
        }
        // The column is capped at 560 dp, centred at the top and scrollable, so tall content and
        // large fonts stay reachable.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.lg, vertical = spacing.sm),
        ) {
            AttendancePageHeader(state)
            Spacer(Modifier.height(spacing.sm))
            // `registration` is a delegated property and can't be smart-cast, hence the non-null
            // assertion after the check. When neither overlay is active, `Content` passes
            // `onStartMark` only while no registration or camera is open.
            if (registration != null) {
                AttendanceRegistrationContent(
                    registration!!,
                    viewModel::recoverRegistration,
                    viewModel::closeRegistration,
                )
            } else if (gpsState != AttendanceGpsState.Hidden) {
                // The retry and update-context callbacks first dismiss the location flow and then
                // call the outer handlers, so the screen leaves the GPS branch before reloading.
                AttendanceGpsContent(
                    gpsState,
                    viewModel::dismissLocation,
                    viewModel::retryLocation,
                    { viewModel.dismissLocation(); onRetry() },
                    { viewModel.dismissLocation(); onUpdateContext() },
                    viewModel::showLocationProblem,
                    viewModel::backToLocationFailure,
                )
            } else when (state) {
                is MyAttendanceUiState.Loading -> AttendanceLoading(circle)
                is MyAttendanceUiState.Content -> AttendanceDayContent(
                    state.day,
                    circle,
                    onStartMark.takeIf { registration == null && camera == null },
                )
                is MyAttendanceUiState.NoWorkday -> AttendanceNotice(
                    "Inicia tu jornada",
                    "Registra tu entrada para iniciar la jornada.",
                    GaldavikIcons.attendance,
                    viewModel::startWorkday,
                    "Iniciar jornada",
                )
                is MyAttendanceUiState.NoWorkplace -> AttendanceNotice(
                    "Asistencia no disponible",
                    state.detail,
                    GaldavikIcons.building,
                    onUpdateContext,
                    "Volver a consultar",
                )
                is MyAttendanceUiState.Forbidden -> AttendanceNotice(
                    "Acceso no disponible",
                    state.detail,
                    GaldavikIcons.lock,
                    onRetry,
                )
                is MyAttendanceUiState.Error -> AttendanceNotice(
                    "No pudimos consultar tu asistencia",
                    state.detail,
                    GaldavikIcons.error,
                    onRetry,
                )
                // `SessionLost` is matched as an object without `is`, and it offers no action
                // button, unlike the other notices.
                MyAttendanceUiState.SessionLost -> GaldavikStateBlock(
                    GaldavikIcons.lock,
                    "Tu sesión expiró",
                    "Inicia sesión nuevamente para consultar tu asistencia.",
                )
            }
            // Assigned shifts are listed only outside the registration and location flows.
            // `Content` takes them from its day and `NoWorkday` from its own field; every other
            // state yields an empty list, so no heading is drawn.
            if (registration == null && gpsState == AttendanceGpsState.Hidden) {
                val shifts = when (state) {
                    is MyAttendanceUiState.Content -> state.day.shifts
                    is MyAttendanceUiState.NoWorkday -> state.shifts
                    else -> emptyList()
                }
                if (shifts.isNotEmpty()) {
                    Spacer(Modifier.height(spacing.md))
                    BasicText(
                        "Horarios asignados",
                        style = GaldavikDesignSystem.typography.subtitle.copy(colors.textPrimary),
                    )
                    shifts.forEach {
                        Spacer(Modifier.height(spacing.xs))
                        BasicText(
                            it,
                            style = GaldavikDesignSystem.typography.bodySmall.copy(colors.textSecondary),
                        )
                    }
                }
                Spacer(Modifier.height(spacing.sm))
            }
        }
    }
    // The local copy lets the compiler smart-cast the delegated value. The camera screen is
    // composed after the main box, and its site name falls back to an empty string when the state
    // isn't `Content`.
    val cameraState = camera
    if (cameraState != null) {
        AttendanceCameraScreen(
            cameraState,
            (state as? MyAttendanceUiState.Content)?.day?.siteName.orEmpty(),
            viewModel,
        )
    }
}

/**
 * The date label is read from `Content` or `NoWorkday`, and the site name also from `Loading`.
 * Each line is omitted when its value is null, while the title is always shown.
 */
@Composable
private fun AttendancePageHeader(state: MyAttendanceUiState) {
    val typography = GaldavikDesignSystem.typography
    val colors = GaldavikDesignSystem.colors
    val dateLabel = (state as? MyAttendanceUiState.Content)?.day?.dateLabel
        ?: (state as? MyAttendanceUiState.NoWorkday)?.dateLabel
    val siteName = (state as? MyAttendanceUiState.Content)?.day?.siteName
        ?: (state as? MyAttendanceUiState.NoWorkday)?.siteName
        ?: (state as? MyAttendanceUiState.Loading)?.siteName
    BasicText(
        text = "Mi asistencia",
        style = typography.display.copy(
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
        ),
    )
    if (dateLabel != null) {
        BasicText(
            text = dateLabel,
            style = typography.body.copy(
                color = colors.textSecondary,
                lineHeight = 20.sp,
            ),
        )
    }
    if (siteName != null) {
        BasicText(
            text = "Sede: $siteName",
            style = typography.body.copy(
                color = colors.textSecondary,
                lineHeight = 20.sp,
            ),
        )
    }
}

/**
 * Body for a loaded day. `diameter` comes from the screen's width and height calculation, and a
 * null `onStartMark` means marking can't start right now.
 */
@Composable
private fun AttendanceDayContent(
    day: MyAttendanceDay,
    diameter: Dp,
    onStartMark: ((MyAttendanceMarkStart) -> Unit)?,
) {
    val spacing = GaldavikDesignSystem.spacing
    val colors = GaldavikDesignSystem.colors
    val completed = day.status == AttendanceStatus.COMPLETED
    AttendanceScheduleCard(day)
    Spacer(Modifier.height(spacing.md))
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // A completed day enlarges the circle by 8%, so 266.4 dp becomes about 287.7 dp, which can
        // exceed the 280 dp cap applied before.
        AttendanceActionCircle(
            day,
            if (completed) diameter * 1.08f else diameter,
            onStartMark,
        )
    }
    Spacer(Modifier.height(spacing.sm))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GaldavikIcon(
            if (completed) GaldavikIcons.success else AttendanceVisuals.location,
            colors.textSecondary,
            size = 22.dp,
        )
        Spacer(Modifier.width(spacing.xs))
        // The first matching branch wins: completed, then review required, then no next action,
        // then no start callback. A completed day therefore never shows the "not available yet"
        // text, even with a null callback.
        BasicText(
            text = when {
                completed -> "Jornada completada. Sin nuevas marcaciones."
                day.status == AttendanceStatus.REVIEW_REQUIRED -> "Tu jornada requiere revisión."
                day.nextAction == null -> "No hay una acción de marcación disponible."
                onStartMark == null -> "Marcación aún no disponible."
                else -> "Se verificará tu ubicación y fotografía."
            },
            modifier = Modifier.weight(1f, fill = false),
            style = GaldavikDesignSystem.typography.bodySmall.copy(
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
            ),
        )
    }
    Spacer(Modifier.height(spacing.lg))
    AttendanceDivider()
    AttendanceProgress(day.marks)
    // The warning appears when events are truncated or review is required. If both are true, the
    // review text is used.
    if (day.eventsTruncated || day.status == AttendanceStatus.REVIEW_REQUIRED) {
        GaldavikMessage(
            text = if (day.status == AttendanceStatus.REVIEW_REQUIRED) {
                "Las marcaciones requieren revisión. Se muestran las horas oficiales disponibles."
            } else {
                "La consulta muestra un resumen de las marcaciones disponibles."
            },
            tone = GaldavikTone.Warning,
        )
        Spacer(Modifier.height(spacing.md))
    }
    AttendanceDivider()
    AttendanceProblemPlaceholder()
}

@Composable
private fun AttendanceScheduleCard(day: MyAttendanceDay) {
    val colors = GaldavikDesignSystem.colors
    val spacing = GaldavikDesignSystem.spacing
    // Tinted rounded card. Its own constraints scope lets the status pill move below the schedule
    // text when the card is narrower than 288 dp or fonts are scaled above 1.25.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clip(GaldavikDesignSystem.shapes.large)
            .background(colors.primary.copy(alpha = 0.055f))
            .padding(spacing.sm),
    ) {
        // Narrow cards or large fonts move the status pill below the schedule
        val compact = maxWidth < 288.dp || LocalDensity.current.fontScale > 1.25f
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(colors.primary.copy(alpha = 0.08f)),
                    contentAlignment = Alignment.Center,
                ) {
                    GaldavikIcon(AttendanceVisuals.calendar, colors.primary, size = 27.dp)
                    // Small surface-coloured badge in the bottom-end corner that overlays a clock
                    // on the calendar icon.
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(2.dp)
                            .size(17.dp)
                            .clip(CircleShape)
                            .background(colors.surface),
                        contentAlignment = Alignment.Center,
                    ) {
                        GaldavikIcon(AttendanceVisuals.clock, colors.primary, size = 15.dp)
                    }
                }
                Spacer(Modifier.width(spacing.sm))
                Column(Modifier.weight(1f)) {
                    BasicText(
                        "Tu jornada",
                        style = GaldavikDesignSystem.typography.bodySmall.copy(
                            color = colors.textSecondary,
                        ),
                    )
                    BasicText(
                        day.scheduleLabel,
                        style = GaldavikDesignSystem.typography.subtitle.copy(
                            color = colors.textPrimary,
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
                if (!compact) {
                    Spacer(Modifier.width(spacing.xs))
                    AttendanceStatusPill(day.status)
                }
            }
            if (compact) {
                Spacer(Modifier.height(spacing.xs))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    AttendanceStatusPill(day.status)
                }
            }
        }
    }
}

@Composable
private fun AttendanceStatusPill(status: AttendanceStatus) {
    val colors = GaldavikDesignSystem.colors
    // Exhaustive `when` over the enum with no `else`, so adding a status fails compilation until a
    // colour is chosen for it.
    val color = when (status) {
        AttendanceStatus.COMPLETED, AttendanceStatus.IN_PROGRESS -> AttendanceVisuals.completed
        AttendanceStatus.NOT_STARTED, AttendanceStatus.ON_BREAK -> colors.warning
        AttendanceStatus.REVIEW_REQUIRED, AttendanceStatus.INCOMPLETE, AttendanceStatus.ABSENT -> colors.error
        AttendanceStatus.JUSTIFIED -> colors.textSecondary
    }
    Row(
        Modifier
            .clip(GaldavikDesignSystem.shapes.pill)
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GaldavikIcon(AttendanceVisuals.clock, color, size = 16.dp)
        BasicText(
            AttendanceVisuals.statusLabel(status),
            style = GaldavikDesignSystem.typography.label.copy(color, fontSize = 12.sp),
        )
    }
}

/**
 * One equally weighted column per mark, with a horizontal line behind the circles. The line runs
 * from 1/8 to 7/8 of the width at 26 dp, the centre of the 52 dp circles. With four marks the
 * column centres fall at 1/8, 3/8, 5/8 and 7/8, so the line ends at the first and last circles.
 */
@Composable
private fun AttendanceProgress(marks: List<MyAttendanceMark>) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = spacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        // Connector line drawn behind the mark circles
        Canvas(Modifier.matchParentSize()) {
            drawLine(
                colors.border,
                Offset(size.width / 8f, 26.dp.toPx()),
                Offset(size.width * 7f / 8f, 26.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
            )
        }
        Row(Modifier.fillMaxWidth()) {
            marks.forEach { mark ->
                val empty = mark.officialTimes.isEmpty()
                val label = AttendanceVisuals.label(mark.type)
                Column(
                    Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) {
                            // Each column is merged into one accessibility node: the mark label is
                            // the description, and the official times joined by commas, or "Sin
                            // marcación" when there are none, form the state.
                            contentDescription = label
                            stateDescription = if (!empty) mark.officialTimes.joinToString(", ") else "Sin marcación"
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(52.dp).clip(CircleShape).background(
                            if (!empty) AttendanceVisuals.color(mark.type) else colors.track,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A recorded mark shows a check on its type colour. An empty one shows the
                        // type's icon in the disabled colour on the track colour. `BREAK_END` uses
                        // `textPrimary` instead of `onPrimary` for its check.
                        GaldavikIcon(
                            if (!empty) GaldavikIcons.check else AttendanceVisuals.markIcon(mark.type, true),
                            if (empty) colors.disabledContent else if (mark.type == AttendanceMarkType.BREAK_END) colors.textPrimary else colors.onPrimary,
                            size = 28.dp,
                        )
                    }
                    Spacer(Modifier.height(spacing.xs))
                    BasicText(
                        label,
                        style = typography.bodySmall.copy(colors.textSecondary, textAlign = TextAlign.Center),
                    )
                    BasicText(
                        if (!empty) {
                            // Multiple official times for one mark are stacked one per line.
                            mark.officialTimes.joinToString("\n")
                        } else {
                            "—"
                        },
                        style = typography.label.copy(
                            colors.textPrimary,
                            fontWeight = FontWeight.Medium,
                            fontFeatureSettings = "tnum",
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Non-interactive row with no click handler. Its semantics merge it into one node marked disabled,
 * with a description stating it isn't available yet.
 */
@Composable
private fun AttendanceProblemPlaceholder() {
    val colors = GaldavikDesignSystem.colors
    val spacing = GaldavikDesignSystem.spacing
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = spacing.sm)
            .semantics(mergeDescendants = true) {
                contentDescription = "Reportar un problema. Aún no disponible."
                disabled()
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(colors.track),
            contentAlignment = Alignment.Center,
        ) {
            GaldavikIcon(GaldavikIcons.error, colors.textSecondary, size = 25.dp)
        }
        Column(Modifier.weight(1f)) {
            BasicText("Reportar un problema", style = GaldavikDesignSystem.typography.label.copy(colors.textSecondary))
            BasicText("Próximamente", style = GaldavikDesignSystem.typography.bodySmall.copy(colors.disabledContent))
        }
        GaldavikIcon(GaldavikIcons.chevronRight, colors.disabledContent)
    }
}

/**
 * Shared state block with a single full-width refresh-style button. `Forbidden` and `Error` keep
 * the default label, while `NoWorkday` and `NoWorkplace` pass their own.
 */
@Composable
private fun AttendanceNotice(
    title: String,
    detail: String,
    icon: ImageVector,
    onRetry: () -> Unit,
    actionLabel: String = "Reintentar consulta",
) {
    GaldavikStateBlock(
        icon = icon,
        title = title,
        detail = detail,
        action = {
            GaldavikSecondaryButton(
                text = actionLabel,
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = GaldavikIcons.refresh,
            )
        },
    )
}

/**
 * Skeleton that mirrors the loaded layout: an 84 dp card, a circle of the same diameter as the
 * action circle, and a 90 dp block, so the content doesn't jump when the day arrives.
 */
@Composable
private fun AttendanceLoading(diameter: Dp) {
    val spacing = GaldavikDesignSystem.spacing
    SkeletonBlock(Modifier.fillMaxWidth().height(84.dp), GaldavikDesignSystem.shapes.large)
    Spacer(Modifier.height(spacing.md))
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        SkeletonBlock(Modifier.size(diameter), CircleShape)
    }
    Spacer(Modifier.height(spacing.lg))
    SkeletonBlock(Modifier.fillMaxWidth().height(90.dp), GaldavikDesignSystem.shapes.card)
}

/**
 * A 1 dp full-width spacer with a translucent border-colour background, used as a thin rule.
 */
@Composable
private fun AttendanceDivider() {
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(GaldavikDesignSystem.colors.border.copy(alpha = 0.6f)),
    )
}
