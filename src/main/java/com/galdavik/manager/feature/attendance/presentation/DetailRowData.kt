/*
 * One detail row: an icon and a label, with an optional text value and an optional request state,
 * both null by default.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.ui.graphics.vector.ImageVector
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestState

internal class DetailRowData(val icon: ImageVector, val label: String, val value: String? = null, val state: AttendanceRequestState? = null)
