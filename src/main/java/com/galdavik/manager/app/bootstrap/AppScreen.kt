/*
 * Models the top-level screen: login, context selection with its state, or a workspace that holds
 * only a Ready context.
 */
package com.galdavik.manager.app.bootstrap

import com.galdavik.manager.feature.context.presentation.ContextUiState

internal sealed interface AppScreen {
    data object Login : AppScreen

    data class Context(val state: ContextUiState) : AppScreen

    data class Workspace(val ready: ContextUiState.Ready) : AppScreen
}
