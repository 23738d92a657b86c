/*
 * Wraps a ContextFailureReason in an unchecked exception, so callers can catch it and branch on
 * the reason.
 */
package com.galdavik.manager.feature.context.data.repository

internal class ContextFailure(val reason: ContextFailureReason) : RuntimeException()
