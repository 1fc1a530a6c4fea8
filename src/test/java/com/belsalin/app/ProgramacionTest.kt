/*
 * Checks how RadarLocationUpdates schedules the location check in WorkManager. Repeated calls
 * leave one immediate and one periodic unique work, and detener cancels both. With
 * privacidad_pausa set, neither call enqueues anything.
 */
package com.belsalin.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Scheduling the location check.
@RunWith(RobolectricTestRunner::class)
class ProgramacionTest {
    @Before fun preparar() = Ui.preparar()

    /**
     * Returns every WorkInfo under that unique name; get() waits for the query.
     */
    private fun estados(nombre: String) =
        WorkManager.getInstance(Ui.app).getWorkInfosForUniqueWork(nombre).get()

    @Test fun ahoraPeriodicaYDetener() {
        RadarLocationUpdates.ejecutarAhora(Ui.app)
        RadarLocationUpdates.ejecutarAhora(Ui.app)
        RadarLocationUpdates.programar(Ui.app)
        RadarLocationUpdates.programar(Ui.app)
        // single() fails if either name holds more than one work, so the repeated calls did not
        // stack.
        val inmediata = estados("radar_actualizacion_ubicacion_inmediata").single()
        val periodica = estados("radar_actualizacion_ubicacion_periodica").single()
        assertEquals(WorkInfo.State.ENQUEUED, inmediata.state)
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodica.periodicityInfo!!.repeatIntervalMillis)

        RadarLocationUpdates.detener(Ui.app)
        assertEquals(WorkInfo.State.CANCELLED, estados("radar_actualizacion_ubicacion_inmediata").single().state)
        assertEquals(WorkInfo.State.CANCELLED, estados("radar_actualizacion_ubicacion_periodica").single().state)

        // While paused nothing new is scheduled.
        Ui.prefs.edit().putBoolean("privacidad_pausa", true).commit()
        RadarLocationUpdates.ejecutarAhora(Ui.app)
        RadarLocationUpdates.programar(Ui.app)
        // Still one cancelled work under each name, so nothing new was enqueued.
        assertEquals(listOf(WorkInfo.State.CANCELLED), estados("radar_actualizacion_ubicacion_inmediata").map { it.state })
        assertEquals(listOf(WorkInfo.State.CANCELLED), estados("radar_actualizacion_ubicacion_periodica").map { it.state })
    }
}
