/*
 * Runs the attendance-marking screen for one actor and workplace. It loads the current workday,
 * then takes a mark through a GPS stage (permission, reading, server prevalidation) and a camera
 * stage (storage preparation, permission, preview, capture, processing, review). The confirmed
 * photo then goes to a registration coordinator. Screen, GPS and camera states each live in their
 * own state flow, and the coordinator exposes a fourth. Launched load, GPS and camera work is
 * checked on completion against a counter (revision, gpsSequence or cameraSequence) and against
 * the actor, workplace and live context captured at launch, so stale results are dropped. A
 * context change abandons evidence and shows the no-workplace state. The usual call order is
 * start, beginMark, onLocationPermission, takeCameraStart, openCamera, cameraPermission,
 * cameraReady, beginCapture, imageCaptured, confirmPhoto.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.content.Context
import androidx.camera.core.ImageProxy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.AttendancePrivateStore
import com.galdavik.manager.feature.attendance.data.camera.AttendancePhoto
import com.galdavik.manager.feature.attendance.data.camera.AttendancePhotoException
import com.galdavik.manager.feature.attendance.data.camera.AttendancePhotoProcessor
import com.galdavik.manager.feature.attendance.data.location.AttendanceLocationFailure
import com.galdavik.manager.feature.attendance.data.location.AttendanceLocationFailureReason
import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import com.galdavik.manager.feature.attendance.data.repository.AttendanceRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * currentContext returns the live workspace context and is always compared by identity (===) with
 * the context captured at start. readLocation is always called with true here. All dependencies
 * are passed through unchanged by Factory.
 */
class MyAttendanceViewModel internal constructor(
    internal val repository: AttendanceRepository,
    private val currentContext: () -> ResolvedWorkspaceContext?,
    internal val readLocation: suspend (Boolean) -> ReportedAttendanceLocation,
    private val prepareLocation: suspend () -> Unit,
    private val photos: AttendancePhotoProcessor,
    private val store: AttendancePrivateStore,
    private val application: Context,
) : ViewModel() {
    /**
     * Starts as Loading with no site name; clear resets to this same value.
     */
    private val mutableState = MutableStateFlow<MyAttendanceUiState>(MyAttendanceUiState.Loading())
    val state = mutableState.asStateFlow()
    /**
     * Hidden means no mark is in progress; beginMark refuses to start while the GPS state is
     * anything else.
     */
    internal val mutableGps = MutableStateFlow<AttendanceGpsState>(AttendanceGpsState.Hidden)
    internal val gpsState = mutableGps.asStateFlow()
    /**
     * Null means no camera session; a non-null value carries the session id that every camera
     * callback must match.
     */
    private val mutableCamera = MutableStateFlow<AttendanceCameraState?>(null)
    val cameraState = mutableCamera.asStateFlow()
    /**
     * The coordinator gets ownsRegistrationScope as its guard, a restore callback, a failure
     * callback that maps SessionLost to its own state and any other reason to NoWorkplace, and
     * discardPhoto for photos it drops.
     */
    private val registration = AttendanceRegistrationCoordinator(
        viewModelScope,
        repository,
        store,
        application,
        ::ownsRegistrationScope,
        { response, approval ->
            val restored = response.toMyAttendanceState(approval.context.agency.name)
            // The response is converted first, then ownership is rechecked; throwing
            // ContextChanged lets the coordinator see a failure instead of this view model
            // publishing a state for a scope it no longer owns.
            if (!ownsRegistrationScope(approval)) throw AttendanceFailure(AttendanceFailureReason.ContextChanged)
            mutableState.value = restored
        },
        { reason ->
            mutableState.value = when (reason) {
                AttendanceFailureReason.SessionLost -> MyAttendanceUiState.SessionLost
                else -> MyAttendanceUiState.NoWorkplace(CONTEXT_CHANGED)
            }
        },
        ::discardPhoto,
    )
    val registrationState = registration.state
    /**
     * True only while the screen is visible and some stage is open: a camera session, a
     * registration, or any GPS state other than Hidden.
     */
    internal val resumeAttendanceFlow: Boolean get() = screenVisible && (
        mutableCamera.value != null || registrationState.value != null || mutableGps.value != AttendanceGpsState.Hidden
    )
    /**
     * actor, workplace and unavailableMessage are the inputs of start; clear resets all three to
     * null.
     */
    private var actor: String? = null
    private var workplace: ResolvedWorkspaceContext? = null
    private var unavailableMessage: String? = null
    private var screenVisible = false
    private var query: Job? = null
    /**
     * Incremented by every load, clear, leaveScreen and confirmPhoto; a load publishes only if its
     * captured value still equals this.
     */
    private var revision = 0L
    private var gpsRequest: GpsRequest? = null
    private var gpsJob: Job? = null
    /**
     * Incremented by each beginMark and each dismissLocation, so a permission result carrying an
     * older attempt number no longer matches.
     */
    private var gpsSequence = 0L
    /**
     * Holds the approval between takeCameraStart and openCamera; openCamera accepts only this
     * exact instance.
     */
    private var pendingCamera: AttendanceCameraStart? = null
    /**
     * Shared by camera session ids and capture ids, so a capture id never equals a session id.
     */
    private var cameraSequence = 0L
    private var cameraJob: Job? = null
    private var captureTimeout: Job? = null

    /**
     * When all three inputs match the current ones (context by identity), start only marks the
     * screen visible and keeps every state, including an open registration. Otherwise everything
     * is cleared and reloaded.
     */
    fun start(actorPublicId: String, context: ResolvedWorkspaceContext?, unavailableMessage: String?) {
        if (actor == actorPublicId && workplace === context && this.unavailableMessage == unavailableMessage) {
            screenVisible = true
            return
        }
        clear()
        // clear has just set screenVisible to false, so it must be set back to true here, after
        // the clear.
        actor = actorPublicId; workplace = context; this.unavailableMessage = unavailableMessage; screenVisible = true
        retry()
    }
    /**
     * Cancellation is rethrown so the caller's coroutine still stops; any other exception from
     * prepareLocation is ignored.
     */
    suspend fun prepareForegroundLocation() {
        // Preparing the location provider is best effort; only cancellation propagates.
        try { prepareLocation() } catch (exception: CancellationException) { throw exception } catch (_: Exception) {}
    }
    /**
     * Runs while the screen is ready to mark and the activity is resumed: prepares a foreground fix.
     */
    suspend fun observeWhileResumed() = runPrepareForegroundLocation(this)
    /**
     * Reloads through repository.current() without preparing a workday.
     */
    fun retry() = loadCurrent(prepare = false)

    /**
     * Delegates the lookup to the coordinator for this actor and site.
     */
    suspend fun hasPendingMark(actorId: String, site: ResolvedWorkspaceContext): Boolean =
        registration.exists(actorId, site)

    /**
     * Restarts the screen for a pending mark only when one exists and the live context is the very
     * same instance as site; the null message clears any unavailable message.
     */
    suspend fun resumePending(actorId: String, site: ResolvedWorkspaceContext) {
        if (registration.exists(actorId, site) && currentContext() === site) {
            start(actorId, site, null)
        }
    }

    /**
     * Only valid from NoWorkday. prepare = true makes the load call repository.prepareCurrent()
     * instead of current().
     */
    fun startWorkday() {
        if (mutableState.value is MyAttendanceUiState.NoWorkday) loadCurrent(prepare = true)
    }

    /**
     * Does nothing while a registration is shown. Otherwise it drops camera and GPS evidence,
     * cancels the previous query and takes a new revision before any early return, so an older
     * in-flight load can no longer publish.
     */
    private fun loadCurrent(prepare: Boolean) {
        if (registrationState.value != null) return
        cancelCamera(); dismissLocation(); query?.cancel(); val request = ++revision
        // Without an actor the state is left unchanged, but the revision has already moved on.
        val owner = actor ?: return
        val context = workplace
        // The workplace must be resolved and its scope must equal "LOCATION"; a supplied
        // unavailableMessage wins over the default text.
        if (unavailableMessage != null || context == null || !context.resolved || context.scope != "LOCATION") {
            mutableState.value = MyAttendanceUiState.NoWorkplace(unavailableMessage ?: "Sin sede o jornada asignada.")
            return
        }
        mutableState.value = MyAttendanceUiState.Loading(context.agency.name)
        query = viewModelScope.launch {
            try {
                // Fails fast with ContextChanged if the live context was swapped before the
                // request starts.
                if (currentContext() !== context) throw AttendanceFailure(AttendanceFailureReason.ContextChanged)
                // True means the coordinator restored a pending registration and published its own
                // state, so no workday is loaded.
                if (registration.restore(owner, context)) return@launch
                val response = if (prepare) repository.prepareCurrent() else repository.current()
                // The revision, actor and workplace must all be unchanged since launch. For
                // example, a load with request 5 finishing after clear raised revision to 6 is
                // discarded.
                if (request == revision && actor == owner && workplace === context) {
                    // The live context can change during the network call; in that case the
                    // response is ignored and NoWorkplace is shown.
                    mutableState.value = if (currentContext() === context) response.toMyAttendanceState(context.agency.name) else MyAttendanceUiState.NoWorkplace(CONTEXT_CHANGED)
                }
            } catch (exception: CancellationException) { throw exception } catch (failure: AttendanceFailure) {
                // SessionLost is shown whatever the context; other reasons map through toUiState
                // only if the live context is still the same.
                if (request == revision && actor == owner && workplace === context) mutableState.value = when (failure.reason) {
                    AttendanceFailureReason.SessionLost -> MyAttendanceUiState.SessionLost
                    else -> if (currentContext() === context) failure.toUiState(context.agency.name) else MyAttendanceUiState.NoWorkplace(CONTEXT_CHANGED)
                }
            } catch (_: Exception) {
                // Any other exception becomes a generic error under the same staleness guard.
                if (request == revision && actor == owner && workplace === context) mutableState.value = MyAttendanceUiState.Error("No pudimos interpretar la jornada. Inténtalo nuevamente.")
            }
        }
    }

    /**
     * Order matters: registration and evidence are dropped first, then the query is cancelled and
     * the revision raised, so no in-flight work can overwrite the reset Loading state.
     */
    fun clear() {
        screenVisible = false
        registration.clear(); cancelCamera(); dismissLocation(); query?.cancel(); query = null; revision += 1
        actor = null; workplace = null; unavailableMessage = null; mutableState.value = MyAttendanceUiState.Loading()
    }
    /**
     * Runs the same full reset when the view model is destroyed.
     */
    override fun onCleared() = clear()

    /**
     * Without a registration this is a full clear. With one, actor, workplace and the registration
     * are kept so a later start with the same inputs shows it again; only GPS/camera evidence and
     * the load are dropped.
     */
    fun leaveScreen() {
        screenVisible = false
        if (registrationState.value == null) { clear(); return }
        abandonEvidence(); query?.cancel(); query = null; revision += 1
    }
    /**
     * Reloads the workday only if the coordinator reports that it actually closed.
     */
    fun closeRegistration() { if (registration.close()) retry() }
    /**
     * RefreshWorkday restarts the coordinator (a suspend call) and reloads only if that succeeds;
     * any other recovery retries the registration directly.
     */
    fun recoverRegistration() {
        if (registrationState.value?.recovery == AttendanceRegistrationRecovery.RefreshWorkday) {
            viewModelScope.launch { if (registration.restart()) retry() }
        } else registration.retry()
    }

    /**
     * Refuses while any camera, registration, pending approval or GPS stage is open. It then
     * requires a Content state whose nextAction equals the requested mark and no unavailable
     * message.
     */
    fun beginMark(mark: MyAttendanceMarkStart) {
        if (mutableCamera.value != null || registrationState.value != null || pendingCamera != null ||
            mutableGps.value != AttendanceGpsState.Hidden
        ) return
        val day = (mutableState.value as? MyAttendanceUiState.Content)?.day ?: return
        val owner = actor ?: return
        val context = workplace ?: return
        if (day.nextAction != mark || unavailableMessage != null) return
        if (currentContext() !== context) {
            mutableState.value = MyAttendanceUiState.NoWorkplace(CONTEXT_CHANGED)
            return
        }
        // The pre-incremented sequence is both the request id and the attempt in
        // RequestPermission. For example, with gpsSequence at 3 the request and prompt both carry
        // 4, and a later dismissLocation moves it to 5.
        gpsRequest = GpsRequest(++gpsSequence, mark, owner, context)
        mutableGps.value = AttendanceGpsState.RequestPermission(gpsSequence)
    }

    /**
     * The result must carry the attempt of both the visible prompt and the stored request, and the
     * context must still match; otherwise it is ignored.
     */
    internal fun onLocationPermission(result: AttendanceLocationPermissionResult) {
        val request = gpsRequest ?: return
        val permission = mutableGps.value as? AttendanceGpsState.RequestPermission
        if (permission == null || permission.attempt != result.attempt || request.id != result.attempt ||
            !gpsContextMatches(request)
        ) return
        // Anything short of precise permission fails. An approximate grant and a permanent denial
        // both point to the app permission settings; an ordinary denial does not.
        if (!result.precise) {
            mutableGps.value = AttendanceGpsState.Failed(
                problem = if (result.approximate) AttendanceGpsProblem.Approximate else AttendanceGpsProblem.PermissionDenied,
                message = if (result.approximate) {
                    "La ubicación aproximada no permite obtener una lectura GPS precisa. Puedes cambiar el permiso en los ajustes."
                } else "Permite la ubicación precisa mientras usas NOVAPLAN para verificar tu sede.",
                canReport = true,
                settings = if (result.permanentlyDenied || result.approximate) AttendanceGpsSettings.AppPermissions else null,
            )
            return
        }
        mutableGps.value = AttendanceGpsState.Reading
        // Holds the launched job so dismissLocation can cancel it.
        gpsJob = viewModelScope.launch {
            // Kept outside the timeout block so a later server failure can quote the reported
            // accuracy.
            var accuracyMeters: Double? = null
            try {
                // The 5000 ms limit covers both reading the location and the server prevalidation
                // together.
                val accepted = withTimeoutOrNull(5000) {
                    val location = readLocation(true)
                    accuracyMeters = location.accuracyMeters
                    // Returning null here looks like a timeout, but the context check right after
                    // the block repeats the test and returns first.
                    if (!gpsContextMatches(request)) return@withTimeoutOrNull null
                    mutableGps.value = AttendanceGpsState.Validating
                    val response = repository.prevalidate(request.mark.workdayPublicId, location)
                    location to response
                }
                if (!gpsContextMatches(request)) return@launch
                // A timeout while the state is Validating means the server was slow, shown as a
                // connectivity problem; a timeout while Reading is reported as a GPS timeout.
                if (accepted == null) {
                    mutableGps.value = if (mutableGps.value == AttendanceGpsState.Validating) {
                        AttendanceGpsState.Failed(
                            problem = AttendanceGpsProblem.Connectivity,
                            message = "La sede tardó en responder. Puedes volver a verificar.",
                        )
                    } else AttendanceLocationFailure(AttendanceLocationFailureReason.Timeout).toGpsState()
                    return@launch
                }
                val (location, response) = accepted
                // The server must allow continuing and echo the same next mark type and expected
                // version as the request; any mismatch means the workday moved on and needs a
                // refresh.
                if (response.canContinue == true && response.nextMark == request.mark.type && response.workdayVersion == request.mark.expectedVersion) {
                    // The camera approval is rebuilt from the server's echoed values and keeps the
                    // request's actor and context for later ownership checks.
                    mutableGps.value = AttendanceGpsState.Accepted(
                        AttendanceCameraStart(
                            MyAttendanceMarkStart(
                                request.mark.workdayPublicId,
                                checkNotNull(response.workdayVersion),
                                checkNotNull(response.nextMark),
                            ),
                            location,
                            request.actor,
                            request.context,
                        ),
                    )
                } else mutableGps.value = AttendanceGpsState.Failed(
                    problem = AttendanceGpsProblem.WorkdayChanged,
                    message = "La jornada ya no admite esta marcación. Actualízala antes de continuar.",
                    action = AttendanceGpsAction.RefreshWorkday,
                )
            } catch (exception: CancellationException) { throw exception } catch (failure: AttendanceLocationFailure) {
                if (gpsContextMatches(request)) mutableGps.value = failure.toGpsState()
            } catch (failure: AttendanceFailure) {
                // Uses direct identity checks instead of gpsContextMatches, so a failure is still
                // handled when the screen's nextAction has changed, and without that method's side
                // effects.
                if (gpsRequest === request && actor == request.actor && workplace === request.context) when {
                    failure.reason == AttendanceFailureReason.SessionLost -> { dismissLocation(); mutableState.value = MyAttendanceUiState.SessionLost }
                    // A context swap, whether seen locally or reported by the server, goes through
                    // gpsContextChanged.
                    currentContext() !== request.context ||
                        failure.reason in setOf(AttendanceFailureReason.ContextRequired, AttendanceFailureReason.ContextChanged) -> gpsContextChanged()
                    // A permission failure changes both the screen state and the GPS state,
                    // offering only Close. dismissLocation runs first because it would reset the
                    // GPS state to Hidden.
                    failure.reason in setOf(AttendanceFailureReason.Forbidden, AttendanceFailureReason.UnsupportedRole) -> {
                        dismissLocation()
                        mutableState.value = MyAttendanceUiState.Forbidden("No tienes permiso para marcar asistencia en este contexto.")
                        mutableGps.value = AttendanceGpsState.Failed(
                            problem = AttendanceGpsProblem.Forbidden,
                            message = "Tu cuenta no tiene autorización para esta operación.",
                            action = AttendanceGpsAction.Close,
                        )
                    }
                    else -> mutableGps.value = failure.toGpsState(accuracyMeters)
                }
            } catch (_: Exception) {
                // Unexpected exceptions become a reportable Unavailable failure, but only for a
                // still-current request.
                if (gpsContextMatches(request)) mutableGps.value = AttendanceGpsState.Failed(
                    problem = AttendanceGpsProblem.Unavailable,
                    message = "No pudimos obtener una ubicación válida. Inténtalo nuevamente.",
                    canReport = true,
                )
            }
        }
    }

    /**
     * Only failures whose action is Retry can restart. The mark is read before dismissLocation,
     * which clears gpsRequest; beginMark then issues a new attempt number.
     */
    fun retryLocation() {
        val failed = mutableGps.value as? AttendanceGpsState.Failed ?: return
        val mark = gpsRequest?.mark ?: return
        if (failed.action != AttendanceGpsAction.Retry) return
        dismissLocation(); beginMark(mark)
    }

    /**
     * Resets all GPS bookkeeping, and pendingCamera too, so an accepted approval not yet opened is
     * also dropped.
     */
    fun dismissLocation() { pendingCamera = null; gpsJob?.cancel(); gpsJob = null; gpsSequence += 1; gpsRequest = null; mutableGps.value = AttendanceGpsState.Hidden }
    /**
     * Switches to the report view only for failures flagged canReport; ReportPending keeps the
     * failure so it can be restored.
     */
    fun showLocationProblem() {
        val failed = mutableGps.value as? AttendanceGpsState.Failed ?: return
        val request = gpsRequest ?: return
        if (failed.canReport && gpsContextMatches(request)) mutableGps.value = AttendanceGpsState.ReportPending(failed)
    }
    /**
     * Returns to the stored failure only while the request still matches its context.
     */
    fun backToLocationFailure() {
        val pending = mutableGps.value as? AttendanceGpsState.ReportPending ?: return
        if (gpsRequest?.let(::gpsContextMatches) == true) mutableGps.value = pending.previous
    }
    /**
     * Consumes an Accepted state once. dismissLocation clears pendingCamera, so the approval must
     * be stored after that call, not before.
     */
    fun takeCameraStart(): AttendanceCameraStart? {
        val accepted = mutableGps.value as? AttendanceGpsState.Accepted ?: return null
        val request = gpsRequest ?: return null
        if (!gpsContextMatches(request)) return null
        dismissLocation(); pendingCamera = accepted.next; return accepted.next
    }
    /**
     * Accepts only the exact approval handed out by takeCameraStart, and only while it still owns
     * the scope and matches the next action.
     */
    fun openCamera(approval: AttendanceCameraStart) {
        if (pendingCamera !== approval || !ownsApproval(approval)) return
        pendingCamera = null; prepareCamera(approval)
    }
    /**
     * Each call cancels the previous job and takes a new session id, so callbacks from an earlier
     * session fail cameraMatches. The state moves to Permission only after abandoned photo files
     * are removed.
     */
    private fun prepareCamera(approval: AttendanceCameraStart) {
        cameraJob?.cancel(); cameraSequence += 1
        val session = AttendanceCameraSession(cameraSequence, approval)
        mutableCamera.value = AttendanceCameraState(session, AttendanceCameraStage.Preparing)
        cameraJob = viewModelScope.launch {
            try {
                photos.removeAbandonedFiles()
                if (cameraMatches(session.id)) mutableCamera.value = AttendanceCameraState(session, AttendanceCameraStage.Permission)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                cameraFailed(session.id, "No pudimos preparar el almacenamiento privado.")
            }
        }
    }
    /**
     * A denial ends in Error; settings is set only when the denial is permanent.
     */
    fun cameraPermission(sessionId: Long, granted: Boolean, permanentlyDenied: Boolean) {
        val state = mutableCamera.value ?: return
        if (state.stage != AttendanceCameraStage.Permission || !cameraMatches(sessionId)) return
        mutableCamera.value = if (granted) state.copy(stage = AttendanceCameraStage.Preview) else state.copy(
            stage = AttendanceCameraStage.Error,
            message = "Permite el acceso a la cámara para tomar una fotografía de esta marcación.",
            settings = permanentlyDenied,
        )
    }
    /**
     * Sets ready, which beginCapture requires.
     */
    fun cameraReady(sessionId: Long) {
        val state = mutableCamera.value ?: return
        if (state.stage == AttendanceCameraStage.Preview && cameraMatches(sessionId)) mutableCamera.value = state.copy(ready = true)
    }
    internal fun cameraSessionIsValid(sessionId: Long): Boolean = cameraMatches(sessionId)
    /**
     * Clears ready while the preview is being bound again, so no capture can start until
     * cameraReady fires.
     */
    internal fun cameraBinding(sessionId: Long) {
        val state = mutableCamera.value ?: return
        if (state.stage == AttendanceCameraStage.Preview && cameraMatches(sessionId)) {
            mutableCamera.value = state.copy(ready = false)
        }
    }
    /**
     * Only a preview that never became ready counts as a device failure; cameraFailed then checks
     * the session.
     */
    internal fun cameraPreviewTimedOut(sessionId: Long) {
        val state = mutableCamera.value ?: return
        if (state.stage == AttendanceCameraStage.Preview && !state.ready) cameraDeviceFailed(sessionId)
    }
    /**
     * Returns the new capture id, or null if the preview is not ready or the session is stale. For
     * example, session 7 gets capture id 8, and the next session would be 9.
     */
    fun beginCapture(sessionId: Long): Long? {
        val state = mutableCamera.value ?: return null
        if (state.stage != AttendanceCameraStage.Preview || !state.ready || !cameraMatches(sessionId)) return null
        val capture = ++cameraSequence; mutableCamera.value = state.copy(stage = AttendanceCameraStage.Capturing, ready = false, captureId = capture)
        // If no image arrives within 20 seconds, captureFailed moves to Error, but only if the
        // same capture is still in the Capturing stage.
        captureTimeout?.cancel(); captureTimeout = viewModelScope.launch {
            delay(20_000); captureFailed(sessionId, capture)
        }
        return capture
    }
    /**
     * Images for a stale capture, another stage or another session are closed at once and never
     * processed.
     */
    fun imageCaptured(sessionId: Long, captureId: Long, image: ImageProxy) {
        val state = mutableCamera.value
        if (state == null || state.stage != AttendanceCameraStage.Capturing || state.captureId != captureId || !cameraMatches(sessionId)) {
            image.close(); return
        }
        mutableCamera.value = state.copy(stage = AttendanceCameraStage.Processing)
        captureTimeout?.cancel()
        // UNDISPATCHED starts processing in the calling thread up to its first suspension instead
        // of queuing it.
        cameraJob = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Holds a processed photo until the review state owns it; discarded otherwise.
            var produced: AttendancePhoto? = null
            try {
                produced = photos.process(image)
                if (cameraMatches(sessionId)) {
                    mutableCamera.value = state.copy(
                        stage = AttendanceCameraStage.Review,
                        photo = produced,
                    )
                    // Once the Review state holds the photo it owns it, so the local reference is
                    // cleared to keep the finally block from deleting it.
                    produced = null
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (failure: AttendancePhotoException) {
                cameraFailed(
                    sessionId,
                    if (failure.memory) "No hay memoria suficiente. Cierra otras aplicaciones y reintenta."
                    else "La fotografía no pudo prepararse dentro de los límites permitidos. Repite la captura.",
                )
            } catch (_: Exception) {
                cameraFailed(sessionId, "No pudimos preparar la fotografía. Repite la captura.")
            } finally {
                // Deletes the photo if processing failed after producing it or the session went
                // stale before review.
                produced?.let(::discardPhoto)
            }
        }
    }
    /**
     * Acts only while the same capture is still in Capturing; once Processing has begun, a late
     * timeout is ignored.
     */
    fun captureFailed(sessionId: Long, captureId: Long) {
        val state = mutableCamera.value ?: return
        if (state.stage == AttendanceCameraStage.Capturing && state.captureId == captureId) {
            cameraFailed(sessionId, "No pudimos capturar la fotografía. Inténtalo nuevamente.")
        }
    }
    /**
     * Keeps the session so repeatPhoto can start over, and discards any photo the state still
     * held.
     */
    fun cameraFailed(sessionId: Long, message: String) {
        val state = mutableCamera.value ?: return
        if (!cameraMatches(sessionId)) return
        captureTimeout?.cancel(); state.photo?.let(::discardPhoto)
        mutableCamera.value = state.copy(
            stage = AttendanceCameraStage.Error,
            message = message,
            photo = null,
            ready = false,
        )
    }
    /**
     * Only the Preview and Capturing stages can have a device failure; later stages already have
     * an image.
     */
    fun cameraDeviceFailed(sessionId: Long) {
        val state = mutableCamera.value ?: return
        if (state.stage != AttendanceCameraStage.Preview && state.stage != AttendanceCameraStage.Capturing) return
        cameraFailed(
            sessionId,
            "La cámara no está disponible. Cierra otras aplicaciones que la utilicen y reintenta.",
        )
    }
    /**
     * Allowed from Review or Error. It discards the current photo and opens a new session for the
     * same approval.
     */
    fun repeatPhoto(sessionId: Long) {
        val state = mutableCamera.value ?: return
        if (state.stage !in setOf(AttendanceCameraStage.Review, AttendanceCameraStage.Error) ||
            !cameraMatches(sessionId)
        ) return
        state.photo?.let(::discardPhoto)
        prepareCamera(state.session.approval)
    }
    /**
     * Returns the result only for a reviewed, non-empty photo in the current session.
     */
    fun confirmPhoto(sessionId: Long): AttendancePhotoResult? {
        val state = mutableCamera.value ?: return null
        if (state.stage != AttendanceCameraStage.Review || !cameraMatches(sessionId)) return null
        val photo = state.photo ?: return null
        if (photo.byteCount <= 0L) return null
        val result = AttendancePhotoResult(state.session.approval, photo)
        // The camera state is cleared before the hand-off so cancelCamera will not delete a photo
        // the registration now owns. The load is invalidated so it cannot replace the registration
        // screen.
        mutableCamera.value = null
        query?.cancel(); query = null; revision += 1
        // If the coordinator refuses the result, the photo is deleted and the screen shows the
        // context-changed state.
        if (!registration.begin(result)) {
            discardPhoto(result.photo)
            mutableState.value = MyAttendanceUiState.NoWorkplace(CONTEXT_CHANGED)
        }
        return result
    }
    /**
     * Cancels camera and timeout jobs and deletes any photo held by the camera state.
     */
    private fun cancelCamera() {
        pendingCamera = null; cameraJob?.cancel(); cameraJob = null; captureTimeout?.cancel(); captureTimeout = null
        mutableCamera.value?.photo?.let(::discardPhoto); mutableCamera.value = null
    }
    /**
     * Only a prompt, reading or validation in progress is interrupted; gpsRequest is kept, so
     * retryLocation can restart. The failure is not reportable.
     */
    fun pauseAttendance() {
        val state = mutableGps.value
        if ((state == AttendanceGpsState.Reading || state == AttendanceGpsState.Validating) ||
            (state is AttendanceGpsState.RequestPermission)
        ) {
            gpsJob?.cancel()
            mutableGps.value = AttendanceGpsState.Failed(
                problem = AttendanceGpsProblem.Unavailable,
                message = "La verificación de ubicación se interrumpió. Puedes reintentarla.",
            )
        }
    }
    private fun abandonEvidence() { dismissLocation(); cancelCamera() }
    /**
     * The photo is invalidated at once; deletion runs on the IO dispatcher. With NonCancellable as
     * its job the launch is not a child of viewModelScope, so deletion still runs after that scope
     * is cancelled. Delete errors are ignored.
     */
    internal fun discardPhoto(photo: AttendancePhoto) {
        photo.invalidate()
        viewModelScope.launch(NonCancellable + Dispatchers.IO) {
            try { photo.delete() } catch (exception: CancellationException) { throw exception } catch (_: Exception) {}
        }
    }
    /**
     * The approval belongs to this view model only while actor, workplace and live context all
     * match what it was issued for and no unavailable message is set.
     */
    internal fun ownsRegistrationScope(approval: AttendanceCameraStart): Boolean =
        actor == approval.actorPublicId && workplace === approval.context &&
            currentContext() === approval.context && unavailableMessage == null
    /**
     * Adds a check that the screen's next action still equals the approved mark.
     */
    private fun ownsApproval(approval: AttendanceCameraStart): Boolean {
        val action = (mutableState.value as? MyAttendanceUiState.Content)?.day?.nextAction
        return ownsRegistrationScope(approval) && action == approval.mark
    }
    /**
     * Has a side effect: a matching session whose approval no longer holds abandons GPS and camera
     * evidence and shows NoWorkplace before returning false.
     */
    private fun cameraMatches(sessionId: Long): Boolean {
        val session = mutableCamera.value?.session ?: return false
        if (session.id != sessionId) return false
        if (!ownsApproval(session.approval)) {
            abandonEvidence()
            mutableState.value = MyAttendanceUiState.NoWorkplace(CONTEXT_CHANGED)
            return false
        }
        return true
    }
    /**
     * A mismatched request is simply rejected. A swapped live context also triggers
     * gpsContextChanged, so a false result may already have changed both states.
     */
    internal fun gpsContextMatches(request: GpsRequest): Boolean {
        if (gpsRequest !== request || actor != request.actor || workplace !== request.context) return false
        if (currentContext() !== request.context) { gpsContextChanged(); return false }
        val current = (mutableState.value as? MyAttendanceUiState.Content)?.day?.nextAction
        return current == request.mark
    }
    /**
     * dismissLocation resets GPS to Hidden first, so the UpdateContext failure set afterwards is
     * the state that remains.
     */
    private fun gpsContextChanged() {
        dismissLocation(); mutableState.value = MyAttendanceUiState.NoWorkplace(CONTEXT_CHANGED)
        mutableGps.value = AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.ContextChanged,
            message = CONTEXT_CHANGED,
            action = AttendanceGpsAction.UpdateContext,
        )
    }
    /**
     * Maps each local location failure reason to its own message; most point to settings, and all
     * are reportable.
     */
    private fun AttendanceLocationFailure.toGpsState() = when (reason) {
        AttendanceLocationFailureReason.PermissionDenied -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.PermissionDenied,
            message = "El permiso de ubicación ya no está disponible. Revísalo en los ajustes.",
            canReport = true,
            settings = AttendanceGpsSettings.AppPermissions,
        )
        AttendanceLocationFailureReason.Approximate -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Approximate,
            message = "Necesitamos permiso de ubicación precisa para obtener una lectura GPS.",
            canReport = true,
            settings = AttendanceGpsSettings.AppPermissions,
        )
        AttendanceLocationFailureReason.Disabled -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Disabled,
            message = "Activa la ubicación GPS del dispositivo y vuelve a intentarlo.",
            canReport = true,
            settings = AttendanceGpsSettings.LocationServices,
        )
        AttendanceLocationFailureReason.Timeout -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Timeout,
            message = "La lectura GPS tardó demasiado. Acércate a un lugar con mejor señal y reintenta.",
            canReport = true,
        )
        AttendanceLocationFailureReason.Inaccurate -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Inaccurate,
            message = "La lectura no incluye coordenadas o precisión válidas. Obtén una nueva ubicación.",
            canReport = true,
        )
        AttendanceLocationFailureReason.Stale -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Stale,
            message = "La ubicación recibida no es reciente. Vuelve a obtenerla.",
            canReport = true,
        )
        AttendanceLocationFailureReason.Unavailable -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Unavailable,
            message = "El dispositivo no pudo obtener una ubicación GPS. Reintenta cuando haya señal.",
            canReport = true,
        )
    }
    /**
     * Connection is checked before any code. For the accuracy messages, 23.46 m becomes "Precisión
     * reportada: 23.5 m. ", formatted in the default locale; a null accuracy leaves the prefix
     * empty. Unknown codes fall back to a server failure.
     */
    private fun AttendanceFailure.toGpsState(accuracyMeters: Double?) = when {
        reason == AttendanceFailureReason.Connection -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Connectivity,
            message = "No pudimos conectar con NOVAPLAN para verificar tu ubicación. Revisa tu conexión.",
        )
        code == "PERIMETER_NOT_CONFIGURED" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.NotConfigured,
            message = "La sede no tiene un perímetro geográfico aprobado para asistencia.",
            action = AttendanceGpsAction.Close,
            canReport = true,
        )
        code == "WORKDAY_REVIEW_REQUIRED" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.WorkdayChanged,
            message = "Las marcaciones existentes requieren revisión antes de continuar.",
            action = AttendanceGpsAction.RefreshWorkday,
            canReport = true,
        )
        code in setOf("UNEXPECTED_MARK", "WORKDAY_UNAVAILABLE", "WORKDAY_CHANGED", "WORKDAY_COMPLETE") -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.WorkdayChanged,
            message = "La jornada cambió o requiere revisión. Actualízala antes de marcar.",
            action = AttendanceGpsAction.RefreshWorkday,
        )
        code == "OUTSIDE_LOCATION" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Outside,
            message = "La ubicación reportada está fuera del perímetro autorizado de la sede.",
            canReport = true,
        )
        code == "MARK_INTERVAL_REQUIRED" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.MarkInterval,
            message = "Puedes registrar el siguiente estado cuando termine el intervalo configurado.",
            action = AttendanceGpsAction.Close,
        )
        code == "LOCATION_INVALID" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Inaccurate,
            message = "La ubicación reportada no es válida. Obtén una nueva lectura.",
            canReport = true,
        )
        code == "LOCATION_STALE" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Stale,
            message = "La lectura GPS venció. Vuelve a obtener tu ubicación para verificarla con la sede.",
            canReport = true,
        )
        code == "LOCATION_FROM_FUTURE" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Stale,
            message = "La hora de la lectura GPS está adelantada respecto al servidor. Revisa la hora automática del dispositivo y solicita verificar la del servidor.",
            canReport = true,
        )
        code == "LOCATION_UNCERTAIN" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Uncertain,
            message = accuracyMeters?.let { "Precisión reportada: %.1f m. ".format(it) }.orEmpty() +
                "El margen de la lectura cruza el límite de la sede. Reintenta desde un punto interior con mejor señal.",
            canReport = true,
        )
        code == "LOCATION_INACCURATE" -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Inaccurate,
            message = accuracyMeters?.let { "Precisión reportada: %.1f m. ".format(it) }.orEmpty() +
                "Acércate a una ventana dentro de la sede y reintenta para mejorar la señal.",
            canReport = true,
        )
        else -> AttendanceGpsState.Failed(
            problem = AttendanceGpsProblem.Server,
            message = "NOVAPLAN no pudo completar la verificación. Inténtalo nuevamente.",
        )
    }
    /**
     * WorkdayUnavailable becomes NoWorkday with the site name, which is the only state from which
     * startWorkday will prepare one.
     */
    private fun AttendanceFailure.toUiState(siteName: String): MyAttendanceUiState = when (reason) {
        AttendanceFailureReason.ContextRequired,
        AttendanceFailureReason.ContextChanged,
        -> MyAttendanceUiState.NoWorkplace(CONTEXT_CHANGED)
        AttendanceFailureReason.UnsupportedRole -> MyAttendanceUiState.Forbidden(
                "Tu experiencia actual no admite consultas de asistencia laboral."
            )
        AttendanceFailureReason.Forbidden -> MyAttendanceUiState.Forbidden("No tienes permiso para consultar tu asistencia en este contexto.")
        AttendanceFailureReason.WorkdayUnavailable -> MyAttendanceUiState.NoWorkday(null, siteName)
        AttendanceFailureReason.Connection -> MyAttendanceUiState.Error("No pudimos conectar. Revisa tu conexión e inténtalo nuevamente.")
        else -> MyAttendanceUiState.Error(
            if (code == "CURRENT_WORKDAY_AMBIGUOUS")
                "Hay varias jornadas vigentes. Solicita una revisión antes de continuar."
            else "No pudimos consultar tu jornada. Inténtalo nuevamente."
        )
    }

    /**
     * Compared by identity in gpsContextMatches, so only the instance stored in gpsRequest counts
     * as current.
     */
    internal class GpsRequest(
        val id: Long,
        val mark: MyAttendanceMarkStart,
        val actor: String,
        val context: ResolvedWorkspaceContext,
    )

    /**
     * Builds the view model from the same dependencies its constructor takes.
     */
    class Factory internal constructor(
        private val repository: AttendanceRepository,
        private val currentContext: () -> ResolvedWorkspaceContext?,
        private val readLocation: suspend (Boolean) -> ReportedAttendanceLocation,
        private val prepareLocation: suspend () -> Unit,
        private val photos: AttendancePhotoProcessor,
        private val store: AttendancePrivateStore,
        private val application: Context,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Fails for any requested class that this view model cannot be assigned to.
            require(modelClass.isAssignableFrom(MyAttendanceViewModel::class.java))
            return MyAttendanceViewModel(
                repository,
                currentContext,
                readLocation,
                prepareLocation,
                photos,
                store,
                application,
            ) as T
        }
    }

    /**
     * CONTEXT_CHANGED is the shared message for every lost or swapped workplace context.
     */
    private companion object {
        const val CONTEXT_CHANGED = "No hay una sede laboral validada. Actualiza tu contexto para continuar."
    }
}
