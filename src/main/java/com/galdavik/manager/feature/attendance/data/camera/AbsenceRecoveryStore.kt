/*
 * Keeps one pending absence request and its unsent documents across process death. The manifest
 * is sealed in an AttendancePrivateStore slot; each document is moved into a no-backup folder of
 * the app's private storage, named by its entry key. Data older than seven days is dropped by
 * purgeExpired. Every public method is synchronized on the store, which the absence, requests and
 * request-detail screens share.
 */
package com.galdavik.manager.feature.attendance.data.camera

import android.content.Context
import com.galdavik.manager.feature.attendance.data.AttendancePrivateStore
import com.galdavik.manager.feature.attendance.data.repository.AttendancePhotoUpload
import java.io.File
import java.util.UUID

class AbsenceRecoveryStore(context: Context) {
    private val slots = AttendancePrivateStore(context)
    private val directory = File(context.applicationContext.noBackupFilesDir, "attendance-absence-recovery")

    /**
     * workspace is "companyPublicId:agencyPublicId"; key is the creation idempotency key and
     * absence the server id once the request is registered.
     */
    data class Manifest(
        val actorPublicId: String,
        val workspace: String,
        val createdAtMillis: Long,
        val request: Request?,
        val key: String?,
        val absence: String?,
        val entries: List<Entry>,
    )

    data class Request(val from: String, val to: String?, val reason: String, val explanation: String)

    /** id is the document's id; key is the idempotency key of its upload and names its file. */
    data class Entry(val id: String, val name: String, val mimeType: String, val sizeBytes: Long, val key: String)

    @Synchronized
    fun purgeExpired() {
        val manifest = slots.read(SLOT, Manifest::class.java) ?: return
        if (System.currentTimeMillis() - manifest.createdAtMillis > MAX_AGE_MILLIS) clear()
    }

    /** The stored manifest when it belongs to this actor; it is left unchanged. */
    @Synchronized
    fun peek(actor: String?): Manifest? =
        slots.read(SLOT, Manifest::class.java)?.takeIf { it.actorPublicId == actor }

    /** Moves the document out of the reader's cache into the store; the cache copy is deleted. */
    @Synchronized
    fun importDocument(file: AbsenceDocument, id: UUID): Entry {
        check(directory.isDirectory || directory.mkdirs())
        val bytes = file.bytes()
        File(directory, id.toString()).writeBytes(bytes)
        file.delete()
        return Entry(file.id.toString(), file.displayName, file.mimeType, bytes.size.toLong(), id.toString())
    }

    @Synchronized
    fun save(manifest: Manifest) {
        slots.save(SLOT, manifest)
    }

    /** Each call to openStream reads the stored copy again from the start. */
    fun upload(entry: Entry): AttendancePhotoUpload {
        val file = fileOf(entry)
        return AttendancePhotoUpload(entry.mimeType, entry.sizeBytes) { file.inputStream() }
    }

    /**
     * Deletes the entry's file and saves the manifest without it. Once a registered absence has no
     * entries left, nothing is pending any more and the store is cleared.
     */
    @Synchronized
    fun remove(manifest: Manifest, entry: Entry): Manifest {
        fileOf(entry).delete()
        val remaining = manifest.copy(entries = manifest.entries.filterNot { it.id == entry.id })
        if (remaining.entries.isEmpty() && remaining.absence != null) clear() else save(remaining)
        return remaining
    }

    @Synchronized
    fun clear() {
        slots.remove(SLOT)
        directory.listFiles()?.forEach { it.delete() }
    }

    private fun fileOf(entry: Entry): File = File(directory, UUID.fromString(entry.key).toString())

    private companion object {
        const val SLOT = "absence-recovery"
        const val MAX_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L
    }
}
