/*
 * Wraps a MyAttendanceMarksViewModel receiver as a one-argument function that passes each
 * YearMonth on to its ensureMonth, and carries that name and JVM signature as reflection metadata.
 */
package com.galdavik.manager.feature.attendance.presentation

import java.time.YearMonth
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EnsureMonthReference(delegate: Any?) :
    FunctionReferenceImpl(1, delegate, MyAttendanceMarksViewModel::class.java, "ensureMonth", "ensureMonth(Ljava/time/YearMonth;)V", 0),
    Function1<YearMonth, Any?> {
    override fun invoke(p1: YearMonth) = (receiver as MyAttendanceMarksViewModel).ensureMonth(p1)
}
