/*
 * User body returned by login and me; every field may be null.
 */
package com.galdavik.manager.feature.auth.login.data.remote

data class CurrentUserResponse(
    val publicId: String?,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val platformRoles: List<String>?,
)
