package com.galdavik.manager.core.designsystem.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Text styles: hero/display/title/subtitle/body/bodySmall/label/button/overline.
 */
data class GaldavikTypography(
    val hero: TextStyle = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = Quicksand, letterSpacing = (-0.025).em, lineHeight = 34.sp),
    val display: TextStyle = TextStyle(fontSize = 27.sp, fontWeight = FontWeight.Bold, fontFamily = Quicksand, letterSpacing = (-0.02).em, lineHeight = 32.sp),
    val title: TextStyle = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = Quicksand, letterSpacing = (-0.01).em, lineHeight = 26.sp),
    val subtitle: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = Quicksand, lineHeight = 22.sp),
    val body: TextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = Poppins, lineHeight = 22.sp),
    val bodySmall: TextStyle = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Normal, fontFamily = Poppins, lineHeight = 18.sp),
    val label: TextStyle = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = Poppins, lineHeight = 19.sp),
    val button: TextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins, lineHeight = 20.sp),
    val overline: TextStyle = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins, letterSpacing = 0.08.em, lineHeight = 14.sp),
)
