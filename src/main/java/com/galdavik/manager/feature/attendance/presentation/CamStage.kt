/*
 * Camera screen stages: permission request, live preview, review of a captured file with its
 * bitmap, saving, or denied.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.graphics.Bitmap
import java.io.File

internal sealed interface CamStage {
    data object Permission : CamStage
    data object Live : CamStage
    data class Review(val file: File, val preview: Bitmap) : CamStage
    data object Saving : CamStage
    data object Denied : CamStage
}
