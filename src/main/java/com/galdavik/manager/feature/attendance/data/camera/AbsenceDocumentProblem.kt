/*
 * Lists the kinds of failure that AbsenceDocumentException reports for a document.
 */
package com.galdavik.manager.feature.attendance.data.camera

enum class AbsenceDocumentProblem { Unsupported, TooLarge, Unreadable }
