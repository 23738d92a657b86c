/*
 * Models the four states a logout request can be in.
 */
package com.galdavik.manager.shell

internal sealed interface LogoutState {
    data object Idle : LogoutState
    data object Submitting : LogoutState
    data object Complete : LogoutState
    data object Failed : LogoutState
}
