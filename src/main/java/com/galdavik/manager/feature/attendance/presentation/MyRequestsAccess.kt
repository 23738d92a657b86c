package com.galdavik.manager.feature.attendance.presentation

/** The access state of this employee's request list. */
enum class MyRequestsAccess { Loading, Ready, NoWorkplace, Forbidden, SessionLost }
