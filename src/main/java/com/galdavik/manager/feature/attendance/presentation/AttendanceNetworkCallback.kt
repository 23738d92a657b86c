/*
 * Emits a Unit into a producer channel whenever a network reports validated connectivity, so a
 * flow collector can react when access is regained.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.channels.ProducerScope

internal class AttendanceNetworkCallback(
    private val scope: ProducerScope<Unit>,
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            // trySend does not suspend inside the callback, and its result is ignored, so a
            // rejected send is simply dropped.
            scope.trySend(Unit)
    }
}
