/*
 * Adapts ShellViewModel.logout to a () -> Unit callback.
 */
package com.galdavik.manager.app.bootstrap

import com.galdavik.manager.shell.ShellViewModel

internal class ShellLogoutAction(private val viewModel: ShellViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
