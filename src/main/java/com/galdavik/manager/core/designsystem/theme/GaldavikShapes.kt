/*
 * Groups corner shapes by role. Fixed radii grow from 16dp for controls to 30dp for sheets, while
 * pill and icon round by a percent of the shorter side.
 */
package com.galdavik.manager.core.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

data class GaldavikShapes(
    val control: RoundedCornerShape = RoundedCornerShape(16.dp),
    val card: RoundedCornerShape = RoundedCornerShape(22.dp),
    val large: RoundedCornerShape = RoundedCornerShape(26.dp),
    val sheet: RoundedCornerShape = RoundedCornerShape(30.dp),
    val pill: RoundedCornerShape = RoundedCornerShape(percent = 50),
    val icon: RoundedCornerShape = RoundedCornerShape(percent = 30),
)
