/*
 * Wraps a LoginViewModel as a String-to-Unit function that passes each password straight to
 * onPasswordChanged.
 */
package com.galdavik.manager.feature.auth.login.presentation

internal class PasswordChangedReference(
    private val receiver: LoginViewModel,
) : Function1<String, Unit> {
    override fun invoke(password: String) = receiver.onPasswordChanged(password)
}
