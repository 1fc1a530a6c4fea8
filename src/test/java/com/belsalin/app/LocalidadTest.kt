/*
 * Checks the locality search in Ajustes. A choice is stored in preferences, shown in the header
 * and synced to usuarios/uid at once, while short, unknown or failed searches show the matching
 * message or none at all.
 */
package com.belsalin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Locality search and choice in Ajustes.
@RunWith(RobolectricTestRunner::class)
class LocalidadTest {
    @Before fun preparar() = Ui.preparar()

    @Test fun elegirUnaLocalidadLaGuardaLaMuestraYLaSincroniza() {
        // Name and province left by an earlier GPS update: the choice replaces them.
        Ui.prefs.edit().putString("nombreLocalidad", "Rosario").putString("provincia", "Santa Fe").commit()
        Ui.abrir()
        // Lowercase and without the accent, yet "Río Cuarto" is found.
        Ui.escribir("rio cua")
        Ui.esperarTexto("Río Cuarto")
        Ui.pulsar("Río Cuarto")
        val p = Ui.prefs
        assertEquals("Río Cuarto", p.getString("localidad", null))
        assertEquals("Río Cuarto", p.getString("departamento", null))
        assertEquals("14098", p.getString("departamentoId", null))
        // Coordinates are stored as strings and compared with a 1e-9 tolerance.
        assertEquals(-33.1232, p.getString("lat", null)!!.toDouble(), 1e-9)
        assertEquals(-64.3493, p.getString("lon", null)!!.toDouble(), 1e-9)
        assertFalse(Ui.muestra("Seleccioná tu localidad en Ajustes"))
        // take(3) confines the check to the top of the screen.
        assertTrue(Ui.textos().take(3).containsAll(listOf("RADAR DEL SUR", "Río Cuarto")))
        // Synced at once, with no other action.
        val usuario = Ui.documento("usuarios", Ui.uid())!!
        // usuarios is the collection sincronizacionGuardar merges into, and Córdoba has replaced
        // the earlier Santa Fe.
        assertEquals(listOf("Río Cuarto", "Córdoba", "14098"), listOf(usuario["localidad"], usuario["provincia"], usuario["departamentoId"]))
        assertEquals(listOf(-33.1232, -64.3493), listOf(usuario["lat"], usuario["lon"]))
    }

    @Test fun busquedasCortasSinResultadosOFallidas() {
        Ui.abrir()
        Ui.escribir("xyzw")
        Ui.esperarTexto("No se encontraron localidades")

        // With the server down, a short text must send nothing, so no error shows.
        stubs.ServidorApis.detener()
        Ui.escribir("ro ")
        // Both messages must stay absent even after this wait.
        Ui.avanzar(1500)
        assertFalse(Ui.muestra("Error al buscar. Revisá Internet."))
        assertFalse(Ui.muestra("No se encontraron localidades"))

        // Long enough to be sent, and the stopped ServidorApis makes it fail.
        Ui.escribir("Rosario")
        Ui.esperarTexto("Error al buscar. Revisá Internet.")
    }
}
