package com.belsalin.app

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Before fun preparar() = Ui.preparar()

    @Test fun unaInstalacionNuevaAbreEnAjustes() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.avanzar(300)
        val textos = Ui.textos()
        assertTrue(textos.toString(), "RADAR DEL SUR" in textos && "Seleccioná tu localidad en Ajustes" in textos)
        assertTrue(textos.containsAll(listOf("Inicio", "Avisos", "Ajustes", "Buscar localidad", "MIS PREFERENCIAS")))
    }
}
