/*
 * Stand-in for the backend's own-attendance endpoints (/api/v1/workspace/attendance/...): current
 * workday, photo upload, prevalidation against the site's perimeter, mark confirmation, history,
 * corrections, absences with documents and one's requests; Idempotency-Key replays the stored 200.
 */
package com.galdavik.stubs.api

import com.galdavik.stubs.api.StubState.Companion.MARK_TYPES
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object AttendanceRoutes {
    private const val OWN = "api/v1/workspace/attendance"
    private const val MAX_PHOTO_BYTES = 2 * 1024 * 1024
    private const val MAX_DOCUMENT_BYTES = 8 * 1024 * 1024
    private const val MAX_FIX_AGE_SECONDS = 120L
    private const val MAX_ACCURACY_METERS = 100.0
    private val IMAGE_TYPES = setOf("image/jpeg", "image/png", "image/webp")
    private val LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    private val LABELS = mapOf("CLOCK_IN" to "entrada", "BREAK_START" to "inicio de refrigerio",
        "BREAK_END" to "fin de refrigerio", "CLOCK_OUT" to "salida")

    private class Scope(val user: User, val location: Location, val role: String)

    fun handle(x: Exchange): Reply? {
        if (x.segments.take(4) != OWN.split('/')) return null
        val s = scope(x)
        x.route("GET", "$OWN/workdays/current")?.let { return Reply(200, current(x, s)) }
        x.route("POST", "$OWN/workdays/current")?.let {
            val today = today(x, s.location)
            if (x.state.workdays.none { it.user === s.user && it.location === s.location && it.workDate == today }) {
                x.state.workdays += Workday(newId(), s.user, s.location, s.role, today)
            }
            return Reply(200, current(x, s))
        }
        x.route("POST", "$OWN/workdays/*/photos")?.let { (id) -> return uploadPhoto(x, s, own(x, s, id)) }
        x.route("POST", "$OWN/workdays/*/prevalidate")?.let { (id) ->
            val day = own(x, s, id)
            val next = markable(x, day)
            checkLocation(x, day.location)
            return Reply(200, mapOf("canContinue" to true, "nextMark" to next, "workdayVersion" to day.version))
        }
        x.route("POST", "$OWN/workdays/*/marks")?.let { (id) ->
            return idempotent(x, s, "mark:$id", required = true) { confirm(x, own(x, s, id)) }
        }
        x.route("GET", "$OWN/workdays")?.let { return history(x, s) }
        x.route("GET", "$OWN/requests")?.let { return requests(x, s) }
        x.route("POST", "$OWN/corrections")?.let { return idempotent(x, s, "correction", required = true) { correct(x, s) } }
        x.route("GET", "$OWN/corrections/*")?.let { (id) ->
            val found = x.state.corrections.firstOrNull { it.publicId == id && it.workday.user === s.user }
                ?: throw Fail(404, "CORRECTION_NOT_FOUND", "La solicitud no existe.")
            return Reply(200, correction(found))
        }
        x.route("POST", "$OWN/absence-justifications")?.let { return idempotent(x, s, "absence", required = true) { absent(x, s) } }
        x.route("GET", "$OWN/absence-justifications/*")?.let { (id) -> return Reply(200, absence(ownAbsence(x, s, id))) }
        x.route("POST", "$OWN/absence-justifications/*/documents")?.let { (id) ->
            return idempotent(x, s, "document:$id", required = true) { attach(x, ownAbsence(x, s, id)) }
        }
        return null
    }

    /** Session, CSRF on writes, then the X-Workspace-Context header against roles and the session's choice. */
    private fun scope(x: Exchange): Scope {
        val session = x.requireSession()
        if (x.method != "GET") x.requireCsrf()
        val parts = x.header("X-Workspace-Context")?.split(':')
        if (parts == null || parts.size != 3) throw Fail(400, "CONTEXT_INVALID_REQUEST", "Falta el contexto de trabajo.")
        val (companyId, locationId, role) = parts
        val location = x.state.location(locationId.lowercase())?.takeIf { it.company.publicId == companyId.lowercase() }
        if (location == null || role !in session.user.roles(location)) {
            throw Fail(403, "CONTEXT_ACCESS_DENIED", "No tienes acceso a esta sede con ese rol.")
        }
        if (role != "CASHIER" && role != "LOCATION_ADMINISTRATOR") throw Fail(403, "CONTEXT_ROLE_NOT_ALLOWED", "Tu rol no registra asistencia.")
        val chosen = session.context
        if (chosen?.location !== location || chosen.role != role) throw Fail(409, "CONTEXT_CHANGED", "El contexto de trabajo cambió.")
        return Scope(session.user, location, role)
    }

    private fun idempotent(x: Exchange, s: Scope, operation: String, required: Boolean, usable: (Reply) -> Boolean = { true }, block: () -> Reply): Reply {
        val key = x.header("Idempotency-Key")
        if (key == null && required || key != null && runCatching { UUID.fromString(key) }.isFailure) {
            x.invalid("Falta una Idempotency-Key válida.")
        }
        val slot = key?.let { "${s.user.publicId}|$operation|${it.lowercase()}" }
        slot?.let { x.state.replays[it] }?.takeIf(usable)?.let { return it }
        return block().also { if (slot != null && it.status == 200) x.state.replays[slot] = it }
    }

    private fun today(x: Exchange, location: Location): LocalDate = LocalDate.ofInstant(x.now, location.zone)

    private fun own(x: Exchange, s: Scope, id: String) =
        x.state.workdays.firstOrNull { it.publicId == id && it.user === s.user && it.location === s.location }
            ?: throw Fail(404, "WORKDAY_UNAVAILABLE", "La jornada no existe o no está disponible.")

    private fun ownAbsence(x: Exchange, s: Scope, id: String) =
        x.state.absences.firstOrNull { it.publicId == id && it.user === s.user }
            ?: throw Fail(404, "ABSENCE_NOT_FOUND", "La solicitud no existe.")

    private fun status(x: Exchange, day: Workday): String {
        val last = day.marks.lastOrNull()?.type
        val past = day.workDate < today(x, day.location)
        return when {
            last == "CLOCK_OUT" -> "COMPLETED"
            past && last == null -> if (x.state.absences.any {
                    it.user === day.user && it.state == "APPROVED" && day.workDate in it.from..it.to
                }) "JUSTIFIED" else "ABSENT"
            past -> "INCOMPLETE"
            last == null -> "NOT_STARTED"
            last == "BREAK_START" -> "ON_BREAK"
            else -> "IN_PROGRESS"
        }
    }

    /** Marks follow CLOCK_IN, BREAK_START, BREAK_END, CLOCK_OUT; only today's open workday takes one. */
    private fun nextMark(x: Exchange, day: Workday): String? =
        if (status(x, day) in setOf("NOT_STARTED", "IN_PROGRESS", "ON_BREAK")) MARK_TYPES[day.marks.size] else null

    private fun markable(x: Exchange, day: Workday): String {
        if (day.workDate != today(x, day.location)) throw Fail(404, "WORKDAY_UNAVAILABLE", "La jornada ya no está disponible.")
        return nextMark(x, day) ?: throw Fail(409, "WORKDAY_COMPLETE", "La jornada ya está completa.")
    }

    private fun shift(user: User, location: Location, role: String, date: LocalDate): Pair<Instant, Instant>? {
        val assignment = user.assignments.firstOrNull { it.location === location && it.role == role } ?: return null
        val start = date.atTime(assignment.shiftStart).atZone(location.zone)
        val end = date.atTime(assignment.shiftEnd).atZone(location.zone)
            .let { if (assignment.shiftEnd > assignment.shiftStart) it else it.plusDays(1) }
        return start.toInstant() to end.toInstant()
    }

    private fun current(x: Exchange, s: Scope): Map<String, Any?> {
        val today = today(x, s.location)
        val day = x.state.workdays.firstOrNull { it.user === s.user && it.location === s.location && it.workDate == today }
        return mapOf("businessDate" to today.toString(), "timeZone" to s.location.zone.id, "workday" to day?.let { workday(x, it) },
            "assignedShifts" to listOfNotNull(shift(s.user, s.location, s.role, today)).map { (start, end) ->
                mapOf("workDate" to today.toString(), "startsAt" to start.toString(), "endsAt" to end.toString())
            })
    }

    private fun workday(x: Exchange, day: Workday): Map<String, Any?> {
        val planned = shift(day.user, day.location, day.role, day.workDate)
        return mapOf(
            "workdayPublicId" to day.publicId, "workDate" to day.workDate.toString(), "timeZone" to day.location.zone.id,
            "worker" to mapOf("publicId" to day.user.publicId, "firstName" to day.user.firstName,
                "lastName" to day.user.lastName, "role" to day.role),
            "plannedStartAt" to planned?.first?.toString(), "plannedEndAt" to planned?.second?.toString(),
            "workdayVersion" to day.version, "status" to status(x, day), "nextMark" to nextMark(x, day),
            "marks" to MARK_TYPES.map { type ->
                mapOf("type" to type, "events" to day.marks.filter { it.type == type }.map { mark ->
                    mapOf("markPublicId" to mark.publicId, "occurredAt" to mark.occurredAt.toString(),
                        "recordedAt" to mark.recordedAt.toString(), "actorUserPublicId" to mark.actor.publicId,
                        "source" to "MOBILE", "photos" to listOfNotNull(mark.photoId).map { mapOf("publicId" to it) },
                        "photosTruncated" to false)
                })
            },
            "eventsTruncated" to false,
        )
    }

    private fun uploadPhoto(x: Exchange, s: Scope, day: Workday): Reply {
        val usable = { reply: Reply ->
            x.state.uploads[(reply.body as Map<*, *>)["uploadPublicId"]]?.let { !it.consumed && it.expiresAt > x.now } == true
        }
        return idempotent(x, s, "photo:${day.publicId}", required = false, usable) {
            val type = x.query("type")?.takeIf { it in MARK_TYPES } ?: x.invalid("El tipo de marca no es válido.")
            if (type != markable(x, day)) throw Fail(409, "UNEXPECTED_MARK", "La marca no corresponde al estado de la jornada.")
            val file = single(x)
            if (file.mimeType !in IMAGE_TYPES) throw Fail(415, "PHOTO_UNSUPPORTED", "Formato de foto no admitido.")
            if (file.bytes.size > MAX_PHOTO_BYTES) throw Fail(413, "PHOTO_TOO_LARGE", "La foto supera el tamaño permitido.")
            val upload = PhotoUpload(newId(), day, type, file.mimeType, file.bytes, x.now.plus(15, ChronoUnit.MINUTES))
            x.state.uploads[upload.publicId] = upload
            Reply(200, mapOf("uploadPublicId" to upload.publicId, "expiresAt" to upload.expiresAt.toString()))
        }
    }

    private fun single(x: Exchange): Upload {
        val file = x.files().singleOrNull() ?: x.invalid("Se esperaba un único archivo en la parte 'file'.")
        if (file.bytes.isEmpty()) x.invalid("El archivo está vacío.")
        return file
    }

    private fun confirm(x: Exchange, day: Workday): Reply {
        val type = x.json.text("type")?.takeIf { it in MARK_TYPES }
        val expected = x.json.number("expectedVersion")?.toLong()
        val photoId = x.json.text("photoUploadPublicId")
        if (type == null || expected == null || photoId == null) x.invalid("Faltan datos de la marca.")
        val next = markable(x, day)
        if (expected != day.version) throw Fail(409, "WORKDAY_CHANGED", "La jornada cambió; actualízala.")
        if (type != next) throw Fail(409, "UNEXPECTED_MARK", "La marca no corresponde al estado de la jornada.")
        checkLocation(x, day.location)
        val upload = x.state.uploads[photoId]
        if (upload == null || upload.workday !== day || upload.type != type || upload.consumed || upload.expiresAt <= x.now) {
            throw Fail(422, "PHOTO_UNAVAILABLE", "La foto ya no está disponible; vuelve a subirla.")
        }
        upload.consumed = true
        val mark = Mark(newId(), type, x.now, x.now, day.user, upload.publicId)
        day.marks += mark
        day.version++
        val following = nextMark(x, day)
        return Reply(200, mapOf("markPublicId" to mark.publicId, "type" to type, "recordedAt" to mark.recordedAt.toString(),
            "continuation" to mapOf("canContinue" to (following != null), "nextMark" to following, "workdayVersion" to day.version),
            "photoPublicId" to upload.publicId))
    }

    /** The reported fix must be valid, fresh, accurate and inside the site's perimeter. */
    private fun checkLocation(x: Exchange, location: Location) {
        val fix = x.json.obj("location")
        val lat = fix?.double("latitude")
        val lon = fix?.double("longitude")
        val accuracy = fix?.double("accuracyMeters")
        val captured = fix?.text("capturedAt")?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (lat == null || lon == null || accuracy == null || captured == null ||
            lat !in -90.0..90.0 || lon !in -180.0..180.0 || accuracy <= 0.0
        ) throw Fail(422, "LOCATION_INVALID", "La ubicación enviada no es válida.")
        val radius = location.radiusMeters
            ?: throw Fail(422, "PERIMETER_NOT_CONFIGURED", "La sede no tiene un perímetro configurado.")
        if (captured > x.now.plusSeconds(30)) throw Fail(422, "LOCATION_FROM_FUTURE", "La hora de la ubicación es posterior a la del servidor.")
        if (captured < x.now.minusSeconds(MAX_FIX_AGE_SECONDS)) throw Fail(422, "LOCATION_STALE", "La ubicación es antigua; toma una nueva lectura.")
        if (accuracy > MAX_ACCURACY_METERS) throw Fail(422, "LOCATION_INACCURATE", "La precisión del GPS es insuficiente.")
        val distance = meters(lat, lon, location.latitude, location.longitude)
        if (distance > radius + accuracy) throw Fail(422, "OUTSIDE_LOCATION", "Estás fuera del perímetro de la sede.")
        if (distance > radius) throw Fail(422, "LOCATION_UNCERTAIN", "No se puede confirmar que estés dentro de la sede.")
    }

    private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    private fun paging(x: Exchange): Pair<Int, Int> {
        val page = x.query("page")?.toIntOrNull() ?: 0
        val size = x.query("size")?.toIntOrNull() ?: 20
        if (page !in 0..1000 || size !in 1..100) x.invalid("Página o tamaño fuera de rango.")
        return page to size
    }

    private fun page(items: List<Any>, page: Int, size: Int) = mapOf(
        "items" to items.drop(page * size).take(size), "page" to page, "size" to size,
        "totalElements" to items.size.toLong(), "totalPages" to ((items.size + size - 1) / size).toLong(),
    )

    private fun date(x: Exchange, name: String): LocalDate? =
        x.query(name)?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: x.invalid("Fecha '$name' inválida.") }

    private fun history(x: Exchange, s: Scope): Reply {
        val (page, size) = paging(x)
        val date = date(x, "date")
        val from = date(x, "from")
        val to = date(x, "to")
        if ((from == null) != (to == null) || date != null && from != null) x.invalid("Usa una fecha o un rango desde-hasta.")
        if (from != null && to != null && (to < from || ChronoUnit.DAYS.between(from, to) > 365)) x.invalid("El rango de fechas no es válido.")
        val status = x.query("status")
        val days = x.state.workdays
            .filter { it.user === s.user && it.location === s.location }
            .filter { date == null || it.workDate == date }
            .filter { from == null || it.workDate in from..to!! }
            .filter { status == null || status(x, it) == status }
            .sortedByDescending { it.workDate }
        return Reply(200, page(days.map { workday(x, it) }, page, size))
    }

    private fun requests(x: Exchange, s: Scope): Reply {
        val (page, size) = paging(x)
        val rows = x.state.corrections.filter { it.workday.user === s.user && it.workday.location === s.location }.map {
            summary("MARK_CORRECTION", it.publicId, it.workday.workDate, it.workday.workDate, it.state, it.submittedAt, it.decisions,
                "Corrección de ${LABELS[it.type]} a las ${it.requestedLocalAt.toLocalTime()}")
        } + x.state.absences.filter { it.user === s.user && it.location === s.location }.map {
            summary("ABSENCE_JUSTIFICATION", it.publicId, it.from, it.to, it.state, it.submittedAt, it.decisions, it.reason)
        }
        val shown = rows.filter { row -> listOf("state", "type").all { x.query(it) == null || x.query(it) == row[it] } }
            .sortedWith(compareByDescending<Map<String, Any?>> { it["from"] as String }.thenByDescending { it["submittedAt"] as String })
        return Reply(200, page(shown, page, size))
    }

    private fun summary(type: String, id: String, from: LocalDate, to: LocalDate, state: String, at: Instant, decisions: List<Decision>, text: String) =
        mapOf("type" to type, "publicId" to id, "from" to from.toString(), "to" to to.toString(), "summary" to text,
            "state" to state, "submittedAt" to at.toString(), "resolution" to decisions.lastOrNull()?.let {
                mapOf("action" to it.action, "actorPublicId" to it.actor.publicId, "decidedAt" to it.decidedAt.toString())
            })

    private fun decisions(decisions: List<Decision>) = decisions.map {
        mapOf("publicId" to it.publicId, "actorPublicId" to it.actor.publicId, "action" to it.action,
            "reason" to it.reason, "decidedAt" to it.decidedAt.toString())
    }

    private fun correct(x: Exchange, s: Scope): Reply {
        val workdayId = x.json.text("workdayPublicId")
        val type = x.json.text("type")?.takeIf { it in MARK_TYPES }
        val local = x.json.text("requestedLocalAt")?.let { runCatching { LocalDateTime.parse(it, LOCAL_TIME) }.getOrNull() }
        val reason = x.json.text("reason")?.trim().orEmpty()
        if (workdayId == null || type == null || local == null || reason.length !in 1..500) x.invalid("Revisa los datos de la corrección.")
        val day = own(x, s, workdayId)
        if (local.toLocalDate() != day.workDate && local.toLocalDate() != day.workDate.plusDays(1)) {
            x.invalid("La hora pedida no corresponde a la jornada.")
        }
        if (local.atZone(day.location.zone).toInstant() > x.now) throw Fail(422, "CORRECTION_IN_FUTURE", "No puedes corregir una hora futura.")
        if (x.state.corrections.any { it.workday === day && it.type == type && it.state == "EN_REVIEW" }) {
            throw Fail(409, "CORRECTION_ALREADY_EXISTS", "Ya existe una solicitud en revisión para esa marca.")
        }
        val created = Correction(newId(), day, type, local, reason, x.json.text("incidentPublicId"), x.now)
        x.state.corrections += created
        return Reply(200, correction(created))
    }

    private fun correction(c: Correction) = mapOf(
        "publicId" to c.publicId, "workdayPublicId" to c.workday.publicId, "workDate" to c.workday.workDate.toString(),
        "type" to c.type, "requestedLocalAt" to c.requestedLocalAt.format(LOCAL_TIME), "timeZone" to c.workday.location.zone.id,
        "requestedAt" to c.requestedLocalAt.atZone(c.workday.location.zone).toInstant().toString(), "reason" to c.reason,
        "incidentPublicId" to c.incidentPublicId, "submittedAt" to c.submittedAt.toString(), "state" to c.state,
        "adjustmentPublicId" to null, "decisions" to decisions(c.decisions),
    )

    private fun absent(x: Exchange, s: Scope): Reply {
        val from = x.json.text("from")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val toText = x.json.text("to")
        val to = if (toText == null) from else runCatching { LocalDate.parse(toText) }.getOrNull()
        val reason = x.json.text("reason")?.trim().orEmpty()
        val explanation = x.json.text("explanation")?.trim().orEmpty()
        if (from == null || to == null || to < from || ChronoUnit.DAYS.between(from, to) > 365 ||
            reason.length !in 1..80 || explanation.length !in 1..500
        ) x.invalid("Revisa las fechas, el motivo y la explicación.")
        if (x.state.absences.any { it.user === s.user && it.state != "REJECTED" && it.from <= to && from <= it.to }) {
            throw Fail(409, "ABSENCE_OVERLAP", "Ya tienes una justificación para esas fechas.")
        }
        val created = Absence(newId(), s.user, s.location, from, to, reason, explanation, x.now)
        x.state.absences += created
        return Reply(200, absence(created))
    }

    private fun absence(a: Absence) = mapOf(
        "publicId" to a.publicId, "from" to a.from.toString(), "to" to a.to.toString(), "timeZone" to a.location.zone.id,
        "reason" to a.reason, "explanation" to a.explanation, "submittedAt" to a.submittedAt.toString(), "state" to a.state,
        "documents" to a.documents.map(::document), "decisions" to decisions(a.decisions),
    )

    private fun document(d: Document) = mapOf("publicId" to d.publicId, "mimeType" to d.mimeType,
        "byteSize" to d.bytes.size, "receivedAt" to d.receivedAt.toString())

    private fun attach(x: Exchange, a: Absence): Reply {
        if (a.state != "EN_REVIEW") throw Fail(409, "ABSENCE_CLOSED", "Esta solicitud ya no acepta documentos.")
        val file = single(x)
        if (file.mimeType !in IMAGE_TYPES) throw Fail(415, "DOCUMENT_UNSUPPORTED", "Formato de documento no admitido.")
        if (file.bytes.size > MAX_DOCUMENT_BYTES) throw Fail(413, "DOCUMENT_TOO_LARGE", "El documento supera el tamaño permitido.")
        val doc = Document(newId(), file.mimeType, file.bytes, x.now)
        a.documents += doc
        return Reply(200, document(doc))
    }
}
