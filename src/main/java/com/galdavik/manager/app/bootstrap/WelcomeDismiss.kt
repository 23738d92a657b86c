/*
 * Marks the welcome as seen; Compose recomposes whatever reads this state.
 */
package com.galdavik.manager.app.bootstrap

import androidx.compose.runtime.MutableState

internal fun dismissWelcome(welcomed: MutableState<Boolean>) {
    welcomed.value = true
}
