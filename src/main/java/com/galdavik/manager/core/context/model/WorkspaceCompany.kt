/*
 * Identifies a company by public id, with a display name.
 */
package com.galdavik.manager.core.context.model

data class WorkspaceCompany(
    val publicId: String,
    val name: String,
)
