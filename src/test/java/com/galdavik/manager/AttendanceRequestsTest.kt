/*
 * Runs the cashier's request flows end to end through AppDriver against the stub server. Each test
 * signs in as the seeded cashier, moves by visible Spanish texts, and waits for results the server
 * produces, often allowing 30 seconds. Two tests attach a document through the shared in-app
 * camera helper, and one shuts the server down mid-flow to leave a document pending. The tall
 * screen qualifier keeps whole forms and lists laid out at once.
 */
package com.galdavik.manager

import com.galdavik.stubs.api.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cashier's requests: corrections, absences with documents, and the list and detail of them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2600dp")
class AttendanceRequestsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own driver.
     */
    private val app = AppDriver()

    @After fun tearDown() {
        // This restarts the server in case a test ended while it was shut down, before the app is
        // closed.
        StubServer.start()
        app.close()
    }

    @Test
    fun correctionRequestChecksTheTimeAndIsSent() {
        signInAsCashier()
        app.click("Corregir marcación")
        // The latest correctable workday comes selected; the mark to correct is picked.
        app.waitFor("Fecha de jornada", seconds = 30)
        app.click("Marcación a corregir")
        app.click("Salida")
        // 25:00 lies outside 00:00–23:59, so the validation message must appear before the valid
        // time replaces it.
        app.type("Hora solicitada", "25:00")
        app.waitFor("Ingresa una hora válida (00:00 a 23:59).")
        app.type("Hora solicitada", "18:05")
        // The check is by substring, so it waits until no part of the error remains anywhere on
        // screen.
        app.waitUntil(what = "the time accepted") { !app.shows("Ingresa una hora válida") }
        app.type("Motivo de la solicitud", "Olvidé marcar la salida.")
        app.click("Continuar")
        // The extra second of virtual time lets the review sheet settle before the real tap.
        app.waitFor("Revisa la información antes de enviar.").idle(1000)
        // A real touch on the sheet's button.
        app.tap("Enviar solicitud")
        app.waitFor("Recibimos tu solicitud correctamente.", seconds = 30)
    }

    @Test
    fun absenceRequestIsSentWithADocumentFromTheCamera() {
        signInAsCashier()
        app.click("Justificar ausencia")
        photographDocument()
        // The photo stays pending locally until the request itself is sent.
        app.waitFor("Pendiente de adjuntar")
        app.type("Motivo de la ausencia", "Cita médica")
        app.type("Explicación", "Control programado.")
        app.click("Continuar")
        app.waitFor("Revisa la información antes de enviar.")
        // The review counts the one attached image.
        app.waitFor("1 imagen")
        app.click("Enviar solicitud")
        app.waitFor("Recibimos tu solicitud correctamente.", seconds = 30)
        // The document reached the server with the request.
        app.click("Volver")
        app.click("Mis solicitudes")
        app.click("Control programado.")
        // "recibida" is only shown once the server holds the image.
        app.waitFor("1 imagen recibida", seconds = 30)
    }

    @Test
    fun requestDetailTakesADocumentWhileInReview() {
        signInAsCashier()
        app.click("Mis solicitudes")
        app.click("Descanso por gripe.")
        app.waitFor("Detalle de solicitud", seconds = 30)
        // Documents can be added only while the request is still in review.
        app.waitFor("Puedes adjuntar imágenes mientras siga En revisión.")
        photographDocument()
        app.waitFor("1 imagen recibida", seconds = 30)
    }

    @Test
    fun aDocumentThatCouldNotBeSentStaysPendingUntilSkipped() {
        signInAsCashier()
        app.click("Mis solicitudes")
        app.click("Descanso por gripe.")
        app.waitFor("Detalle de solicitud", seconds = 30)
        // With the server down, the upload fails and the document is kept as pending.
        StubServer.shutdown()
        photographDocument()
        app.waitFor("Reintentar sustento", seconds = 30)
        // Matched by prefix, since the pending file's name goes on after it.
        app.waitFor("Foto-documento-")
        StubServer.start()
        app.click("Omitir sustento pendiente")
        app.waitFor("¿Omitir el sustento pendiente?")
        app.click("Omitir")
        app.waitUntil(what = "the pending document dropped") { !app.shows("Foto-documento-") }
        // Any count of received images would match this substring, so the assertion means none
        // arrived.
        assertFalse(app.shows("imagen recibida"))
    }

    /** Takes a document photo with the in-app camera and accepts it. */
    private fun photographDocument() {
        app.click("Tomar foto")
        app.waitFor("Encuadra el documento dentro del marco")
        app.click("Tomar foto del documento")
        app.waitFor("¿Se lee bien el documento?")
        app.click("Usar foto")
    }

    @Test
    fun myRequestsListsCorrectionsAndAbsences() {
        signInAsCashier()
        app.click("Mis solicitudes")
        // The seeded correction and absences, grouped by month with their states.
        app.waitFor("Olvidé marcar la salida.")
        app.waitFor("Descanso por gripe.")
        app.waitFor("Control médico programado.")
        app.waitFor("En revisión")
        app.waitFor("Aprobada")
    }

    private fun signInAsCashier() {
        // "Ir a marcar" shows that the home screen has loaded after sign-in.
        app.signIn("cajero@manager.example", "Cajero#2024").waitFor("Ir a marcar")
    }
}
