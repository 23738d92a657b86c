/*
 * Company details with separate legal, trade and plain names, all nullable.
 */
package com.galdavik.manager.feature.context.data.remote

data class WorkspaceCompanyResponse(
    val publicId: String?,
    val legalName: String?,
    val tradeName: String?,
    val name: String?,
    val logoUrl: String?,
    val status: String?,
)
