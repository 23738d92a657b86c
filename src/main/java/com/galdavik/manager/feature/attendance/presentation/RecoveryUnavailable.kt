package com.galdavik.manager.feature.attendance.presentation

/** Failure marker: no recovery is available. */
internal class RecoveryUnavailable : RuntimeException()
