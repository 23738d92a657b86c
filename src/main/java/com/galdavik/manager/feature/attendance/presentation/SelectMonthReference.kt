/*
 * Wraps a MyAttendanceMarksViewModel receiver as a one-argument function that passes each
 * YearMonth on to its selectMonth, and carries that name and JVM signature as reflection metadata.
 */
package com.galdavik.manager.feature.attendance.presentation

import java.time.YearMonth
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectMonthReference(delegate: Any?) :
    FunctionReferenceImpl(1, delegate, MyAttendanceMarksViewModel::class.java, "selectMonth", "selectMonth(Ljava/time/YearMonth;)V", 0),
    Function1<YearMonth, Any?> {
    override fun invoke(p1: YearMonth) = (receiver as MyAttendanceMarksViewModel).selectMonth(p1)
}
