/*
 * Holds a nested ViewModelStore inside a ViewModel, so other view models can be scoped to one
 * actor and workspace context. Changing the bound pair, or clearing this holder, clears every
 * inner view model.
 */
package com.galdavik.manager.app.bootstrap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext

internal class WorkspaceViewModelStore : ViewModel(), ViewModelStoreOwner {
    override val viewModelStore: ViewModelStore = ViewModelStore()

    private var actorPublicId: String? = null
    private var context: ResolvedWorkspaceContext? = null

    // Drops all held view models whenever the actor or the workspace context changes.
    fun bind(actorPublicId: String?, context: ResolvedWorkspaceContext?) {
        // Data class equality compares field values, so an equal rebuilt context keeps the store;
        // a first bind(null, null) does nothing.
        if (this.actorPublicId == actorPublicId && this.context == context) return
        viewModelStore.clear()
        this.actorPublicId = actorPublicId
        this.context = context
    }

    override fun onCleared() {
        viewModelStore.clear()
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Any other requested class fails require with IllegalArgumentException.
                require(modelClass.isAssignableFrom(WorkspaceViewModelStore::class.java))
                return WorkspaceViewModelStore() as T
            }
        }
    }
}
