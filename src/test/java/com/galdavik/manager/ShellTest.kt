/*
 * Drives the signed-in shell under Robolectric with one AppDriver, closed after each test. A test
 * signs in with a seeded account, then moves between home cards, the navigation drawer and back
 * presses, judging each screen by the texts it shows. The cashier and location-administrator
 * accounts show that products is offered to the administrator only.
 */
package com.galdavik.manager

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = AppDriver()

    @After fun tearDown() {
        app.close()
    }

    private fun signIn(email: String, password: String) {
        // Returns once the 'Ir a marcar' card shows, so each test starts from home.
        app.signIn(email, password).waitFor("Ir a marcar")
    }

    private fun back() {
        // Goes through the activity's back dispatcher, the system back path, so Compose back
        // handlers such as the open drawer's receive it. The idle then lets the change settle.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle(300)
    }

    /**
     * 'Cerrar sesión' is only found in the drawer in these tests, so seeing it means the drawer is
     * open.
     */
    private fun drawerOpen() = app.shows("Cerrar sesión")

    /**
     * Walks the view tree depth first and keeps each Compose root without looking inside it; other
     * leaves add nothing.
     */
    private fun composeViews(view: View): List<View> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Waits for [text] on a newly opened screen. Robolectric runs no draw pass once the screen is
     * still, and Compose measures new lazy-list rows in that pass, so each poll asks for one.
     */
    private fun see(text: String) = app.waitUntil(what = "'$text' on screen") {
        composeViews(app.activity.window.decorView).forEach { it.requestLayout(); it.invalidate() }
        app.shows(text)
    }

    @Test
    fun homeShowsGreetingDateWorkspaceAndCardsOpenEachModule() {
        signIn("cajero@manager.example", "Cajero#2024")
        val es = Locale.forLanguageTag("es-PE")
        // Expected header date in es-PE: weekday, day number, 'de' and month, with only the first
        // character title-cased, so a line starting 'martes' is expected as 'Martes'.
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", es)).replaceFirstChar { it.titlecase(es) }
        // The greeting follows the time of day, so any of the three is accepted.
        assertTrue(listOf("Buenos días,", "Buenas tardes,", "Buenas noches,").any(app::shows))
        app.waitFor("Lucía").waitFor(today).waitFor("Sede Miraflores · Cajero")
        // A cashier manages no products.
        assertFalse(app.shows("Productos") || app.shows("Gestión de tu sede"))

        app.click("Ir a marcar")
        see("Inicia tu jornada")
        back()
        app.click("Mis marcaciones")
        see("Consulta tus registros de asistencia.")
        back()
        app.click("Mis solicitudes")
        see("Consulta tus correcciones y justificaciones.")
        // Back from a request screen steps up to the marks, then home.
        app.click("Volver")
        see("Consulta tus registros de asistencia.")
        back()
        see("Marcar asistencia")
        app.click("Corregir marcación")
        see("Solicita corregir una hora de tu jornada.")
        // Like the request screens, the correction form backs out to the marks list first; a
        // second back returns home.
        back()
        see("Consulta tus registros de asistencia.")
        back()
        see("Marcar asistencia")
        app.click("Justificar ausencia")
        see("Solicita justificar un día o un período en que no asististe.")
    }

    @Test
    fun drawerNavigatesClosesOnBackAndOffersProductsToLocationAdministrators() {
        signIn("admin.sede@manager.example", "Admin#2024")
        app.waitFor("Gestión de tu sede").waitFor("Catálogo, precios y stock de tu sede.")
        app.click("Mis marcaciones")
        see("Consulta tus registros de asistencia.")
        // Back closes an open drawer and leaves the screen as it was.
        app.click("Abrir menú")
        app.waitFor("Jorge Ramírez").waitFor("Cambiar sede o rol")
        back()
        // The drawer animates shut, so this polls rather than checking once.
        app.waitUntil(what = "drawer closed") { !drawerOpen() }
        assertTrue(app.shows("Consulta tus registros de asistencia."))
        // Drawer destinations: home, then products (only listed for a location administrator).
        app.click("Abrir menú").click("Inicio")
        see("Marcar asistencia")
        app.waitUntil(what = "drawer closed") { !drawerOpen() }
        app.click("Abrir menú").click("Catálogo, precios y stock")
        // No text on the products screen is checked here: it counts as open once the drawer is
        // shut and the home text is gone.
        app.waitUntil(what = "products open") { !drawerOpen() && !app.shows("Marcar asistencia") }
    }

    @Test
    fun draggingFromTheLeftEdgeOpensTheDrawer() {
        signIn("cajero@manager.example", "Cajero#2024")
        // Converts dp to pixels: at density 2 the swipe runs from x 8 to 500 px at y 400, starting
        // at the left edge where a drawer drag begins.
        val density = app.activity.resources.displayMetrics.density
        app.swipe(fromX = 4 * density, toX = 250 * density, y = 200 * density)
        // The drawer settles fully open: its items stand inside the screen.
        app.waitUntil(what = "drawer fully open") { app.shows("Cerrar sesión") && app.bounds("Cerrar sesión").left >= 0f }
        back()
        app.waitUntil(what = "drawer closed") { !drawerOpen() }
    }

    @Test
    fun cashierDrawerHasNoProductsAndLogOutLandsOnSignIn() {
        signIn("cajero@manager.example", "Cajero#2024")
        app.click("Abrir menú")
        app.waitFor("Lucía Quispe").waitFor("Cambiar sede o rol")
        assertFalse(app.shows("Catálogo, precios y stock"))
        app.click("Cerrar sesión")
        app.waitFor("Iniciar sesión").waitFor("Correo electrónico")
        assertFalse(app.shows("Abrir menú"))
    }
}
