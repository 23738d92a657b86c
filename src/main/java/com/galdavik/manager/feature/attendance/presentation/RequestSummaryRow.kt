/*
 * Holds one labelled value of a request summary, shown beside an icon in the given tint.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, two rows with equal fields compare equal.
 */
data class RequestSummaryRow(
    val icon: ImageVector,
    val tint: Color,
    val label: String,
    val value: String,
    /** Whether the row is shown emphasized. */
    val emphasized: Boolean = false,
)
