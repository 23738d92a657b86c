package com.galdavik.manager.feature.attendance.data.location

import kotlin.comparisons.compareBy
import kotlin.math.abs

// Keeps valid samples no older than 10 seconds and picks the most accurate, preferring the newest on ties.
internal fun bestRecentAttendanceFix(samples: List<AttendanceLocationFix>, nowNanos: Long): AttendanceLocationFix? =
    samples.filter {
        // A sample stamped after nowNanos is dropped rather than given a negative age; null is
        // returned when no sample passes.
        it.elapsedRealtimeNanos > 0L &&
            nowNanos >= it.elapsedRealtimeNanos &&
            nowNanos - it.elapsedRealtimeNanos <= 10_000_000_000L &&
            it.capturedAtMillis > 0L &&
            it.latitude.isFinite() &&
            it.latitude in -90.0..90.0 &&
            it.longitude.isFinite() &&
            it.longitude in -180.0..180.0 &&
            it.accuracyMeters.isFinite() &&
            it.accuracyMeters > 0.0
    }.minWithOrNull(compareBy(AttendanceLocationFix::accuracyMeters).thenByDescending { it.elapsedRealtimeNanos })
