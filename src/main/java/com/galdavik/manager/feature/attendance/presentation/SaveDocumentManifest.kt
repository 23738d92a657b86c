/*
 * Builds the next recovery manifest from the view model's current one plus a newly imported
 * document, saves it, and returns it; the view model's manifest field is not assigned here.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocument
import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import java.util.UUID

// Imports the document into the recovery store and persists it as part of the current (or a new) manifest.
internal suspend fun MyAttendanceRequestDetailViewModel.saveDocumentManifest(
    document: AbsenceDocument,
    expectedActor: String,
    expected: ResolvedWorkspaceContext,
    absenceId: UUID
): AbsenceRecoveryStore.Manifest {
    // Each import gets its own random UUID.
    val imported = store.importDocument(document, UUID.randomUUID())
    // With no manifest yet, start one for this actor, workspace and absence, stamped now and with
    // no entries.
    val current = manifest ?: AbsenceRecoveryStore.Manifest(
        expectedActor,
        workspaceKey(expected),
        System.currentTimeMillis(),
        null,
        null,
        absenceId.toString(),
        emptyList()
    )
    // Copying keeps the current manifest unchanged; two existing entries become three.
    return current.copy(entries = current.entries + imported).also {
        store.save(it)
    }
}
