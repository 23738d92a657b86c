package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The outcome card shown after a successful personal action. */
internal class Outcome(
    val tone: Color,
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val facts: List<OutcomeFact>,
)
