package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.ui.graphics.vector.ImageVector

/** One fact on the outcome card. */
internal class OutcomeFact(
    val icon: ImageVector,
    val label: String,
    val value: String? = null,
    val text: String? = null,
)
