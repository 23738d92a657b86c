/*
 * Produces one reported location for an actor. It first checks permission and GPS state, then
 * seeds from last-known fixes and a fix cached for the same actor and boot, and otherwise waits on
 * a shared live stream of updates. bestRecentAttendanceFix is the single filter applied to the
 * seed, to each live sample and to the fallback after a timeout. The chosen fix is saved back so a
 * later call in the same boot can reuse it. Its timestamp comes from AttendanceServerClock when
 * that clock has a recent sample.
 */
package com.galdavik.manager.feature.attendance.data.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import com.galdavik.manager.feature.attendance.data.AttendancePrivateStore
import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

// Keeps valid samples no older than 10 seconds and picks the most accurate, preferring the newest on ties.
internal fun bestRecentAttendanceFix(samples: List<AttendanceLocationFix>, nowNanos: Long): AttendanceLocationFix? =
    samples.filter {
        // Ages use the elapsed-realtime clock. With now at 20 s, a fix at 12 s (8 s old) passes, a
        // fix at 9 s fails, and a fix stamped after now is dropped. A 5 m fix beats an 8 m one,
        // and between two 5 m fixes the newer one wins.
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

class AttendanceLocationProvider(
    context: Context,
    private val serverClock: AttendanceServerClock,
    private val store: AttendancePrivateStore,
    scope: CoroutineScope,
) {
    private val app = context.applicationContext
    // Can be null, and every use below checks it before calling into it.
    private val manager = app.getSystemService(LocationManager::class.java)

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(app, permission) ==
            PackageManager.PERMISSION_GRANTED

    // Throws instead of returning. Fine permission is checked first, so a coarse-only grant
    // reports Approximate rather than PermissionDenied. A device with no GPS provider reports
    // Unavailable before the switched-off case reports Disabled.
    private fun checkLocation() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) throw AttendanceLocationFailure(
            if (granted(Manifest.permission.ACCESS_COARSE_LOCATION))
                AttendanceLocationFailureReason.Approximate
            else AttendanceLocationFailureReason.PermissionDenied,
        )
        val available = manager != null &&
            LocationManagerCompat.hasProvider(manager, LocationManager.GPS_PROVIDER)
        if (!available) throw AttendanceLocationFailure(
            AttendanceLocationFailureReason.Unavailable
        )
        val enabled = manager != null &&
            LocationManagerCompat.isLocationEnabled(manager) &&
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!enabled) throw AttendanceLocationFailure(AttendanceLocationFailureReason.Disabled)
    }

    private fun providers() = buildList {
        add(LocationManager.GPS_PROVIDER)
        // GPS is always included. Fused is added only on Android 12 and later while it is enabled,
        // and this list feeds both the last-known seed and the live stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager != null &&
            manager.isProviderEnabled(LocationManager.FUSED_PROVIDER)
        ) add(LocationManager.FUSED_PROVIDER)
    }

    // Mock locations and fixes without an accuracy estimate are ignored.
    private fun sample(location: Location) =
        if (!LocationCompat.isMock(location) && location.hasAccuracy())
            AttendanceLocationFix(
                location.latitude,
                location.longitude,
                location.accuracy.toDouble(),
                location.time,
                location.elapsedRealtimeNanos,
            )
        else null

    // Stored record. boot is the device boot count at save time, so a reboot invalidates it.
    private data class Cached(
        val actor: String,
        val boot: Int,
        val fix: AttendanceLocationFix,
    )

    suspend fun forget() {
        withContext(Dispatchers.IO) {
            store.remove(LOCATION_STORE)
        }
    }

    // Completes without emitting when there is no LocationManager. WhileSubscribed(0, 0)
    // unregisters as soon as the last collector leaves and drops the replayed fix, so a new
    // collector never receives an old sample.
    internal val readings: SharedFlow<AttendanceLocationFix> = callbackFlow {
        val service = manager ?: run {
            close()
            return@callbackFlow
        }
        val listener = LocationListenerCompat { location ->
            sample(location)?.let { trySend(it) }
        }
        val request = LocationRequestCompat
            .Builder(700)
            .setMinUpdateIntervalMillis(350)
            .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY)
            .build()
        try {
            providers().forEach {
                // A provider that rejects the request is skipped, so the other provider can still
                // register.
                try {
                    LocationManagerCompat.requestLocationUpdates(
                        service,
                        it,
                        request,
                        ContextCompat.getMainExecutor(app),
                        listener,
                    )
                } catch (_: IllegalArgumentException) {
                }
            }
            // Suspends until collection stops. A SecurityException ends the flow quietly, and
            // finally always unregisters the listener.
            awaitClose { }
        } catch (_: SecurityException) {
        } finally {
            runCatching { LocationManagerCompat.removeUpdates(service, listener) }
        }
    }.shareIn(scope, SharingStarted.WhileSubscribed(0, 0), replay = 1)

    // requireFresh skips the cache and last-known fixes and ignores samples not newer than the
    // start of the call. preparing stretches the wait from 2.5 s to 15 s.
    suspend fun current(
        actor: String,
        requireFresh: Boolean = false,
        preparing: Boolean = false,
    ): ReportedAttendanceLocation =
        withContext(Dispatchers.IO) {
            checkLocation()
            val started = SystemClock.elapsedRealtimeNanos()
            // This is -1 when unreadable, which disables both reading and saving the cache.
            val boot = Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
            val cached = if (!requireFresh && boot >= 0) runCatching {
                store.read(LOCATION_STORE, Cached::class.java)
            }.getOrNull() else null
            // A cached fix is only reused for the same actor within the same boot.
            val seed = if (requireFresh) null else listOfNotNull(
                *providers().mapNotNull { provider ->
                    runCatching { manager?.getLastKnownLocation(provider)?.let { location -> sample(location) } }.getOrNull()
                }.toTypedArray(),
                cached?.takeIf { it.actor == actor && it.boot == boot }?.fix,
            ).let { bestRecentAttendanceFix(it, SystemClock.elapsedRealtimeNanos()) }
            // Updated inside the predicate so the most accurate sample seen survives a timeout.
            var best = seed
            // Waits only without a seed. On timeout the best sample is rechecked against the
            // current time, so one that aged past 10 s while waiting is dropped and Timeout is
            // thrown.
            val fix = best ?: withTimeoutOrNull(if (preparing) 15_000L else 2_500L) {
                readings.first { sampled ->
                    if (requireFresh && sampled.elapsedRealtimeNanos <= started) return@first false
                    best = bestRecentAttendanceFix(listOfNotNull(best, sampled), SystemClock.elapsedRealtimeNanos())
                    // Ends only when the new sample is itself the best and within 25 m. With best
                    // at 40 m, a 30 m sample becomes best but waiting continues, and a 20 m sample
                    // ends it.
                    best == sampled && sampled.accuracyMeters <= 25.0
                }
            } ?: bestRecentAttendanceFix(listOfNotNull(best), SystemClock.elapsedRealtimeNanos())
                ?: throw AttendanceLocationFailure(AttendanceLocationFailureReason.Timeout)
            val value = Cached(actor, boot, fix)
            // Data-class equality skips the write when the stored record already matches.
            if (boot >= 0 && value != cached) store.save(LOCATION_STORE, value)
            // Uses the server-adjusted time when available, else the fix's device time, formatted
            // as an ISO-8601 string.
            ReportedAttendanceLocation(
                fix.latitude,
                fix.longitude,
                fix.accuracyMeters,
                (serverClock.at(fix.elapsedRealtimeNanos)
                    ?: Instant.ofEpochMilli(fix.capturedAtMillis)).toString(),
            )
        }

    private companion object {
        const val LOCATION_STORE = "gps"
    }
}
