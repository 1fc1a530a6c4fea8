/*
 * Checks that links open as ACTION_VIEW intents, that the alias is copied to the clipboard with a
 * toast, and that a missing browser shows a message. abierto pops the next started activity from
 * the application's shadow, so each call consumes exactly one link.
 */
package com.belsalin.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Links and donation.
@RunWith(RobolectricTestRunner::class)
class EnlacesTest {
    @Before fun preparar() = Ui.preparar()

    private fun abierto(): String {
        val intent = shadowOf(Ui.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // !! fails the test when the intent carries no data.
        return intent.dataString!!
    }

    @Test fun enlacesYAlias() {
        Ui.elegida("Rosario", "82084", -32.9468, -60.6393)
        Ui.abrir()
        Ui.pulsar("Abrir página de alertas del SMN")
        assertEquals("https://www.smn.gob.ar/alertas", abierto())
        Ui.pulsar("COPIAR ALIAS PARA TRANSFERIR")
        val portapapeles = Ui.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("BELSALIN", portapapeles.primaryClip!!.getItemAt(0).text)
        assertEquals("Alias copiado", ShadowToast.getTextOfLatestToast())

        Ui.pulsar("Ajustes")
        Ui.pulsar("Política de privacidad ↗")
        assertEquals("https://sitio-oficial.example/radar-del-sur/privacidad.html", abierto())
        Ui.pulsar("Página web oficial ↗")
        assertEquals("https://sitio-oficial.example/radar-del-sur/", abierto())
    }

    @Test fun sinNavegadorLoDice() {
        // Notifications are granted first, so the browser is the only thing missing.
        shadowOf(Ui.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // With checkActivities(true), Robolectric throws on startActivity when no activity
        // resolves the intent, as on a device with no browser.
        shadowOf(Ui.app).checkActivities(true)
        Ui.abrir()
        Ui.pulsar("Términos y condiciones ↗")
        Ui.esperarTexto("No se pudo abrir el navegador.")
        Ui.pulsar("Inicio")
        // Leaving the tab clears the message, so the next one comes fresh from the SMN link.
        assertFalse(Ui.muestra("No se pudo abrir el navegador."))
        Ui.pulsar("Abrir página de alertas del SMN")
        Ui.esperarTexto("No se pudo abrir el navegador.")
    }
}
