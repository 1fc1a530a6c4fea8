/*
 * Checks that an Ajustes switch is stored in the radar preferences. The usuarios document of the
 * signed-in uid then carries the locality, coordinates, messaging token and every alert flag, and
 * after several toggles it holds the last values.
 */
package com.belsalin.app

import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Alert switches, stored and synced into usuarios/{uid}.
@RunWith(RobolectricTestRunner::class)
class PreferenciasTest {
    @Before fun preparar() = Ui.preparar()

    @Test fun losInterruptoresSeGuardanYSeSincronizan() {
        // Stored as one string; the document below gets it split at the comma into localidad and
        // provincia.
        Ui.elegida("Rosario, Santa Fe", "82084", -32.9468, -60.6393)
        Ui.abrir()
        Ui.pulsar("Ajustes")
        Ui.alternar("⛈️ Tormentas")
        // One toggle from on stores false.
        assertFalse(Ui.prefs.getBoolean("tormentas", true))
        var usuario = Ui.documento("usuarios", Ui.uid())!!
        assertEquals("Rosario", usuario["localidad"])
        assertEquals("Santa Fe", usuario["provincia"])
        assertEquals("82084", usuario["departamentoId"])
        assertEquals(-60.6393, usuario["lon"] as Double, 1e-9)
        assertEquals(FirebaseMessaging.getInstance().token.result, usuario["token"])
        assertEquals(false, usuario["tormentas"])
        // The key is the message, so a failure names the flag; every flag but tormentas stays
        // true.
        for (clave in listOf("granizo", "vientos", "lluvias", "smn", "radar", "sonido", "glmCompatible", "lluviaCompatible")) {
            assertEquals(clave, true, usuario[clave])
        }
        assertEquals(false, usuario["notificacionesManuales"])

        // Several changes in a row: the document ends with the last values.
        Ui.alternar("🔊 Alarma sonora")
        Ui.alternar("⛈️ Tormentas")
        Ui.alternar("🔔 Recibir alarmas meteorológicas manuales")
        usuario = Ui.documento("usuarios", Ui.uid())!!
        // sonido and notificacionesManuales each flipped once and tormentas twice, so tormentas is
        // back to true.
        assertEquals(listOf(false, true, true), listOf(usuario["sonido"], usuario["tormentas"], usuario["notificacionesManuales"]))
    }
}
