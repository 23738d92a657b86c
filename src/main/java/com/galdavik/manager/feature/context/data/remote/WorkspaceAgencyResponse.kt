/*
 * Agency details returned by the context calls; every field may be null.
 */
package com.galdavik.manager.feature.context.data.remote

data class WorkspaceAgencyResponse(
    val publicId: String?,
    val name: String?,
    val code: String?,
    val address: String?,
    val status: String?,
)
