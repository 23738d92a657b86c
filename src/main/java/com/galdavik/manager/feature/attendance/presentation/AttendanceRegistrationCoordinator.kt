/*
 * Carries one attendance mark from a confirmed photo through to server confirmation, keeping the
 * attempt in private storage so it can resume after the process restarts. begin turns the photo
 * into a Pending record, saves it under a slot derived from actor and workspace, and then send
 * runs a retry loop: wait for a validated network, upload the photo once, prepare and confirm the
 * mark with the attempt key, then delete the record. restore rebuilds the same in-memory state
 * from storage and resumes through retry. The fields approval, pending and job are shared by every
 * entry point, state exposes progress and the recovery the UI should offer, and clear resets all
 * of it. Store reads and writes that must not interleave are wrapped in synchronized blocks on the
 * store object.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Base64
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.AttendancePrivateStore
import com.galdavik.manager.feature.attendance.data.camera.AttendancePhoto
import com.galdavik.manager.feature.attendance.data.camera.compactAttendanceUpload
import com.galdavik.manager.feature.attendance.data.remote.AttendanceConfirmationRequest
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCurrentResponse
import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import com.galdavik.manager.feature.attendance.data.repository.AttendancePhotoUpload
import com.galdavik.manager.feature.attendance.data.repository.AttendanceRepository
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

/**
 * Persists the camera-independent attendance attempt before any upload.
 */
class AttendanceRegistrationCoordinator internal constructor(
    private val scope: CoroutineScope,
    private val repository: AttendanceRepository,
    internal val store: AttendancePrivateStore,
    context: Context,
    private val owns: (AttendanceCameraStart) -> Boolean,
    private val onCurrent: (AttendanceCurrentResponse, AttendanceCameraStart) -> Unit,
    private val onScopeFailure: (AttendanceFailureReason) -> Unit,
    private val release: (AttendancePhoto) -> Unit
) {
    /**
     * Resolved once from the constructor context; checkNotNull makes construction fail if the
     * service is unavailable.
     */
    private val network = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
    /**
     * A null value means no attempt is in progress; clear sets it back to null.
     */
    private val mutableState = MutableStateFlow<AttendanceRegistrationState?>(null)
    val state = mutableState.asStateFlow()
    /**
     * While this is non-null an attempt is claimed, and begin and restore refuse to start another
     * one.
     */
    private var approval: AttendanceCameraStart? = null
    /**
     * Mirrors the record last saved to or read from the store; send stops looping once it becomes
     * null.
     */
    private var pending: Pending? = null
    private var job: Job? = null

    /**
     * A name-based UUID built from actor, company and agency public ids and role, so the same
     * actor in the same workspace always maps to the same slot and restore finds what begin saved.
     */
    fun slot(actor: String, site: ResolvedWorkspaceContext): String =
        "mark-" + UUID.nameUUIDFromBytes(
            "https://api.attendance.example/|$actor|${site.company.publicId}|${site.agency.publicId}|${site.role}"
                .toByteArray(Charsets.UTF_8)
        )

    suspend fun exists(actor: String, site: ResolvedWorkspaceContext): Boolean =
        withContext(Dispatchers.IO) { store.exists(slot(actor, site)) }

    /**
     * Returns true if an attempt is already active or one was reloaded; returns false if nothing
     * is stored, owns rejects it, or another attempt was claimed while the read was suspended.
     */
    suspend fun restore(actor: String, site: ResolvedWorkspaceContext): Boolean {
        if (approval != null) return true
        val saved = withContext(Dispatchers.IO) { store.read(slot(actor, site), Pending::class.java) } ?: return false
        val start = AttendanceCameraStart(saved.mark, saved.location, actor, site)
        // approval is checked again because the IO read suspends, and begin may have claimed the
        // coordinator in the meantime.
        if (!owns(start) || approval != null) return false
        approval = start
        pending = saved
        retry()
        return true
    }

    /**
     * Returns false with no side effects when busy or not owned; otherwise returns true at once
     * while saving and sending continue inside job.
     */
    fun begin(evidence: AttendancePhotoResult): Boolean {
        val accepted = evidence.approval
        if (approval != null || !owns(accepted)) return false
        approval = accepted
        show(AttendanceRegistrationStep.Preparing, "Guardando la foto confirmada en este dispositivo.")
        job = scope.launch {
            var released = false
            try {
                val saved = withContext(Dispatchers.IO) {
                    // Each attempt gets a fresh random key, which is later passed to prepareMark
                    // and compared by persist and removeOwned to decide whether the stored record
                    // still belongs to this attempt.
                    val record = Pending(
                        accepted.mark,
                        accepted.location,
                        UUID.randomUUID(),
                        Base64.encodeToString(evidence.photo.openStream().use { it.readBytes() }, Base64.NO_WRAP)
                    )
                    synchronized(store) { store.save(slot(accepted.actorPublicId, accepted.context), record) }
                    record
                }
                // The photo is released once its bytes are stored; the released flag limits the
                // finally block to paths that never reached this line.
                release(evidence.photo)
                released = true
                val start = AttendanceCameraStart(saved.mark, saved.location, accepted.actorPublicId, accepted.context)
                // approval is rebuilt from the saved record, matching what restore would construct
                // from storage.
                approval = start
                pending = saved
                send(start)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // approval stays set after this failure, so only restart, which requires
                // RefreshWorkday, or clear frees the coordinator.
                fail("No se pudo preparar el registro en el almacenamiento privado.", AttendanceRegistrationRecovery.RefreshWorkday)
            } finally {
                if (!released) release(evidence.photo)
            }
        }
        return true
    }

    /**
     * Does nothing while a send job is still active or no record is loaded, so repeated calls
     * never start parallel senders.
     */
    fun retry() {
        val accepted = approval ?: return
        if (job?.isActive == true || pending == null) return
        job = scope.launch {
            try {
                send(accepted)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                fail("No se pudo recuperar la foto guardada.", AttendanceRegistrationRecovery.Continue)
            }
        }
    }

    /**
     * Each pass either finishes the mark, ends the attempt with a failure state, or backs off and
     * retries; it returns quietly when ownership is lost or pending was cleared.
     */
    private suspend fun send(accepted: AttendanceCameraStart) {
        val slotId = slot(accepted.actorPublicId, accepted.context)
        var wait = 1_000L
        while (true) {
            if (!owns(accepted)) return
            val current = pending ?: return
            try {
                show(AttendanceRegistrationStep.Preparing, "Foto guardada. La marcación se enviará cuando haya conexión.")
                awaitNetwork()
                ensureOwned(accepted)
                // A stored upload id is reused, so a retry after a failed confirmation skips
                // uploading the photo again.
                val upload = current.upload ?: run {
                    show(AttendanceRegistrationStep.Uploading, "Enviando la foto confirmada.")
                    val bytes = Base64.decode(current.photo, Base64.NO_WRAP)
                    // A compacted photo is uploaded under its own key derived from the attempt key.
                    val key = if (current.compact) {
                        UUID.nameUUIDFromBytes("compact:${current.key}".toByteArray(Charsets.UTF_8))
                    } else {
                        current.key
                    }
                    // A missing upload id raises IllegalStateException, which reaches the generic
                    // handler and ends with Continue recovery.
                    val uploadPublicId = checkNotNull(
                        repository.uploadPhoto(
                            current.mark.workdayPublicId,
                            current.mark.type,
                            AttendancePhotoUpload("image/webp", bytes.size.toLong()) { ByteArrayInputStream(bytes) },
                            key
                        ).uploadPublicId
                    )
                    // The upload id is stored before confirming, so a resumed attempt starts
                    // directly at the confirmation step.
                    persist(slotId, current.copy(upload = uploadPublicId))
                    uploadPublicId
                }
                ensureOwned(accepted)
                show(AttendanceRegistrationStep.Confirming, "Confirmando tu marcación.")
                // The same attempt key is passed on every retry of this step.
                val token = repository.prepareMark(
                    current.mark.workdayPublicId,
                    AttendanceConfirmationRequest(current.mark.type, current.mark.expectedVersion, current.location, upload),
                    current.key
                )
                repository.confirm(token)
                // The record is deleted only if the stored one still carries this attempt's key.
                removeOwned(slotId, current.key)
                pending = null
                try {
                    onCurrent(repository.current(), accepted)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Refreshing the workday is best effort once the mark is confirmed.
                }
                // Close recovery is what allows close to clear this final state.
                mutableState.value = AttendanceRegistrationState(AttendanceRegistrationStep.Registered, "KALMA confirmó tu marcación.", AttendanceRegistrationRecovery.Close)
                return
            } catch (error: CancellationException) {
                throw error
            } catch (failure: AttendanceFailure) {
                when {
                    // Losing the session or workspace drops the attempt from memory and reports
                    // the reason upward; clear does not remove the stored record.
                    failure.reason in setOf(AttendanceFailureReason.SessionLost, AttendanceFailureReason.ContextChanged, AttendanceFailureReason.ContextRequired) -> {
                        clear()
                        onScopeFailure(failure.reason)
                        return
                    }
                    (failure.status == 413 || failure.code == "PHOTO_TOO_LARGE") && !current.compact && current.upload == null -> {
                        val compact = compactAttendanceUpload(Base64.decode(current.photo, Base64.NO_WRAP))
                        persist(slotId, current.copy(photo = Base64.encodeToString(compact, Base64.NO_WRAP), compact = true))
                    }
                    // When the server no longer has the uploaded photo, the upload id is forgotten
                    // so the next pass uploads again.
                    failure.code == "PHOTO_UNAVAILABLE" && current.upload != null -> {
                        persist(slotId, current.copy(upload = null))
                    }
                    // Transient or unknown outcomes fall through to the backoff below and retry
                    // with the record unchanged.
                    failure.reason in setOf(AttendanceFailureReason.Connection, AttendanceFailureReason.RateLimited, AttendanceFailureReason.Server) || failure.outcomeUnknown -> Unit
                    else -> {
                        fail(failure.backendMessage ?: "El servidor rechazó el intento. Revisa la jornada.", AttendanceRegistrationRecovery.RefreshWorkday)
                        return
                    }
                }
            } catch (_: Exception) {
                // Any other exception, such as a decoding or storage error, ends the loop with
                // Continue recovery.
                fail("Tu intento necesita volver a consultarse.", AttendanceRegistrationRecovery.Continue)
                return
            }
            show(AttendanceRegistrationStep.Reconciling, "Foto guardada. KALMA reintentará con la misma solicitud.")
            // The delay is wait plus jitter below half of wait: with wait 1000 it lands between
            // 1000 and 1500 ms, and wait then doubles to 2000, 4000 and so on, capped at 300000.
            delay(Random.nextLong(wait / 2 + 1) + wait)
            wait = (wait * 2).coerceAtMost(300_000L)
        }
    }

    /**
     * pending changes only after the store write succeeds.
     */
    private suspend fun persist(slotId: String, value: Pending) {
        // Replaces the stored attempt only while it still belongs to the same key.
        withContext(Dispatchers.IO) { synchronized(store) {
            val owner = store.read(slotId, Pending::class.java)
            // The CancellationException is rethrown by every handler in send, so a replaced record
            // ends the job without setting a failure state.
            if (owner?.key != value.key) throw CancellationException("Attempt changed")
            store.save(slotId, value)
        } }
        pending = value
    }

    /**
     * Returns immediately when validated connectivity is already reported; otherwise suspends
     * until the default-network callback sees a validated network.
     */
    private suspend fun awaitNetwork() {
        fun online(): Boolean {
            val active = network.activeNetwork ?: return network.getNetworkCapabilities(null)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            return network.getNetworkCapabilities(active)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }
        if (online()) return
        callbackFlow {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) trySend(Unit)
                }
            }
            network.registerDefaultNetworkCallback(callback)
            // Checked again after registering, in case the network became validated between the
            // first check and the registration.
            if (online()) trySend(Unit)
            // first cancels the flow after the first signal, which runs this block and unregisters
            // the callback.
            awaitClose { network.unregisterNetworkCallback(callback) }
        }.first()
    }

    /**
     * Cancellation is checked first; losing ownership becomes ContextChanged, which send handles
     * as a scope failure.
     */
    private suspend fun ensureOwned(accepted: AttendanceCameraStart) {
        currentCoroutineContext().ensureActive()
        if (!owns(accepted)) throw AttendanceFailure(AttendanceFailureReason.ContextChanged)
    }

    private suspend fun removeOwned(slotId: String, key: UUID) {
        withContext(Dispatchers.IO) { synchronized(store) {
            if (store.read(slotId, Pending::class.java)?.key == key) store.remove(slotId)
        } }
    }

    /**
     * Only allowed after a failure offering RefreshWorkday; deletes this attempt's stored record,
     * then clears unless a different attempt replaced approval during the IO call.
     */
    suspend fun restart(): Boolean {
        val accepted = approval ?: return false
        if (state.value?.recovery != AttendanceRegistrationRecovery.RefreshWorkday) return false
        pending?.let { removeOwned(slot(accepted.actorPublicId, accepted.context), it.key) }
        if (approval !== accepted) return false
        clear()
        return true
    }

    /**
     * Only the Registered state can be closed this way.
     */
    fun close(): Boolean {
        if (state.value?.step != AttendanceRegistrationStep.Registered) return false
        clear(); return true
    }

    /**
     * Cancels any running job but leaves the stored record, so restore can pick it up later.
     */
    fun clear() {
        job?.cancel(); job = null; approval = null; pending = null; mutableState.value = null
    }

    private fun show(step: AttendanceRegistrationStep, message: String) {
        mutableState.value = AttendanceRegistrationState(step, message)
    }

    private fun fail(message: String, recovery: AttendanceRegistrationRecovery) {
        mutableState.value = AttendanceRegistrationState(AttendanceRegistrationStep.Failed, message, recovery)
    }

    /**
     * Stored form of one attempt: photo holds Base64 bytes without line wrapping, upload is the
     * server's id once uploaded, and compact records that the photo was already shrunk.
     */
    internal data class Pending(
        val mark: MyAttendanceMarkStart,
        val location: ReportedAttendanceLocation,
        val key: UUID,
        val photo: String,
        val upload: UUID? = null,
        val compact: Boolean = false
    )
}
