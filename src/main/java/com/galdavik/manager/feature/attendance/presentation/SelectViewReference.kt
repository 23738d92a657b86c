/*
 * Wraps a MyAttendanceMarksViewModel receiver as a one-argument function that passes each
 * AttendanceMarksView on to its selectView, and carries that name and JVM signature as reflection
 * metadata.
 */
package com.galdavik.manager.feature.attendance.presentation

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectViewReference(delegate: Any?) :
    FunctionReferenceImpl(1, delegate, MyAttendanceMarksViewModel::class.java, "selectView", "selectView(Lcom/galdavik/manager/feature/attendance/presentation/AttendanceMarksView;)V", 0),
    Function1<AttendanceMarksView, Any?> {
    override fun invoke(p1: AttendanceMarksView) = (receiver as MyAttendanceMarksViewModel).selectView(p1)
}
