/*
 * Composes the signed-in workspace: a drawer-driven shell that holds a ShellNavigationState,
 * starts the view model behind the current destination and renders the matching screen. Navigation
 * is rebuilt whenever the identity's publicId or the workspace context changes, and it is seeded
 * from whichever view model still reports a visible screen. Effects keyed on the destination start
 * the view model of the shown screen and clear or leave the others; disposal does the same unless
 * the activity is changing configuration. One drawer progress Animatable in [0, 1] is shared by
 * the open and close animation, the drag handlers, predictive back, the content scaling and the
 * scrim. finishEditor and backFromEditor turn the product editor's terminal phase into a product
 * list update before closing the editor.
 */
package com.galdavik.manager.shell

import androidx.activity.compose.LocalActivity
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.brand.SystemBarsAppearance
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestType
import com.galdavik.manager.feature.attendance.presentation.AttendanceAbsenceScreen
import com.galdavik.manager.feature.attendance.presentation.AttendanceAbsenceState
import com.galdavik.manager.feature.attendance.presentation.AttendanceAbsenceViewModel
import com.galdavik.manager.feature.attendance.presentation.AttendanceCorrectionScreen
import com.galdavik.manager.feature.attendance.presentation.AttendanceCorrectionState
import com.galdavik.manager.feature.attendance.presentation.AttendanceCorrectionViewModel
import com.galdavik.manager.feature.attendance.presentation.AttendanceGpsState
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceMarksScreen
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceMarksState
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceMarksViewModel
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestDetailScreen
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestDetailState
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestDetailViewModel
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestsScreen
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestsState
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestsViewModel
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceScreen
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceUiState
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceViewModel
import com.galdavik.manager.feature.attendance.presentation.RequestDetailTarget
import com.galdavik.manager.feature.catalog.products.presentation.ProductDetailState
import com.galdavik.manager.feature.catalog.products.presentation.ProductUiState
import com.galdavik.manager.feature.catalog.products.presentation.ProductViewModel
import com.galdavik.manager.feature.catalog.products.presentation.ProductsHost
import com.galdavik.manager.feature.catalog.products.presentation.ProductsPane
import com.galdavik.manager.feature.catalog.products.presentation.productsPane
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorMode
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorPhase
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorUiState
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorViewModel
import com.galdavik.manager.feature.home.presentation.HomeScreen
import com.galdavik.manager.shell.navigation.ShellNavigationState
import com.galdavik.manager.shell.navigation.WorkspaceDestination
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Each view model arrives beside its current state value. Commands go to the view model, while the
 * state value is what gets rendered and what keys the effects below.
 */
@Composable
internal fun GaldavikAppShell(
    shell: ShellIdentity,
    logoutState: LogoutState,
    onLogout: () -> Unit,
    productViewModel: ProductViewModel,
    products: ProductUiState,
    editorViewModel: ProductEditorViewModel,
    editor: ProductEditorUiState,
    myAttendanceViewModel: MyAttendanceViewModel,
    myAttendance: MyAttendanceUiState,
    myAttendanceGps: AttendanceGpsState,
    marksViewModel: MyAttendanceMarksViewModel,
    marks: MyAttendanceMarksState,
    correctionViewModel: AttendanceCorrectionViewModel,
    correction: AttendanceCorrectionState,
    absenceViewModel: AttendanceAbsenceViewModel,
    absence: AttendanceAbsenceState,
    requestsViewModel: MyAttendanceRequestsViewModel,
    requests: MyAttendanceRequestsState,
    detailViewModel: MyAttendanceRequestDetailViewModel,
    detail: MyAttendanceRequestDetailState,
    onChangeContext: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    // A null productsContext turns products off: Home gets no products callback, drawer selection
    // of ProductsManagement is ignored, and the products effect redirects to Home.
    val productsContext = shell.productsContext
    // The activity may be null. In that case every disposal check below treats it as a real
    // disposal.
    val activity = LocalActivity.current
    // This scope runs animations started from gesture callbacks, and from a cancelled back gesture
    // whose own coroutine can no longer suspend.
    val scope = rememberCoroutineScope()
    // Keyed on publicId and workspaceContext, so switching identity or context throws away the
    // whole navigation state and picks the starting destination again.
    var navigation by remember(
        shell.identity.publicId,
        shell.workspaceContext,
    ) {
        mutableStateOf(
            when {
                // Cases are tried in order, so resuming attendance beats everything else. For
                // example, if both the absence and the marks view models report a visible screen,
                // AttendanceAbsence wins. A visible detail screen lands on MyRequests, because the
                // fresh state carries no request target.
                myAttendanceViewModel.resumeAttendanceFlow -> ShellNavigationState().select(
                    WorkspaceDestination.MyAttendance,
                )

                detailViewModel.screenVisible || requestsViewModel.screenVisible ->
                    ShellNavigationState().select(WorkspaceDestination.MyRequests)

                absenceViewModel.screenVisible ->
                    ShellNavigationState().select(WorkspaceDestination.AttendanceAbsence)

                correctionViewModel.screenVisible ->
                    ShellNavigationState().select(WorkspaceDestination.AttendanceCorrection)

                marksViewModel.screenVisible -> ShellNavigationState()
                    .select(WorkspaceDestination.MyAttendanceMarks)

                else -> ShellNavigationState()
            },
        )
    }
    // Restarts whenever the destination or any shell input changes. Any destination other than
    // MyAttendance makes the view model leave its screen.
    LaunchedEffect(
        navigation.destination,
        shell.identity.publicId,
        shell.workspaceContext,
        shell.attendanceUnavailableMessage,
    ) {
        if (navigation.destination == WorkspaceDestination.MyAttendance) {
            myAttendanceViewModel.start(
                shell.identity.publicId,
                shell.workspaceContext,
                shell.attendanceUnavailableMessage,
            )
        } else {
            myAttendanceViewModel.leaveScreen()
        }
    }
    // Keyed only on the destination. MyAttendance is not in the set, so moving from marks to
    // MyAttendance also forgets the period.
    LaunchedEffect(navigation.destination) {
        if (
            navigation.destination !in setOf(
                WorkspaceDestination.MyAttendanceMarks,
                WorkspaceDestination.AttendanceCorrection,
                WorkspaceDestination.AttendanceAbsence,
                WorkspaceDestination.MyRequests,
                WorkspaceDestination.RequestDetail,
            )
        ) {
            // The sensitive local period is discarded as soon as the user leaves attendance
            // surfaces.
            marksViewModel.forgetPeriod()
        }
    }
    // clear() runs on every destination except marks, including the correction, absence and
    // request screens where forgetPeriod above is skipped.
    LaunchedEffect(
        navigation.destination,
        shell.identity.publicId,
        shell.workspaceContext,
        shell.attendanceUnavailableMessage,
    ) {
        if (navigation.destination == WorkspaceDestination.MyAttendanceMarks) {
            marksViewModel.start(
                shell.identity.publicId,
                shell.workspaceContext,
                shell.attendanceUnavailableMessage,
            )
        } else {
            marksViewModel.clear()
        }
    }
    // correctionDate is a key, so opening a correction for a different date while already on this
    // destination restarts the view model with the new date.
    LaunchedEffect(
        navigation.destination,
        navigation.correctionDate,
        shell.identity.publicId,
        shell.workspaceContext,
        shell.attendanceUnavailableMessage,
    ) {
        if (navigation.destination == WorkspaceDestination.AttendanceCorrection) {
            correctionViewModel.start(
                shell.identity.publicId,
                shell.workspaceContext,
                shell.attendanceUnavailableMessage,
                navigation.correctionDate,
            )
        } else {
            correctionViewModel.clear()
        }
    }
    // Same pattern as correction, keyed on absenceDate. Here the non-absence path calls leave()
    // instead of clear().
    LaunchedEffect(
        navigation.destination,
        navigation.absenceDate,
        shell.identity.publicId,
        shell.workspaceContext,
        shell.attendanceUnavailableMessage,
    ) {
        if (navigation.destination == WorkspaceDestination.AttendanceAbsence) {
            absenceViewModel.start(
                shell.identity.publicId,
                shell.workspaceContext,
                shell.attendanceUnavailableMessage,
                navigation.absenceDate,
            )
        } else {
            absenceViewModel.leave()
        }
    }
    // The request list stays started on both MyRequests and RequestDetail, so opening a detail and
    // coming back does not clear the list.
    LaunchedEffect(
        navigation.destination,
        shell.identity.publicId,
        shell.workspaceContext,
        shell.attendanceUnavailableMessage,
    ) {
        if (navigation.destination != WorkspaceDestination.MyRequests && navigation.destination != WorkspaceDestination.RequestDetail) {
            requestsViewModel.clear()
        } else {
            requestsViewModel.start(
                shell.identity.publicId,
                shell.workspaceContext,
                shell.attendanceUnavailableMessage,
            )
            // Runs after start on every key change, including the move from MyRequests into
            // RequestDetail, so pending requests are refreshed each time.
            requestsViewModel.refreshPending()
        }
    }
    // requestDetail is a key, so opening another request while already on the detail destination
    // restarts the view model with the new target.
    LaunchedEffect(
        navigation.destination,
        navigation.requestDetail,
        shell.identity.publicId,
        shell.workspaceContext,
        shell.attendanceUnavailableMessage,
    ) {
        if (navigation.destination == WorkspaceDestination.RequestDetail) {
            detailViewModel.start(
                shell.identity.publicId,
                shell.workspaceContext,
                shell.attendanceUnavailableMessage,
                navigation.requestDetail,
            )
        } else {
            detailViewModel.clear()
        }
    }
    // Screen state survives a configuration change; any other disposal releases it.
    DisposableEffect(detailViewModel, activity) {
        onDispose {
            // With a null activity the `!= true` comparison holds, so the view model is cleared.
            if (activity?.isChangingConfigurations != true) detailViewModel.clear()
        }
    }
    DisposableEffect(requestsViewModel, activity) {
        onDispose {
            if (activity?.isChangingConfigurations != true) requestsViewModel.clear()
        }
    }
    DisposableEffect(absenceViewModel, activity) {
        onDispose {
            if (activity?.isChangingConfigurations != true) absenceViewModel.leave()
        }
    }
    DisposableEffect(correctionViewModel, activity) {
        onDispose {
            if (activity?.isChangingConfigurations != true) correctionViewModel.clear()
        }
    }
    DisposableEffect(marksViewModel, activity) {
        onDispose {
            if (activity?.isChangingConfigurations != true) marksViewModel.clear()
        }
    }
    DisposableEffect(myAttendanceViewModel, activity) {
        onDispose {
            // leaveScreen mirrors what the MyAttendance effect calls when the destination changes
            // away.
            if (activity?.isChangingConfigurations != true) myAttendanceViewModel.leaveScreen()
        }
    }
    // If the products context disappears while ProductsManagement is shown, navigation falls back
    // to Home instead of starting the products view model.
    LaunchedEffect(navigation.destination, productsContext) {
        if (navigation.destination != WorkspaceDestination.ProductsManagement) return@LaunchedEffect
        if (productsContext != null) {
            productViewModel.start(productsContext)
        } else {
            navigation = navigation.select(WorkspaceDestination.Home)
        }
    }

    // savedProductId is a key, so a later success with a new id fires this effect again even
    // though the phase is unchanged. Success always finishes without preserving.
    LaunchedEffect(editor.phase, editor.savedProductId) {
        if (editor.phase == ProductEditorPhase.Success) {
            finishEditor(editor, editorViewModel, productViewModel, preserve = false)
        }
    }
    // 0 means closed and 1 means open. It is recreated with the same keys as navigation, so a
    // fresh navigation state starts with the drawer closed.
    val drawerProgress =
        remember(
            shell.identity.publicId,
            shell.workspaceContext,
        ) {
            Animatable(
                0f,
            )
        }
    // Tracks the predictive back gesture while the drawer is closed. It shifts the content right
    // by up to 5% of the drawer width.
    val backGestureProgress =
        remember(
            shell.identity.publicId,
            shell.workspaceContext,
        ) {
            Animatable(
                0f,
            )
        }
    // The 0.001 tolerance matches the one passed to GaldavikMotion.smooth, so a spring settling near
    // 0 counts as closed. That removes the scrim and panel and restores the edge strip.
    val drawerFullyClosed by remember(
        drawerProgress,
    ) {
        derivedStateOf { drawerProgress.value <= 0.001f }
    }
    // Animates toward the navigation flag. Drags only snap the progress; the flag changes when a
    // drag settles or a tap or selection closes the drawer. drawerProgress is a key so a recreated
    // Animatable animates again.
    LaunchedEffect(navigation.drawerOpen, drawerProgress) {
        drawerProgress.animateTo(if (navigation.drawerOpen) 1f else 0f, GaldavikMotion.smooth(0.001f))
    }
    val productsPane = productsPane(products, editor)
    val inProducts = navigation.destination == WorkspaceDestination.ProductsManagement
    // The top bar and the edge strip show everywhere except the products screen when its detail or
    // editor pane is up.
    val surfacePane = !inProducts || productsPane == ProductsPane.List
    // When this is false the handler is disabled, so system back falls through to the default
    // behaviour.
    val canNavigateBack =
        navigation.back() != null ||
            (
                inProducts &&
                    (
                        products.detail !is ProductDetailState.Closed ||
                            editor.isOpen
                        )
            )

    // Handles one level per call, in this order: drawer, editor, product detail, navigation
    // history. With the editor open over a detail, the first back only handles the editor.
    fun goBack() {
        when {
            navigation.drawerOpen -> navigation = navigation.closeDrawer()
            // The editor phase decides whether this finishes the editor or only asks it to go
            // back.
            inProducts && editor.isOpen -> backFromEditor(editor, editorViewModel, productViewModel)
            inProducts && products.detail !is ProductDetailState.Closed -> productViewModel.closeDetail()
            else -> navigation = navigation.back() ?: navigation
        }
    }
    // During the gesture, an open drawer follows the inverse of the gesture: event progress 0.3
    // puts the drawer at 0.7. Otherwise the content shift follows the gesture directly.
    PredictiveBackHandler(
        enabled = canNavigateBack,
    ) { progress ->
        try {
            progress.collect { event ->
                if (navigation.drawerOpen) {
                    drawerProgress.snapTo(1f - event.progress)
                } else {
                    backGestureProgress.snapTo(event.progress)
                }
            }
            goBack()
            // If the drawer was open, goBack has just closed it, and the drawerOpen effect
            // animates it to 0 from wherever the gesture left it.
            backGestureProgress.animateTo(0f, GaldavikMotion.smooth(0.001f))
        } catch (cancelled: CancellationException) {
            // The handler's coroutine is already cancelled, so the restoring animations run in the
            // composition scope.
            scope.launch {
                backGestureProgress.animateTo(0f, GaldavikMotion.smooth(0.001f))
                // The drawer returns to whatever navigation still says. A cancelled close gesture
                // springs back to 1.
                drawerProgress.animateTo(if (navigation.drawerOpen) 1f else 0f, GaldavikMotion.smooth(0.001f))
            }
            // Rethrown so that cancellation still propagates to the back handler.
            throw cancelled
        }
    }
    // The status bar appearance switches once the drawer is more than halfway open.
    val drawerVisibleForStatusBars by remember(drawerProgress) {
        derivedStateOf { drawerProgress.value > 0.5f }
    }
    SystemBarsAppearance(drawerVisibleForStatusBars, false)
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.background),
    ) {
        // Leaves 56dp of content visible and caps the drawer at 344dp. A 360dp-wide window gives
        // 304dp; a 600dp-wide window gives 344dp.
        val drawerWidth = minOf(maxWidth - 56.dp, 344.dp)
        // The drag callback is remembered once, so it reads the width through updated state and
        // stays correct after a resize.
        val drawerWidthPx by rememberUpdatedState(with(LocalDensity.current) { drawerWidth.toPx() })

        // If the target differs from the flag, changing the flag lets the drawerOpen effect
        // animate. If they are equal that effect's key is unchanged and will not run again, so the
        // spring back is launched here.
        fun settleDrawer(open: Boolean) {
            if (open != navigation.drawerOpen) {
                navigation = if (open) navigation.openDrawer() else navigation.closeDrawer()
            } else {
                scope.launch { drawerProgress.animateTo(if (open) 1f else 0f, GaldavikMotion.smooth(0.001f)) }
            }
        }
        // Keeps the edge strip composed once a drag lifts the progress past the closed tolerance,
        // which would otherwise remove the node that owns the gesture.
        var edgeDragging by remember { mutableStateOf(false) }
        // Divides pixel deltas by the drawer width and clamps the result. A 30px drag on a 300px
        // drawer adds 0.1. The edge strip, scrim and panel all share this state.
        val drawerDragState =
            rememberDraggableState { delta ->
                scope.launch { drawerProgress.snapTo((drawerProgress.value + delta / drawerWidthPx).coerceIn(0f, 1f)) }
            }
        // When p is 0.5 the content scales to 0.97, moves 10dp right and gets 14dp corners. The
        // back gesture adds up to 5% of the drawer width on top.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .graphicsLayer {
                        val p = drawerProgress.value
                        scaleX = 1f - 0.06f * p
                        scaleY = 1f - 0.06f * p
                        translationX = 20.dp.toPx() * p + drawerWidthPx * 0.05f * backGestureProgress.value
                        // Clipping is applied only while the drawer is partly open, so fully
                        // closed content is drawn unclipped.
                        if (p > 0f) {
                            clip = true
                            shape = RoundedCornerShape((28f * p).dp)
                        }
                    },
        ) {
            AnimatedVisibility(
                visible = surfacePane,
                enter = fadeIn(GaldavikMotion.fade()) + expandVertically(GaldavikMotion.smooth()),
                exit = fadeOut(GaldavikMotion.fade(GaldavikMotion.Micro)) + shrinkVertically(GaldavikMotion.smooth()),
            ) {
                // Only the four secondary attendance destinations pass a back action; every other
                // destination passes null.
                ShellTopBar(
                    shell = shell,
                    onMenu = { navigation = navigation.openDrawer() },
                    onBack = if (navigation.destination == WorkspaceDestination.AttendanceCorrection || navigation.destination == WorkspaceDestination.AttendanceAbsence || navigation.destination == WorkspaceDestination.MyRequests || navigation.destination == WorkspaceDestination.RequestDetail) ({ goBack() }) else null,
                )
            }
            // The outgoing screen stays composed during the transition, so its callbacks keep
            // writing to the same navigation variable.
            AnimatedContent(
                targetState = navigation.destination,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                transitionSpec = {
                    (fadeIn(GaldavikMotion.fade(GaldavikMotion.Major)) + scaleIn(GaldavikMotion.smooth(), 0.985f)) togetherWith
                        fadeOut(GaldavikMotion.fade(GaldavikMotion.Micro))
                },
                label = "Galdavik destination",
            ) { destination ->
                when (destination) {
                    // onOpenProducts is null when there is no products context.
                    WorkspaceDestination.Home ->
                        HomeScreen(
                            shell = shell,
                            onOpenProducts =
                                productsContext?.let {
                                    { navigation = navigation.select(WorkspaceDestination.ProductsManagement) }
                                },
                            onOpenMyAttendance = { navigation = navigation.select(WorkspaceDestination.MyAttendance) },
                            onOpenMyAttendanceMarks = { navigation = navigation.select(WorkspaceDestination.MyAttendanceMarks) },
                            onOpenRequests = { navigation = navigation.select(WorkspaceDestination.MyRequests) },
                            onOpenCorrection = { navigation = navigation.select(WorkspaceDestination.AttendanceCorrection) },
                            onOpenAbsence = { navigation = navigation.select(WorkspaceDestination.AttendanceAbsence) },
                        )

                    WorkspaceDestination.MyAttendance ->
                        MyAttendanceScreen(
                            state = myAttendance,
                            gpsState = myAttendanceGps,
                            viewModel = myAttendanceViewModel,
                            onRetry = myAttendanceViewModel::retry,
                            onUpdateContext = onChangeContext,
                            onStartMark = MyAttendanceBeginMarkAction(myAttendanceViewModel),
                        )

                    // The chosen date becomes navigation's correctionDate or absenceDate, which
                    // keys the matching start effect.
                    WorkspaceDestination.MyAttendanceMarks ->
                        MyAttendanceMarksScreen(
                            state = marks,
                            viewModel = marksViewModel,
                            onUpdateContext = onChangeContext,
                            onCorrectMark = { date ->
                                navigation = navigation.openCorrection(date)
                            },
                            onJustifyAbsence = { date ->
                                navigation = navigation.openAbsence(date)
                            },
                            onOpenRequests = {
                                navigation = navigation.select(WorkspaceDestination.MyRequests)
                            },
                        )

                    // The target's first argument is true only for MARK_CORRECTION requests; the
                    // request's publicId is passed along with it.
                    WorkspaceDestination.MyRequests -> MyAttendanceRequestsScreen(state = requests, viewModel = requestsViewModel, onUpdateContext = onChangeContext, onOpen = { navigation = navigation.openRequestDetail(RequestDetailTarget(it.type == AttendanceRequestType.MARK_CORRECTION, it.publicId)) })
                    // Back goes explicitly to MyRequests rather than through the navigation
                    // history.
                    WorkspaceDestination.RequestDetail -> MyAttendanceRequestDetailScreen(state = detail, viewModel = detailViewModel, onBack = { navigation = navigation.select(WorkspaceDestination.MyRequests) }, onUpdateContext = onChangeContext)
                    // Back always returns to marks, even when the absence screen was opened from
                    // Home.
                    WorkspaceDestination.AttendanceAbsence -> AttendanceAbsenceScreen(state = absence, viewModel = absenceViewModel, onBack = { navigation = navigation.select(WorkspaceDestination.MyAttendanceMarks) }, onChangeContext = onChangeContext, onOpenRequests = { navigation = navigation.select(WorkspaceDestination.MyRequests) })
                    // Done always returns to marks, whatever destination opened the correction
                    // screen.
                    WorkspaceDestination.AttendanceCorrection -> AttendanceCorrectionScreen(state = correction, viewModel = correctionViewModel, onDone = { navigation = navigation.select(WorkspaceDestination.MyAttendanceMarks) }, onUpdateContext = onChangeContext, onOpenRequests = { navigation = navigation.select(WorkspaceDestination.MyRequests) })
                    // With a null context a lock block is shown until the products effect
                    // redirects to Home. Continue preserves the list only from PartialSuccess.
                    WorkspaceDestination.ProductsManagement ->
                        productsContext?.let { context ->
                            ProductsHost(
                                products = products,
                                productViewModel = productViewModel,
                                editor = editor,
                                editorViewModel = editorViewModel,
                                onCreate = { editorViewModel.openCreate(context) },
                                onEdit = { editorViewModel.openEdit(context, it) },
                                onEditorBack = ProductEditorBackAction(editor, editorViewModel, productViewModel),
                                onEditorContinue = { finishEditor(editor, editorViewModel, productViewModel, editor.phase == ProductEditorPhase.PartialSuccess) },
                            )
                        } ?: GaldavikStateBlock(icon = GaldavikIcons.lock, title = "Contexto no disponible")
                }
            }
        }

        // This 14dp edge strip is the only way to drag the drawer open. It exists only when the
        // drawer is fully closed and the top bar is shown, and stays through a drag it started.
        if ((drawerFullyClosed || edgeDragging) && surfacePane) {
            // A fling faster than 850 in either direction decides by its sign; otherwise the
            // halfway mark decides. For example, velocity 1200 opens, while velocity 400 at
            // progress 0.4 closes.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(14.dp)
                    .fillMaxHeight()
                    .draggable(
                        state = drawerDragState,
                        orientation = Orientation.Horizontal,
                        onDragStarted = { edgeDragging = true },
                        onDragStopped = { velocity ->
                            edgeDragging = false
                            settleDrawer(
                                if (abs(velocity) > 850f) velocity > 0f else drawerProgress.value >= 0.5f,
                            )
                        },
                    ),
            )
        }
        // The scrim and panel stay composed through any non-closed progress, including
        // mid-animation and mid-drag.
        if (!drawerFullyClosed) {
            // Scrim opacity follows the progress, so a half-open drawer shows half the 0.42 tint.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = drawerProgress.value }
                    .background(GaldavikPalette.ink.copy(alpha = 0.42f))
                    .pointerInput(Unit) {
                        // A tap closes only when the flag is already open; during a drag that has
                        // not yet settled open, a tap does nothing.
                        detectTapGestures(
                            onTap = { if (navigation.drawerOpen) navigation = navigation.closeDrawer() },
                        )
                    }
                    .draggable(
                        state = drawerDragState,
                        orientation = Orientation.Horizontal,
                        onDragStopped = { velocity ->
                            settleDrawer(
                                when {
                                    // A fast leftward fling has negative velocity and therefore
                                    // closes the drawer.
                                    abs(velocity) > 850f -> velocity > 0f
                                    else -> drawerProgress.value >= 0.5f
                                },
                            )
                        },
                    )
                    .semantics { contentDescription = "Cerrar menú" },
            )
            val drawerShape =
                RoundedCornerShape(
                    topEnd = 28.dp,
                    bottomEnd = 28.dp,
                )
            // The panel slides from minus its full width at 0 to its resting place at 1. The
            // shadow comes before the clip so the clip does not cut it off.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .width(drawerWidth)
                        .fillMaxHeight()
                        .graphicsLayer { translationX = -(1f - drawerProgress.value) * drawerWidthPx }
                        .shadow(18.dp, drawerShape, clip = false)
                        .clip(drawerShape)
                        .draggable(
                            state = drawerDragState,
                            orientation = Orientation.Horizontal,
                            onDragStopped = { velocity ->
                                settleDrawer(
                                    when {
                                        abs(velocity) > 850f -> velocity > 0f
                                        else -> drawerProgress.value >= 0.5f
                                    },
                                )
                            },
                        ),
                contentAlignment = Alignment.TopStart,
            ) {
                // openProgress is a lambda, so the drawer reads the current progress each time
                // rather than a snapshot. onChangeContext resets navigation before handing off.
                ShellDrawer(
                    shell = shell,
                    selected = navigation.destination,
                    logoutState = logoutState,
                    attendanceExpanded = navigation.attendanceExpanded,
                    openProgress = { drawerProgress.value },
                    onClose = { navigation = navigation.closeDrawer() },
                    onToggleAttendance = { navigation = navigation.toggleAttendance() },
                    onSelect = {
                        if (it != WorkspaceDestination.ProductsManagement || productsContext != null) {
                            // Selecting a destination also closes any open product detail in the
                            // same state transition.
                            productViewModel.closeDetail()
                            navigation = navigation.select(it)
                        }
                    },
                    onLogout = onLogout,
                    onChangeContext = {
                        navigation = ShellNavigationState()
                        onChangeContext()
                    },
                )
            }
        }
    }
}

/**
 * Create with UnknownCreate reports an uncertain create, and other Create phases report only when
 * a product id was saved. Edit reports the edited product's id, and a null mode reports nothing.
 */
internal fun finishEditor(
    editor: ProductEditorUiState,
    editorViewModel: ProductEditorViewModel,
    productViewModel: ProductViewModel,
    preserve: Boolean,
) {
    when (val mode = editor.mode) {
        ProductEditorMode.Create ->
            if (editor.phase == ProductEditorPhase.UnknownCreate) {
                // The server-side outcome is unknown.
                productViewModel.afterUncertainCreate()
            } else if (editor.savedProductId != null) {
                // preserve is true only on the PartialSuccess paths, from back or continue.
                productViewModel.afterCreated(partial = preserve)
            }
        is ProductEditorMode.Edit ->
            productViewModel.afterUpdated(
                productId = mode.product.publicId,
                partial = preserve,
            )
        null -> Unit
    }
    // Runs in every branch, including null mode, so the editor always closes.
    editorViewModel.close()
}

/**
 * Only the two terminal phases finish the editor here; every other phase leaves the decision to
 * the editor's own requestBack.
 */
internal fun backFromEditor(
    editor: ProductEditorUiState,
    editorViewModel: ProductEditorViewModel,
    productViewModel: ProductViewModel,
) {
    when (editor.phase) {
        ProductEditorPhase.PartialSuccess -> finishEditor(editor, editorViewModel, productViewModel, preserve = true)
        // In Create mode this reaches afterUncertainCreate before the editor closes.
        ProductEditorPhase.UnknownCreate -> {
            finishEditor(editor, editorViewModel, productViewModel, preserve = false)
        }
        else -> editorViewModel.requestBack()
    }
}
