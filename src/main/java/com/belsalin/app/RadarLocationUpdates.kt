/*
 * Schedules RadarUbicacionWorker in WorkManager as an immediate one-time run and as a recurring
 * run, and cancels both. Each run needs a connected network. Both scheduling methods first read
 * the "privacidad_pausa" flag from the "radar" preferences and queue nothing while it is true. The
 * unique names keep at most one queued job of each kind.
 */
package com.belsalin.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Programa y cancela la actualización periódica de ubicación en WorkManager. */
object RadarLocationUpdates {
    /**
     * These names link each enqueue call to the cancel in detener; renaming one would leave work
     * that was already queued under the old name uncancelled.
     */
    private const val NOMBRE_UNICO = "radar_actualizacion_ubicacion_periodica"
    private const val NOMBRE_ONE_SHOT = "radar_actualizacion_ubicacion_inmediata"

    /** Ejecuta una verificación única sin reprogramar. */
    fun ejecutarAhora(context: Context) {
        val pausado = context.getSharedPreferences("radar", Context.MODE_PRIVATE)
            .getBoolean("privacidad_pausa", false)
        if (pausado) return
        val trabajo = OneTimeWorkRequest.Builder(RadarUbicacionWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // KEEP ignores this call while a one-time run is still pending, so repeated taps queue
        // only one check.
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOMBRE_ONE_SHOT,
            ExistingWorkPolicy.KEEP,
            trabajo
        )
    }

    fun programar(context: Context) {
        val pausado = context.getSharedPreferences("radar", Context.MODE_PRIVATE)
            .getBoolean("privacidad_pausa", false)
        if (pausado) return

        // Fifteen minutes is the shortest period WorkManager allows. Only this request passes
        // requiere_ubicacion_fondo=true; the one-time request sends no input data.
        val trabajo = PeriodicWorkRequest.Builder(RadarUbicacionWorker::class.java, 15, TimeUnit.MINUTES)
            .setInputData(workDataOf("requiere_ubicacion_fondo" to true))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // UPDATE reemplaza su contenido sin crear otra cadencia periódica.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            NOMBRE_UNICO,
            ExistingPeriodicWorkPolicy.UPDATE,
            trabajo
        )
    }

    /**
     * Cancels both jobs without checking the pause flag, so it also works while paused.
     */
    fun detener(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(NOMBRE_UNICO)
        WorkManager.getInstance(context).cancelUniqueWork(NOMBRE_ONE_SHOT)
    }
}
