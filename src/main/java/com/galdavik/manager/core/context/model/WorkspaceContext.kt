/*
 * Maps known workspace role codes to Spanish display labels; any unknown code is returned
 * unchanged.
 */
package com.galdavik.manager.core.context.model

fun workspaceRoleLabel(role: String): String = when (role) {
    "COMPANY_ADMINISTRATOR" -> "Administrador de Empresa"
    "LOCATION_ADMINISTRATOR" -> "Administrador de Sede"
    "CASHIER" -> "Cajero"
    else -> role
}
