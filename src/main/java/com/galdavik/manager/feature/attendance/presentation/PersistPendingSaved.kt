/*
 * Imports each draft's pending file into the recovery store under a fresh random UUID and moves
 * its tracking from model.files to model.entries. It then merges the new entries into the view
 * model's manifest, building a new manifest if there is none, saves the result to the store and
 * returns it.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceRequest
import java.util.UUID

internal suspend fun persistPendingSaved(
    drafts: List<AbsenceDocumentDraft>,
    model: AttendanceAbsenceViewModel,
    actor: String,
    context: ResolvedWorkspaceContext,
    creation: Pair<AttendanceAbsenceRequest, UUID>?,
    absence: UUID?,
): AbsenceRecoveryStore.Manifest {
    // Move each pending file into the recovery store and track it as an entry.
    val entries = drafts.map { draft ->
        model.store.importDocument(
            file = model.files.getValue(draft.id),
            id = UUID.randomUUID(),
        ).also { entry ->
            model.entries[draft.id] = entry
            // After this removal each draft is tracked only in entries; getValue throws if a draft
            // has no file.
            model.files.remove(draft.id)
        }
    }
    // Only a new manifest takes its request and key from creation; an existing manifest keeps its
    // own.
    val existing = model.manifest
        ?: AbsenceRecoveryStore.Manifest(
            actorPublicId = actor,
            workspace = model.workspaceKey(context),
            createdAtMillis = System.currentTimeMillis(),
            request = creation?.let { (request, _) ->
                AbsenceRecoveryStore.Request(
                    from = request.from,
                    to = request.to,
                    reason = request.reason,
                    explanation = request.explanation,
                )
            },
            key = creation?.second?.toString(),
            absence = absence?.toString(),
            entries = emptyList(),
        )
    // A non-null absence replaces the stored one, and new entries are appended, so two existing
    // entries plus three drafts give five.
    return existing.copy(
        absence = absence?.toString() ?: existing.absence,
        entries = existing.entries + entries,
    ).also { pending ->
        model.store.save(pending)
    }
}
