/*
 * Lists the week, month and year views, each carrying a Spanish display label.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AttendanceMarksView(val label: String) {
    Week("Semana"),
    Month("Mes"),
    Year("Año"),
}
