/*
 * Ties attendance work to one resolved workspace and session.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import java.util.UUID

class AttendanceContext(
    val workspace: ResolvedWorkspaceContext,
    private val session: String,
) {
    /**
     * Joins the company id, agency id and role with colons; a malformed id makes UUID.fromString
     * throw during construction.
     */
    val header =
        buildString {
            append(UUID.fromString(workspace.company.publicId))
            append(':')
            append(UUID.fromString(workspace.agency.publicId))
            append(':')
            append(workspace.role)
        }

    /**
     * Needs the same workspace instance, not merely an equal one, plus an equal session string.
     */
    fun matches(
        context: ResolvedWorkspaceContext?,
        session: String,
    ): Boolean = this.workspace === context && this.session == session
}
