/*
 * Tests RadarUbicacionWorker, once scheduled through RadarLocationUpdates and once run directly by
 * correr. With permission and a GPS fix it resolves the point to a locality and department, stores
 * them with origin gps and syncs them to the usuarios document. Run alone, it succeeds without
 * permission or while paused, retries without a fix or a place, and stores nothing.
 */
package com.belsalin.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The background location update.
@RunWith(RobolectricTestRunner::class)
class UbicacionWorkerTest {
    private val gestor get() = Ui.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before fun preparar() = Ui.preparar()

    /**
     * Enables GPS and posts a 12 m fix stamped now, so it also serves as a fresh last known
     * location.
     */
    private fun ubicar(lat: Double, lon: Double) {
        shadowOf(gestor).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(gestor).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 12f; time = System.currentTimeMillis()
        })
    }

    /**
     * Builds the worker outside WorkManager and blocks on doWork, giving its result directly.
     */
    private fun correr(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder.from(Ui.app, RadarUbicacionWorker::class.java).build().doWork() }

    @Test fun guardaElLugarYLoSincroniza() {
        shadowOf(Ui.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ubicar(-32.8131, -63.8724)
        RadarLocationUpdates.ejecutarAhora(Ui.app)
        val trabajos = WorkManager.getInstance(Ui.app).getWorkInfosForUniqueWork("radar_actualizacion_ubicacion_inmediata")
        // Marks the enqueued immediate work's constraints met, so the test WorkManager runs it.
        WorkManagerTestInitHelper.getTestDriver(Ui.app)!!.setAllConstraintsMet(trabajos.get().single().id)
        // "correcto" is the worker's last step before it reports success.
        Ui.esperar { FirebaseAuth.getInstance().currentUser != null && Ui.documento("usuarios", Ui.uid())?.get("gpsEstado") == "correcto" }

        val p = Ui.prefs
        assertEquals("General Cabrera, Córdoba", p.getString("localidad", null))
        assertEquals("14056", p.getString("departamentoId", null))
        assertEquals("gps", p.getString("ubicacionOrigen", null))
        val usuario = Ui.documento("usuarios", Ui.uid())!!
        assertEquals("Juárez Celman", usuario["departamento"])
        // The coordinates of the fix are stored as given, not those of the locality.
        assertEquals(-32.8131, usuario["lat"] as Double, 1e-9)
        assertEquals("gps", usuario["ubicacionOrigen"])
    }

    @Test fun reintentaSinFijoOSinLugarYTerminaSinPermisoOEnPausa() {
        // Run before any permission is granted, it ends in success and stores nothing.
        assertEquals(ListenableWorker.Result.success(), correr())
        assertNull(Ui.prefs.getString("localidad", null))

        shadowOf(Ui.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(gestor).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(gestor).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Coarse permission but both providers are off, so there is no fix and the worker retries.
        assertEquals(ListenableWorker.Result.retry(), correr())

        // Out at sea, far from every locality: Georef has no place.
        ubicar(-45.0, -40.0)
        assertEquals(ListenableWorker.Result.retry(), correr())
        assertNull(Ui.prefs.getString("localidad", null))

        ubicar(-32.8131, -63.8724)
        // Same permission and a fix at a known place, but with the pause set the run succeeds and
        // stores nothing.
        Ui.prefs.edit().putBoolean("privacidad_pausa", true).commit()
        assertEquals(ListenableWorker.Result.success(), correr())
        assertNull(Ui.prefs.getString("localidad", null))
    }
}
