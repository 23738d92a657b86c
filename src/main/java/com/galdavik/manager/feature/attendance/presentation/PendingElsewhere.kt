package com.galdavik.manager.feature.attendance.presentation

/** Failure marker: the action is pending elsewhere. */
internal class PendingElsewhere : RuntimeException()
