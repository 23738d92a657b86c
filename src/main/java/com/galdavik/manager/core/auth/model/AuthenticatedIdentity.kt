/*
 * Holds a signed-in user's public id, name, email and platform roles.
 */
package com.galdavik.manager.core.auth.model

data class AuthenticatedIdentity(
    val publicId: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val platformRoles: List<String>,
)
