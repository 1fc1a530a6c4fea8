/*
 * Launches the real MainActivity under Robolectric and prints the visible texts of two screens:
 * the first launch, and Inicio after General Cabrera is picked through the search. imprimir also
 * prints the title, message and buttons of the latest alert dialog, when one is showing.
 */
package com.belsalin.app

import android.app.AlertDialog
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

// The README's start: runs the app as Android would, in Robolectric, and prints its screens.
// A runner, not a test: surefire does not pick it up (mvn -q test-compile exec:exec@start).
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        // Runs before the activity is built, ahead of anything the first screen requests.
        stubs.ServidorApis.iniciar()
        // The host creates the manifest's startup provider, which initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.belsalin.app.androidx-startup")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.avanzar(500)
        imprimir("Primera pantalla")

        Ui.escribir("Cabrera")
        Ui.esperarTexto("General Cabrera")
        Ui.pulsar("General Cabrera")
        Ui.pulsar("Inicio")
        Ui.esperarTexto("Datos de Open-Meteo")
        imprimir("Inicio tras elegir General Cabrera")
    }

    private fun imprimir(titulo: String) {
        println("===== $titulo =====")
        Ui.textos().forEach { println("  $it") }
        // The latest dialog may already be dismissed, hence the isShowing check.
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        if (dialogo != null && dialogo.isShowing) {
            val sombra = org.robolectric.Shadows.shadowOf(dialogo)
            println("  [diálogo] ${sombra.title}: ${sombra.message}")
            // Precondition: the dialog has both a negative and a positive button, since getButton
            // returns null for a missing one.
            println("  [botones] ${dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).text} | ${dialogo.getButton(AlertDialog.BUTTON_POSITIVE).text}")
        }
    }
}
