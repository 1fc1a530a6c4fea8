/*
 * Feeds RemoteMessage objects straight into RadarMessagingService.onMessageReceived and checks
 * which notification, if any, is posted. publicada cancels all notifications first, so the first
 * active one is the one this message produced, or null if the message was dropped. The tests cover
 * the test type, own alerts, SMN references, automatic alerts, duplicates, expiry and the privacy
 * pause.
 */
package com.belsalin.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Push messages, as Android hands them to RadarMessagingService.
@RunWith(RobolectricTestRunner::class)
class MensajesTest {
    private lateinit var servicio: RadarMessagingService
    private val notificaciones get() = Ui.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Data payloads carry only strings, so expiry is given as epoch milliseconds in text: one hour
     * ahead, or one second past.
     */
    private val vigente = (System.currentTimeMillis() + 3_600_000).toString()
    private val vencido = (System.currentTimeMillis() - 1000).toString()

    @Before fun preparar() {
        Ui.preparar()
        // Granted here, so a null result means the message was dropped and not that posting was
        // refused.
        shadowOf(Ui.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        servicio = Robolectric.setupService(RadarMessagingService::class.java)
    }

    private fun publicada(datos: Map<String, String>, titulo: String? = null): Notification? {
        notificaciones.cancelAll()
        // A title adds a notification part with the body "Cuerpo". Without one, the message
        // carries data only.
        servicio.onMessageReceived(RemoteMessage(datos, titulo?.let { RemoteMessage.Notification(it, "Cuerpo") }))
        return notificaciones.activeNotifications.firstOrNull()?.notification
    }

    private fun Notification.titulo() = extras.getString(Notification.EXTRA_TITLE)

    @Test fun unaPruebaSeAvisaPorElCanalDeSonido() {
        val prueba = publicada(mapOf("tipo" to "prueba", "mensaje" to "Hola"))!!
        assertEquals("PRUEBA — Radar del Sur", prueba.titulo())
        assertEquals("radar_sonido_v3", prueba.channelId)
        Ui.prefs.edit().putBoolean("sonido", false).commit()
        // A message with no data but a notification title is posted too, here on the silent
        // channel because sonido is false.
        assertEquals("radar_silencioso_v1", publicada(emptyMap(), titulo = "Es una prueba")!!.channelId)
    }

    @Test fun reglasDeAvisosPropiosYReferenciasSmn() {
        // An own alert matches when 14098 appears in its comma-separated departamentoIds.
        Ui.prefs.edit().putString("departamentoId", "14098").commit()
        val propio = mapOf("tipo" to "propio", "mensaje" to "Granizo", "fenomenoClave" to "granizo",
            "venceMs" to vigente, "avisoId" to "p1", "departamentoIds" to "14056,14098")
        assertEquals("AVISO PROPIO — Radar del Sur", publicada(propio)!!.titulo())
        // With only 14056 there is no match, and the next check drops an expired alert.
        assertNull(publicada(propio + ("departamentoIds" to "14056")))
        assertNull(publicada(propio + ("venceMs" to vencido)))
        Ui.prefs.edit().putBoolean("granizo", false).commit()
        // Turning the phenomenon's switch off drops its own alerts.
        assertNull(publicada(propio))

        val smn = mapOf("tipo" to "smn_referencia", "mensaje" to "Nevadas", "fenomenoClave" to "nieve",
            "venceMs" to vigente, "avisoId" to "s1", "envioId" to "e1", "departamentoIds" to "14098")
        // Without notificacionesManuales the reference is dropped. Once enabled, a repeated
        // envioId is dropped, and a new one must also match the department, not be expired and not
        // be empty. e4 passes every rule.
        assertNull(publicada(smn))
        Ui.prefs.edit().putBoolean("notificacionesManuales", true).commit()
        assertEquals("Referencia SMN — Radar del Sur", publicada(smn)!!.titulo())
        assertNull(publicada(smn))
        assertNull(publicada(smn + ("envioId" to "e2") + ("departamentoIds" to "14056")))
        assertNull(publicada(smn + ("envioId" to "e3") + ("venceMs" to vencido)))
        assertNull(publicada(smn + ("envioId" to "")))
        assertNotNull(publicada(smn + ("envioId" to "e4")))
    }

    @Test fun reglasDeAvisosAutomaticosYDescartes() {
        // Gives Ui.uid() a signed-in user to compare the message's uid against.
        FirebaseAuth.getInstance().signInAnonymously()
        // The position is stored as strings. An automatic alert must match the uid and the
        // position exactly, so -31.41351, off in the fifth decimal, is dropped.
        Ui.prefs.edit().putString("lat", "-31.4135").putString("lon", "-64.1811").commit()
        val automatico = mapOf("tipo" to "automatico", "mensaje" to "Lluvia intensa", "fenomenoClave" to "lluvias",
            "uid" to Ui.uid(), "lat" to "-31.4135", "lon" to "-64.1811", "venceMs" to vigente, "avisoId" to "x1")
        assertEquals("Precipitaciones cercanas — Radar del Sur", publicada(automatico)!!.titulo())
        // The same avisoId again, so it is dropped as a duplicate.
        assertNull(publicada(automatico))
        assertNull(publicada(automatico + ("avisoId" to "x2") + ("uid" to "otro")))
        assertNull(publicada(automatico + ("avisoId" to "x3") + ("lat" to "-31.41351")))
        assertNull(publicada(automatico + ("avisoId" to "x4") + ("venceMs" to vencido)))
        assertNotNull(publicada(automatico + ("avisoId" to "x5")))

        // An unknown type and a blank message are dropped, and the privacy pause then drops even a
        // valid test message.
        assertNull(publicada(mapOf("tipo" to "otro", "mensaje" to "Hola")))
        assertNull(publicada(mapOf("tipo" to "prueba", "mensaje" to " ")))
        Ui.prefs.edit().putBoolean("privacidad_pausa", true).commit()
        assertNull(publicada(mapOf("tipo" to "prueba", "mensaje" to "Hola")))
    }

    @Test fun unTokenNuevoSincroniza() {
        // The pass fetches its own token, so the test checks only that a token field was written,
        // not that it equals "nuevo".
        servicio.onNewToken("nuevo")
        Ui.avanzar(300)
        assertNotNull(Ui.documento("usuarios", Ui.uid())!!["token"])
    }
}
