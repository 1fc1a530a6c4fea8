/*
 * Every test calls preparar first, then sets preferences with elegida, then abrir to start
 * MainActivity. The other members read or merge Firestore documents, read the texts of all
 * windows, and click, toggle or type through Compose semantics. Each action ends with avanzar
 * running the main looper a bounded stretch, so posted work and snapshot listeners take effect
 * before the next call.
 */
package com.belsalin.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.SetOptions
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

// Reads and works the Compose screens of every window (dialogs included) through their semantics,
// as a user would, and lets the main looper run in bounded steps.
object Ui {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    // What the host does before the app runs: WorkManager's startup initializer, here with the
    // library's test executor, and the stand-in web APIs.
    fun preparar() {
        // The choreographer and Compose's main dispatcher outlive a test, unlike the clock and the
        // looper's queue: a frame time left ahead of the clock (an indeterminate progress
        // indicator runs it on), or a frame or dispatch scheduled in a dropped message, would hold
        // every later frame back.
        ReflectionHelpers.setField(Choreographer.getInstance(), "mLastFrameTimeNanos", 0L)
        ReflectionHelpers.setField(Choreographer.getInstance(), "mFrameScheduled", false)
        // The dispatcher is the ContinuationInterceptor element of Main's coroutine context; its
        // two pending flags are cleared like the choreographer's.
        val despachador = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(despachador, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(despachador, "scheduledFrameDispatch", false)
        // A new process: no sync pass in flight, nobody signed in.
        sincronizando = false
        // Workers handed to SynchronousExecutor run on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        stubs.ServidorApis.iniciar()
        // Sign-out posts the auth listeners' callbacks to the main looper, and avanzar runs them.
        FirebaseAuth.getInstance().signOut()
        avanzar(100)
    }

    val prefs: SharedPreferences get() = app.getSharedPreferences("radar", Context.MODE_PRIVATE)

    /**
     * setup takes the activity through create, start and resume and makes it visible; 300 ms more
     * let the first frames and startup work run.
     */
    fun abrir(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { avanzar(300) }

    // A locality as Ajustes stores it.
    fun elegida(nombre: String, departamentoId: String, lat: Double, lon: Double) {
        // lat and lon go in as strings and departamento is always Depto. commit writes
        // synchronously, so an activity opened afterwards reads them.
        prefs.edit().putString("localidad", nombre).putString("departamento", "Depto")
            .putString("departamentoId", departamentoId).putString("lat", lat.toString())
            .putString("lon", lon.toString()).commit()
    }

    fun uid(): String = FirebaseAuth.getInstance().currentUser!!.uid

    /**
     * Reads through a snapshot listener that looper time delivers. It gives null for a missing
     * document and also when no snapshot arrives within the 50 ms. The listener is removed before
     * returning.
     */
    fun documento(coleccion: String, id: String): Map<String, Any>? {
        var datos: Map<String, Any>? = null
        val registro = FirebaseFirestore.getInstance().collection(coleccion).document(id)
            .addSnapshotListener(MetadataChanges.EXCLUDE) { snapshot, _ -> datos = snapshot?.data }
        avanzar(50)
        registro.remove()
        return datos
    }

    fun guardar(coleccion: String, id: String, datos: Map<String, Any?>) {
        // The write is merged, so fields not in datos stay; the tests rely on this to change one
        // field at a time.
        FirebaseFirestore.getInstance().collection(coleccion).document(id).set(datos, SetOptions.merge())
        avanzar(100)
    }

    /**
     * WindowManagerGlobal's mViews holds one root view per window, dialogs included, in the order
     * they were added. Each yields its Compose root, directly or by searching its children, and
     * the trees are flattened into one list.
     */
    private fun nodos(): List<SemanticsNode> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()
            .mapNotNull { raiz -> (raiz as? ViewRootForTest) ?: buscarRaiz(raiz) }
            .flatMap { aplanar(it.semanticsOwner.rootSemanticsNode) }

    private fun buscarRaiz(vista: View): ViewRootForTest? {
        if (vista is ViewRootForTest) return vista
        if (vista is android.view.ViewGroup) for (i in 0 until vista.childCount) buscarRaiz(vista.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Pre-order: a node comes before its children, so list order follows the screen tree.
     */
    private fun aplanar(nodo: SemanticsNode): List<SemanticsNode> = listOf(nodo) + nodo.children.flatMap { aplanar(it) }

    private fun textos(nodo: SemanticsNode): List<String> =
        (nodo.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(nodo.config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)

    fun textos(): List<String> = nodos().flatMap { textos(it) }

    fun muestra(texto: String) = texto in textos()

    fun pulsar(texto: String) {
        // The last match wins, so a button in a window added later, such as a dialog, is pressed
        // over one with the same text behind it.
        val nodo = nodos().lastOrNull { texto in textos(it) && SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("nada que pulsar con \"$texto\" en ${textos()}")
        nodo.config[SemanticsActions.OnClick].action!!.invoke()
        avanzar(100)
    }

    // The switch that follows a label, as in Alerta.
    fun alternar(etiqueta: String) {
        val lista = nodos()
        val i = lista.indexOfFirst { etiqueta in textos(it) }
        // The first toggleable node after the label in pre-order, which is the label's own switch
        // when switches follow their labels.
        lista.drop(i + 1).first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        avanzar(100)
    }

    fun escribir(texto: String) {
        // Always types into the first editable node in window order.
        nodos().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(texto))
        avanzar(100)
    }

    // Runs the main looper's clock forward in steps: an indeterminate progress indicator keeps
    // posting frames, so the looper is never idle.
    fun avanzar(ms: Long) {
        // Steps of at most 50 ms: 120 runs as 50, 50 and 20, and zero or less does nothing.
        var resto = ms
        while (resto > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(resto, 50)))
            resto -= 50
        }
    }

    // Waits, in real time too, for work on other threads (network, workers) to show.
    fun esperar(maxMs: Long = 15_000, condicion: () -> Boolean) {
        // Each round moves the looper 50 ms and sleeps 10 ms, so the looper clock runs ahead of
        // the real one. On timeout, the failure lists the texts on screen.
        val fin = System.currentTimeMillis() + maxMs
        while (System.currentTimeMillis() < fin) {
            avanzar(50)
            if (condicion()) return
            Thread.sleep(10)
        }
        fail("no se cumplió a tiempo; en pantalla: ${textos()}")
    }

    fun esperarTexto(texto: String) = esperar { muestra(texto) }
}
