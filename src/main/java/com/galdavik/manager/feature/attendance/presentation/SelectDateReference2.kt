package com.galdavik.manager.feature.attendance.presentation

import java.time.LocalDate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds the same selectDate method, name and signature as SelectDateReference.
 */
internal class SelectDateReference2(delegate: Any?) :
    FunctionReferenceImpl(1, delegate, MyAttendanceMarksViewModel::class.java, "selectDate", "selectDate(Ljava/time/LocalDate;)V", 0),
    Function1<LocalDate, Any?> {
    override fun invoke(p1: LocalDate) = (receiver as MyAttendanceMarksViewModel).selectDate(p1)
}
