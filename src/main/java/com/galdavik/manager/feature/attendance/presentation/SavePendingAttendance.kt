package com.galdavik.manager.feature.attendance.presentation

import android.util.Base64

import com.galdavik.manager.feature.attendance.presentation.AttendanceRegistrationCoordinator.Pending

import java.util.UUID

/**
 * Reads the whole photo into memory and Base64-encodes it without line breaks; each call makes a
 * new key.
 */
internal suspend fun AttendanceRegistrationCoordinator.savePendingAttendance(
    accepted: AttendanceCameraStart,
    evidence: AttendancePhotoResult,
): Pending {
    val slotId = slot(accepted.actorPublicId, accepted.context)
    val pending = Pending(
        mark = accepted.mark,
        location = accepted.location,
        key = UUID.randomUUID(),
        photo = evidence.photo.openStream().use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) },
    )
    // A pending registration already stored for this slot wins over the new one.
    return synchronized(store) { store.read(slotId, Pending::class.java) ?: pending.also { store.save(slotId, it) } }
}
