/*
 * Checks what a fresh install shows and sets up at launch, and the location permission flow. Each
 * test inspects the activity's shadow for requested permissions, the NotificationManager for
 * channels, and WorkManager's unique work for enqueued jobs.
 */
package com.belsalin.app

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The start, its notification channels and the location permissions.
@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Before fun preparar() = Ui.preparar()

    /**
     * Only ENQUEUED entries count, so finished or cancelled work under the same unique name is
     * ignored.
     */
    private fun trabajos(nombre: String) =
        WorkManager.getInstance(Ui.app).getWorkInfosForUniqueWork(nombre).get().filter { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Gives the title of the latest dialog only while it is showing, and null otherwise.
     */
    private fun dialogo(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).title.toString() }

    @Test fun unaInstalacionNuevaAbreEnAjustes() {
        val actividad = Ui.abrir().get()
        val textos = Ui.textos()
        assertTrue(textos.toString(), "RADAR DEL SUR" in textos && "Seleccioná tu localidad en Ajustes" in textos)
        assertTrue(textos.containsAll(listOf("Inicio", "Avisos", "Ajustes", "Buscar localidad", "MIS PREFERENCIAS")))
        val canales = (Ui.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels.map { it.id }
        assertTrue(canales.containsAll(listOf("radar_sonido_v3", "radar_silencioso_v1")))
        // single() also asserts that exactly one permission was requested at this point.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(actividad).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun permisosDeUbicacion() {
        val controlador = Ui.abrir()
        assertEquals("Ubicación de Radar del Sur", dialogo())
        // Accepting the explanation dialog is what leads to the location request checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.avanzar(50)
        val pedido = shadowOf(controlador.get()).lastRequestedPermission
        assertEquals(200, pedido.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), pedido.requestedPermissions.toList())

        shadowOf(Ui.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // -1 and 0 are Android's denied and granted codes. Fine location is denied and coarse is
        // granted, matching the grant above.
        controlador.get().onRequestPermissionsResult(200, pedido.requestedPermissions, intArrayOf(-1, 0))
        Ui.avanzar(100)
        // Coarse location alone is enough for the immediate update but not for the periodic one,
        // which stays empty until background location is granted.
        assertEquals(1, trabajos("radar_actualizacion_ubicacion_inmediata").size)
        assertEquals("Actualización cuando la app está cerrada", dialogo())
        // The explanation is recorded as shown, and the second opening below then shows no dialog.
        assertTrue(Ui.prefs.getBoolean("ubicacion_fondo_explicada", false))
        assertTrue(trabajos("radar_actualizacion_ubicacion_periodica").isEmpty())

        // The explanation shows once; with the background grant, resuming schedules the periodic check.
        ShadowAlertDialog.reset()
        val otro = Ui.abrir()
        assertNull(dialogo())
        shadowOf(Ui.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // No permission result is delivered here. Pausing and resuming alone is expected to
        // schedule the periodic job.
        otro.pause().resume()
        assertNotNull(trabajos("radar_actualizacion_ubicacion_periodica").singleOrNull())
    }
}
