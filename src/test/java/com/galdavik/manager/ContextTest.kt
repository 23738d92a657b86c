/*
 * Checks how a workspace context is chosen after sign-in. A super admin walks from company to
 * location to role, then skips the choice. A cashier with two locations gets no context at all. No
 * screen qualifier is set, and the stub server is never shut down.
 */
package com.galdavik.manager

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContextTest {
    private val app = AppDriver()

    @After fun tearDown() {
        app.close()
    }

    @Test
    fun superAdminPicksCompanyLocationRoleThenChangesContextAndSkipsToAttendance() {
        app.signIn("super@manager.example", "Super#2024")
        // A super admin starts without a workspace context.
        app.waitFor("Plataforma global")
        // "Abrir menú" is the top bar's menu button, found by its content description.
        app.click("Abrir menú").click("Cambiar sede o rol")
        app.waitFor("Selecciona una empresa disponible.").waitFor("Mercados del Norte")
        app.click("Bodegas Andinas")
        app.waitFor("Selecciona una sede disponible.").waitFor("Sede San Isidro")
        app.click("Sede Miraflores")
        app.waitFor("Selecciona una experiencia disponible.").waitFor("Cajero")
        app.click("Administrador de Sede")
        app.waitFor("Confirma tu espacio de trabajo.")
        app.click("Entrar como Administrador de Sede")
        // This is the top bar's subtitle form once a location is chosen: the company, then the
        // role.
        app.waitFor("Bodegas Andinas · Administrador de Sede")
        app.waitFor("Sede Miraflores · Administrador de Sede")
        app.waitFor("Gestión de tu sede")
        // Changing context again and skipping the choice goes back to the platform workspace.
        app.click("Abrir menú").click("Cambiar sede o rol")
        app.waitFor("Selecciona una empresa disponible.")
        // Skipping from the company step drops the context chosen before.
        app.click("Ir a Asistencias")
        app.waitFor("Plataforma global")
        assertFalse(app.shows("Gestión de tu sede"))
    }

    @Test
    fun cashierWithTwoLocationsGetsNoContextAndTheAdministratorNotice() {
        app.signIn("multi@manager.example", "Multi#2024")
        app.waitFor("Hola, Carlos")
        // An ambiguous bootstrap opens the workspace without a location; attendance says why.
        app.waitFor("Cuenta autenticada")
        // The shows check matches substrings, so neither location name may appear anywhere on
        // screen.
        assertFalse(app.shows("Sede San Isidro") || app.shows("Tienda Trujillo Centro"))
        app.click("Ir a marcar")
        // Attendance explains that more than one workspace is assigned instead of opening the mark
        // flow.
        app.waitFor("Hay más de un espacio de trabajo asignado")
    }
}
