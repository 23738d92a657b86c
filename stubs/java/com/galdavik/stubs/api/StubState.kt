/*
 * Stand-in for the backend's database: the in-memory state of the API replacement (users, roles,
 * companies, locations, sessions, CSRF tokens, attendance, requests, products, the published
 * release) and the seed a run starts from. Seeded ids are fixed (name-based UUIDs).
 */
package com.galdavik.stubs.api

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

internal class Company(val publicId: String, val legalName: String, val name: String, val status: String) {
    val locations = mutableListOf<Location>()
}

internal class Location(
    val publicId: String, val company: Company, val name: String, val code: String, val address: String,
    val status: String, val zone: ZoneId, val latitude: Double, val longitude: Double, val radiusMeters: Double?,
)

internal class Assignment(val location: Location, val role: String, val shiftStart: LocalTime, val shiftEnd: LocalTime)

internal class User(
    val publicId: String, val email: String, val password: String, val firstName: String, val lastName: String,
    val platformRoles: List<String>, val assignments: List<Assignment>,
) {
    val superAdmin get() = "SUPER_ADMIN" in platformRoles
    fun roles(location: Location): List<String> =
        if (superAdmin) listOf("LOCATION_ADMINISTRATOR", "CASHIER")
        else assignments.filter { it.location === location }.map { it.role }.distinct()
}

internal class Selection(val location: Location, val role: String)

internal class Session(val id: String, val user: User) {
    var context: Selection? = null
}

internal class Mark(
    val publicId: String, val type: String, val occurredAt: Instant, val recordedAt: Instant,
    val actor: User, val photoId: String?,
)

internal class Workday(val publicId: String, val user: User, val location: Location, val role: String, val workDate: LocalDate) {
    var version = 0L
    val marks = mutableListOf<Mark>()
}

internal class PhotoUpload(
    val publicId: String, val workday: Workday, val type: String, val mimeType: String, val bytes: ByteArray,
    val expiresAt: Instant,
) {
    var consumed = false
}

internal class Decision(val publicId: String, val actor: User, val action: String, val reason: String?, val decidedAt: Instant)

internal class Correction(
    val publicId: String, val workday: Workday, val type: String, val requestedLocalAt: LocalDateTime,
    val reason: String, val incidentPublicId: String?, val submittedAt: Instant,
) {
    var state = "EN_REVIEW"
    val decisions = mutableListOf<Decision>()
}

internal class Document(val publicId: String, val mimeType: String, val bytes: ByteArray, val receivedAt: Instant)

internal class Absence(
    val publicId: String, val user: User, val location: Location, val from: LocalDate, val to: LocalDate,
    val reason: String, val explanation: String, val submittedAt: Instant,
) {
    var state = "EN_REVIEW"
    val documents = mutableListOf<Document>()
    val decisions = mutableListOf<Decision>()
}

internal class Category(val publicId: String, val company: Company, val name: String)

internal class ProductImage(val publicId: String, val mimeType: String, val bytes: ByteArray)

internal class Product(val publicId: String, val location: Location, val code: String, var barcode: String) {
    lateinit var category: Category
    var name = ""
    var description = ""
    var brand = ""
    var unit = "UNIT"
    var salePrice: BigDecimal = BigDecimal.ZERO
    var stock: BigDecimal = BigDecimal.ZERO
    var minimumStock: BigDecimal = BigDecimal.ZERO
    var available = true
    var image: ProductImage? = null
}

internal class Release(val versionCode: Int, val versionName: String, val bytes: ByteArray, val mandatory: Boolean, val notes: String?, sha256: String? = null) {
    val fileName = "galdavik-$versionName.apk"
    val sha256: String = sha256 ?: MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

internal class StubState {
    val companies = mutableListOf<Company>()
    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, Session>()
    /** Issued CSRF tokens and the session each is bound to ("" for none). */
    val csrfTokens = mutableMapOf<String, String>()
    val workdays = mutableListOf<Workday>()
    val uploads = mutableMapOf<String, PhotoUpload>()
    val corrections = mutableListOf<Correction>()
    val absences = mutableListOf<Absence>()
    val categories = mutableListOf<Category>()
    val products = mutableListOf<Product>()
    /** Stored 200 answers by user, operation and Idempotency-Key. */
    val replays = mutableMapOf<String, Reply>()
    var release = Release(3, "1.2", packageBytes("1.2"), mandatory = false, notes = null)
    var productSequence = 1000

    fun location(publicId: String) = companies.flatMap { it.locations }.firstOrNull { it.publicId == publicId }

    companion object {
        fun id(name: String): String = UUID.nameUUIDFromBytes("galdavik-stub:$name".toByteArray()).toString()

        /** A small zip standing for an APK file; only its bytes, size and checksum matter. */
        fun packageBytes(versionName: String): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.putNextEntry(ZipEntry("version.txt").apply { time = 0 })
                it.write("GALDAVIK $versionName".toByteArray())
                it.closeEntry()
            }
        }.toByteArray()

        fun png(rgb: Int): ByteArray {
            val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(rgb); fillRect(0, 0, 96, 96); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        fun seed(now: Instant): StubState = StubState().apply {
            val lima = ZoneId.of("America/Lima")
            val andinas = Company(id("company:andinas"), "Bodegas Andinas S.A.C.", "Bodegas Andinas", "ACTIVE")
            val norte = Company(id("company:norte"), "Mercados del Norte E.I.R.L.", "Mercados del Norte", "ACTIVE")
            companies += listOf(andinas, norte)
            fun place(company: Company, key: String, name: String, code: String, address: String, lat: Double, lon: Double, radius: Double?, status: String = "ACTIVE") =
                Location(id("location:$key"), company, name, code, address, status, lima, lat, lon, radius).also { company.locations += it }
            val miraflores = place(andinas, "miraflores", "Sede Miraflores", "MIR", "Av. Larco 345, Miraflores", -12.1211, -77.0297, 150.0)
            val sanIsidro = place(andinas, "san-isidro", "Sede San Isidro", "SIS", "Av. Javier Prado Este 1050, San Isidro", -12.0920, -77.0240, 120.0)
            val trujillo = place(norte, "trujillo", "Tienda Trujillo Centro", "TRU", "Jr. Pizarro 512, Trujillo", -8.1116, -79.0288, 200.0)
            place(norte, "chiclayo", "Tienda Chiclayo", "CIX", "Av. Balta 820, Chiclayo", -6.7714, -79.8409, null)
            place(norte, "piura", "Tienda Piura", "PIU", "Av. Grau 1200, Piura", -5.1945, -80.6328, 150.0, status = "INACTIVE")

            fun user(key: String, email: String, password: String, first: String, last: String, platform: List<String>, vararg work: Assignment) =
                User(id("user:$key"), email, password, first, last, platform, work.toList()).also { users += it }
            val nine = LocalTime.of(9, 0)
            val cashier = user("cajero", "cajero@manager.example", "Cajero#2024", "Lucía", "Quispe", emptyList(),
                Assignment(miraflores, "CASHIER", nine, LocalTime.of(18, 0)))
            val admin = user("admin", "admin.sede@manager.example", "Admin#2024", "Jorge", "Ramírez", emptyList(),
                Assignment(miraflores, "LOCATION_ADMINISTRATOR", LocalTime.of(8, 0), LocalTime.of(17, 0)))
            user("super", "super@manager.example", "Super#2024", "Ana", "Torres", listOf("SUPER_ADMIN"))
            user("multi", "multi@manager.example", "Multi#2024", "Carlos", "Huamán", emptyList(),
                Assignment(sanIsidro, "CASHIER", nine, LocalTime.of(18, 0)), Assignment(trujillo, "CASHIER", nine, LocalTime.of(18, 0)))

            // Past workdays of the last 45 days: mostly complete, some incomplete, absent or missing.
            val today = LocalDate.ofInstant(now, lima)
            for (worker in listOf(cashier, admin)) {
                val shift = worker.assignments.single()
                for (back in 1..45) {
                    val date = today.minusDays(back.toLong())
                    if (back % 9 == 4) continue
                    val day = Workday(id("workday:${worker.email}:$back"), worker, miraflores, shift.role, date)
                    workdays += day
                    val types = when (back % 9) { 7 -> emptyList(); 2 -> MARK_TYPES.take(2); else -> MARK_TYPES }
                    val start = date.atTime(shift.shiftStart).atZone(lima)
                    val times = listOf(start.plusMinutes((back % 5).toLong()), start.plusHours(4), start.plusHours(5),
                        date.atTime(shift.shiftEnd).atZone(lima).plusMinutes((back % 7).toLong()))
                    types.forEachIndexed { i, type ->
                        val at = times[i].toInstant()
                        day.marks += Mark(id("mark:${day.publicId}:$type"), type, at, at, worker, null)
                    }
                    day.version = types.size.toLong()
                }
            }
            val incomplete = workdays.first { it.user === cashier && it.marks.size == 2 }
            corrections += Correction(id("correction:seed"), incomplete, "CLOCK_OUT",
                incomplete.workDate.atTime(18, 0), "Olvidé marcar la salida.", null, now.minusSeconds(86_400))
            val absentDays = workdays.filter { it.user === cashier && it.marks.isEmpty() }.map { it.workDate }.sorted()
            absences += Absence(id("absence:approved"), cashier, miraflores, absentDays.first(), absentDays.first(),
                "Cita médica", "Control médico programado.", now.minusSeconds(20 * 86_400)).apply {
                state = "APPROVED"
                decisions += Decision(id("decision:approved"), admin, "APPROVE", null, now.minusSeconds(19 * 86_400))
            }
            absences += Absence(id("absence:pending"), cashier, miraflores, absentDays.last(), absentDays.last(),
                "Enfermedad", "Descanso por gripe.", now.minusSeconds(2 * 86_400))

            // Category|name|brand|unit|price|stock|minimum|image colour ("-" none)|available
            val catalog = mapOf(miraflores to """
                Bebidas|Agua de mesa 625 ml|Cumbre|UNIT|1.80|120|24|2E86DE|1
                Bebidas|Gaseosa amarilla 500 ml|Andina|UNIT|2.50|8|12|F1C40F|1
                Abarrotes|Arroz extra 5 kg|Valle Sur|UNIT|21.90|30|10|ECF0F1|1
                Abarrotes|Azúcar rubia|Dulzura|KILOGRAM|4.20|0|5|-|0
                Abarrotes|Aceite vegetal|Campo Real|LITER|9.50|40|10|-|1
                Limpieza|Detergente en polvo 750 g|Brillo|UNIT|8.90|25|5|27AE60|1
                Limpieza|Lejía|Clarín|LITER|3.60|3|6|-|1
                Lácteos|Leche evaporada 400 g|Vaquita|UNIT|4.10|200|48|C0392B|1
                Lácteos|Yogur de fresa|Vaquita|LITER|6.80|15|10|-|1
                Lácteos|Queso fresco|Pradera|KILOGRAM|22.00|6.5|2|-|1""", trujillo to """
                Bebidas|Agua de mesa 2.5 L|Cumbre|UNIT|3.50|60|12|2E86DE|1
                Snacks|Papas fritas 150 g|Crocante|UNIT|5.20|40|8|E67E22|1""")
            for ((at, table) in catalog) for (line in table.trim().lines()) {
                val f = line.trim().split('|')
                val category = categories.firstOrNull { it.company === at.company && it.name == f[0] }
                    ?: Category(id("category:${at.company.name}:${f[0]}"), at.company, f[0]).also { categories += it }
                val code = "GAL-%05d".format(++productSequence)
                products += Product(id("product:$code"), at, code, "775%010d".format(productSequence)).also {
                    it.category = category; it.name = f[1]; it.brand = f[2]; it.unit = f[3]; it.description = "${f[1]} de la marca ${f[2]}."
                    it.salePrice = BigDecimal(f[4]); it.stock = BigDecimal(f[5]); it.minimumStock = BigDecimal(f[6])
                    it.image = f[7].takeIf { c -> c != "-" }?.let { c -> ProductImage(id("image:$code"), "image/png", png(c.toInt(16))) }
                    it.available = f[8] == "1"
                }
            }
        }

        val MARK_TYPES = listOf("CLOCK_IN", "BREAK_START", "BREAK_END", "CLOCK_OUT")
    }
}
