/*
 * Drives a screen that lists the signed-in actor's attendance marks by week, month or year,
 * loading them month by month from the repository. start() checks the workspace context and either
 * shows a no-workplace state or a Ready state. Each selection goes through change(), which cancels
 * queries in flight, trims cached months and calls ensureVisiblePeriod() to load the months now in
 * view. loadMonth() pages through the repository one request at a time and checks each page
 * against earlier ones. A generation counter and identity checks on context and actor drop results
 * that arrive after the screen moved on. clear() saves the view and date so a later start() with
 * the same actor and context can restore them.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import com.galdavik.manager.feature.attendance.data.repository.AttendanceHistoryQuery
import com.galdavik.manager.feature.attendance.data.repository.AttendanceRepository
import java.time.DateTimeException
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class MyAttendanceMarksViewModel internal constructor(
    private val repository: AttendanceRepository,
    private val currentContext: () -> ResolvedWorkspaceContext?,
) : ViewModel() {
    private val mutableState = MutableStateFlow(MyAttendanceMarksState())
    val state: StateFlow<MyAttendanceMarksState> = mutableState.asStateFlow()
    /**
     * At most one job per month; loadMonth() skips a month whose job is still active, and
     * cancelQueries() cancels and drops every entry.
     */
    private val jobs = mutableMapOf<YearMonth, Job>()
    /**
     * A single permit, so repository requests for different months run one after another, never at
     * the same time.
     */
    private val requestSlot = Semaphore(1)
    private var context: ResolvedWorkspaceContext? = null
    private var actor: String? = null
    private var notice: String? = null
    /**
     * Raised by every cancelQueries(); a request compares its captured value against it to learn
     * that it has been superseded.
     */
    private var generation = 0L
    /**
     * Checked by isRequestOwner() and monthBelongsToVisiblePeriod(), so a hidden screen neither
     * starts loads nor applies results.
     */
    internal var screenVisible = false
        private set
    /**
     * Written only by clear() while the state is Ready, and read by start() to restore the view
     * and date.
     */
    private var savedContext: ResolvedWorkspaceContext? = null
    private var savedActor: String? = null
    private var savedView: AttendanceMarksView? = null
    private var savedDate: LocalDate? = null

    fun start(actor: String, context: ResolvedWorkspaceContext?, notice: String?) {
        screenVisible = true
        // Calling again with the same actor, the same context object and the same notice leaves
        // state and loads untouched; only visibility is set again.
        if (this.actor != actor || this.context !== context || this.notice != notice) {
            clear()
            // clear() has just set visibility to false, so it is set back before any loading
            // starts.
            screenVisible = true
            this.actor = actor
            this.context = context
            this.notice = notice
            // A missing or unresolved context, a scope other than "LOCATION", or any notice each
            // end in NoWorkplace with no loading, and the notice text takes precedence as the
            // message.
            if (context == null || !context.resolved || context.scope != "LOCATION" || notice != null) {
                mutableState.value = MyAttendanceMarksState(
                    access = AttendanceMarksAccess.NoWorkplace,
                    message = notice ?: "Sin sede o jornada asignada.",
                )
                return
            }
            // Restores only when both actor and context object match what clear() saved; otherwise
            // the default view and date are used.
            val restored = savedActor == actor && savedContext === context
            val initial = MyAttendanceMarksState(
                access = AttendanceMarksAccess.Ready,
                siteName = context.agency.name,
            )
            mutableState.value = if (restored) {
                initial.copy(
                    view = savedView ?: initial.view,
                    selectedDate = savedDate ?: initial.selectedDate,
                )
            } else initial
            ensureVisiblePeriod()
        }
    }

    fun forgetPeriod() {
        // Ends a visible screen first, so its clear() cannot save the period again afterwards.
        clear()
        savedContext = null
        savedActor = null
        savedView = null
        savedDate = null
    }

    fun clear() {
        val current = mutableState.value
        if (actor != null && current.access == AttendanceMarksAccess.Ready) {
            savedContext = context
            savedActor = actor
            savedView = current.view
            savedDate = current.selectedDate
        }
        cancelQueries()
        actor = null
        context = null
        notice = null
        screenVisible = false
        mutableState.value = MyAttendanceMarksState()
    }

    override fun onCleared() = clear()

    fun selectView(view: AttendanceMarksView) {
        if (mutableState.value.view != view) {
            change(mutableState.value.copy(view = view))
        }
    }

    fun selectDate(date: LocalDate) {
        val current = mutableState.value
        if (current.selectedDate == date) return
        // A date inside the week or month whose data is already loaded only moves the selection;
        // anything else goes through change() and may start new loads.
        val sameLoadedVisibleWeek = current.view == AttendanceMarksView.Week &&
            date >= current.weekStart && date <= current.weekStart.plusDays(6)
        val sameLoadedVisibleMonth = current.view != AttendanceMarksView.Week &&
            YearMonth.from(date) == current.month
        if (sameLoadedVisibleWeek || sameLoadedVisibleMonth) {
            mutableState.value = current.copy(selectedDate = date)
        } else {
            change(current.copy(selectedDate = date))
        }
    }

    fun selectMonth(month: YearMonth) {
        // Clamps the day to the target month's length, so day 31 moving into a 30-day month
        // becomes day 30.
        val day = mutableState.value.selectedDate.dayOfMonth.coerceAtMost(month.lengthOfMonth())
        change(mutableState.value.copy(
            view = AttendanceMarksView.Month,
            selectedDate = month.atDay(day),
        ))
    }

    fun move(direction: Int) {
        // Only -1 and 1 are accepted; other steps are ignored.
        if (direction !in listOf(-1, 1)) return
        val current = mutableState.value
        val next = try {
            when (current.view) {
                AttendanceMarksView.Week -> current.selectedDate.plusWeeks(direction.toLong())
                AttendanceMarksView.Month -> current.selectedDate.plusMonths(direction.toLong())
                AttendanceMarksView.Year -> current.selectedDate.plusYears(direction.toLong())
            }
        } catch (_: DateTimeException) {
            return
        }
        change(current.copy(selectedDate = next))
    }

    fun ensureMonth(month: YearMonth) {
        val current = mutableState.value.months[month]
        // Loads only a month with no entry, or one that has never fetched a page and is neither
        // loading nor failed; a failed month waits for loadMore().
        if (current == null || current.nextPage == 0 && !current.loading && current.error == null) {
            loadMonth(month)
        }
    }

    /**
     * Retries or continues paging from the month's stored state; after an inconsistency the month
     * is reset, so paging starts again at page 0.
     */
    fun loadMore(month: YearMonth) = loadMonth(month)

    private fun change(next: MyAttendanceMarksState) {
        cancelQueries()
        val yearMonths = mutableSetOf(
            YearMonth.from(next.weekStart),
            YearMonth.from(next.weekStart.plusDays(6)),
        )
        // Keeps months from the selected year, plus in Week view the one or two months the week
        // covers even across a year boundary, and clears loading because cancelQueries() just
        // stopped those jobs.
        val months = next.months
            .filterKeys { it.year == next.selectedDate.year || next.view == AttendanceMarksView.Week && it in yearMonths }
            .mapValues { it.value.copy(loading = false) }
        mutableState.value = next.copy(months = months)
        ensureVisiblePeriod()
    }

    private fun ensureVisiblePeriod() {
        val current = mutableState.value
        when (current.view) {
            AttendanceMarksView.Week -> listOf(
                YearMonth.from(current.weekStart),
                YearMonth.from(current.weekStart.plusDays(6)),
            ).distinct().forEach(::ensureMonth)
            AttendanceMarksView.Month, AttendanceMarksView.Year -> ensureMonth(current.month)
        }
    }

    private fun cancelQueries() {
        generation += 1
        jobs.values.forEach(Job::cancel)
        jobs.clear()
    }

    private fun loadMonth(month: YearMonth) {
        if (!monthBelongsToVisiblePeriod(month)) return
        val existing = jobs[month]
        // An active job for the month means a request is already running or waiting for the
        // permit.
        if (existing?.isActive == true) return
        val current = mutableState.value.months[month] ?: AttendanceMarksMonth()
        if (current.complete) return
        val requestContext = context ?: return
        val requestActor = actor ?: return
        // Captured together with context and actor so that results can be matched to the screen
        // state that asked for them.
        val requestGeneration = generation
        // The month's state is captured before launch; a success appends the new page to this
        // captured state's days.
        updateMonth(month, current.copy(loading = true, error = null))
        jobs[month] = viewModelScope.launch {
            try {
                requestSlot.withPermit {
                    // Cancellation may have happened while waiting for the permit, so this is
                    // checked before sending.
                    coroutineContext.ensureActive()
                    if (!isRequestOwner(requestGeneration, requestContext, requestActor)) return@withPermit
                    if (currentContext() !== requestContext) throw AttendanceFailure(AttendanceFailureReason.ContextChanged)
                    val expectedPage = current.nextPage
                    val response = repository.history(AttendanceHistoryQuery(
                        page = expectedPage,
                        size = PAGE_SIZE,
                        from = month.atDay(1),
                        to = month.atEndOfMonth(),
                    ))
                    coroutineContext.ensureActive()
                    // The screen may have been cleared or moved on while the request was running,
                    // in which case the result is discarded without any state change.
                    if (!isRequestOwner(requestGeneration, requestContext, requestActor)) return@withPermit
                    if (currentContext() !== requestContext) throw AttendanceFailure(AttendanceFailureReason.ContextChanged)
                    // A missing items, totalPages or totalElements field throws
                    // IllegalStateException, which the generic catch below reports as an
                    // unreadable month.
                    val payload = checkNotNull(response.items).map { it.toRecordedDay() }
                    val totalPages = checkNotNull(response.totalPages)
                    val totalElements = checkNotNull(response.totalElements)
                    val nextPage = expectedPage + 1
                    val combined = current.days + payload
                    // Upper bound of pages a single month query may report.
                    val pagingImpossible = totalPages > 1001L
                    // More than 1001 reported pages stops the month with an error and keeps the
                    // days already loaded.
                    if (pagingImpossible) {
                        updateMonth(month, current.copy(
                            error = "Este mes supera el límite de páginas del contrato. La consulta no se puede completar.",
                        ))
                        return@withPermit
                    }
                    // The page must line up with the pages already loaded for this month.
                    val inconsistent = response.page != expectedPage ||
                        response.size != PAGE_SIZE ||
                        payload.size > PAGE_SIZE ||
                        totalPages != (totalElements + PAGE_SIZE - 1L) / PAGE_SIZE ||
                        current.totalPages != null &&
                        (current.totalPages != totalPages || current.totalElements != totalElements) ||
                        combined.map { it.publicId }.distinct().size != combined.size ||
                        payload.any { YearMonth.from(it.date) != month } ||
                        nextPage.toLong() < totalPages && payload.isEmpty() ||
                        nextPage.toLong() >= totalPages && combined.size.toLong() != totalElements
                    // With 120 elements and PAGE_SIZE 50, totalPages must be (120 + 49) / 50 = 3;
                    // the same pass also rejects changed totals, repeated publicIds, days outside
                    // the month, an empty page before the last one, and a last-page day count that
                    // differs from totalElements.
                    if (inconsistent) {
                        updateMonth(month, AttendanceMarksMonth(
                            error = "El periodo cambió durante la consulta. Reintenta para cargarlo completo.",
                        ))
                    } else {
                        // With zero elements totalPages must be 0, so the first page already marks
                        // the month complete.
                        updateMonth(month, AttendanceMarksMonth(
                            days = combined,
                            nextPage = nextPage,
                            totalPages = totalPages,
                            totalElements = totalElements,
                            complete = nextPage.toLong() >= totalPages,
                        ))
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported as a failure.
                throw error
            } catch (failure: AttendanceFailure) {
                // A cancelled job stops here instead of writing an error.
                coroutineContext.ensureActive()
                if (isRequestOwner(requestGeneration, requestContext, requestActor)) {
                    // The three blocking branches call block() and leave the launch before
                    // updateMonth runs, so for them only block() changes the state.
                    updateMonth(month, current.copy(
                        error = if (failure.reason == AttendanceFailureReason.SessionLost) {
                            block(AttendanceMarksAccess.SessionLost, "Tu sesión expiró.")
                            return@launch
                        } else if (currentContext() !== requestContext || failure.reason in setOf(
                                AttendanceFailureReason.ContextChanged,
                                AttendanceFailureReason.ContextRequired,
                            )) {
                            block(
                                AttendanceMarksAccess.NoWorkplace,
                                "El contexto cambió. Actualiza tu espacio de trabajo.",
                            )
                            return@launch
                        } else if (failure.reason in setOf(
                                AttendanceFailureReason.Forbidden,
                                AttendanceFailureReason.UnsupportedRole,
                            )) {
                            block(
                                AttendanceMarksAccess.Forbidden,
                                "Tu contexto no tiene permiso para consultar estas marcaciones.",
                            )
                            return@launch
                        } else if (failure.reason == AttendanceFailureReason.Connection) {
                            "No pudimos conectar. Revisa la conexión y reintenta."
                        } else {
                            "No pudimos consultar este mes. Inténtalo nuevamente."
                        },
                    ))
                }
            } catch (_: Exception) {
                // Catches parsing and contract errors, including the checkNotNull failures above.
                coroutineContext.ensureActive()
                if (isRequestOwner(requestGeneration, requestContext, requestActor)) {
                    if (currentContext() !== requestContext) {
                        block(
                            AttendanceMarksAccess.NoWorkplace,
                            "El contexto cambió. Actualiza tu espacio de trabajo.",
                        )
                    } else {
                        updateMonth(month, current.copy(
                            error = "No pudimos interpretar las marcaciones de este mes.",
                        ))
                    }
                }
            }
        }
    }

    private fun monthBelongsToVisiblePeriod(month: YearMonth): Boolean {
        val current = mutableState.value
        // A screen that is hidden or not Ready loads nothing.
        if (!screenVisible || current.access != AttendanceMarksAccess.Ready) return false
        return when (current.view) {
            AttendanceMarksView.Year -> month.year == current.selectedDate.year
            AttendanceMarksView.Month -> month == current.month
            AttendanceMarksView.Week -> month in setOf(
                YearMonth.from(current.weekStart),
                YearMonth.from(current.weekStart.plusDays(6)),
            )
        }
    }

    /**
     * All four must still match after a suspension for a result or error to be applied.
     */
    private fun isRequestOwner(
        requestGeneration: Long,
        requestContext: ResolvedWorkspaceContext,
        requestActor: String,
    ) = generation == requestGeneration && context === requestContext && actor == requestActor && screenVisible

    private fun updateMonth(month: YearMonth, value: AttendanceMarksMonth) {
        // Replaces only this month's entry and keeps the rest of the map.
        mutableState.value = mutableState.value.copy(months = mutableState.value.months + (month to value))
    }

    private fun block(access: AttendanceMarksAccess, message: String) {
        cancelQueries()
        // Cancels every load and empties the months; since access is no longer Ready,
        // monthBelongsToVisiblePeriod() refuses further loads.
        mutableState.value = mutableState.value.copy(access = access, message = message, months = emptyMap())
    }

    class Factory internal constructor(
        private val repository: AttendanceRepository,
        private val currentContext: () -> ResolvedWorkspaceContext?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class this ViewModel cannot be assigned to fails with IllegalArgumentException.
            require(modelClass.isAssignableFrom(MyAttendanceMarksViewModel::class.java))
            return MyAttendanceMarksViewModel(repository, currentContext) as T
        }
    }

    private companion object {
        /**
         * Sent as the page size and expected back in every response; the consistency check and the
         * totalPages arithmetic depend on it.
         */
        const val PAGE_SIZE = 50
    }
}
