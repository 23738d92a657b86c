// Stand-in for the rest of the phone under Robolectric: the permissions a user grants, a validated
// network, and a GPS fix from Robolectric's ShadowLocationManager (by default at Sede Miraflores,
// the seeded location). Installs the keystore stand-in too; the camera stand-in is registered in
// robolectric.properties.
package com.galdavik.stubs.device

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object DeviceStandIn {
    fun install(app: Application) {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
        )
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
        gpsFix(app)
    }

    /** A fresh fix, as the GPS gives one now; call again after time passes. */
    fun gpsFix(context: Context, latitude: Double = -12.1211, longitude: Double = -77.0297, accuracy: Float = 8f) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }
}
