/*
 * Moves the alert-panel listeners into plain functions that each return a DisposableEffectResult,
 * and adds a composable that draws the body of one alert card. Each function creates a
 * Ref.ObjectRef and a FirebaseAuth listener. Every call of that listener removes the registration
 * held in the Ref, clears the target MutableState and, when its conditions hold, attaches a new
 * Firestore snapshot listener and stores it back in the Ref. The returned disposable receives the
 * same Ref and listener, so it can detach both later. Results reach the UI only through the
 * MutableState holders, which the snapshot callbacks write.
 */
package com.belsalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import kotlin.jvm.internal.Ref

// Listeners behind AvisosVigentes (AvisosVigentes.kt) and the body of its alert cards.

// Department alerts: the avisos whose departamentoIds hold the id, queried once a user is signed
// in. The auth listener runs again on every sign-in or sign-out and replaces the query.
@Suppress("UNUSED_PARAMETER")
fun registrarEfecto(
    departamentoId: String,
    avisos: MutableState<List<DocumentSnapshot>>,
    estado: MutableState<String>,
    efecto: DisposableEffectScope
): DisposableEffectResult {
    val auth = FirebaseAuth.getInstance()
    // A Ref is used instead of a local var so the listener lambda and the disposable share one
    // mutable slot for the current query.
    val registro = Ref.ObjectRef<ListenerRegistration?>()
    val escucha = FirebaseAuth.AuthStateListener { firebaseAuth ->
        registro.element?.remove()
        registro.element = null
        // The list is cleared before any check, so a blank id or a signed-out user ends with an
        // empty list rather than the previous results.
        avisos.value = emptyList()
        if (departamentoId.isBlank()) {
            estado.value = "Volvé a seleccionar tu localidad."
            return@AuthStateListener
        }
        if (firebaseAuth.currentUser == null) {
            estado.value = "Esperando conexión con Firebase..."
            return@AuthStateListener
        }
        estado.value = "Consultando avisos..."
        // MetadataChanges.INCLUDE makes the callback fire again when only metadata changes, so the
        // cache notice below clears once the server confirms the same documents.
        registro.element = FirebaseFirestore.getInstance().collection("avisos")
            .whereArrayContains("departamentoIds", departamentoId)
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                if (error != null || snapshot == null) {
                    // An error drops earlier results instead of leaving them on screen as if still
                    // current.
                    avisos.value = emptyList()
                    estado.value = "No se pudieron consultar los avisos."
                    return@addSnapshotListener
                }
                avisos.value = snapshot.documents
                // An empty status marks server-confirmed data. Any other text means the list came
                // from the local cache.
                estado.value = if (snapshot.metadata.isFromCache) "Datos guardados: sin confirmación del servidor." else ""
            }
    }
    // Firebase calls an auth listener once when it is added, so the first query, or the waiting
    // message, starts right here.
    auth.addAuthStateListener(escucha)
    // The disposable gets the same Ref the listener writes, so it removes the query that is
    // current when the effect ends.
    return AvisosDepartamentoDisposable(auth, escucha, registro)
}

// Storm alert of the signed-in user (avisos_automaticos/{uid}).
@Suppress("UNUSED_PARAMETER")
fun efectoRadar(
    lat: Double?,
    lon: Double?,
    avisoRadar: MutableState<DocumentSnapshot?>,
    efecto: DisposableEffectScope
): DisposableEffectResult = escucharAvisoUsuario("avisos_automaticos", lat, lon, avisoRadar, ::AvisoAutomaticoDisposable)

// Rain alert of the signed-in user (avisos_lluvia/{uid}).
@Suppress("UNUSED_PARAMETER")
fun efectoSmn(
    lat: Double?,
    lon: Double?,
    avisoSmn: MutableState<DocumentSnapshot?>,
    efecto: DisposableEffectScope
): DisposableEffectResult = escucharAvisoUsuario("avisos_lluvia", lat, lon, avisoSmn, ::AvisoLluviaDisposable)

// Listens only with a signed-in user and both coordinates, and keeps only existing,
// server-confirmed documents.
private fun escucharAvisoUsuario(
    coleccion: String,
    lat: Double?,
    lon: Double?,
    aviso: MutableState<DocumentSnapshot?>,
    desechable: (FirebaseAuth, FirebaseAuth.AuthStateListener, Ref.ObjectRef<ListenerRegistration?>) -> DisposableEffectResult
): DisposableEffectResult {
    val auth = FirebaseAuth.getInstance()
    // One Ref per call, so the storm and rain effects never share or overwrite each other's
    // registration.
    val registro = Ref.ObjectRef<ListenerRegistration?>()
    val escucha = FirebaseAuth.AuthStateListener { firebaseAuth ->
        registro.element?.remove()
        registro.element = null
        // Cleared on every auth change, so a sign-out or another account never keeps the previous
        // user's document.
        aviso.value = null
        val uid = firebaseAuth.currentUser?.uid
        // lat and lon are captured once, when this function runs. They only decide whether to
        // listen and never enter the query, which is keyed by uid alone.
        if (uid != null && lat != null && lon != null) {
            // The document id is the uid, so each user listens only to its own document in the
            // chosen collection. A failed, missing or cached snapshot sets null, and INCLUDE lets
            // the confirmed copy replace it once the server answers.
            registro.element = FirebaseFirestore.getInstance().collection(coleccion).document(uid)
                .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                    aviso.value = if (error != null || snapshot == null || !snapshot.exists() || snapshot.metadata.isFromCache) null else snapshot
                }
        }
    }
    auth.addAuthStateListener(escucha)
    // The factory receives the same auth instance, listener and Ref, so the object it builds can
    // detach exactly what was attached here.
    return desechable(auth, escucha, registro)
}

// Body of one alert card: level in its colour, phenomenon, message, start and end in Argentine
// time, the test or SMN-reference label, and the SMN link for a reference.
@Suppress("UNUSED_PARAMETER")
@Composable
fun avisoContenido(
    color: Color,
    aviso: DocumentSnapshot,
    inicio: String,
    fin: String,
    esReferencia: Boolean,
    esPrueba: Boolean,
    nivel: String,
    tarjeta: ColumnScope
) {
    // Padding and spacing here apply inside the card that the caller provides.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The test banner is drawn above everything else, and only for test alerts.
        if (esPrueba) Text("PRUEBA — NO ES REAL", color = color, fontWeight = FontWeight.Bold)
        // A blank level shows the generic AVISO. Otherwise the level is upper-cased, so "naranja"
        // prints as NIVEL NARANJA.
        Text(if (nivel.isBlank()) "AVISO" else "NIVEL ${nivel.uppercase()}", color = color, fontWeight = FontWeight.Bold)
        // Missing fenomeno or mensaje fields print as empty text instead of failing.
        Text(aviso.getString("fenomeno") ?: "", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(aviso.getString("mensaje") ?: "")
        // inicio and fin arrive already formatted. Only the hs suffix is added here.
        Text("Desde: $inicio hs", fontSize = 14.sp)
        Text("Vigente hasta: $fin hs", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("Hora argentina", color = Color.LightGray, fontSize = 12.sp)
        // The when checks esReferencia first, so an alert flagged both as reference and as test
        // gets the SMN source line.
        Text(
            when {
                esReferencia -> "Fuente: SMN · Referencia manual"
                esPrueba -> "Aviso de prueba"
                else -> "Aviso propio de Radar del Sur · No oficial"
            },
            color = Color.LightGray,
            fontSize = 12.sp
        )
        // Only reference alerts get the SMN link.
        if (esReferencia) EnlaceSMN()
    }
}
