/*
 * Wraps a LoginViewModel as a String-to-Unit function that forwards each email to onEmailChanged.
 */
package com.galdavik.manager.feature.auth.login.presentation

internal class EmailChangedReference(
    private val receiver: LoginViewModel,
) : Function1<String, Unit> {
    override fun invoke(email: String) = receiver.onEmailChanged(email)
}
