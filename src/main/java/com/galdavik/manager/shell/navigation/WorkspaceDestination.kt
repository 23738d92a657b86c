/*
 * Screens the shell can show, one held as ShellNavigationState's current destination.
 */
package com.galdavik.manager.shell.navigation

internal enum class WorkspaceDestination {
    Home,
    ProductsManagement,
    MyAttendance,
    MyAttendanceMarks,
    AttendanceCorrection,
    AttendanceAbsence,
    MyRequests,
    RequestDetail
}
