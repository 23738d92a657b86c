/*
 * Exercises the sign-in form against StubServer: local checks before any request, refused
 * credentials, the workspace reached after sign-in, and a session lost on the server. Tests shut
 * the server down or drop its sessions mid-test, so tearDown starts it again after closing the
 * driver.
 */
package com.galdavik.manager

import com.galdavik.stubs.api.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = AppDriver()

    @After fun tearDown() {
        app.close()
        StubServer.start()
    }

    /** Launches the app and gets past the brand preloader (it plays once per process). */
    private fun openSignIn() {
        app.launch()
        // The preloader may already have played in this process, so it is tapped only while it is
        // showing.
        if (app.shows("Abriendo GALDAVIK")) app.tap("Abriendo GALDAVIK. Toca para continuar.")
        app.waitFor("Correo electrónico")
    }

    private fun submit(email: String, password: String) {
        app.type("Correo electrónico", email)
        app.type("Contraseña", password)
        app.click("Iniciar sesión")
    }

    @Test
    fun formIsCheckedBeforeAnyCallAndConnectionErrorIsShown() {
        openSignIn()
        // With the API down, any call would end in the connection message: the form checks come first.
        StubServer.shutdown()
        app.click("Iniciar sesión")
        // Empty fields give both required-field messages at once.
        app.waitFor("Ingresa tu correo electrónico").waitFor("Ingresa tu contraseña")
        submit("cajero", "Cajero#2024")
        // 'cajero' is not an address, so the format check answers.
        app.waitFor("Ingresa un correo electrónico válido")
        assertFalse(app.shows("No hay conexión con el servidor"))
        submit("cajero@manager.example", "Cajero#2024")
        // A valid form is the first to reach the network, which is down.
        app.waitFor("No hay conexión con el servidor. Revisa tu red e inténtalo de nuevo")
        assertFalse(app.shows("Abrir menú"))
    }

    @Test
    fun wrongPasswordIsRefusedThenWelcomeLeadsToTheBootstrappedWorkspace() {
        openSignIn()
        submit("cajero@manager.example", "Incorrecta#1")
        app.waitFor("Correo o contraseña incorrectos")
        submit("cajero@manager.example", "Cajero#2024")
        app.waitFor("Hola, Lucía")
        // The cashier's single assignment is resolved automatically: home at Sede Miraflores as Cajero.
        app.waitFor("Ir a marcar")
        app.waitFor("Sede Miraflores · Cajero")
        app.waitFor("Bodegas Andinas · Cajero")
        assertFalse(app.shows("Correo electrónico"))
    }

    @Test
    fun lostSessionReturnsToSignInWithExpiredMessage() {
        openSignIn()
        submit("cajero@manager.example", "Cajero#2024")
        app.waitFor("Ir a marcar")
        // Sessions are dropped on the server only; the next request, from 'Ir a marcar', meets the
        // expiry.
        StubServer.dropSessions("cajero@manager.example")
        app.click("Ir a marcar")
        app.waitFor("Tu sesión expiró. Inicia sesión nuevamente")
        app.waitFor("Correo electrónico")
        assertFalse(app.shows("Abrir menú"))
    }
}
