/*
 * Converts elapsed-realtime stamps to server time from the last observed pair. at(t) returns the
 * pair's instant shifted by t minus its elapsed value, or null once the pair is over 600 s old.
 */
package com.galdavik.manager.feature.attendance.data.location

import android.os.SystemClock
import java.time.Instant

class AttendanceServerClock {
    @Volatile private var sample: Sample? = null

    fun observe(instant: Instant, elapsedNanos: Long) { sample = Sample(instant, elapsedNanos) }

    fun at(elapsedNanos: Long): Instant? {
        val current = sample ?: return null
        val age = SystemClock.elapsedRealtimeNanos() - current.elapsedNanos
        return if (age in 0..600_000_000_000L) current.instant.plusNanos(elapsedNanos - current.elapsedNanos) else null
    }

    fun needsRefresh(): Boolean = at(SystemClock.elapsedRealtimeNanos()) == null

    private data class Sample(val instant: Instant, val elapsedNanos: Long)
}
