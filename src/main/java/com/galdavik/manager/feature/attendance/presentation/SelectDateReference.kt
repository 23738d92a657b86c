/*
 * Wraps a MyAttendanceMarksViewModel receiver as a one-argument function that passes each
 * LocalDate on to its selectDate, and carries that name and JVM signature as reflection metadata.
 */
package com.galdavik.manager.feature.attendance.presentation

import java.time.LocalDate
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectDateReference(delegate: Any?) :
    FunctionReferenceImpl(1, delegate, MyAttendanceMarksViewModel::class.java, "selectDate", "selectDate(Ljava/time/LocalDate;)V", 0),
    Function1<LocalDate, Any?> {
    override fun invoke(p1: LocalDate) = (receiver as MyAttendanceMarksViewModel).selectDate(p1)
}
