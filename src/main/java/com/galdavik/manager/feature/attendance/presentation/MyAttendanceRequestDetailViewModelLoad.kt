/*
 * Loads one request's detail, either a correction or an absence, and publishes it only while the
 * load is still current. After every suspension it checks for cancellation and calls isOwned,
 * which compares the captured revision, context and actor with the view model's generation,
 * context, actor and screen visibility. An absence load also reads the recovery manifest and
 * passes the new state through withPending. Repository failures become session-lost, forbidden,
 * no-workplace or inline-error states.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Callers pass the generation, context and actor captured when the load started, so a later
 * mismatch means a newer load or a context change now owns the state.
 */
internal suspend fun MyAttendanceRequestDetailViewModel.loadDetail(
    selected: RequestDetailTarget,
    expected: ResolvedWorkspaceContext?,
    revision: Long,
    expectedActor: String?,
) {
    var recoveryManifest: AbsenceRecoveryStore.Manifest? = null
    try {
        if (selected.correction) {
            val detail = repository.ownCorrection(selected.publicId)
            currentCoroutineContext().ensureActive()
            // A correction is written only if the load is still owned and the current context is
            // the same instance as expected.
            if (isOwned(revision, expected, expectedActor) &&
                currentContext() === expected
            ) {
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    correction = detail,
                )
            }
            return
        }
        val detail = repository.ownAbsence(selected.publicId)
        currentCoroutineContext().ensureActive()
        if (!isOwned(revision, expected, expectedActor) ||
            currentContext() !== expected
        ) {
            return
        }
        // A recovery manifest that cannot be read is treated as absent.
        try {
            recoveryManifest = withContext(Dispatchers.IO) { store.peek(expectedActor) }
        } catch (ioFailure: Exception) {
            recoveryManifest = null
        }
        // Ownership is checked again because the peek suspends and can outlast a screen or actor
        // change.
        currentCoroutineContext().ensureActive()
        if (!isOwned(revision, expected, expectedActor)) {
            return
        }
        // The manifest is assigned only after the last ownership check, so a stale load never
        // replaces the view model's manifest.
        manifest = recoveryManifest
        val recoveryState = mutableState.value.copy(
            loading = false,
            absence = detail,
        )
        mutableState.value = withPending(recoveryState, selected.publicId)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: AttendanceFailure) {
        currentCoroutineContext().ensureActive()
        if (!isOwned(revision, expected, expectedActor)) {
            return
        }
        val sessionLost = failure.reason == AttendanceFailureReason.SessionLost
        val contextChanged = failure.reason == AttendanceFailureReason.ContextChanged ||
            failure.reason == AttendanceFailureReason.ContextRequired
        // Session loss wins whatever the context. For example, NotFound with an unchanged context
        // keeps the current state and only sets error, while ContextRequired always yields the
        // no-workplace state.
        mutableState.value = when {
            // This builds a fresh state instead of copying, so any loaded detail is dropped.
            sessionLost -> MyAttendanceRequestDetailState(
                access = MyRequestsAccess.SessionLost,
                message = "Tu sesión expiró.",
                loading = false,
            )
            currentContext() === expected && !contextChanged -> when (failure.reason) {
                AttendanceFailureReason.Forbidden,
                AttendanceFailureReason.UnsupportedRole,
                -> MyAttendanceRequestDetailState(
                    access = MyRequestsAccess.Forbidden,
                    message = "Tu contexto no tiene permiso para consultar esta solicitud.",
                    loading = false,
                )
                else -> mutableState.value.copy(
                    loading = false,
                    error = when (failure.reason) {
                        AttendanceFailureReason.NotFound ->
                            "La solicitud ya no está disponible."
                        AttendanceFailureReason.Connection ->
                            "No pudimos conectar. Revisa la conexión y reintenta."
                        else -> "No pudimos consultar la solicitud. " +
                            "Inténtalo nuevamente."
                    },
                )
            }
            else -> MyAttendanceRequestDetailState(
                access = MyRequestsAccess.NoWorkplace,
                message = "El contexto cambió. Actualiza tu espacio de trabajo.",
                loading = false,
            )
        }
    } catch (unexpected: Exception) {
        // The ownership check keeps a failure from an outdated load from overwriting newer state.
        currentCoroutineContext().ensureActive()
        if (isOwned(revision, expected, expectedActor)) {
            mutableState.value = mutableState.value.copy(
                loading = false,
                error = "No pudimos interpretar la solicitud.",
            )
        }
    }
}

// True while this load still belongs to the current generation, context, actor and visible screen.
private fun MyAttendanceRequestDetailViewModel.isOwned(
    revision: Long,
    context: ResolvedWorkspaceContext?,
    actor: String?,
): Boolean = generation == revision && this.context === context &&
    actor == this.actor && screenVisible
