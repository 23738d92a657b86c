/*
 * Drives a screen where the user picks a recorded workday, a mark type, a time and a reason, then
 * submits an attendance correction. start stores the actor, context, notice and initial date, then
 * either loads recent workdays or shows a no-workplace state. Every form edit and async result
 * goes through one StateFlow. Coroutines capture the generation counter plus the context and
 * actor. Their results are dropped unless isOwned still matches, and clear or block bump the
 * generation to invalidate them. A prepared operation survives failures with an unknown outcome,
 * so a retry of the same request reuses it.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionRequest
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.repository.AttendanceCorrectionOperation
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import com.galdavik.manager.feature.attendance.data.repository.AttendanceHistoryQuery
import com.galdavik.manager.feature.attendance.data.repository.AttendanceRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * currentContext is read when a load finishes and when a failure is handled. It is compared by
 * reference with the context given to start, so any different instance counts as a context change.
 */
class AttendanceCorrectionViewModel internal constructor(
    private val repository: AttendanceRepository,
    private val currentContext: () -> ResolvedWorkspaceContext?,
) : ViewModel() {
    private val mutableState = MutableStateFlow(AttendanceCorrectionState())
    val state = mutableState.asStateFlow()
    private var actor: String? = null
    private var context: ResolvedWorkspaceContext? = null
    /**
     * Incremented by clear and block. Each load or submission captures it, and isOwned rejects the
     * result once it has moved on.
     */
    private var generation = 0L
    private var load: Job? = null
    private var submission: Job? = null
    /**
     * The last prepared correction. submit reuses it only when the new request equals its request.
     * It is dropped on success and on failures whose outcome is known.
     */
    private var operation: AttendanceCorrectionOperation? = null
    private var notice: String? = null
    private var initialDate: LocalDate? = null
    /**
     * Set by start and reset by clear. isOwned requires it to be true, so results that arrive
     * after clear are ignored.
     */
    internal var screenVisible = false
        private set

    fun start(
        actor: String,
        context: ResolvedWorkspaceContext?,
        notice: String?,
        initialDate: LocalDate?,
    ) {
        screenVisible = true
        // A repeated start with the same actor, the same context instance and the same notice
        // keeps the current state. A null initialDate matches any stored date, so a call without a
        // date never forces a reload.
        if (this.actor == actor && this.context === context && this.notice == notice && (initialDate == null || this.initialDate == initialDate)) {
            return
        }
        // clear resets screenVisible to false, which is why it is set again right after.
        clear()
        screenVisible = true
        this.actor = actor
        this.context = context
        this.notice = notice
        this.initialDate = initialDate
        // Only a resolved context with scope LOCATION and no notice reaches the ready form.
        // Anything else shows the notice, or the default message when the notice is null.
        if (context?.resolved == true && context.scope == "LOCATION" && notice == null) {
            mutableState.value = AttendanceCorrectionState(
                access = AttendanceCorrectionAccess.Ready,
                siteName = context.agency.name,
            )
            loadWorkdays()
        } else {
            mutableState.value = AttendanceCorrectionState(
                access = AttendanceCorrectionAccess.NoWorkplace,
                message = notice ?: "Sin sede o jornada asignada.",
            )
        }
    }

    fun clear() {
        // Cancellation alone may not stop code already past a suspension point. The bumped
        // generation makes isOwned fail for it.
        generation += 1
        load?.cancel()
        submission?.cancel()
        load = null
        submission = null
        operation = null
        actor = null
        context = null
        initialDate = null
        notice = null
        screenVisible = false
        mutableState.value = AttendanceCorrectionState()
    }

    override fun onCleared() { clear() }

    fun retryWorkdays() = loadWorkdays()

    fun selectWorkday(id: UUID) = edit { it.copy(selectedWorkday = id, nextDay = false) }

    fun selectType(type: AttendanceMarkType) = edit { it.copy(type = type) }

    fun updateTime(value: String) = edit { it.copy(time = maskCorrectionTime(value)) }

    fun toggleNextDay() = edit { it.copy(nextDay = !it.nextDay) }

    fun updateReason(value: String) = edit { it.copy(reason = value.take(CORRECTION_REASON_MAX)) }

    fun dismissError() { mutableState.value = mutableState.value.copy(submissionError = null) }

    private fun edit(transform: (AttendanceCorrectionState) -> AttendanceCorrectionState) {
        val current = mutableState.value
        // Edits are ignored while a submission runs or after one succeeded. Any accepted edit also
        // clears the previous submission error.
        if (current.submitting || current.submitted != null) return
        mutableState.value = transform(current).copy(submissionError = null)
    }

    private fun loadWorkdays() {
        val owner = context ?: return
        val actorId = actor ?: return
        val revision = generation
        load?.cancel()
        mutableState.value = mutableState.value.copy(loadingWorkdays = true, workdaysError = null)
        load = viewModelScope.launch {
            try {
                val today = LocalDate.now()
                val preferred = initialDate
                // The window starts WINDOW_DAYS back, or earlier if the initial date is older, and
                // is then clamped to 365 days. An initial date 10 days back gives today minus 30.
                // One 400 days back gives today minus 365. min() cannot fail here because the list
                // always holds today minus 30.
                val desiredFrom = listOfNotNull(today.minusDays(WINDOW_DAYS), preferred).min()
                val from = maxOf(desiredFrom, today.minusDays(365))
                // Only the first page of PAGE_SIZE items is fetched, so older workdays in the
                // window may be missing.
                val response = repository.history(AttendanceHistoryQuery(page = 0, size = PAGE_SIZE, from = from, to = today))
                ensureActive()
                if (!isOwned(revision, owner, actorId)) return@launch
                // This is thrown inside the try, so it reaches the AttendanceFailure catch. There
                // fail blocks the screen as NoWorkplace.
                if (currentContext() !== owner) throw AttendanceFailure(AttendanceFailureReason.ContextChanged)
                // A null items list makes checkNotNull throw, which ends in the generic catch with
                // the interpretation error.
                val workdays = checkNotNull(response.items).map { it.toRecordedDay() }.sortedByDescending { it.date }
                // Prefer the workday whose date equals the initial date, otherwise the newest one.
                val preselected = preferred?.let { target -> workdays.firstOrNull { it.date == target } } ?: workdays.firstOrNull()
                val current = mutableState.value
                // A selection the user already made is kept if that workday is still in the
                // reloaded list.
                mutableState.value = current.copy(
                    loadingWorkdays = false,
                    workdays = workdays,
                    selectedWorkday = current.selectedWorkday?.takeIf { id -> workdays.any { it.publicId == id } }
                        ?: preselected?.publicId,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends quietly instead of reporting an
                // error.
                throw error
            } catch (error: AttendanceFailure) {
                // Confirms the job is still active before any state is written from the catch.
                coroutineContext.ensureActive()
                if (!isOwned(revision, owner, actorId)) return@launch
                fail(error, owner) {
                    val message = if (error.reason == AttendanceFailureReason.Connection) "No pudimos conectar. Revisa la conexión y reintenta." else "No pudimos consultar tus jornadas. Inténtalo nuevamente."
                    it.copy(loadingWorkdays = false, workdaysError = message)
                }
            } catch (_: Exception) {
                coroutineContext.ensureActive()
                if (isOwned(revision, owner, actorId)) {
                    mutableState.value = mutableState.value.copy(loadingWorkdays = false, workdaysError = "No pudimos interpretar tus jornadas.")
                }
            }
        }
    }

    fun submit() {
        val current = mutableState.value
        val day = current.selectedDay
        val type = current.type
        val time = current.parsedTime
        val owner = context
        val actorId = actor
        if (!current.canSubmit || day == null || type == null || time == null || owner == null || actorId == null) return
        // The next-day flag only counts for overnight workdays. Date D, nextDay on, an overnight
        // day and time 01:30 give D+1 at 01:30:00 in ISO_LOCAL format.
        val requestedAt = day.date.plusDays(if (current.nextDay && day.overnight) 1L else 0L)
            .atTime(time)
            .format(ISO_LOCAL)
        val request = AttendanceCorrectionRequest(day.publicId, type, requestedAt, current.reason.trim())
        val prepared = try {
            // An identical request reuses the kept operation, so a retry after an unknown outcome
            // resends the same prepared correction. A preparation failure is reported at once, and
            // submitting is never set.
            operation?.takeIf { it.request == request } ?: repository.prepareCorrection(request)
        } catch (error: AttendanceFailure) {
            fail(error, owner) { it.copy(submissionError = error.message()) }
            return
        }
        operation = prepared
        val revision = generation
        // The state is built from the snapshot taken at entry, which is the one canSubmit was
        // checked against.
        mutableState.value = current.copy(submitting = true, submissionError = null)
        submission = viewModelScope.launch {
            try {
                val response = repository.submitCorrection(prepared)
                ensureActive()
                if (!isOwned(revision, owner, actorId)) return@launch
                operation = null
                mutableState.value = mutableState.value.copy(submitting = false, submitted = response)
            } catch (error: CancellationException) {
                throw error
            } catch (error: AttendanceFailure) {
                coroutineContext.ensureActive()
                if (!isOwned(revision, owner, actorId)) return@launch
                // The operation is kept only when the server may have applied it. Then the retry
                // message promises no duplicate, and submit reuses the operation.
                if (!error.outcomeUnknown) operation = null
                fail(error, owner) { it.copy(submitting = false, submissionError = error.message()) }
            } catch (_: Exception) {
                coroutineContext.ensureActive()
                if (isOwned(revision, owner, actorId)) {
                    mutableState.value = mutableState.value.copy(
                        submitting = false,
                        submissionError = "No pudimos interpretar la respuesta. Verifica tus solicitudes antes de reintentar.",
                    )
                }
            }
        }
    }

    /**
     * SessionLost always blocks. Otherwise, a context mismatch, ContextChanged or ContextRequired
     * blocks as NoWorkplace, and UnsupportedRole blocks as Forbidden. Only the remaining reasons
     * apply transform and leave the form usable.
     */
    private fun fail(error: AttendanceFailure, owner: ResolvedWorkspaceContext, transform: (AttendanceCorrectionState) -> AttendanceCorrectionState) {
        when (error.reason) {
            AttendanceFailureReason.SessionLost -> block(AttendanceCorrectionAccess.SessionLost, "Tu sesión expiró.")
            else -> when {
                currentContext() !== owner || error.reason == AttendanceFailureReason.ContextChanged || error.reason == AttendanceFailureReason.ContextRequired ->
                    block(AttendanceCorrectionAccess.NoWorkplace, "El contexto cambió. Actualiza tu espacio de trabajo.")
                error.reason == AttendanceFailureReason.UnsupportedRole ->
                    block(AttendanceCorrectionAccess.Forbidden, "Tu contexto no permite solicitar correcciones.")
                else -> mutableState.value = transform(mutableState.value)
            }
        }
    }

    /**
     * Unlike clear, block keeps actor, context and screenVisible. The generation bump still
     * discards pending results, and the new state hides the form behind the access message.
     */
    private fun block(access: AttendanceCorrectionAccess, message: String) {
        generation += 1
        load?.cancel()
        submission?.cancel()
        operation = null
        mutableState.value = AttendanceCorrectionState(access = access, message = message)
    }

    // A finished request only applies while the same session, actor and visible screen are still current.
    private fun isOwned(revision: Long, owner: ResolvedWorkspaceContext, actorId: String) =
        generation == revision && context === owner && actor == actorId && screenVisible

    /**
     * BusinessRule shows the backend text unless it is null or blank. Connection and unmatched
     * reasons pick their wording from outcomeUnknown.
     */
    private fun AttendanceFailure.message(): String = when (reason) {
        AttendanceFailureReason.Connection -> if (outcomeUnknown) "No pudimos confirmar el envío. Reintenta: no se duplicará la solicitud." else "No pudimos conectar. Revisa la conexión y reintenta."
        AttendanceFailureReason.InvalidRequest -> "Revisa la jornada, la marcación, la hora y el motivo."
        AttendanceFailureReason.BusinessRule -> backendMessage?.takeUnless { it.isBlank() } ?: "La solicitud no cumple las reglas de asistencia."
        AttendanceFailureReason.Forbidden -> "No tienes permiso para solicitar correcciones en este contexto."
        AttendanceFailureReason.WorkdayUnavailable, AttendanceFailureReason.NotFound -> "La jornada seleccionada ya no está disponible."
        AttendanceFailureReason.Conflict -> "Ya existe una solicitud para esta marcación o la jornada cambió. Revisa tus solicitudes."
        AttendanceFailureReason.RateLimited -> "Demasiados intentos. Espera un momento e inténtalo nuevamente."
        else -> if (outcomeUnknown) "No pudimos confirmar el envío. Reintenta: no se duplicará la solicitud." else "No pudimos enviar la solicitud. Inténtalo nuevamente."
    }

    class Factory internal constructor(
        private val repository: AttendanceRepository,
        private val currentContext: () -> ResolvedWorkspaceContext?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // require throws IllegalArgumentException when asked for an unrelated ViewModel class.
            // That makes the unchecked cast below hold for any accepted class.
            require(modelClass.isAssignableFrom(AttendanceCorrectionViewModel::class.java))
            return AttendanceCorrectionViewModel(repository, currentContext) as T
        }
    }

    private companion object {
        const val PAGE_SIZE = 50
        const val WINDOW_DAYS = 30L
        /**
         * Local date-time with seconds and no offset or zone, matching what submit sends as
         * requestedAt.
         */
        val ISO_LOCAL: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}
