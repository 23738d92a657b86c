/*
 * Wraps an authenticated identity with an optional workspace context, checks both when built, and
 * derives the shell's labels and feature gates from them; company and role default to the
 * context's values but may be passed in separately.
 */
package com.galdavik.manager.shell

import com.galdavik.manager.core.auth.model.AuthenticatedIdentity
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.core.context.model.WorkspaceCompany
import com.galdavik.manager.core.context.model.workspaceRoleLabel

internal class ShellIdentity(
    val identity: AuthenticatedIdentity,
    val workspaceContext: ResolvedWorkspaceContext?,
    private val attendanceNotice: String? = null,
    private val workspaceCompany: WorkspaceCompany? = workspaceContext?.company,
    private val workspaceRole: String? = workspaceContext?.role
) {
    init {
        require(identity.publicId.isNotBlank())
        // A context, when present, must be resolved, location-scoped and carry a non-blank role,
        // or construction throws IllegalArgumentException.
        require(
            workspaceContext == null ||
                (
                    workspaceContext.resolved &&
                        workspaceContext.scope == "LOCATION" &&
                        workspaceContext.role.isNotBlank()
                    )
        )
    }

    val shortName: String
        get() = identity.firstName

    val isPlatformIdentity: Boolean
        get() = "SUPER_ADMIN" in identity.platformRoles

    /**
     * The platform or generic label is used only when workspaceRole is null; for example, a
     * SUPER_ADMIN with no role gets "Plataforma global".
     */
    val experienceLabel: String
        get() = workspaceRole
            ?.let(::workspaceRoleLabel)
            ?: if (isPlatformIdentity) "Plataforma global" else "Cuenta autenticada"

    val agencyName: String?
        get() = workspaceContext?.agency?.name

    val companyName: String?
        get() = workspaceCompany?.name

    /**
     * Only location administrators get a context for product management; every other role yields
     * null.
     */
    val productsContext: ResolvedWorkspaceContext?
        get() = workspaceContext?.takeIf {
            it.role == "LOCATION_ADMINISTRATOR"
        }

    val attendanceUnavailableMessage: String?
        get() = when {
            // This check comes first, so a SUPER_ADMIN never sees attendanceNotice, even without a
            // context.
            isPlatformIdentity ->
                "Sin sede o jornada asignada. Una experiencia de plataforma no acredita una asignación laboral."

            workspaceContext == null ->
                attendanceNotice ?: "Sin sede o jornada asignada."

            else -> null
        }
}
