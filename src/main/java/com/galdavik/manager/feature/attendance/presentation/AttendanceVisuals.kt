/*
 * Maps attendance mark types and day statuses to the palette colors, Spanish labels and Material
 * rounded icons that the attendance screens draw. Each function is an exhaustive `when` with no
 * else branch, so a new AttendanceMarkType or AttendanceStatus value stops compilation until every
 * mapping covers it. The icon vectors are held as fields so that markIcon and any caller pick from
 * one shared set.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.FreeBreakfast
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.remote.AttendanceStatus

internal object AttendanceVisuals {
    /**
     * A literal ARGB value, unlike the mark colors taken from GaldavikPalette.
     */
    val completed = Color(0xFF008B68)
    val clock: ImageVector = Icons.Rounded.Schedule
    val calendar: ImageVector = Icons.Rounded.CalendarMonth
    val completeIcon: ImageVector = Icons.Rounded.CheckCircleOutline
    val location: ImageVector = Icons.Rounded.LocationOn
    val entry: ImageVector = Icons.AutoMirrored.Rounded.Login
    val exit: ImageVector = Icons.AutoMirrored.Rounded.Logout
    val breakTime: ImageVector = Icons.Rounded.FreeBreakfast
    /**
     * Each mark type takes its own GaldavikPalette entry: blue for clock-in, cyan for break start,
     * yellow for break end and orange for clock-out.
     */
    fun color(type: AttendanceMarkType): Color =
        when (type) { AttendanceMarkType.CLOCK_IN -> GaldavikPalette.blue; AttendanceMarkType.BREAK_START -> GaldavikPalette.cyan; AttendanceMarkType.BREAK_END -> GaldavikPalette.yellow; AttendanceMarkType.CLOCK_OUT -> GaldavikPalette.orange }
    /**
     * Short nouns for showing an already recorded mark, unlike actionLabel, which names the action
     * still to be taken.
     */
    fun label(type: AttendanceMarkType): String =
        when (type) { AttendanceMarkType.CLOCK_IN -> "Entrada"; AttendanceMarkType.BREAK_START -> "Refrigerio"; AttendanceMarkType.BREAK_END -> "Regreso"; AttendanceMarkType.CLOCK_OUT -> "Salida" }
    /**
     * The embedded "\n" splits each label into a verb line above a noun line, so button text
     * always takes two lines.
     */
    fun actionLabel(type: AttendanceMarkType): String =
        when (type) { AttendanceMarkType.CLOCK_IN -> "MARCAR\nENTRADA"; AttendanceMarkType.BREAK_START -> "INICIAR\nREFRIGERIO"; AttendanceMarkType.BREAK_END -> "TERMINAR\nREFRIGERIO"; AttendanceMarkType.CLOCK_OUT -> "MARCAR\nSALIDA" }
    /**
     * Covers all eight statuses; JUSTIFIED and REVIEW_REQUIRED read as settled or flagged days
     * rather than stages of an open shift.
     */
    fun statusLabel(status: AttendanceStatus): String =
        when (status) { AttendanceStatus.INCOMPLETE -> "Incompleta"; AttendanceStatus.ABSENT -> "Inasistencia"; AttendanceStatus.JUSTIFIED -> "Justificada"; AttendanceStatus.NOT_STARTED -> "Por iniciar"; AttendanceStatus.IN_PROGRESS -> "En jornada"; AttendanceStatus.ON_BREAK -> "En refrigerio"; AttendanceStatus.COMPLETED -> "Turno completo"; AttendanceStatus.REVIEW_REQUIRED -> "Requiere revisión" }
    /**
     * Only BREAK_END depends on progress: markIcon(BREAK_END) returns the break icon shared with
     * BREAK_START, while markIcon(BREAK_END, true) returns the exit icon. progress is false by
     * default.
     */
    fun markIcon(type: AttendanceMarkType, progress: Boolean = false): ImageVector =
        when (type) { AttendanceMarkType.CLOCK_IN -> entry; AttendanceMarkType.BREAK_START -> breakTime; AttendanceMarkType.BREAK_END -> if (progress) exit else breakTime; AttendanceMarkType.CLOCK_OUT -> exit }
}
