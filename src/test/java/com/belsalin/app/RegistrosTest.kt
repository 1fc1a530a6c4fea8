/*
 * Tests the Room DAO against an in-memory AppDb. One record round-trips through insertar and
 * porId. Then seven rows, each differing in one field, show what the day queries and the pending
 * list keep and in what order.
 */
package com.belsalin.app

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The local records database.
@RunWith(RobolectricTestRunner::class)
class RegistrosTest {
    // Room 2.6.1 stores the entity's Boolean columns as 1/0 itself and leaves BooleanConverter
    // unused, so the builder refuses an instance of it.
    private val dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDb::class.java).build().dao()

    /**
     * Every field is fixed except those passed, so two calls with the same arguments build equal
     * records.
     */
    private fun registro(fecha: Long, codigo: String = "14098", tipo: String = "visita", hidraulico: Int = 1,
                         borrado: Boolean = false, cargado: Boolean = true, fechaDrive: String? = "ok") =
        RegistroOperativo(fechaMillis = fecha, zona = "Sur", tipo = tipo, codigoMunicipio = codigo, municipio = "Río Cuarto",
            localidad = "Río Cuarto", provincia = "Córdoba", latitud = -33.1, longitud = -64.3, hidraulico = hidraulico,
            infra = true, vaca = 0, pajaros = 2, vacaIntruso = false, notas = "", fechaDrive = fechaDrive,
            cargado = cargado, borrado = borrado, errorFila = null)

    @Test fun guardaYLeeUnRegistro() = runBlocking {
        val id = dao.insertar(registro(1_000))
        // copy adds the generated id, so the whole row read back is compared.
        assertEquals(registro(1_000).copy(id = id), dao.porId(id))
        assertNull(dao.porId(id + 1))
    }

    @Test fun consultasDelDiaYPendientes() = runBlocking {
        val dia = 86_400_000L
        dao.insertar(registro(dia + 10, hidraulico = 3))
        dao.insertar(registro(dia + 20, hidraulico = 4, cargado = false))
        dao.insertar(registro(dia + 30, hidraulico = 50, borrado = true))
        dao.insertar(registro(dia + 40, tipo = "control", hidraulico = 7))
        dao.insertar(registro(dia + 50, codigo = "14014", hidraulico = 9, fechaDrive = null))
        dao.insertar(registro(2 * dia, hidraulico = 11, cargado = false))
        dao.insertar(registro(5, hidraulico = 13, cargado = false))

        // In [dia, 2*dia) for 14098 and visita, only dia+10 and dia+20 qualify. dia+30 is borrado,
        // dia+40 is a control, dia+50 has another code and 2*dia falls past the end; newest comes
        // first.
        assertEquals(listOf(dia + 20, dia + 10), dao.visitasDia("14098", "visita", dia, 2 * dia).map { it.fechaMillis })
        // 3 + 4 = 7; the borrado row's 50 is not added.
        assertEquals(7, dao.acumuladoHidraulicoDia("14098", "visita", dia, 2 * dia))
        // A window with no rows gives null, not 0.
        assertNull(dao.acumuladoHidraulicoDia("14098", "visita", 3 * dia, 4 * dia))
        // The rows with cargado false plus the one with no fechaDrive, oldest first.
        assertEquals(listOf(5L, dia + 20, dia + 50, 2 * dia), dao.pendientes().map { it.fechaMillis })
    }
}
