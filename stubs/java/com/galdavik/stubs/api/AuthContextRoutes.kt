/*
 * Stand-in for the backend's sign-in and workspace-context endpoints (/api/v1/auth/...,
 * /api/v1/context/...): CSRF tokens, password check, JSESSIONID sessions, logout, and the choice
 * of company, location and role that the session then carries.
 */
package com.galdavik.stubs.api

internal object AuthContextRoutes {
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun handle(x: Exchange): Reply? {
        x.invalidCode = if (x.segments.getOrNull(2) == "auth") "AUTH_INVALID_REQUEST" else "CONTEXT_INVALID_REQUEST"
        x.route("GET", "api/v1/auth/csrf")?.let { x.issueCsrf(); return Reply(204) }
        x.route("POST", "api/v1/auth/login")?.let { return login(x) }
        x.route("GET", "api/v1/auth/me")?.let { return Reply(200, user(x.requireSession().user)) }
        x.route("POST", "api/v1/auth/logout")?.let { return logout(x) }
        x.route("POST", "api/v1/context/bootstrap")?.let { return bootstrap(x) }
        x.route("GET", "api/v1/context/companies")?.let {
            val user = x.requireSession().user
            return Reply(200, x.state.companies.filter { c -> user.superAdmin || user.assignments.any { it.location.company === c } }.map(::company))
        }
        x.route("GET", "api/v1/context/companies/*/options")?.let { (companyId) ->
            val user = x.requireSession().user
            val company = company(x, companyId)
            val agencies = company.locations.filter { user.roles(it).isNotEmpty() }
            if (agencies.isEmpty()) throw Fail(403, "CONTEXT_ACCESS_DENIED", "No tienes acceso a esta empresa.")
            return Reply(200, mapOf("company" to company(company), "agencies" to agencies.map(::agency)))
        }
        x.route("GET", "api/v1/context/companies/*/agencies/*/roles")?.let { (companyId, agencyId) ->
            val user = x.requireSession().user
            val location = location(x, company(x, companyId), agencyId)
            val roles = user.roles(location).ifEmpty { throw Fail(403, "CONTEXT_ACCESS_DENIED", "No tienes acceso a esta sede.") }
            return Reply(200, mapOf("company" to company(location.company), "agency" to agency(location), "availableRoles" to roles))
        }
        x.route("POST", "api/v1/context/resolve")?.let { return resolve(x) }
        return null
    }

    private fun login(x: Exchange): Reply {
        x.requireCsrf()
        val email = x.json.text("email")?.trim().orEmpty()
        val password = x.json.text("password").orEmpty()
        if (!EMAIL.matches(email) || password.isBlank()) x.invalid("Ingresa un correo y una contraseña válidos.")
        val user = x.state.users.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password == password }
            ?: throw Fail(401, "AUTH_INVALID_CREDENTIALS", "Correo o contraseña incorrectos.")
        // The token fetched before sign-in dies with it; the session gets its own tokens.
        x.state.csrfTokens.remove(x.header("X-XSRF-TOKEN"))
        val session = Session(newId().replace("-", "").uppercase(), user)
        x.state.sessions[session.id] = session
        x.setCookies += "JSESSIONID=${session.id}; Path=/; Secure; HttpOnly"
        return Reply(200, user(user))
    }

    private fun logout(x: Exchange): Reply {
        val session = x.requireSession()
        x.requireCsrf()
        x.state.sessions.remove(session.id)
        x.state.csrfTokens.values.removeAll { it == session.id }
        x.setCookies += "JSESSIONID=; Path=/; Max-Age=0; Secure; HttpOnly"
        x.setCookies += "XSRF-TOKEN=; Path=/; Max-Age=0; Secure"
        return Reply(204)
    }

    /** One active workspace resolves it; none or several leave the choice to someone else. */
    private fun bootstrap(x: Exchange): Reply {
        val session = x.requireSession()
        x.requireCsrf()
        val usable = session.user.assignments.filter { it.location.status == "ACTIVE" && it.location.company.status == "ACTIVE" }
        session.context = usable.singleOrNull()?.let { Selection(it.location, it.role) }
        val status = when (usable.size) { 0 -> "NO_WORKSPACE"; 1 -> "RESOLVED"; else -> "AMBIGUOUS" }
        return Reply(200, mapOf("status" to status, "workspace" to session.context?.let(::workspace)))
    }

    private fun resolve(x: Exchange): Reply {
        val session = x.requireSession()
        x.requireCsrf()
        val companyId = x.json.text("companyPublicId")
        val agencyId = x.json.text("agencyPublicId")
        val role = x.json.text("role")
        if (companyId.isNullOrBlank() || agencyId.isNullOrBlank() || role.isNullOrBlank()) x.invalid("Selecciona empresa, sede y rol.")
        val location = location(x, company(x, companyId), agencyId)
        if (location.company.status != "ACTIVE") throw Fail(409, "CONTEXT_COMPANY_INACTIVE", "La empresa no está activa.")
        if (location.status != "ACTIVE") throw Fail(409, "CONTEXT_LOCATION_INACTIVE", "La sede no está activa.")
        if (role !in session.user.roles(location)) throw Fail(403, "CONTEXT_ROLE_NOT_ALLOWED", "No tienes ese rol en esta sede.")
        session.context = Selection(location, role)
        return Reply(200, workspace(session.context!!))
    }

    private fun company(x: Exchange, publicId: String) = x.state.companies.firstOrNull { it.publicId == publicId }
        ?: throw Fail(404, "CONTEXT_COMPANY_NOT_FOUND", "La empresa no existe.")

    private fun location(x: Exchange, company: Company, publicId: String): Location {
        val location = x.state.location(publicId) ?: throw Fail(404, "CONTEXT_LOCATION_NOT_FOUND", "La sede no existe.")
        if (location.company !== company) throw Fail(400, "CONTEXT_LOCATION_COMPANY_MISMATCH", "La sede no pertenece a la empresa.")
        return location
    }

    fun user(user: User) = mapOf("publicId" to user.publicId, "firstName" to user.firstName, "lastName" to user.lastName,
        "email" to user.email, "platformRoles" to user.platformRoles)

    fun company(company: Company) = mapOf("publicId" to company.publicId, "legalName" to company.legalName,
        "tradeName" to company.name, "name" to company.name, "status" to company.status)

    fun agency(location: Location) = mapOf("publicId" to location.publicId, "name" to location.name,
        "code" to location.code, "address" to location.address, "status" to location.status)

    private fun workspace(selection: Selection) = mapOf("scope" to "LOCATION", "company" to company(selection.location.company),
        "agency" to agency(selection.location), "role" to selection.role, "resolved" to true)
}
