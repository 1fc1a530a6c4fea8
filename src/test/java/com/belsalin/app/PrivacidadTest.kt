/*
 * Tests the delete-and-pause action in Ajustes. Once confirmed, it removes the uid's documents,
 * signs out, replaces the messaging token, stops auto-init, cancels notifications, forgets the
 * locality and sets privacidad_pausa; Volver a pruebas undoes the pause. The second test covers a
 * sync pass holding deletion back, a sync while paused, and a deletion finished at startup with
 * nobody signed in.
 */
package com.belsalin.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Pause and delete, and re-enable.
@RunWith(RobolectricTestRunner::class)
class PrivacidadTest {
    /**
     * One document per collection is seeded under the uid, so each null afterwards shows that
     * collection was cleared.
     */
    private val colecciones = listOf("usuarios", "monitoreo", "control_pruebas_radar", "avisos_automaticos", "avisos_lluvia", "control_lluvia")
    private val notificaciones get() = Ui.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before fun preparar() = Ui.preparar()

    @Test fun borrarTodoYVolver() {
        Ui.elegida("Rosario", "82084", -32.9468, -60.6393)
        Ui.abrir()
        val uid = Ui.uid()
        for (c in colecciones) Ui.guardar(c, uid, mapOf("uid" to uid))
        // Read before deleting, so the token afterwards can be shown to differ.
        val token = FirebaseMessaging.getInstance().token.result
        // An active notification that the deletion must cancel.
        notificaciones.notify(7, Notification.Builder(Ui.app, "radar_sonido_v3").setSmallIcon(android.R.drawable.ic_dialog_alert).build())

        Ui.pulsar("Ajustes")
        Ui.pulsar("Eliminar registro y pausar avisos")
        Ui.pulsar("Borrar")
        Ui.esperarTexto("Registro eliminado. El registro automático permanece desactivado.")
        for (c in colecciones) assertNull(c, Ui.documento(c, uid))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNotEquals(token, FirebaseMessaging.getInstance().token.result)
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertEquals(0, notificaciones.activeNotifications.size)
        assertNull(Ui.prefs.getString("localidad", null))
        assertTrue(Ui.prefs.getBoolean("privacidad_pausa", false))

        Ui.pulsar("Volver a pruebas")
        // Both the text and a signed-in user are awaited, because Ui.uid() below throws without
        // one.
        Ui.esperar { Ui.muestra("Seleccioná tu localidad en Ajustes") && FirebaseAuth.getInstance().currentUser != null }
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertNotNull(Ui.documento("usuarios", Ui.uid()))
    }

    @Test fun esperaUnaPasadaEnCursoYSinUsuarioSoloBorraLoLocal() {
        Ui.elegida("Rosario", "82084", -32.9468, -60.6393)
        Ui.abrir()
        val uid = Ui.uid()
        // A sync pass in flight is waited for: after about 10 s (the polling delays run in real
        // time) nothing is deleted and the screen offers a retry.
        sincronizando = true
        Ui.pulsar("Ajustes")
        Ui.pulsar("Eliminar registro y pausar avisos")
        Ui.pulsar("Borrar")
        // esperar allows 15 s, which is enough for the roughly 10 s of polling.
        Ui.esperarTexto("Hay una sincronización pendiente. Revisá Internet y reintentá.")
        assertNotNull(Ui.documento("usuarios", uid))
        sincronizando = false
        Ui.pulsar("Reintentar borrado")
        Ui.esperarTexto("Registro eliminado. El registro automático permanece desactivado.")
        assertNull(Ui.documento("usuarios", uid))

        // While paused, a sync does nothing: nobody is signed in again.
        sincronizarRadar(Ui.app)
        // Runs whatever the sync posted to the main looper before checking that nobody signed in.
        Ui.avanzar(200)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // With nobody signed in only local data goes.
        FirebaseAuth.getInstance().signInAnonymously()
        // A fresh user with its own document is created and then signed out, so the next start has
        // nobody signed in.
        val otro = Ui.uid()
        Ui.guardar("usuarios", otro, mapOf("uid" to otro))
        FirebaseAuth.getInstance().signOut()
        // commit writes at once, so the activity opened next finds the pause set and a locality
        // still stored.
        Ui.prefs.edit().clear().putString("localidad", "Rosario").putBoolean("privacidad_pausa", true).commit()
        Ui.abrir()
        // No tap here: opening the app in this state completes the deletion by itself.
        Ui.esperarTexto("Registro eliminado. El registro automático permanece desactivado.")
        assertNull(Ui.prefs.getString("localidad", null))
        // Nobody is signed in, and the remote document of otro stays.
        assertNotNull(Ui.documento("usuarios", otro))
    }
}
