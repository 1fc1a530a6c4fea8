/*
 * Checks the weather block on Inicio for the stored coordinates, and its failure state after
 * Actualizar.
 */
package com.belsalin.app

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Weather on Inicio for the stored coordinates.
@RunWith(RobolectricTestRunner::class)
class ClimaTest {
    @Before fun preparar() = Ui.preparar()

    @Test fun condicionesActualesPronosticoDeSieteDiasYActualizar() {
        Ui.elegida("Rosario", "82084", -32.9468, -60.6393)
        Ui.abrir()
        Ui.esperarTexto("Datos de Open-Meteo")
        val formato = DateTimeFormatter.ofPattern("EEE dd/MM", Locale("es", "AR"))
        // Seven days from today, in the Buenos Aires zone and es-AR format, for example today plus
        // 0 through plus 6.
        val hoy = LocalDate.now(ZoneId.of("America/Argentina/Buenos_Aires"))
        val textos = Ui.textos()
        for (i in 0L until 7L) assertTrue(textos.toString(), hoy.plusDays(i).format(formato) in textos)
        // Rosario in stubs/data/clima.csv: now 22.7 °C, 71 % and 18.4 km/h, code 3; its first
        // rows 26.3/17.6 and 23.8/17.9, rounded.
        val actuales = listOf("22.7 °C", "71 %", "18.4 km/h")
        assertTrue(textos.containsAll(actuales + listOf("18° / 26°", "18° / 24°", "Nublado")))

        // Stopping ServidorApis makes the refresh fail. The last assertion shows that the earlier
        // values are dropped rather than kept.
        stubs.ServidorApis.detener()
        Ui.pulsar("Actualizar")
        Ui.esperarTexto("No se pudo consultar el clima")
        assertTrue(Ui.muestra("Pronóstico no disponible"))
        assertTrue(Ui.textos().none { it in actuales })
    }
}
