/*
 * Upload stages of an attachment; everything except Uploaded counts as pending.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AbsenceDocumentStatus {
    Pending,
    Uploading,
    Uploaded,
    Failed,
}
