/*
 * An I/O failure that carries an absence-document problem, using the problem's name as the
 * message.
 */
package com.galdavik.manager.feature.attendance.data.camera

import java.io.IOException

class AbsenceDocumentException(
    val problem: AbsenceDocumentProblem,
) : IOException(problem.name)
