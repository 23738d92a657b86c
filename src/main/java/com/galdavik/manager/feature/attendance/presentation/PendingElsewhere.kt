package com.galdavik.manager.feature.attendance.presentation

/** Failure marker: the action is pending elsewhere. */
private class PendingElsewhere : RuntimeException()
