/*
 * Wraps ContextViewModel.changeContext as a plain () -> Unit callback.
 */
package com.galdavik.manager.app.bootstrap

import com.galdavik.manager.feature.context.presentation.ContextViewModel

internal class ChangeContextAction(private val viewModel: ContextViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.changeContext()
    }
}
