/*
 * Deletes the user's radar registration on request and shows how it went. The composable runs the
 * deletion inside a LaunchedEffect keyed on a retry counter. It first waits for the shared
 * sincronizando flag to clear, then calls eliminarRegistroRadar. That function chains asynchronous
 * Firebase tasks in a fixed order: delete the FCM token, batch-delete the user's documents, delete
 * the account, and finally clear notifications and the "radar" preferences. Any failure stops the
 * chain, and the result reaches the screen through the single resultado callback, called once on
 * every path.
 */
package com.belsalin.app

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.delay

// Procesa la eliminación una sola vez, incluso si la actividad se recompone.
@Composable
fun PantallaPrivacidad(preferences: SharedPreferences, alReactivar: () -> Unit) {
    val context = LocalContext.current
    // True while a pass runs. It selects the spinner over both buttons, so no second pass can be
    // started meanwhile.
    val procesando = remember { mutableStateOf(false) }
    // Seeded from the stored flag, so a screen opened after a finished deletion shows the done
    // state at once and the effect returns without doing anything.
    val completado = remember { mutableStateOf(preferences.getBoolean("privacidad_eliminada", false)) }
    // Starts empty and is shown only while completado is false.
    val mensaje = remember { mutableStateOf("") }
    // Only this counter changes the effect key. Each press of "Reintentar borrado" moves it, for
    // example from 0 to 1, which cancels any running effect coroutine and starts a new pass.
    val reintentar = remember { mutableStateOf(0) }
    // Keyed on a remembered value, so recomposition alone never relaunches the deletion.
    LaunchedEffect(reintentar.value) {
        // The persisted flag makes later launches and retries skip deletion entirely.
        if (completado.value) return@LaunchedEffect
        procesando.value = true
        mensaje.value = "Eliminando datos..."
        var intentos = 0
        // Polls every 100 ms, at most 100 times, so deletion waits about 10 s for a pending sync
        // to clear.
        while (sincronizando && intentos < 100) {
            delay(100)
            intentos++
        }
        // Still syncing after the wait: nothing is deleted, and the retry button restarts this
        // effect.
        if (sincronizando) {
            procesando.value = false
            mensaje.value = "Hay una sincronización pendiente. Revisá Internet y reintentá."
            return@LaunchedEffect
        }
        // The callback runs later, from a Task listener, after the coroutine has ended. It writes
        // the remembered state directly, and that state change recomposes the screen.
        eliminarRegistroRadar(context.applicationContext) { ok ->
            procesando.value = false
            // A false result keeps the retry button visible.
            completado.value = ok
            mensaje.value = if (ok) "Registro y cuenta eliminados." else "No se pudo completar. Revisá Internet y reintentá."
        }
    }
    Column(
        Modifier.fillMaxSize().background(Color(0xFF091522)).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("PRIVACIDAD", color = Color(0xFF55C8DF), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // Once completado is true, this fixed text replaces mensaje, including the message set on
        // success.
        Text(if (completado.value) "Registro eliminado. El registro automático permanece desactivado." else mensaje.value)
        Spacer(Modifier.height(16.dp))
        // procesando is checked first. With neither flag set, as after a sync timeout or a failed
        // step, the retry button shows.
        when {
            procesando.value -> CircularProgressIndicator()
            // The screen itself clears no stored flag. What reactivation means is left to
            // alReactivar.
            completado.value -> Button(onClick = alReactivar) { Text("Volver a pruebas") }
            else -> Button(onClick = { reintentar.value++ }) { Text("Reintentar borrado") }
        }
    }
}

// Borra primero el token de FCM y, sólo si lo logra, los documentos personales del usuario.
private fun eliminarRegistroRadar(context: Context, resultado: (Boolean) -> Unit) {
    // Always the "radar" file, whatever preferences the screen was given. It is passed down and
    // cleared only in the last step.
    val preferences = context.getSharedPreferences("radar", Context.MODE_PRIVATE)
    val auth = FirebaseAuth.getInstance()
    val firestore = FirebaseFirestore.getInstance()
    val messaging = FirebaseMessaging.getInstance()
    // Evita que la app regenere el token de FCM después de borrarlo.
    messaging.isAutoInitEnabled = false
    // Captured before the async token deletion, so the delete targets the user signed in at that
    // moment.
    val user = auth.currentUser
    // deleteToken completes asynchronously, and every later step runs from this listener.
    messaging.deleteToken().addOnCompleteListener { token ->
        if (!token.isSuccessful) {
            // On failure nothing else is deleted, but auto-init stays disabled.
            resultado(false)
            return@addOnCompleteListener
        }
        // With no signed-in user there are no documents to target, and only local data is cleared.
        if (user == null) {
            eliminarRegistroRadarFinalizar(context, resultado, preferences)
            return@addOnCompleteListener
        }
        // The same uid is the document id in all six collections.
        val uid = user.uid
        // A batch commits all six deletions or none, so a failure leaves no partial set.
        val batch = firestore.batch()
        // Firestore treats deleting a document that does not exist as success, so a user who never
        // wrote some of these documents still commits.
        batch.delete(firestore.collection("usuarios").document(uid))
        batch.delete(firestore.collection("monitoreo").document(uid))
        batch.delete(firestore.collection("control_pruebas_radar").document(uid))
        batch.delete(firestore.collection("avisos_automaticos").document(uid))
        batch.delete(firestore.collection("avisos_lluvia").document(uid))
        batch.delete(firestore.collection("control_lluvia").document(uid))
        // The whole Task is handed on so the next step can check its success.
        batch.commit().addOnCompleteListener {
            eliminarRegistroRadarCuenta(resultado, user, context, preferences, it)
        }
    }
}

// Once the documents are gone the account is deleted, and only then is local data cleared.
private fun eliminarRegistroRadarCuenta(
    resultado: (Boolean) -> Unit,
    user: FirebaseUser,
    context: Context,
    preferences: SharedPreferences,
    commit: Task<Void>
) {
    // A failed commit stops before the account is deleted, so the same user is still signed in
    // when the deletion is retried.
    if (!commit.isSuccessful) {
        resultado(false)
        return
    }
    // If this fails, the documents are already gone. A retry deletes the token and commits the
    // batch again before trying the account once more.
    user.delete().addOnCompleteListener { cuenta ->
        if (cuenta.isSuccessful) eliminarRegistroRadarFinalizar(context, resultado, preferences) else resultado(false)
    }
}

/**
 * The last step, reached only after every remote deletion succeeded, or when no user was signed
 * in.
 */
private fun eliminarRegistroRadarFinalizar(
    context: Context,
    resultado: (Boolean) -> Unit,
    preferences: SharedPreferences
) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Removes this app's already posted notifications along with the data.
    manager.cancelAll()
    // clear() is applied before the puts whatever the call order, so both flags survive. commit()
    // writes synchronously, and its result is what is reported.
    resultado(preferences.edit().clear()
        .putBoolean("privacidad_pausa", true)
        .putBoolean("privacidad_eliminada", true)
        .commit())
}
