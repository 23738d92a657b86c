/*
 * Closes the drawer on any tap in the region it is attached to by replacing the navigation state
 * with its closed form.
 */
package com.galdavik.manager.shell

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.galdavik.manager.shell.navigation.ShellNavigationState

internal class DrawerTapHandler(
    private val navigation: MutableState<ShellNavigationState>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures handles gesture after gesture, so every tap closes the drawer, not
        // only the first.
        detectTapGestures(
            onTap = {
                navigation.value = navigation.value.closeDrawer()
            },
        )
    }
}
