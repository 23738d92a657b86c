/*
 * Identifies an agency by public id, with a display name.
 */
package com.galdavik.manager.core.context.model

data class WorkspaceAgency(
    val publicId: String,
    val name: String,
)
