/*
 * Stand-in for the backend's HTTP layer: one request and its answer, the session and CSRF rules,
 * error answers ({"code","message"}) and a small path router, shared by the route files.
 */
package com.galdavik.stubs.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MultipartReader
import okhttp3.mockwebserver.RecordedRequest
import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit

/** An error answer; thrown by the routes and turned into `status {"code","message"}`. */
internal class Fail(val status: Int, val code: String?, message: String) : Exception(message)

/** An answer: a JSON value (maps, lists, strings, numbers), raw bytes, or nothing. */
internal class Reply(
    val status: Int,
    val body: Any? = null,
    val contentType: String = "application/json; charset=utf-8",
)

/** A file part of a multipart body. */
internal class Upload(val mimeType: String, val bytes: ByteArray)

internal class Exchange(val request: RecordedRequest, val state: StubState, now: Instant) {
    val now: Instant = now.truncatedTo(ChronoUnit.MILLIS)
    val method: String = request.method ?: "GET"
    val segments: List<String> = request.requestUrl?.pathSegments.orEmpty()
    val setCookies = mutableListOf<String>()
    val cookies: Map<String, String> = request.headers.values("Cookie")
        .flatMap { it.split(';') }
        .mapNotNull { pair -> pair.split('=', limit = 2).takeIf { it.size == 2 } }
        .associate { (name, value) -> name.trim() to value.trim() }

    /** Code of the 400 answer for a malformed body, per area (auth, context, attendance, products). */
    var invalidCode = "VALIDATION_ERROR"

    fun header(name: String): String? = request.getHeader(name)
    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    /** Path captures of [pattern] ("*" stands for one segment) when method and path match, else null. */
    fun route(method: String, pattern: String): List<String>? {
        val parts = pattern.split('/')
        if (method != this.method || parts.size != segments.size) return null
        val captures = mutableListOf<String>()
        parts.forEachIndexed { i, part ->
            if (part == "*") captures += segments[i] else if (part != segments[i]) return null
        }
        return captures
    }

    /** The live session named by the JSESSIONID cookie, or null. */
    fun session(): Session? = cookies["JSESSIONID"]?.let { state.sessions[it] }

    fun requireSession(): Session = session()
        ?: throw Fail(401, "AUTH_SESSION_REQUIRED", "La sesión no es válida o expiró.")

    /**
     * Double-submit check: the X-XSRF-TOKEN header must equal the XSRF-TOKEN cookie and name a
     * token this server issued for the caller's current session (or for no session).
     */
    fun requireCsrf() {
        val token = header("X-XSRF-TOKEN")
        val bound = token?.let { state.csrfTokens[it] }
        if (token == null || token != cookies["XSRF-TOKEN"] || bound != (session()?.id ?: "")) {
            throw Fail(403, "AUTH_CSRF_INVALID", "El token CSRF no es válido.")
        }
    }

    fun issueCsrf(): String {
        val token = newId().replace("-", "")
        state.csrfTokens[token] = session()?.id ?: ""
        setCookies += "XSRF-TOKEN=$token; Path=/; Secure"
        return token
    }

    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(request.body.clone().readUtf8()).asJsonObject }.getOrNull()
            ?: throw Fail(400, invalidCode, "El cuerpo de la solicitud no es JSON válido.")
    }

    fun invalid(message: String): Nothing = throw Fail(400, invalidCode, message)

    /** The parts named "file" of a multipart body. */
    fun files(): List<Upload> {
        val boundary = request.getHeader("Content-Type")?.let { Regex("boundary=\"?([^\";]+)").find(it) }
            ?.groupValues?.get(1) ?: invalid("Se esperaba un cuerpo multipart.")
        val result = mutableListOf<Upload>()
        runCatching {
            MultipartReader(request.body.clone(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val bytes = part.body.readByteArray()
                    if (Regex("name=\"file\"").containsMatchIn(disposition)) {
                        result += Upload(part.headers["Content-Type"]?.substringBefore(';')?.trim()?.lowercase() ?: "", bytes)
                    }
                }
            }
        }.onFailure { invalid("El cuerpo multipart no es válido.") }
        return result
    }
}

internal fun newId(): String = java.util.UUID.randomUUID().toString()

internal fun JsonObject.text(name: String): String? =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

internal fun JsonObject.number(name: String): BigDecimal? =
    get(name)?.takeIf(JsonElement::isJsonPrimitive)?.let { runCatching { it.asBigDecimal }.getOrNull() }

internal fun JsonObject.double(name: String): Double? = number(name)?.toDouble()

internal fun error(status: Int, code: String?, message: String) =
    Reply(status, mapOf("code" to code, "message" to message))
