/*
 * Builds the app's root screen and chooses between login, context selection and the signed-in
 * workspace. Login, context and shell view models are scoped to the activity. Feature view models
 * come from a WorkspaceViewModelStore that is bound to the current identity and context, and each
 * is fetched again when either of those changes. Several effects watch for a lost session or a
 * finished logout and clear feature state before resetting login. Another effect runs attendance
 * location updates while the activity is resumed, for location workspaces with a granted
 * fine-location permission.
 */
package com.galdavik.manager.app.bootstrap

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.designsystem.brand.BrandIris
import com.galdavik.manager.core.designsystem.brand.BrandWelcome
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.core.update.AppUpdatePrompt
import com.galdavik.manager.feature.attendance.data.AttendancePrivateStore
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocumentReader
import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import com.galdavik.manager.feature.attendance.data.camera.AttendancePhotoProcessor
import com.galdavik.manager.feature.attendance.data.location.AttendanceLocationProvider
import com.galdavik.manager.feature.attendance.presentation.AttendanceAbsenceAccess
import com.galdavik.manager.feature.attendance.presentation.AttendanceAbsenceViewModel
import com.galdavik.manager.feature.attendance.presentation.AttendanceCorrectionAccess
import com.galdavik.manager.feature.attendance.presentation.AttendanceCorrectionViewModel
import com.galdavik.manager.feature.attendance.presentation.AttendanceMarksAccess
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceMarksViewModel
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestDetailViewModel
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestsViewModel
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceUiState
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceViewModel
import com.galdavik.manager.feature.attendance.presentation.MyRequestsAccess
import com.galdavik.manager.feature.auth.login.presentation.LoginScreen
import com.galdavik.manager.feature.auth.login.presentation.LoginViewModel
import com.galdavik.manager.feature.catalog.products.presentation.ProductViewModel
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorViewModel
import com.galdavik.manager.feature.context.presentation.ContextScreen
import com.galdavik.manager.feature.context.presentation.ContextUiState
import com.galdavik.manager.feature.context.presentation.ContextViewModel
import com.galdavik.manager.shell.LogoutState
import com.galdavik.manager.shell.GaldavikAppShell
import com.galdavik.manager.shell.ShellIdentity
import com.galdavik.manager.shell.ShellViewModel
import java.io.IOException
import kotlinx.coroutines.CancellationException

@Composable
fun AppRoot() {
    // The activity must be a ComponentActivity, and its application a GaldavikApplication; these
    // casts throw otherwise.
    val activity = LocalActivity.current as ComponentActivity
    val application = activity.application as GaldavikApplication
    // The container supplies every repository and the attendance clock used below.
    val container = application.container
    // Keyed on the activity and obtained from the activity's ViewModelProvider, so the same
    // instance comes back after recomposition and configuration changes.
    val loginViewModel = remember(activity) {
        ViewModelProvider(activity, LoginViewModel.Factory(container.authRepository))[LoginViewModel::class.java]
    }
    val contextViewModel = remember(activity) {
        ViewModelProvider(activity, ContextViewModel.Factory(container.contextRepository))[ContextViewModel::class.java]
    }
    val shellViewModel = remember(activity) {
        ViewModelProvider(activity, ShellViewModel.Factory(container.authRepository))[ShellViewModel::class.java]
    }
    val loginState by loginViewModel.uiState.collectAsState()
    val contextState by contextViewModel.uiState.collectAsState()
    val shellState by shellViewModel.state.collectAsState()
    // Null while nobody is signed in, which is also what sends the screen choice below to Login.
    val authenticatedIdentity = loginState.authenticatedIdentity
    // A ready context only counts when it belongs to the signed-in identity.
    val readyContextState = (contextState as? ContextUiState.Ready)
        ?.takeIf { it.identity.publicId == authenticatedIdentity?.publicId }
    // Null unless the context is Ready and its identity's publicId matches the signed-in one, so a
    // stale context from a previous user never reaches the workspace.
    val currentContext = readyContextState?.context
    val workspaceStore = remember(activity) {
        ViewModelProvider(activity, WorkspaceViewModelStore.Factory)[WorkspaceViewModelStore::class.java]
    }
    // Runs on every recomposition, before any workspace view model is looked up, with the current
    // identity id and context, either of which may be null.
    workspaceStore.bind(authenticatedIdentity?.publicId, currentContext)
    // The remember keys make a new provider lookup against the store whenever the identity id or
    // context changes.
    val productViewModel = remember(workspaceStore, authenticatedIdentity?.publicId, currentContext) {
        ViewModelProvider(workspaceStore, ProductViewModel.Factory(container.productRepository))[ProductViewModel::class.java]
    }
    val productEditorViewModel = remember(workspaceStore, authenticatedIdentity?.publicId, currentContext) {
        // The image opener parses the stored URI string and opens it through the content resolver,
        // turning a null stream into an IOException.
        ViewModelProvider(
            workspaceStore,
            ProductEditorViewModel.Factory(
                container.productRepository,
                container.productEditorRepository,
                { image ->
                    activity.contentResolver.openInputStream(Uri.parse(image.uri))
                        ?: throw IOException("Selected image is unavailable")
                },
            ),
        )[ProductEditorViewModel::class.java]
    }
    val productState by productViewModel.state.collectAsState()
    val editorState by productEditorViewModel.state.collectAsState()
    // One private store per application instance, shared by the location provider and the
    // attendance view model.
    val attendanceStore = remember(activity.application) {
        AttendancePrivateStore(activity.application)
    }
    // The workspace store's scope outlives configuration changes, like the attendance view model
    // that keeps this provider; it is cancelled when the activity finishes.
    val attendanceScope = workspaceStore.viewModelScope
    // Rebuilt only when the store or the workspace store's scope changes, so the attendance view
    // model and the effect below use the same provider.
    val locationProvider = remember(attendanceStore, attendanceScope) {
        AttendanceLocationProvider(
            activity.applicationContext,
            container.attendanceClock,
            attendanceStore,
            attendanceScope,
        )
    }
    // Counts permission results; each result increments it, which restarts the location effect so
    // it re-checks the permission.
    var locationPermissionRound by remember { mutableIntStateOf(0) }
    val locationPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { locationPermissionRound += 1 }
    val photoProcessor = remember(activity.application) {
        AttendancePhotoProcessor(activity.applicationContext)
    }
    // The first lambda refreshes the current attendance record when the clock reports it needs a
    // refresh, then reads the location with the caller's forceRefresh. The second lambda reads it
    // with preparing set. Both capture the identity from the composition that created the view
    // model, and requireNotNull throws if that identity was null.
    val attendanceViewModel = remember(workspaceStore, authenticatedIdentity?.publicId, currentContext) {
        ViewModelProvider(
            workspaceStore,
            MyAttendanceViewModel.Factory(
                container.attendanceRepository,
                container.contextRepository::currentContext,
                { forceRefresh ->
                    if (container.attendanceClock.needsRefresh()) container.attendanceRepository.current()
                    locationProvider.current(requireNotNull(authenticatedIdentity).publicId, forceRefresh)
                },
                {
                    locationProvider.current(
                        actor = requireNotNull(authenticatedIdentity).publicId,
                        preparing = true,
                    )
                },
                photoProcessor,
                attendanceStore,
                activity.application,
            ),
        )[MyAttendanceViewModel::class.java]
    }
    // Only LOCATION scope with role CASHIER or LOCATION_ADMINISTRATOR counts; for example, scope
    // LOCATION with any other role gives false and tracking is stopped.
    val locationWorkspace = currentContext?.scope == "LOCATION" &&
        currentContext.role in setOf("CASHIER", "LOCATION_ADMINISTRATOR")
    // locationWorkspace is not a key, but it derives only from currentContext, which is one.
    LaunchedEffect(authenticatedIdentity?.publicId, currentContext, locationPermissionRound) {
        val identityId = authenticatedIdentity?.publicId
        // Signing out, losing the context or leaving a location workspace all make the provider
        // forget its state.
        if (identityId == null || currentContext == null || !locationWorkspace) {
            locationProvider.forget()
            return@LaunchedEffect
        }
        // While a mark is pending for this identity and context, no new tracking starts.
        if (attendanceViewModel.hasPendingMark(identityId, currentContext)) return@LaunchedEffect
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Only fine location is checked, although both fine and coarse are requested.
        if (!granted) {
            // Ask only once; later rounds come from the permission result itself.
            if (locationPermissionRound == 0) {
                // The result callback bumps locationPermissionRound, so this effect runs again and
                // either starts tracking or stops asking.
                locationPermissions.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
            return@LaunchedEffect
        }
        // Suspends until the effect is cancelled. startAttendanceLocation restarts on each resume
        // and is cancelled when the activity pauses.
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                startAttendanceLocation(attendanceViewModel, identityId, currentContext, locationProvider)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Failures while the activity is resumed are ignored; the next resume tries again.
            }
        }
    }
    // Unlike the tracking effect, this resumes pending work for any LOCATION-scope context,
    // whatever the role.
    LaunchedEffect(attendanceViewModel, authenticatedIdentity?.publicId, currentContext) {
        if (authenticatedIdentity != null && currentContext?.scope == "LOCATION") {
            attendanceViewModel.resumePending(authenticatedIdentity.publicId, currentContext)
        }
    }
    val attendanceState by attendanceViewModel.state.collectAsState()
    val attendanceGpsState by attendanceViewModel.gpsState.collectAsState()
    // This view model and the ones after it follow the same pattern: keyed on store, identity id
    // and context, with the repository and a live reader of the current context.
    val marksViewModel = remember(workspaceStore, authenticatedIdentity?.publicId, currentContext) {
        ViewModelProvider(
            workspaceStore,
            MyAttendanceMarksViewModel.Factory(
                container.attendanceRepository,
                container.contextRepository::currentContext,
            ),
        )[MyAttendanceMarksViewModel::class.java]
    }
    val marksState by marksViewModel.state.collectAsState()
    val attendanceCorrectionViewModel = remember(workspaceStore, authenticatedIdentity?.publicId, currentContext) {
        ViewModelProvider(
            workspaceStore,
            AttendanceCorrectionViewModel.Factory(
                container.attendanceRepository,
                container.contextRepository::currentContext,
            ),
        )[AttendanceCorrectionViewModel::class.java]
    }
    val correctionState by attendanceCorrectionViewModel.state.collectAsState()
    // The reader and the recovery store are shared by the absence, requests and request-detail
    // view models, so each works with the same instances.
    val documentReader = remember(activity.application) {
        AbsenceDocumentReader(activity.applicationContext)
    }
    val recoveryStore = remember(activity.application) {
        AbsenceRecoveryStore(activity.applicationContext)
    }
    val attendanceAbsenceViewModel = remember(workspaceStore, authenticatedIdentity?.publicId, currentContext) {
        ViewModelProvider(
            workspaceStore,
            AttendanceAbsenceViewModel.Factory(
                container.attendanceRepository,
                container.contextRepository::currentContext,
                documentReader,
                recoveryStore,
            ),
        )[AttendanceAbsenceViewModel::class.java]
    }
    val absenceState by attendanceAbsenceViewModel.state.collectAsState()
    val myRequestsViewModel = remember(workspaceStore, authenticatedIdentity?.publicId, currentContext) {
        ViewModelProvider(
            workspaceStore,
            MyAttendanceRequestsViewModel.Factory(
                container.attendanceRepository,
                container.contextRepository::currentContext,
                recoveryStore,
            ),
        )[MyAttendanceRequestsViewModel::class.java]
    }
    val requestsState by myRequestsViewModel.state.collectAsState()
    val requestDetailViewModel = remember(workspaceStore, authenticatedIdentity?.publicId, currentContext) {
        ViewModelProvider(
            workspaceStore,
            MyAttendanceRequestDetailViewModel.Factory(
                container.attendanceRepository,
                container.contextRepository::currentContext,
                documentReader,
                recoveryStore,
            ),
        )[MyAttendanceRequestDetailViewModel::class.java]
    }
    val requestDetailState by requestDetailViewModel.state.collectAsState()
    // Starts loading contexts for a newly signed-in identity and clears them on sign-out; it also
    // re-runs when the identity object changes.
    LaunchedEffect(authenticatedIdentity) {
        if (authenticatedIdentity != null) {
            contextViewModel.start(authenticatedIdentity)
        } else {
            contextViewModel.clear()
        }
    }
    // Clears attendance, editor and product state, then resets the login session so
    // authenticatedIdentity becomes null and the Login screen shows; the context is cleared again
    // last.
    LaunchedEffect(contextState) {
        if (contextState == ContextUiState.SessionLost) {
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            loginViewModel.resetSession()
            contextViewModel.clear()
        }
    }
    // Same teardown as for a lost context session, triggered by the product list reporting that
    // its session was lost.
    LaunchedEffect(productState.sessionLost) {
        if (productState.sessionLost) {
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetSession()
        }
    }
    // Same teardown, triggered by the product editor reporting a lost session.
    LaunchedEffect(editorState.sessionLost) {
        if (editorState.sessionLost) {
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetSession()
        }
    }
    // Keyed on a Boolean so the effect re-runs only when the state enters or leaves SessionLost,
    // not on every attendance state change.
    LaunchedEffect(attendanceViewModel, attendanceState == MyAttendanceUiState.SessionLost) {
        if (attendanceState == MyAttendanceUiState.SessionLost) {
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetSession()
        }
    }
    // A finished logout also discards absence recovery data and uses resetAfterLogout.
    // shellViewModel.reset moves the shell state off Complete so this teardown does not repeat.
    LaunchedEffect(shellState) {
        if (shellState == LogoutState.Complete) {
            attendanceAbsenceViewModel.forgetRecovery()
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetAfterLogout()
            shellViewModel.reset()
        }
    }
    // Each access-based effect from here on clears its own view model, then any dependent ones,
    // then the shared attendance, product, context and login state.
    LaunchedEffect(marksViewModel, marksState.access) {
        if (marksState.access == AttendanceMarksAccess.SessionLost) {
            marksViewModel.clear()
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetSession()
        }
    }
    LaunchedEffect(attendanceCorrectionViewModel, correctionState.access) {
        if (correctionState.access == AttendanceCorrectionAccess.SessionLost) {
            attendanceCorrectionViewModel.clear()
            marksViewModel.clear()
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetSession()
        }
    }
    LaunchedEffect(attendanceAbsenceViewModel, absenceState.access) {
        if (absenceState.access == AttendanceAbsenceAccess.SessionLost) {
            attendanceAbsenceViewModel.clear()
            marksViewModel.clear()
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetSession()
        }
    }
    LaunchedEffect(myRequestsViewModel, requestsState.access) {
        if (requestsState.access == MyRequestsAccess.SessionLost) {
            myRequestsViewModel.clear()
            marksViewModel.clear()
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetSession()
        }
    }
    // Clears the request detail and the request list together, since both report access through
    // MyRequestsAccess.
    LaunchedEffect(requestDetailViewModel, requestDetailState.access) {
        if (requestDetailState.access == MyRequestsAccess.SessionLost) {
            requestDetailViewModel.clear()
            myRequestsViewModel.clear()
            marksViewModel.clear()
            attendanceViewModel.clear()
            productEditorViewModel.close()
            productViewModel.clear()
            contextViewModel.clear()
            loginViewModel.resetSession()
        }
    }
    // For example, if a user is signed in but the Ready context belongs to a different identity,
    // readyContextState is null. The screen is then Context(Idle), which shows the welcome view
    // instead of the other user's context.
    val screen: AppScreen = when {
        authenticatedIdentity == null -> AppScreen.Login
        readyContextState != null -> AppScreen.Workspace(readyContextState)
        else -> AppScreen.Context(
            if (contextState is ContextUiState.Ready) ContextUiState.Idle else contextState,
        )
    }
    // Set once the welcome view appears and cleared when the iris animation finishes; it also
    // hides the update prompt.
    var welcomeShown by remember { mutableStateOf(false) }
    // Assigned during composition so the flag is false again before the next sign-in shows the
    // welcome.
    if (authenticatedIdentity == null && welcomeShown) {
        welcomeShown = false
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // Changing identity, context or readiness rebuilds AnimatedContent from scratch instead of
        // animating between old and new content.
        key(authenticatedIdentity?.publicId, currentContext, readyContextState != null) {
            AnimatedContent(
                targetState = screen,
                transitionSpec = {
                    (fadeIn(GaldavikMotion.fade(320)) + scaleIn(GaldavikMotion.smooth(), 0.97f))
                        .togetherWith(fadeOut(GaldavikMotion.fade(200)))
                },
                label = "Galdavik root",
                contentKey = { it::class },
            ) { current ->
                when (current) {
                    AppScreen.Login -> LoginScreen(loginViewModel)
                    is AppScreen.Workspace -> GaldavikAppShell(
                        ShellIdentity(
                            current.ready.identity,
                            current.ready.context,
                            current.ready.attendanceNotice,
                            current.ready.company,
                            current.ready.workspaceRole,
                        ),
                        shellState,
                        shellViewModel::logout,
                        productViewModel,
                        productState,
                        productEditorViewModel,
                        editorState,
                        attendanceViewModel,
                        attendanceState,
                        attendanceGpsState,
                        marksViewModel,
                        marksState,
                        attendanceCorrectionViewModel,
                        correctionState,
                        attendanceAbsenceViewModel,
                        absenceState,
                        myRequestsViewModel,
                        requestsState,
                        requestDetailViewModel,
                        requestDetailState,
                        contextViewModel::changeContext,
                    )
                    is AppScreen.Context -> {
                        // Error and selection states get the context screen; Idle and Loading show
                        // the branded welcome while contexts load.
                        if (current.state !is ContextUiState.Idle && current.state !is ContextUiState.Loading) {
                            ContextScreen(current.state, contextViewModel)
                        } else {
                            // Marks the welcome as shown, which arms the iris transition once the
                            // workspace appears.
                            LaunchedEffect(Unit) { welcomeShown = true }
                            BrandWelcome(authenticatedIdentity?.firstName ?: "")
                        }
                    }
                }
            }
        }
        // Plays only on the switch from the welcome to the workspace; its callback clears the flag
        // so it runs once.
        if (screen is AppScreen.Workspace && welcomeShown) {
            BrandIris { welcomeShown = false }
        }
        // The update prompt waits until no welcome or iris transition is pending.
        if (!welcomeShown) {
            AppUpdatePrompt()
        }
    }
}
