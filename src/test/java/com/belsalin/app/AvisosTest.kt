/*
 * Checks which alerts written to Firestore collections appear as cards on Inicio and Avisos. aviso
 * builds an alert document whose times are relative to the test's start, and tarjetas counts cards
 * by their "NIVEL " line. Each test waits for the empty-panel message before writing any alert.
 */
package com.belsalin.app

import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The alerts panel on Inicio and Avisos.
@RunWith(RobolectricTestRunner::class)
class AvisosTest {
    /**
     * JUnit makes a new instance per test, so every time window is relative to that test's own
     * start.
     */
    private val ahora = System.currentTimeMillis()
    /**
     * One hour in milliseconds.
     */
    private val hora = 3_600_000L

    @Before fun preparar() = Ui.preparar()

    // Each test uses its own department: the stand-in store lives as long as the JVM.
    private fun aviso(tipo: String, mensaje: String, departamento: String, desde: Long = -hora, hasta: Long = 2 * hora, activo: Boolean = true) = mapOf(
        "tipo" to tipo, "activo" to activo, "departamentoIds" to listOf("82000", departamento), "nivel" to "Naranja",
        "fenomeno" to "Tormentas fuertes", "fenomenoClave" to "tormentas", "mensaje" to mensaje,
        "inicio" to Timestamp(Date(ahora + desde)), "vencimiento" to Timestamp(Date(ahora + hasta)),
        "lat" to -32.9468, "lon" to -60.6393
    )

    // One card per alert in force; the tab's badge is not in the semantics tree, as
    // NavigationBarItem clears its icon's.
    private fun tarjetas() = Ui.textos().count { it.startsWith("NIVEL ") }

    @Test fun unAvisoDelDepartamentoSeMuestraYSeCuenta() {
        // The alert lists 82000 and 82084, so it matches the stored department through its second
        // id.
        Ui.elegida("Rosario", "82084", -32.9468, -60.6393)
        Ui.abrir()
        Ui.esperarTexto("No hay publicaciones vigentes. Consultá el SMN.")
        Ui.guardar("avisos", "a1", aviso("propio", "Ráfagas de 80 km/h", "82084"))
        // The card shows times in the es-AR locale and the Córdoba time zone, followed by " hs".
        val formato = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "AR")).apply { timeZone = TimeZone.getTimeZone("America/Argentina/Cordoba") }
        assertTrue(Ui.textos().toString(), Ui.textos().containsAll(listOf("NIVEL NARANJA", "Tormentas fuertes", "Ráfagas de 80 km/h",
            "Desde: ${formato.format(Date(ahora - hora))} hs", "Vigente hasta: ${formato.format(Date(ahora + 2 * hora))} hs")))
        assertEquals(1, tarjetas())
        Ui.pulsar("Avisos")
        assertTrue(Ui.muestra("Ráfagas de 80 km/h"))
    }

    @Test fun vigenciaDuplicadosYAvisosDeLaPosicion() {
        Ui.elegida("Rosario", "82063", -32.9468, -60.6393)
        Ui.abrir()
        Ui.esperarTexto("No hay publicaciones vigentes. Consultá el SMN.")
        Ui.guardar("avisos", "b1", aviso("propio", "Vigente", "82063"))
        // Same content as b1 under another id, and only one "Vigente" text is expected.
        Ui.guardar("avisos", "b2", aviso("propio", "Vigente", "82063"))
        Ui.guardar("avisos", "b3", aviso("propio", "Inactivo", "82063", activo = false))
        // desde = hora starts one hour from now, and hasta = -1 ended a millisecond ago.
        Ui.guardar("avisos", "b4", aviso("propio", "Futuro", "82063", desde = hora))
        Ui.guardar("avisos", "b5", aviso("propio", "Vencido", "82063", hasta = -1))
        // "otro" is not a type the panel shows.
        Ui.guardar("avisos", "b6", aviso("otro", "Desconocido", "82063"))
        assertEquals(1, Ui.textos().count { it == "Vigente" })
        assertFalse(Ui.textos().any { it in listOf("Inactivo", "Futuro", "Vencido", "Desconocido") })
        assertEquals(1, tarjetas())

        // The user's own storm and rain alerts count only for the exact stored position.
        Ui.guardar("avisos_automaticos", Ui.uid(), aviso("automatico", "Tormenta cerca", "82063") + ("lat" to -32.95))
        // The storm alert's lat of -32.95 differs from the stored -32.9468, so it stays hidden.
        // The rain alert keeps aviso's exact coordinates.
        Ui.guardar("avisos_lluvia", Ui.uid(), aviso("automatico", "Lluvia cerca", "82063") + ("fenomenoClave" to "lluvias"))
        assertFalse(Ui.muestra("Tormenta cerca"))
        assertTrue(Ui.muestra("Lluvia cerca"))
        assertEquals(2, tarjetas())
        // Only lat is given for the same document. The storm alert is then expected to show, so
        // its other fields must remain.
        Ui.guardar("avisos_automaticos", Ui.uid(), mapOf("lat" to -32.9468))
        assertTrue(Ui.muestra("Tormenta cerca"))
        assertEquals(3, tarjetas())

        // With the phenomenon switch off, its position alert no longer counts.
        Ui.pulsar("Ajustes")
        // The switch is on by default, so one toggle turns rain off.
        Ui.alternar("🌧️ Lluvias intensas")
        Ui.pulsar("Inicio")
        assertFalse(Ui.muestra("Lluvia cerca"))
        assertEquals(2, tarjetas())
    }

    @Test fun sinDepartamentoPideElegirDeNuevo() {
        // Valid coordinates with an empty department id still ask for a new choice.
        Ui.elegida("Rosario", "", -32.9468, -60.6393)
        Ui.abrir()
        Ui.esperarTexto("Volvé a seleccionar tu localidad.")
    }
}
