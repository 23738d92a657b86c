/*
 * Loads the signed-in user's own attendance requests page by page for one screen, then fills in
 * each row with detail fetched separately and marks the row that has saved recovery documents
 * waiting. start records the actor, context and notice, then either shows a blocked state or
 * begins paging through loadNext. Each page load launches one enrich job per new row and then
 * refreshPending. Every coroutine captures generation, and usually the context reference, before
 * it suspends, and drops its result if clear, block or a new start has changed them since.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import com.galdavik.manager.feature.attendance.data.repository.AttendanceRepository
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestType
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class MyAttendanceRequestsViewModel internal constructor(
    private val repository: AttendanceRepository,
    private val currentContext: () -> ResolvedWorkspaceContext?,
    private val store: AbsenceRecoveryStore,
) : ViewModel() {
    /**
     * Every write replaces the whole state value, mostly through copy, so collectors always see a
     * consistent snapshot.
     */
    private val mutableState = MutableStateFlow(MyAttendanceRequestsState())
    val state: StateFlow<MyAttendanceRequestsState> = mutableState.asStateFlow()

    private var page: Job? = null
    /**
     * Entries are keyed by request publicId and are only removed in bulk by clear or block, not
     * when a job finishes.
     */
    private val details = linkedMapOf<UUID, Job>()
    /**
     * Caps detail lookups at three running at once; the other enrich jobs wait for a permit.
     */
    private val detailSlots = Semaphore(3)
    /**
     * Incremented by clear and block; in-flight coroutines compare it with their captured copy to
     * know whether they are stale.
     */
    private var generation = 0L
    private var actor: String? = null
    private var context: ResolvedWorkspaceContext? = null
    private var notice: String? = null
    /**
     * Part of the owned check, so a page that arrives after clear, which resets this to false, is
     * ignored.
     */
    internal var screenVisible = false
        private set

    fun start(actor: String, context: ResolvedWorkspaceContext?, notice: String?) {
        screenVisible = true
        // Context is compared by reference, so an equal but newly built context still counts as a
        // change and triggers a full reset.
        if (this.actor == actor && this.context === context && this.notice == notice) return
        clear()
        // Needed again because clear just set it to false.
        screenVisible = true
        this.actor = actor
        this.context = context
        this.notice = notice
        // Any notice blocks the list even when the context is valid, and its text replaces the
        // default message.
        if (
            context == null ||
            !context.resolved ||
            context.scope != "LOCATION" ||
            notice != null
        ) {
            mutableState.value = MyAttendanceRequestsState(
                access = MyRequestsAccess.NoWorkplace,
                message = notice ?: "Sin sede o jornada asignada.",
            )
            return
        }
        mutableState.value = MyAttendanceRequestsState(access = MyRequestsAccess.Ready)
        loadNext()
    }

    fun clear() {
        // Bumped before cancelling so that a coroutine which misses cancellation still fails its
        // generation check.
        generation++
        page?.cancel()
        details.values.forEach(Job::cancel)
        page = null
        details.clear()
        actor = null
        context = null
        notice = null
        screenVisible = false
        mutableState.value = MyAttendanceRequestsState()
    }

    override fun onCleared() = clear()

    fun loadMore() = loadNext()

    /**
     * A failing store read is treated as nothing saved, which resets every row's pending count to
     * 0. Only the row whose publicId string equals the saved absence gets the count, and only if
     * the saved workspace matches "companyPublicId:agencyPublicId" of the current context. For
     * example, two saved entries for row A give A a count of 2 and every other row 0.
     */
    fun refreshPending() {
        val expectedActor = actor ?: return
        val expected = context ?: return
        val revision = generation
        viewModelScope.launch {
            val saved = try {
                withContext(Dispatchers.IO) { store.peek(expectedActor) }
            } catch (_: Exception) {
                null
            }
            // The store read can outlast a clear or a context switch, so stale results are
            // discarded here.
            if (generation != revision || context !== expected) return@launch
            val absence = saved
                ?.takeIf { it.workspace == "${expected.company.publicId}:${expected.agency.publicId}" }
                ?.absence
            val count = saved?.entries?.size ?: 0
            mutableState.value = mutableState.value.copy(
                items = mutableState.value.items.map { item ->
                    item.copy(pendingDocuments = if (absence != null && item.publicId.toString() == absence) count else 0)
                },
            )
        }
    }

    private fun loadNext() {
        val current = mutableState.value
        // Prevents overlapping page loads and stops paging once complete or after access is
        // blocked.
        if (
            current.access != MyRequestsAccess.Ready ||
            current.loading ||
            current.complete
        ) return
        val expected = context ?: return
        val expectedActor = actor ?: return
        val revision = generation
        // loading is set before the launch so a second loadMore call returns immediately instead
        // of requesting the same page twice.
        mutableState.value = current.copy(loading = true, error = null)
        page = viewModelScope.launch {
            try {
                val response = repository.ownRequests(current.nextPage, PAGE_SIZE)
                coroutineContext.ensureActive()
                // A result for an older start, or one that arrives after clear, is dropped without
                // touching state.
                if (!owned(revision, expected, expectedActor)) return@launch
                // The live context changed since start; this is reported through the failure
                // handler below, which shows the NoWorkplace state.
                if (currentContext() !== expected) {
                    throw AttendanceFailure(AttendanceFailureReason.ContextChanged)
                }
                // A missing field or an unparseable date throws a non-AttendanceFailure exception,
                // which the last handler reports as an interpretation error.
                val totalPages = checkNotNull(response.totalPages)
                val mapped = checkNotNull(response.items).map { request ->
                    MyRequestItem(
                        type = checkNotNull(request.type),
                        publicId = checkNotNull(request.publicId),
                        from = LocalDate.parse(request.from),
                        to = LocalDate.parse(request.to),
                        state = checkNotNull(request.state),
                    )
                }
                // Rows already shown are skipped so overlapping pages cannot duplicate a request;
                // nextPage still advances by one.
                val currentIds = mutableState.value.items.map(MyRequestItem::publicId).toSet()
                val appended = mapped.filter { it.publicId !in currentIds }
                mutableState.value = mutableState.value.copy(
                    items = mutableState.value.items + appended,
                    totalPages = totalPages,
                    nextPage = current.nextPage + 1,
                    loading = false,
                )
                // Only newly appended rows are enriched, while refreshPending recomputes pending
                // counts across all rows.
                appended.forEach(::enrich)
                refreshPending()
            } catch (cancelled: CancellationException) {
                // Rethrown so the generic Exception handler below does not turn cancellation into
                // an error message.
                throw cancelled
            } catch (failure: AttendanceFailure) {
                coroutineContext.ensureActive()
                if (!owned(revision, expected, expectedActor)) return@launch
                // SessionLost wins regardless of context. Otherwise permission and generic errors
                // are shown only while the live context is still the one captured. Any
                // context-related reason, or a changed context, falls through to NoWorkplace.
                if (failure.reason == AttendanceFailureReason.SessionLost) {
                    block(MyRequestsAccess.SessionLost, "Tu sesión expiró.")
                } else if (
                    currentContext() === expected &&
                    failure.reason !in setOf(
                        AttendanceFailureReason.ContextChanged,
                        AttendanceFailureReason.ContextRequired,
                    )
                ) {
                    if (failure.reason in setOf(AttendanceFailureReason.Forbidden, AttendanceFailureReason.UnsupportedRole)) {
                        block(
                            MyRequestsAccess.Forbidden,
                            "Tu contexto no tiene permiso para consultar tus solicitudes.",
                        )
                    } else {
                        // Items and nextPage are kept and loading is cleared, so a later loadMore
                        // retries the same page.
                        mutableState.value = mutableState.value.copy(
                            loading = false,
                            error = if (failure.reason == AttendanceFailureReason.Connection) {
                                "No pudimos conectar. Revisa la conexión y reintenta."
                            } else {
                                "No pudimos consultar tus solicitudes. Inténtalo nuevamente."
                            },
                        )
                    }
                } else {
                    block(MyRequestsAccess.NoWorkplace, "El contexto cambió. Actualiza tu espacio de trabajo.")
                }
            } catch (_: Exception) {
                coroutineContext.ensureActive()
                if (!owned(revision, expected, expectedActor)) return@launch
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    error = "No pudimos interpretar tus solicitudes.",
                )
            }
        }
    }

    /**
     * All four must hold: same generation, same context reference, same actor, and the screen
     * still shown.
     */
    private fun owned(
        revision: Long,
        expected: ResolvedWorkspaceContext,
        expectedActor: String,
    ): Boolean = generation == revision &&
        context === expected &&
        actor == expectedActor &&
        screenVisible

    /**
     * Each failure is isolated to its own row, and the result is written as a detail line plus a
     * note.
     */
    private fun enrich(item: MyRequestItem) {
        val revision = generation
        val expected = context
        details[item.publicId] = viewModelScope.launch {
            try {
                detailSlots.withPermit {
                    coroutineContext.ensureActive()
                    // Checked after acquiring the permit because waiting for a slot can span a
                    // clear or a block.
                    if (generation != revision || context !== expected) return@launch
                    val result = when (item.type) {
                        AttendanceRequestType.MARK_CORRECTION -> {
                            val detail = repository.ownCorrection(item.publicId)
                            val time = LocalDateTime.parse(checkNotNull(detail.requestedLocalAt))
                                .format(TIME)
                            "${AttendanceVisuals.label(checkNotNull(detail.type))} • " +
                                "${item.from.format(DATE)} • $time" to detail.reason
                        }
                        AttendanceRequestType.ABSENCE_JUSTIFICATION -> {
                            val detail = repository.ownAbsence(item.publicId)
                            // A multi-day absence shows "from al to"; a single day shows one date.
                            val period = if (item.to != item.from) {
                                "${item.from.format(DATE)} al " +
                                    item.to.format(DATE)
                            } else {
                                item.from.format(DATE)
                            }
                            "${detail.reason} • $period" to detail.explanation
                        }
                    }
                    coroutineContext.ensureActive()
                    // Checked again because the request itself may have outlived this generation.
                    if (generation != revision || context !== expected) return@launch
                    mutableState.value = mutableState.value.copy(
                        items = mutableState.value.items.map { current ->
                            if (current.publicId == item.publicId) {
                                current.copy(detail = result.first, note = result.second)
                            } else {
                                current
                            }
                        },
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A failed detail lookup leaves the row with its summary only.
            }
        }
    }

    /**
     * Called from inside the page coroutine, so that job is left to finish rather than being
     * cancelled. Replacing the whole state drops all rows, and the non-Ready access stops further
     * paging until start runs with new values.
     */
    private fun block(access: MyRequestsAccess, message: String) {
        generation++
        details.values.forEach(Job::cancel)
        details.clear()
        mutableState.value = MyAttendanceRequestsState(access = access, message = message)
    }

    class Factory internal constructor(
        private val repository: AttendanceRepository,
        private val currentContext: () -> ResolvedWorkspaceContext?,
        private val store: AbsenceRecoveryStore,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class makes require throw IllegalArgumentException.
            require(modelClass.isAssignableFrom(MyAttendanceRequestsViewModel::class.java))
            return MyAttendanceRequestsViewModel(repository, currentContext, store) as T
        }
    }

    private companion object {
        /**
         * Requested page size; each successful load advances nextPage by exactly one page.
         */
        const val PAGE_SIZE = 20
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", attendanceMarksLocale)
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", attendanceMarksLocale)
    }
}
