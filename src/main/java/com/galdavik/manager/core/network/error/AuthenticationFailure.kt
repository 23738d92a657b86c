/*
 * Runtime exception that carries why an authentication step failed.
 */
package com.galdavik.manager.core.network.error

class AuthenticationFailure(val reason: AuthenticationFailureReason) : RuntimeException()
