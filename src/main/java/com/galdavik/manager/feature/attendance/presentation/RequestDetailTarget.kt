package com.galdavik.manager.feature.attendance.presentation

import java.util.UUID

/** Which request the detail sheet is open on: whether it is a correction, and its public id. */
data class RequestDetailTarget(val correction: Boolean, val publicId: UUID)
