/*
 * Drives a screen that shows one of the user's own attendance requests and lets them add
 * supporting images to an absence under review. start() binds a session (actor, workspace context,
 * notice, target) and loads the detail. clear() ends the session by bumping generation and
 * cancelling the tracked jobs, and the add and upload coroutines compare their captured generation
 * before they write state. Adding a document reads it through the reader, stages it in a recovery
 * manifest and publishes the staged entries as pending drafts. It then uploads them one by one and
 * reloads the detail, while withPending recomputes the pending list and canAttach from the held
 * manifest on each change.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocumentException
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocumentProblem
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocumentReader
import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestState
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import com.galdavik.manager.feature.attendance.data.repository.AttendancePhotoUpload
import com.galdavik.manager.feature.attendance.data.repository.AttendanceRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class MyAttendanceRequestDetailViewModel(
    internal val repository: AttendanceRepository,
    internal val currentContext: () -> ResolvedWorkspaceContext?,
    private val reader: AbsenceDocumentReader,
    internal val store: AbsenceRecoveryStore,
) : ViewModel() {
    /**
     * Single source of screen state; every write replaces the whole value, and state exposes it
     * read-only.
     */
    internal val mutableState = MutableStateFlow(MyAttendanceRequestDetailState())
    /**
     * Job of the current detail load; each new load() cancels and replaces it, and clear() cancels
     * it.
     */
    private var load: Job? = null
    /**
     * Job of the document add or upload in progress, kept so clear() can cancel it; attachPending
     * puts its own job here once an add job finishes.
     */
    private var work: Job? = null

    // Incremented on every reset so that late coroutine results can tell they are stale.
    internal var generation = 0L
    /**
     * Recovery manifest staged for the current absence; null when nothing is staged and after
     * skipPending. withPending lists its entries only when its absence and workspace match the
     * current ones.
     */
    internal var manifest: AbsenceRecoveryStore.Manifest? = null

    /**
     * Part of the session identity; an upload stops writing state once this changes.
     */
    internal var actor: String? = null

    /**
     * Compared by reference, not equality, both in start() and in the upload ownership check, so a
     * new context object counts as a new session even when its values are the same.
     */
    internal var context: ResolvedWorkspaceContext? = null
    private var notice: String? = null
    private var target: RequestDetailTarget? = null
    /**
     * Only clear() sets this false; start() sets it true again, even when the session is
     * unchanged.
     */
    internal var screenVisible = false
        private set

    val state: StateFlow<MyAttendanceRequestDetailState> = mutableState.asStateFlow()

    /**
     * Joins the company and agency public ids with a colon, so "c1" and "a9" give "c1:a9"; a
     * manifest whose workspace differs is treated as belonging to another workspace.
     */
    internal fun workspaceKey(context: ResolvedWorkspaceContext): String =
        context.company.publicId + ":" + context.agency.publicId

    /**
     * Called when the screen is shown; a repeated call with the same arguments keeps the existing
     * state and jobs instead of reloading.
     */
    fun start(
        actor: String,
        context: ResolvedWorkspaceContext?,
        notice: String?,
        target: RequestDetailTarget?,
    ) {
        screenVisible = true
        if (
            this.actor == actor && this.context === context &&
            this.notice == notice && this.target == target
        ) return
        // clear() resets screenVisible to false and wipes the fields, so the flag and the new
        // session values must be set after it.
        clear()
        screenVisible = true
        this.actor = actor
        this.context = context
        this.notice = notice
        this.target = target
        // The detail is loaded only for a resolved context with LOCATION scope, no notice and a
        // target; otherwise the screen shows NoWorkplace access with the notice, or a generic
        // unavailable message when there is none.
        if (
            context != null && context.resolved &&
            context.scope == "LOCATION" && notice == null && target != null
        ) {
            load()
        } else {
            mutableState.value =
                MyAttendanceRequestDetailState(
                    access = MyRequestsAccess.NoWorkplace,
                    message =
                        notice
                            ?: "La solicitud no está disponible.",
                )
        }
    }

    /**
     * Ends the session. Bumping generation first makes add and upload coroutines that captured the
     * old value skip their state writes.
     */
    fun clear() {
        generation += 1L
        load?.cancel()
        work?.cancel()
        load = null
        work = null
        manifest = null
        actor = null
        context = null
        notice = null
        target = null
        screenVisible = false
        mutableState.value = MyAttendanceRequestDetailState()
    }

    /**
     * Runs when the owner discards the view model, so in-flight jobs are cancelled and their
     * results dropped.
     */
    override fun onCleared() = clear()

    /**
     * Reuses load(), which does nothing until start() has set a context, an actor and a target.
     */
    fun retry() = load()

    private fun load() {
        val expected = context ?: return
        val verifiedActor = actor ?: return
        val requestTarget = target ?: return
        // Captured and passed on so that loadDetail gets the generation of the session that
        // started it.
        val revision = generation
        // An earlier load still in flight is cancelled, so only the newest one keeps running.
        load?.cancel()
        mutableState.value =
            MyAttendanceRequestDetailState(access = MyRequestsAccess.Ready, loading = true)
        load =
            viewModelScope.launch {
                loadDetail(requestTarget, expected, revision, verifiedActor)
            }
    }

    internal fun withPending(
        current: MyAttendanceRequestDetailState,
        absenceId: UUID,
    ): MyAttendanceRequestDetailState {
        // The manifest is bound when it was staged for this absence id and for the current
        // workspace key; a manifest left from another absence or workspace lists nothing and also
        // blocks attaching.
        val bound =
            manifest != null &&
                manifest?.absence == absenceId.toString() &&
                manifest?.workspace == context?.let(::workspaceKey)
        val documents =
            if (bound) {
                manifest!!.entries.map {
                    AbsenceDocumentDraft(
                        UUID.fromString(it.id),
                        it.name,
                        it.mimeType,
                        it.sizeBytes,
                    )
                }
            } else {
                emptyList()
            }
        // canAttach needs the absence in review, no foreign manifest, and room under
        // ABSENCE_DOCUMENT_LIMIT: with 2 attached and 1 pending it holds only when the limit is
        // above 3. Both busy flags are cleared, so callers use this to end an add or an upload.
        return current.copy(
            pending = documents,
            canAttach =
                current.absence?.state ==
                    AttendanceRequestState.EN_REVIEW &&
                    (manifest == null || bound) &&
                    (current.absence?.documents?.size ?: 0) + documents.size < ABSENCE_DOCUMENT_LIMIT,
            attaching = false,
            addingDocument = false,
        )
    }

    fun addDocument(uri: Uri) {
        val current = state.value
        val absenceId = current.absence?.publicId ?: return
        val expected = context ?: return
        val verifiedActor = actor ?: return
        // Ignored when attaching is not allowed or another add or upload is already running.
        if (!current.canAttach || current.attaching || current.addingDocument) return
        val revision = generation
        mutableState.value =
            current.copy(addingDocument = true, attachError = null)
        work =
            viewModelScope.launch {
                try {
                    // Read to the end even when cancelled, so the copy is deleted below.
                    val processed = withContext(NonCancellable) { reader.read(uri) }
                    try {
                        // A cancellation raised here passes through the catch below, so the read
                        // copy is deleted before the cancellation propagates.
                        ensureActive()
                        // Staging is not interrupted by cancellation; a failure in it still
                        // reaches the catch below, which deletes the read copy.
                        val staged =
                            withContext(NonCancellable + Dispatchers.IO) {
                                saveDocumentManifest(
                                    processed,
                                    verifiedActor,
                                    expected,
                                    absenceId,
                                )
                            }
                        // After a clear() the staged manifest is not adopted and no upload starts.
                        if (generation != revision) return@launch
                        manifest = staged
                        // The staged drafts appear as pending before the upload begins.
                        mutableState.value = withPending(mutableState.value, absenceId)
                    } catch (error: Exception) {
                        // A document that could not be staged must not be left behind.
                        withContext(NonCancellable + Dispatchers.IO) {
                            processed.deleteDocument()
                        }
                        throw error
                    }
                    // Staged documents are uploaded right away; attachPending runs the upload in a
                    // new job while this one ends.
                    attachPending()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: AbsenceDocumentException) {
                    // Each reader problem gets its own message, which is shown only if the session
                    // is unchanged.
                    if (generation == revision) {
                        mutableState.value =
                            mutableState.value.copy(
                                addingDocument = false,
                                attachError =
                                    when (error.problem) {
                                        AbsenceDocumentProblem.Unsupported -> "Solo se admiten imágenes JPEG, PNG o WebP. El PDF aún no está disponible."
                                        AbsenceDocumentProblem.TooLarge -> "La imagen es demasiado grande. Elige otra de menor resolución."
                                        AbsenceDocumentProblem.Unreadable -> "No pudimos leer la imagen seleccionada."
                                    },
                            )
                    }
                } catch (_: Exception) {
                    // Any other failure, including a staging error, reports that nothing was sent,
                    // since no upload was started and the read copy was deleted.
                    if (generation == revision) {
                        mutableState.value =
                            mutableState.value.copy(
                                addingDocument = false,
                                attachError = "No pudimos guardar el sustento de forma segura en este dispositivo. No se envió nada.",
                            )
                    }
                }
            }
    }

    fun attachPending() {
        val current = state.value
        val absenceId = current.absence?.publicId ?: return
        val expected = context ?: return
        val verifiedActor = actor ?: return
        // Needs staged entries; a second call while an upload is running is ignored.
        if (current.attaching || current.pending.isEmpty()) return
        val revision = generation
        mutableState.value =
            current.copy(attaching = true, addingDocument = false, attachError = null)
        val job = viewModelScope.launch {
            // True while the screen session that started this upload is still showing.
            fun owned(): Boolean =
                generation == revision && context === expected && actor == verifiedActor && screenVisible
            try {
                // Iterates over the manifest held when the loop starts. Each entry is removed from
                // storage only after the repository confirms the attach, so a failure leaves that
                // entry and all later ones pending for a retry.
                for (entry in manifest?.entries ?: emptyList()) {
                    val upload =
                        withContext(Dispatchers.IO) {
                            uploadPendingEntry(entry)
                        }
                    // The entry's stored key goes with every attempt, so retrying an entry from
                    // the same manifest reuses the same key.
                    val attempt =
                        repository.prepareAbsenceDocument(
                            absenceId,
                            upload,
                            UUID.fromString(entry.key),
                        )
                    repository.attachAbsenceDocument(attempt)
                    ensureActive()
                    // If the session changed during the upload, the job stops without touching the
                    // manifest or the state.
                    if (!owned()) return@launch
                    val active = manifest
                    if (active != null) {
                        withContext(NonCancellable + Dispatchers.IO) {
                            removePendingEntry(active, entry)
                        }
                    }
                }
                // After the last entry the detail is reloaded, which replaces the whole state with
                // a loading one.
                if (owned()) load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: AttendanceFailure) {
                // A cancelled job must not write an error into a newer session, so cancellation
                // takes precedence over the failure.
                ensureActive()
                if (owned()) {
                    mutableState.value =
                        withPending(mutableState.value, absenceId).copy(
                            attachError = attachMessage(error),
                        )
                }
            } catch (_: Exception) {
                ensureActive()
                if (owned()) {
                    mutableState.value =
                        withPending(mutableState.value, absenceId).copy(
                            attachError = "No pudimos adjuntar el sustento. Inténtalo nuevamente.",
                        )
                }
            }
        }
        // When this is called from inside addDocument's job, that job is still active, so it stays
        // in `work` until it completes; then the upload job takes its place, for clear() to cancel.
        val active = work
        // If the add job ends before invokeOnCompletion registers, the handler runs at once. It
        // replaces work only if work still holds the add job, so a clear() or a newer job in
        // between is not overwritten.
        if (active == null || !active.isActive) work = job
        else active.invokeOnCompletion { if (work === active) work = job }
    }

    /**
     * Drops one staged entry by id; does nothing while an upload runs, or when there is no
     * manifest or no matching entry.
     */
    fun removePending(id: UUID) {
        val current = state.value
        val absenceId = current.absence?.publicId ?: return
        val activeManifest = manifest ?: return
        val entry =
            activeManifest.entries.firstOrNull { it.id == id.toString() }
                ?: return
        if (current.attaching) return
        viewModelScope.launch {
            // The result of removePendingManifest replaces the held manifest. This job is not kept
            // in work, so clear() does not cancel it.
            manifest =
                withContext(NonCancellable) {
                    removePendingManifest(
                        activeManifest,
                        entry,
                    )
                }
            mutableState.value =
                withPending(mutableState.value, absenceId).copy(attachError = null)
        }
    }

    /**
     * Discards every staged document. With no manifest held afterwards, withPending lists nothing
     * and a foreign manifest no longer blocks attaching.
     */
    fun skipPending() {
        val current = state.value
        val absenceId = current.absence?.publicId ?: return
        if (current.attaching) return
        viewModelScope.launch {
            withContext(NonCancellable) {
                // The whole store is cleared, whether or not a manifest is held. The pending list
                // is emptied afterwards.
                clearPendingStore()
            }
            manifest = null
            mutableState.value =
                withPending(
                    mutableState.value,
                    absenceId,
                ).copy(attachError = null)
        }
    }

    /**
     * Maps a repository failure to a user message. Forbidden, business-rule and conflict failures
     * show the backend text when it is not blank. For reasons not matched here, the
     * retry-without-duplicate message is shown only when the outcome is unknown.
     */
    private fun attachMessage(error: AttendanceFailure): String =
        when (error.reason) {
            AttendanceFailureReason.PhotoTooLarge -> "El sustento supera el tamaño permitido. Quítalo y elige otra imagen."
            AttendanceFailureReason.UnsupportedPhoto -> "El sustento no es una imagen JPEG, PNG o WebP válida. Quítalo y elige otra."
            AttendanceFailureReason.Forbidden,
            AttendanceFailureReason.BusinessRule,
            AttendanceFailureReason.Conflict,
            -> error.backendMessage?.takeIf { it.isNotBlank() }
                ?: "Esta solicitud ya no admite nuevos sustentos."
            AttendanceFailureReason.RateLimited -> "Se alcanzó el límite temporal. Inténtalo más tarde."
            AttendanceFailureReason.Connection -> "No pudimos conectar. Revisa la conexión y reintenta: no se duplicará el sustento."
            else -> if (error.outcomeUnknown) "No pudimos confirmar el envío. Reintenta: no se duplicará el sustento." else "No pudimos adjuntar el sustento. Inténtalo nuevamente."
        }

    /**
     * Builds the view model with the given dependencies when ViewModelProvider asks for it.
     */
    class Factory(private val repository: AttendanceRepository, private val currentContext: () -> ResolvedWorkspaceContext?, private val reader: AbsenceDocumentReader, private val store: AbsenceRecoveryStore) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException when the requested class cannot hold this view
            // model, which keeps the unchecked cast below valid.
            require(modelClass.isAssignableFrom(MyAttendanceRequestDetailViewModel::class.java))
            return MyAttendanceRequestDetailViewModel(repository, currentContext, reader, store) as T
        }
    }
}
