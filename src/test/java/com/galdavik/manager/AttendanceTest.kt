package com.galdavik.manager

import android.content.res.Configuration
import com.galdavik.stubs.api.StubServer
import com.galdavik.stubs.device.DeviceStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The cashier's attendance: today's workday, a mark with GPS and photo, the calendar and the server clock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2600dp")
class AttendanceTest {
    private val app = AppDriver()

    @After fun tearDown() {
        StubServer.start()
        StubServer.clock = Clock.systemUTC()
        app.close()
    }

    @Test
    fun startsTheWorkdayAndRegistersTheEntrada() {
        signInAsCashier()
        app.click("Ir a marcar")
        app.waitFor("Inicia tu jornada")
        app.click("Iniciar jornada")
        registerEntrada()
        app.waitFor("Marcación registrada")
        app.click("Listo")
        app.waitFor("INICIAR")
        assertEntradaHasATime()
    }

    @Test
    fun aMarkThatCouldNotBeSentIsKeptAndResumed() {
        signInAsCashier()
        app.click("Ir a marcar")
        app.click("Iniciar jornada")
        // The server goes away after the location and photo checks, as the confirmed photo is sent.
        registerEntrada(beforeConfirm = StubServer::shutdown)
        // The confirmed photo stays in the private store and the same request is retried.
        app.waitFor("KALMA reintentará con la misma solicitud")
        assertTrue(!app.shows("INICIAR"))
        StubServer.start()
        app.waitFor("INICIAR", seconds = 40)
        assertEntradaHasATime()
    }

    @Test
    fun aMarkAfterARotationStillReadsTheGps() {
        signInAsCashier()
        app.click("Ir a marcar")
        app.click("Iniciar jornada")
        app.waitFor("Tu jornada")
        // The device turns: the activity is made again, the attendance screen's view model is kept.
        app.controller.configurationChange(Configuration(app.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        app.controller.visible()
        app.click("Ir a marcar")
        registerEntrada()
        app.waitFor("Marcación registrada")
    }

    @Test
    fun aMarkFromOutsideTheLocationIsRefused() {
        signInAsCashier()
        app.click("Ir a marcar")
        app.click("Iniciar jornada")
        // A fix at Sede San Isidro, some 3 km from Sede Miraflores.
        DeviceStandIn.gpsFix(app.activity, latitude = -12.0920, longitude = -77.0240)
        app.click("MARCAR")
        app.waitUntil(what = "the refusal") {
            DeviceStandIn.gpsFix(app.activity, latitude = -12.0920, longitude = -77.0240)
            app.shows("Estás fuera de la sede autorizada")
        }
        assertTrue(!app.shows("Ubica tu rostro dentro del encuadre."))
    }

    @Test
    fun myMarksShowWeekMonthAndYear() {
        signInAsCashier()
        app.click("Mis marcaciones")
        app.waitFor("Consulta tus registros de asistencia.")
        val today = LocalDate.now(LIMA)
        // The previous week always holds seeded past workdays with confirmed marks.
        app.click("Periodo anterior")
        app.waitFor("Entrada: registrada")
        app.click("Mes")
        app.waitFor(DateTimeFormatter.ofPattern("MMMM yyyy", ES).format(today).replaceFirstChar(Char::uppercase))
        app.waitFor("con marcaciones oficiales")
        app.click("Año")
        app.waitFor("Enero ${today.year}")
        app.waitUntil(what = "the current month counted") { app.texts().any { Regex("[1-9]\\d* días con marcaciones oficiales").containsMatchIn(it) } }
    }

    @Test
    fun theServerDateSetsTheAttendanceDay() {
        StubServer.setNow(Instant.parse("2030-01-01T15:00:00Z"))
        signInAsCashier()
        app.click("Ir a marcar")
        // 1 January 2030 is a Tuesday, whatever the machine's date.
        app.waitFor("Martes, 1 de enero")
        app.waitFor("Inicia tu jornada")
    }

    private fun signInAsCashier() {
        app.signIn("cajero@manager.example", "Cajero#2024").waitFor("Ir a marcar")
    }

    /** GPS fix, "MARCAR ENTRADA", photo, confirm; a fresh fix before each step, as the GPS keeps giving. */
    private fun registerEntrada(beforeConfirm: () -> Unit = {}) {
        DeviceStandIn.gpsFix(app.activity)
        app.click("MARCAR")
        // The GPS keeps giving fixes while the app reads one.
        app.waitUntil(what = "the camera") { DeviceStandIn.gpsFix(app.activity); app.shows("Ubica tu rostro dentro del encuadre.") }
        // The shutter is ignored until the camera is bound; press it again until the review shows.
        app.waitUntil(what = "the photo review") {
            if (!app.shows("Confirmar foto") && app.shows("Ubica tu rostro")) app.click("Capturar fotografía").idle(500)
            app.shows("Confirmar foto")
        }
        beforeConfirm()
        DeviceStandIn.gpsFix(app.activity)
        app.click("Confirmar foto")
    }

    private fun assertEntradaHasATime() {
        val texts = app.texts()
        val slot = texts.indexOf("Entrada")
        assertTrue("Entrada slot: $texts", slot >= 0 && Regex("\\d{2}:\\d{2}").matches(texts[slot + 1]))
    }

    private companion object {
        val LIMA: ZoneId = ZoneId.of("America/Lima")
        val ES: Locale = Locale.forLanguageTag("es")
    }
}

