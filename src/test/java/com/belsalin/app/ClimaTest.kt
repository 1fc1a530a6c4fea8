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

// Job 3: weather on Inicio for the stored coordinates.
@RunWith(RobolectricTestRunner::class)
class ClimaTest {
    @Before fun preparar() = Ui.preparar()

    @Test fun pronosticoDeSieteDiasYActualizar() {
        Ui.elegida("Rosario", "82084", -32.9468, -60.6393)
        Ui.abrir()
        Ui.esperarTexto("Datos de Open-Meteo")
        val formato = DateTimeFormatter.ofPattern("EEE dd/MM", Locale("es", "AR"))
        val hoy = LocalDate.now(ZoneId.of("America/Argentina/Buenos_Aires"))
        val textos = Ui.textos()
        for (i in 0L until 7L) assertTrue(textos.toString(), hoy.plusDays(i).format(formato) in textos)
        // Rosario's first rows in stubs/data/clima.csv: 26.3/17.6 and 23.8/17.9, rounded.
        assertTrue(textos.containsAll(listOf("18° / 26°", "18° / 24°", "Nublado")))

        stubs.ServidorApis.detener()
        Ui.pulsar("Actualizar clima")
        Ui.esperarTexto("No se pudo consultar el clima")
        assertTrue(Ui.muestra("Pronóstico no disponible"))
    }
}
