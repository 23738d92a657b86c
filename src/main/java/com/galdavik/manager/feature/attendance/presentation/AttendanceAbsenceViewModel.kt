/*
 * Runs the screen where a worker justifies an absence. It keeps the form in one StateFlow, copies
 * picked images through the reader into local files, and on submit registers the absence and then
 * uploads each document. A generation counter is bumped by clear, leave and block, so any
 * coroutine can tell that the screen was reset while it ran; isOwned also checks the actor, the
 * context and visibility before a result is published. Before anything is sent, pending documents
 * and the creation request are written to the recovery store, so start can later resume an
 * unconfirmed or partly documented request with the same idempotency keys. start must run first,
 * because submit returns early while actor or context is null.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocument
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocumentException
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocumentProblem
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocumentReader
import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceRequest
import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestState
import com.galdavik.manager.feature.attendance.data.repository.AttendanceAbsenceOperation
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import com.galdavik.manager.feature.attendance.data.repository.AttendancePhotoUpload
import com.galdavik.manager.feature.attendance.data.repository.AttendanceRepository

import java.time.LocalDate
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

/**
 * Callers get instances through Factory. currentContext is read again only in fail, to compare the
 * live workspace with the one captured when submit began.
 */
class AttendanceAbsenceViewModel internal constructor(
    private val repository: AttendanceRepository,
    private val currentContext: () -> ResolvedWorkspaceContext?,
    internal val reader: AbsenceDocumentReader,
    internal val store: AbsenceRecoveryStore,
) : ViewModel() {
    /**
     * The only store of screen state. Every update reads the current value and writes back a copy.
     */
    private val mutableState = MutableStateFlow(AttendanceAbsenceState())
    /**
     * Reader copies picked in this session, keyed by draft id. Removing a draft, a reset or a
     * finished submit deletes their local files.
     */
    internal val files = mutableMapOf<UUID, AbsenceDocument>()
    /**
     * Recovery store entries by draft id. submit uploads only drafts that have an entry here and
     * silently skips the rest.
     */
    internal val entries = mutableMapOf<UUID, AbsenceRecoveryStore.Entry>()
    /**
     * Last manifest known to be saved. While it is null, persistPending checks the store for
     * another request's leftovers before writing.
     */
    internal var manifest: AbsenceRecoveryStore.Manifest? = null
    /**
     * Prepared create operation, kept across retries so its idempotency key is reused. It is
     * cleared after registration succeeds or after a definite failure.
     */
    private var absenceOperation: AttendanceAbsenceOperation? = null
    /**
     * Set once the server has created the absence. While set, submit skips registration and only
     * uploads documents.
     */
    private var created: AttendanceAbsenceResponse? = null
    private var reading: Job? = null
    private var submission: Job? = null
    /**
     * Coroutines capture this value at launch and drop their results once it has moved on.
     */
    private var generation = 0L
    /**
     * Inputs of the last start call, compared on the next call to decide whether the screen must
     * be reinitialised.
     */
    private var actor: String? = null
    private var context: ResolvedWorkspaceContext? = null
    private var notice: String? = null
    private var initialDate: LocalDate? = null
    /**
     * Becomes false in leave and clear. isOwned requires true, so work that finishes after leaving
     * publishes nothing.
     */
    internal var screenVisible = false
        private set

    val state: StateFlow<AttendanceAbsenceState> = mutableState.asStateFlow()
    /**
     * Company and agency public ids joined by a colon. It must match the saved manifest's
     * workspace for a recovery to be restored.
     */
    internal fun workspaceKey(context: ResolvedWorkspaceContext): String =
        "${context.company.publicId}:${context.agency.publicId}"

    fun start(
        actor: String,
        context: ResolvedWorkspaceContext?,
        notice: String?,
        initialDate: LocalDate?,
    ) {
        screenVisible = true
        // Keeps the current screen when the actor and the same context instance are back and
        // either a registered absence still has pending documents, or the notice is unchanged and
        // no new date was asked for. Context is compared by identity, so an equal but new context
        // object forces a reset.
        if ((hasPendingRecovery() && this.actor == actor && this.context === context) ||
            this.actor == actor &&
            this.context === context &&
            this.notice == notice &&
            (initialDate == null || this.initialDate == initialDate)
        ) return
        // clear also sets screenVisible to false, so it is set again right after.
        clear()
        screenVisible = true
        this.actor = actor
        this.context = context
        this.notice = notice
        this.initialDate = initialDate
        // The form is offered only for a resolved context scoped to "LOCATION" with no notice.
        // When a notice is given, its text replaces the default message.
        if (context == null || !context.resolved || context.scope != "LOCATION" || notice != null) {
            mutableState.value = AttendanceAbsenceState(
                access = AttendanceAbsenceAccess.NoWorkplace,
                message = notice ?: "Sin sede o jornada asignada.",
            )
            return
        }
        val today = LocalDate.now()
        // Clamps the date to the window around today. For example, with a window of 30 days, an
        // initialDate 45 days ago becomes today minus 30.
        val selected = (initialDate ?: today).coerceIn(today.minusDays(ABSENCE_DATE_WINDOW_DAYS), today.plusDays(ABSENCE_DATE_WINDOW_DAYS))
        mutableState.value = AttendanceAbsenceState(
            access = AttendanceAbsenceAccess.Loading,
            siteName = context.agency.name,
            from = selected,
            to = selected,
        )
        // If clear or leave runs before the store read finishes, the revision no longer matches
        // and the result is dropped.
        val revision = generation
        viewModelScope.launch {
            // A purge failure is ignored and a peek failure counts as no saved data, so a broken
            // store just shows an empty form.
            runCatching { withContext(Dispatchers.IO) { store.purgeExpired() } }
            val saved = runCatching {
                withContext(Dispatchers.IO) { store.peek(actor) }
            }.getOrNull()
            if (generation != revision) return@launch
            // Ready is set whether or not anything is restored.
            mutableState.value = mutableState.value.copy(access = AttendanceAbsenceAccess.Ready)
            // Only resume a saved request that belongs to the same workspace.
            if (saved?.request != null && saved.workspace == workspaceKey(context)) {
                restore(saved, context)
            }
        }
    }

    /**
     * Rebuilds the form from a saved manifest. The drafts come only from store entries and files
     * stays empty, so persistPending sees no local copies for them and leaves the saved manifest
     * untouched.
     */
    private fun restore(
        saved: AbsenceRecoveryStore.Manifest,
        context: ResolvedWorkspaceContext,
    ) {
        val request = checkNotNull(saved.request)
        val drafts = saved.entries.map {
            AbsenceDocumentDraft(UUID.fromString(it.id), it.name, it.mimeType, it.sizeBytes)
        }
        entries.putAll(saved.entries.associateBy { UUID.fromString(it.id) })
        manifest = saved
        val from = LocalDate.parse(request.from)
        // A missing to falls back to from. period is true only when to was stored and differs, so
        // a stored to equal to from gives a single-day form.
        val to = request.to?.let(LocalDate::parse) ?: from
        val base = mutableState.value.copy(
            period = request.to != null && to != from,
            from = from,
            to = to,
            reason = request.reason,
            explanation = request.explanation,
            documents = drafts,
        )
        // A stored absence id means the server already created the request. A placeholder response
        // in EN_REVIEW with no documents makes submit skip registration and only upload what is
        // left.
        val absenceId = saved.absence
        if (absenceId != null) {
            val response = AttendanceAbsenceResponse(
                publicId = UUID.fromString(absenceId),
                from = request.from,
                to = request.to ?: request.from,
                timeZone = null,
                reason = request.reason,
                explanation = request.explanation,
                submittedAt = null,
                state = AttendanceRequestState.EN_REVIEW,
                documents = emptyList(),
            )
            created = response
            mutableState.value = base.copy(
                registeredAbsence = response,
                error = "Recuperamos tu solicitud registrada. Reintenta para adjuntar el sustento pendiente.",
            )
            return
        }
        // Otherwise the operation is prepared again with the saved key, so resubmitting cannot
        // create a duplicate. register reuses it only while the form still builds an equal
        // request. If preparing fails, register later prepares a fresh operation.
        val operation = try {
            repository.prepareAbsence(
                AttendanceAbsenceRequest(request.from, request.to, request.reason, request.explanation),
                UUID.fromString(saved.key),
            )
        } catch (_: AttendanceFailure) {
            null
        }
        absenceOperation = operation
        mutableState.value = base.copy(
            error = "Tu envío anterior no llegó a confirmarse. Revisa y vuelve a enviar: no se duplicará la solicitud.",
        )
    }

    /**
     * True while the absence is registered, not yet marked submitted, and documents are still
     * pending.
     */
    private fun hasPendingRecovery(): Boolean =
        created != null &&
            mutableState.value.submitted == null &&
            mutableState.value.pendingDocuments > 0

    /**
     * With nothing pending this is a full reset. Otherwise created, the form and the store stay,
     * so a later start resumes. The generation bump stops running jobs from publishing, and drafts
     * left Uploading go back to Pending because their upload was cancelled.
     */
    fun leave() {
        if (!hasPendingRecovery()) {
            clear()
            return
        }
        generation++
        submission?.cancel()
        reading?.cancel()
        submission = null
        reading = null
        screenVisible = false
        mutableState.value = mutableState.value.copy(
            documents = mutableState.value.documents.map {
                if (it.status == AbsenceDocumentStatus.Uploading) {
                    it.copy(status = AbsenceDocumentStatus.Pending)
                } else {
                    it
                }
            },
            addingDocument = false,
            submitting = false,
        )
    }

    /**
     * Accepts the registered absence without its remaining documents. It does nothing when nothing
     * is registered or while a submission runs. Only Uploaded drafts stay listed.
     */
    fun skipPendingDocuments() {
        val current = mutableState.value
        val registered = created ?: return
        if (current.submitting) return
        discardFiles()
        entries.clear()
        manifest = null
        // NonCancellable makes the new coroutine independent of viewModelScope, so the store is
        // cleared even if the scope is cancelled.
        viewModelScope.launch(NonCancellable + Dispatchers.IO) {
            runCatching { store.clear() }
        }
        mutableState.value = current.copy(
            submitted = registered,
            documents = current.documents.filter { it.status == AbsenceDocumentStatus.Uploaded },
            documentError = null,
            error = null,
        )
    }

    /**
     * Only the stored data is removed; the in-memory state is left as it is.
     */
    fun forgetRecovery() {
        viewModelScope.launch(NonCancellable + Dispatchers.IO) {
            runCatching { store.clear() }
        }
    }

    /**
     * Full reset. Invalidates running jobs, deletes local copies and forgets the actor and
     * context, so the next start reinitialises.
     */
    fun clear() {
        generation++
        reading?.cancel()
        submission?.cancel()
        reading = null
        submission = null
        discardFiles()
        entries.clear()
        manifest = null
        absenceOperation = null
        created = null
        actor = null
        context = null
        notice = null
        initialDate = null
        screenVisible = false
        mutableState.value = AttendanceAbsenceState()
    }

    /**
     * clear runs after viewModelScope is cancelled. The NonCancellable launches in discardFiles
     * still delete the files.
     */
    override fun onCleared() {
        clear()
    }

    private fun discardFiles() {
        // Takes a snapshot before clearing, so only the files known at this moment are deleted in
        // the background.
        val discarded = files.values.toList()
        files.clear()
        viewModelScope.launch(NonCancellable + Dispatchers.IO) {
            discarded.forEach { document -> runCatching { document.delete() } }
        }
    }

    /**
     * Edits are ignored while the state is locked or already submitted. Every accepted edit clears
     * the general error.
     */
    private fun edit(transform: (AttendanceAbsenceState) -> AttendanceAbsenceState) {
        val current = mutableState.value
        if (!current.locked && current.submitted == null) mutableState.value = transform(current).copy(error = null)
    }

    /**
     * Turning the period on keeps to at or after from. Turning it off collapses to onto from.
     */
    fun selectPeriod(period: Boolean) = edit { it.copy(period = period, to = if (period) maxOf(it.to, it.from) else it.from) }

    fun selectFrom(date: LocalDate) = edit {
        // For example, with a period from day 3 to day 10, picking day 12 moves to to day 12,
        // while picking day 5 keeps day 10. With no period, to always follows from.
        it.copy(from = date, to = if (!it.period || it.to < date) date else it.to)
    }

    /**
     * A to earlier than from snaps to from.
     */
    fun selectTo(date: LocalDate) = edit { it.copy(to = maxOf(date, it.from)) }

    /**
     * Longer input is truncated to the limit rather than rejected.
     */
    fun updateReason(value: String) = edit { it.copy(reason = value.take(ABSENCE_REASON_MAX)) }

    fun updateExplanation(value: String) = edit { it.copy(explanation = value.take(ABSENCE_EXPLANATION_MAX)) }

    fun dismissError() {
        mutableState.value = mutableState.value.copy(error = null, documentError = null)
    }

    /**
     * Ignored when the state does not allow another document or the request is already submitted.
     * actor and generation are captured so the copy can be dropped if the screen changes
     * meanwhile.
     */
    fun addDocument(uri: Uri) {
        val current = mutableState.value
        if (!current.canAddDocument || current.submitted != null) return
        val actorSnapshot = actor
        val revision = generation
        mutableState.value = current.copy(addingDocument = true, documentError = null)
        reading = viewModelScope.launch {
            try {
                // Read to the end even when cancelled, so a stale copy is deleted below.
                val document = withContext(NonCancellable) { reader.read(uri) }
                // If the actor or generation changed while reading, the copied file is deleted
                // rather than attached.
                // The screen was reset while reading: drop the copied file.
                if (generation != revision || actor != actorSnapshot) {
                    withContext(NonCancellable + Dispatchers.IO) { runCatching { document.delete() } }
                    return@launch
                }
                ensureActive()
                files[document.id] = document
                // The state is read again because edits may have happened during the read.
                val latest = mutableState.value
                mutableState.value = latest.copy(
                    addingDocument = false,
                    documents = latest.documents + AbsenceDocumentDraft(
                        id = document.id,
                        name = document.displayName,
                        mimeType = document.mimeType,
                        sizeBytes = document.sizeBytes,
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: AbsenceDocumentException) {
                // After a reset a reader failure is dropped without a message.
                if (generation != revision) return@launch
                mutableState.value = mutableState.value.copy(
                    addingDocument = false,
                    documentError = when (error.problem) {
                        AbsenceDocumentProblem.Unsupported ->
                            "Solo se admiten imágenes JPEG, PNG o WebP. El PDF aún no está disponible."
                        AbsenceDocumentProblem.TooLarge ->
                            "La imagen es demasiado grande. Elige otra de menor resolución."
                        AbsenceDocumentProblem.Unreadable ->
                            "No pudimos leer la imagen seleccionada."
                    },
                )
            }
        }
    }

    /**
     * Refused during a submission and for drafts that are uploading or already uploaded, since
     * those are tied to the server request.
     */
    fun removeDocument(id: UUID) {
        val current = mutableState.value
        val draft = current.documents.firstOrNull { it.id == id } ?: return
        if (current.submitting || draft.status == AbsenceDocumentStatus.Uploaded || draft.status == AbsenceDocumentStatus.Uploading) {
            return
        }
        // Deletes the local copy in the background when one exists.
        files.remove(id)?.let { document ->
            viewModelScope.launch(NonCancellable + Dispatchers.IO) {
                runCatching { document.delete() }
            }
        }
        // If the draft was already saved for recovery, its entry is taken out of the manifest.
        // When that write fails, the previous manifest is kept.
        entries.remove(id)?.let { entry ->
            manifest?.let { saved ->
                viewModelScope.launch(NonCancellable + Dispatchers.IO) {
                    manifest = runCatching { store.remove(saved, entry) }.getOrElse { saved }
                }
            }
        }
        mutableState.value = current.copy(
            documents = current.documents.filterNot { it.id == id },
            documentError = null,
            error = null,
        )
    }

    /**
     * Registers the absence unless created already holds it, saves pending documents for recovery,
     * then uploads drafts one at a time. The first upload failure stops the loop.
     */
    fun submit() {
        val current = mutableState.value
        val resolved = context ?: return
        val actorSnapshot = actor ?: return
        if (!current.canSubmit || current.submitted != null) return
        val revision = generation
        mutableState.value = current.copy(submitting = true, documentError = null, error = null)
        submission = viewModelScope.launch {
            try {
                // A retry after registration reuses created and goes straight to the uploads.
                val response = created ?: register(current, actorSnapshot, resolved)
                if (!isOwned(revision, resolved, actorSnapshot)) return@launch
                // Pending documents are saved along with the absence id before any upload, so an
                // interrupted upload can be resumed.
                persistPending(response.publicId, actorSnapshot, resolved, null)
                // Iterates the list as it is at this moment and skips drafts already uploaded by
                // an earlier attempt.
                mutableState.value.documents
                    .filterNot { it.status == AbsenceDocumentStatus.Uploaded }
                    .forEach { draft ->
                        val entry = entries[draft.id] ?: return@forEach
                        setStatus(draft.id, AbsenceDocumentStatus.Uploading)
                        try {
                            // The upload is built from the store entry on the IO dispatcher, not
                            // from the reader copy.
                            val upload: AttendancePhotoUpload = withContext(Dispatchers.IO) { submitUpload(this@AttendanceAbsenceViewModel, entry) }
                            // Each document carries its own idempotency key from its entry, so a
                            // retried attachment is not duplicated.
                            val documentOperation = repository.prepareAbsenceDocument(
                                checkNotNull(response.publicId),
                                upload,
                                UUID.fromString(entry.key),
                            )
                            repository.attachAbsenceDocument(documentOperation)
                        } catch (error: AttendanceFailure) {
                            ensureActive()
                            if (isOwned(revision, resolved, actorSnapshot)) {
                                setStatus(draft.id, AbsenceDocumentStatus.Failed)
                            }
                            throw error
                        }
                        ensureActive()
                        if (!isOwned(revision, resolved, actorSnapshot)) return@launch
                        setStatus(draft.id, AbsenceDocumentStatus.Uploaded)
                        // Dropping the entry from memory and from the manifest keeps a retry from
                        // sending this document again.
                        entries.remove(draft.id)
                        manifest?.let { saved ->
                            withContext(NonCancellable + Dispatchers.IO) {
                                manifest = runCatching { store.remove(saved, entry) }.getOrElse { saved }
                            }
                        }
                    }
                // submitted is published in state only after every pending document has been
                // uploaded.
                mutableState.value = mutableState.value.copy(submitting = false, submitted = response)
                // Local copies are no longer needed once every document is uploaded.
                discardFiles()
            } catch (error: CancellationException) {
                throw error
            } catch (_: PendingElsewhere) {
                ensureActive()
                if (isOwned(revision, resolved, actorSnapshot)) {
                    mutableState.value = mutableState.value.copy(
                        submitting = false,
                        error = "Hay un sustento pendiente de otra solicitud en este dispositivo. " +
                            "Complétalo u omítelo desde Mis solicitudes antes de enviar una nueva.",
                    )
                }
            } catch (_: RecoveryUnavailable) {
                ensureActive()
                if (isOwned(revision, resolved, actorSnapshot)) {
                    mutableState.value = mutableState.value.copy(
                        submitting = false,
                        error = "No pudimos guardar el sustento de forma segura en este dispositivo. " +
                            "No se envió nada; inténtalo nuevamente.",
                    )
                }
            } catch (error: AttendanceFailure) {
                ensureActive()
                if (isOwned(revision, resolved, actorSnapshot)) {
                    // A definite failure before registration drops the prepared operation and the
                    // stored creation (unless it holds the documents), so the next submit gets a
                    // fresh key. When outcomeUnknown is set, both are kept so a retry reuses the
                    // same key.
                    if (created == null && !error.outcomeUnknown) {
                        absenceOperation = null
                        clearStoredCreation()
                    }
                    // fail may block the screen, which also cancels this job and resets its state.
                    fail(error, resolved)
                }
            } catch (_: Exception) {
                ensureActive()
                if (isOwned(revision, resolved, actorSnapshot)) {
                    mutableState.value = mutableState.value.copy(
                        submitting = false,
                        error = "No pudimos interpretar la respuesta. Revisa tus solicitudes antes de reintentar.",
                    )
                }
            }
        }
    }

    /**
     * All four checks must hold: same generation, the identical context instance, same actor, and
     * a visible screen.
     */
    private fun isOwned(
        revision: Long,
        expected: ResolvedWorkspaceContext,
        expectedActor: String,
    ): Boolean = generation == revision && context === expected && actor == expectedActor && screenVisible

    /**
     * to is sent only for a period, and the reason and explanation are trimmed. A changed form
     * between retries builds a different request and therefore gets a new operation and key.
     */
    private suspend fun register(
        current: AttendanceAbsenceState,
        actorId: String,
        workspace: ResolvedWorkspaceContext,
    ): AttendanceAbsenceResponse {
        val request = AttendanceAbsenceRequest(
            from = current.from.toString(),
            to = current.to.takeIf { current.period }?.toString(),
            reason = current.reason.trim(),
            explanation = current.explanation.trim(),
        )
        // Reuse the prepared operation so a retry keeps the same idempotency key.
        val operation = absenceOperation?.takeIf { it.request == request }
            ?: repository.prepareAbsence(request).also { absenceOperation = it }
        // The request and its key are stored before sending, so after a lost response a later
        // start can re-prepare with the same key.
        persistPending(
            absence = null,
            actorId = actorId,
            workspace = workspace,
            creation = request to operation.idempotencyKey,
        )
        val response = repository.submitAbsence(operation)
        created = response
        // The operation is spent once the absence exists.
        absenceOperation = null
        // Records the server id in the manifest. If the save fails, manifest keeps its old value,
        // because it is assigned only after save returns.
        manifest?.let { saved ->
            val confirmed = saved.copy(absence = checkNotNull(response.publicId).toString())
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching {
                    store.save(confirmed)
                    manifest = confirmed
                }
            }
        }
        // Published right away, before the documents finish, so the screen can show that the
        // request exists.
        mutableState.value = mutableState.value.copy(registeredAbsence = response)
        return response
    }

    /**
     * Saves every draft that still has a local copy, together with either the absence id or the
     * pending creation. With no such drafts it writes nothing.
     */
    private suspend fun persistPending(
        absence: UUID?,
        actorId: String,
        workspace: ResolvedWorkspaceContext,
        creation: Pair<AttendanceAbsenceRequest, UUID>?,
    ) {
        val selected = mutableState.value.documents.filter { files.containsKey(it.id) }
        if (selected.isEmpty()) return
        // Another request's pending documents already occupy the recovery store.
        if (manifest == null) {
            // A failed peek counts as an empty store.
            val saved = runCatching {
                withContext(Dispatchers.IO) { store.peek(actorId) }
            }.getOrNull()
            if (saved != null) throw PendingElsewhere()
        }
        // Runs NonCancellable so the write is not cut off halfway. Any failure becomes
        // RecoveryUnavailable.
        manifest = try {
            withContext(NonCancellable + Dispatchers.IO) {
                persistPendingSaved(selected, this@AttendanceAbsenceViewModel, actorId, workspace, creation, absence)
            }
        } catch (_: Exception) {
            throw RecoveryUnavailable()
        }
    }

    /**
     * Clears the store only when it holds nothing beyond the creation request.
     */
    private fun clearStoredCreation() {
        // Once a server id is recorded, the store still tracks pending documents and must stay.
        // Documents already moved into the store stay too: clearing would delete the only copy of
        // the drafts still on screen.
        if (manifest?.absence != null || manifest?.entries?.isNotEmpty() == true) return
        viewModelScope.launch(NonCancellable + Dispatchers.IO) {
            runCatching { store.clear() }
        }
    }

    /**
     * Replaces the status of the matching draft and leaves the other drafts as they are.
     */
    private fun setStatus(id: UUID, status: AbsenceDocumentStatus) {
        val current = mutableState.value
        mutableState.value = current.copy(
            documents = current.documents.map { draft ->
                if (draft.id == id) draft.copy(status = status) else draft
            },
        )
    }

    /**
     * Checks run in order: a lost session first, then a changed context (the live context is not
     * the captured instance, or the reason says so), then an unsupported role. Anything else
     * becomes an inline message. registered is read first because block resets created.
     */
    private fun fail(error: AttendanceFailure, expected: ResolvedWorkspaceContext) {
        val registered = created != null
        if (error.reason == AttendanceFailureReason.SessionLost) {
            block(AttendanceAbsenceAccess.SessionLost, "Tu sesión expiró.")
            return
        }
        if (currentContext() !== expected || error.reason in setOf(
                AttendanceFailureReason.ContextChanged,
                AttendanceFailureReason.ContextRequired,
            )
        ) {
            block(AttendanceAbsenceAccess.NoWorkplace, "El contexto cambió. Actualiza tu espacio de trabajo.")
            return
        }
        if (error.reason == AttendanceFailureReason.UnsupportedRole) {
            block(AttendanceAbsenceAccess.Forbidden, "Tu contexto no permite justificar ausencias.")
            return
        }
        mutableState.value = mutableState.value.copy(submitting = false, error = message(error, registered))
    }

    /**
     * Like clear, but keeps actor, context, notice and screenVisible. So a later start with the
     * same inputs returns early and the blocked screen stays.
     */
    private fun block(access: AttendanceAbsenceAccess, message: String) {
        generation++
        reading?.cancel()
        submission?.cancel()
        discardFiles()
        entries.clear()
        manifest = null
        absenceOperation = null
        created = null
        mutableState.value = AttendanceAbsenceState(access = access, message = message)
    }

    /**
     * Conflict and BusinessRule show the backend message when it is not blank. For connection and
     * other errors, outcomeUnknown tells the user a retry will not duplicate the request.
     */
    private fun message(error: AttendanceFailure, registered: Boolean): String {
        val base = when (error.reason) {
            AttendanceFailureReason.Forbidden ->
                "No tienes permiso para justificar ausencias o adjuntar sustentos en este contexto."
            AttendanceFailureReason.InvalidRequest ->
                "Revisa las fechas, el motivo y la explicación."
            AttendanceFailureReason.Conflict,
            AttendanceFailureReason.BusinessRule,
            -> error.backendMessage?.takeIf(String::isNotBlank)
                ?: "La solicitud no cumple las reglas de asistencia."
            AttendanceFailureReason.PhotoTooLarge ->
                "El sustento supera el tamaño permitido. Quítalo y elige otra imagen."
            AttendanceFailureReason.UnsupportedPhoto ->
                "El sustento no es una imagen JPEG, PNG o WebP válida. Quítalo y elige otra."
            AttendanceFailureReason.RateLimited ->
                "Se alcanzó el límite temporal de solicitudes. Inténtalo más tarde."
            AttendanceFailureReason.Connection ->
                if (error.outcomeUnknown) {
                    "No pudimos confirmar el envío. Reintenta: no se duplicará la solicitud."
                } else {
                    "No pudimos conectar. Revisa la conexión y reintenta."
                }
            else ->
                if (error.outcomeUnknown) {
                    "No pudimos confirmar el envío. Reintenta: no se duplicará la solicitud."
                } else {
                    "No pudimos completar el envío. Inténtalo nuevamente."
                }
        }
        // When the absence already exists, the message is prefixed so the user knows only the
        // documents failed.
        return if (registered) "Tu solicitud ya fue registrada. $base" else base
    }

    /**
     * Passes the same dependencies to every view model it creates.
     */
    class Factory internal constructor(
        private val repository: AttendanceRepository,
        private val currentContext: () -> ResolvedWorkspaceContext?,
        private val reader: AbsenceDocumentReader,
        private val store: AbsenceRecoveryStore,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException when asked for an unrelated class.
            require(modelClass.isAssignableFrom(AttendanceAbsenceViewModel::class.java))
            @Suppress("UNCHECKED_CAST")
            return AttendanceAbsenceViewModel(repository, currentContext, reader, store) as T
        }
    }
}
