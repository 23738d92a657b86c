/*
 * Immutable navigation state for the shell: each transition returns a new copy, which the caller
 * must keep. select clears every per-screen argument, and the open helpers then set one argument
 * on top, so a date or target only belongs to its own destination.
 */
package com.galdavik.manager.shell.navigation

import com.galdavik.manager.feature.attendance.presentation.RequestDetailTarget

import java.time.LocalDate

internal data class ShellNavigationState(
    val destination: WorkspaceDestination = WorkspaceDestination.Home,
    val drawerOpen: Boolean = false,
    val attendanceExpanded: Boolean = false,
    val correctionDate: LocalDate? = null,
    val absenceDate: LocalDate? = null,
    val requestDetail: RequestDetailTarget? = null
) {
    fun openDrawer(): ShellNavigationState = copy(drawerOpen = true)

    fun closeDrawer(): ShellNavigationState = copy(drawerOpen = false)

    fun toggleAttendance(): ShellNavigationState = copy(
        attendanceExpanded = !attendanceExpanded
    )

    /**
     * Once expanded, the attendance section stays expanded on select; choosing any attendance
     * destination forces it open, so Home to MyRequests sets it to true.
     */
    fun select(destination: WorkspaceDestination): ShellNavigationState = copy(
        destination = destination,
        drawerOpen = false,
        attendanceExpanded = attendanceExpanded ||
            destination == WorkspaceDestination.MyAttendance ||
            destination == WorkspaceDestination.MyAttendanceMarks ||
            destination == WorkspaceDestination.AttendanceCorrection ||
            destination == WorkspaceDestination.AttendanceAbsence ||
            destination == WorkspaceDestination.MyRequests ||
            destination == WorkspaceDestination.RequestDetail,
        correctionDate = null,
        absenceDate = null,
        requestDetail = null
    )

    fun openCorrection(date: LocalDate): ShellNavigationState = select(
        WorkspaceDestination.AttendanceCorrection
    ).copy(correctionDate = date)

    fun openAbsence(date: LocalDate): ShellNavigationState = select(
        WorkspaceDestination.AttendanceAbsence
    ).copy(absenceDate = date)

    fun openRequestDetail(target: RequestDetailTarget): ShellNavigationState = select(
        WorkspaceDestination.RequestDetail
    ).copy(requestDetail = target)

    /**
     * Null means there is nothing left to go back to: the drawer is closed and the destination is
     * Home.
     */
    fun back(): ShellNavigationState? = when {
        drawerOpen -> closeDrawer()
        // Back steps run from RequestDetail to MyRequests, from correction, absence or requests to
        // MyAttendanceMarks, and from anything else to Home; each goes through select, which
        // clears the arguments.
        destination == WorkspaceDestination.RequestDetail -> select(
            WorkspaceDestination.MyRequests
        )
        destination == WorkspaceDestination.AttendanceCorrection ||
            destination == WorkspaceDestination.AttendanceAbsence ||
            destination == WorkspaceDestination.MyRequests -> select(
            WorkspaceDestination.MyAttendanceMarks
        )
        destination != WorkspaceDestination.Home -> select(
            WorkspaceDestination.Home
        )
        else -> null
    }
}
