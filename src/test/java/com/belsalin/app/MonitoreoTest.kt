/*
 * Robolectric tests of the monitoring card on Inicio. preparar opens the app on a chosen locality
 * and writes an OK monitoreo document under the signed-in uid. Each test then changes the settings
 * or that document and checks the texts shown.
 */
package com.belsalin.app

import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The monitoring status card on Inicio.
@RunWith(RobolectricTestRunner::class)
class MonitoreoTest {
    private val ahora = System.currentTimeMillis()

    @Before fun preparar() {
        Ui.preparar()
        Ui.elegida("Córdoba", "14014", -31.4135, -64.1811)
        Ui.abrir()
        Ui.esperar { Ui.muestra("Esperando datos confirmados del motor") }
        // The state was consulted 2 minutes ago and stays valid for 10 more. It sits at the chosen
        // locality's coordinates, with radar images 4 and 9 minutes old.
        Ui.guardar("monitoreo", Ui.uid(), mapOf(
            "lat" to -31.4135, "lon" to -64.1811, "estado" to "OK",
            "consulta" to Timestamp(Date(ahora - 120_000)), "venceEstado" to Timestamp(Date(ahora + 600_000)),
            "radares" to listOf(mapOf("edadMin" to 4.0), mapOf("edadMin" to 9.0))
        ))
    }

    @Test fun imagenesRecientesYDesactivado() {
        // Expected hour: consulta (ahora − 120 000 ms) minus the youngest radar's 4 minutes (240
        // 000 ms), in Córdoba time. With ahora at 15:30 it reads 15:24.
        val hora = SimpleDateFormat("dd/MM HH:mm", Locale("es", "AR"))
            .apply { timeZone = TimeZone.getTimeZone("America/Argentina/Cordoba") }.format(Date(ahora - 120_000 - 240_000))
        assertTrue(Ui.textos().containsAll(listOf("📡 MONITOREO EXPERIMENTAL", "Imágenes recientes · monitoreo experimental",
            "Última imagen informada: aprox. $hora hs")))
        Ui.pulsar("Ajustes")
        Ui.alternar("📡 Tormentas cercanas")
        Ui.pulsar("Inicio")
        Ui.esperarTexto("Monitoreo desactivado")
    }

    @Test fun reglasDelEstado() {
        // The cases are merged in order, so each builds on the last. The second puts lat back
        // after the first moved it, and the third renews the expiry the second let lapse. The
        // fourth restores OK with a radar 20 minutes old, and the fifth ages it to 40.
        val casos = listOf(
            mapOf("lat" to -31.5) to "Esperando datos de tu localidad",
            mapOf("lat" to -31.4135, "venceEstado" to Timestamp(Date(ahora - 1000))) to "Estado del motor vencido",
            mapOf("venceEstado" to Timestamp(Date(ahora + 600_000)), "estado" to "SIN_COBERTURA_CONFIGURADA") to "Sin cobertura configurada",
            mapOf("estado" to "OK", "radares" to listOf(mapOf("edadMin" to 20.0))) to "Imágenes demoradas",
            mapOf("radares" to listOf(mapOf("edadMin" to 40.0))) to "Monitoreo temporalmente limitado"
        )
        for ((cambio, texto) in casos) {
            Ui.guardar("monitoreo", Ui.uid(), cambio)
            // The expected text is also the failure message, so a failure names its case.
            assertTrue(texto, Ui.muestra(texto))
        }
    }
}
