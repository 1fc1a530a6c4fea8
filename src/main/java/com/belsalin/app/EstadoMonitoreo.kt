/*
 * Shows the signed-in user's monitoring status from a Firestore document keyed by their uid. An
 * auth listener attaches a new snapshot listener on each auth change, and a 15-second clock tick
 * lets expiry and freshness be rechecked without new data. On each recomposition the code checks
 * the last confirmed snapshot against the selected coordinates and its validity window, derives
 * the freshest radar age, and picks one status text. Changing lat, lon or habilitado tears down
 * both listeners and starts over.
 */
package com.belsalin.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * Clock tick period, so expiry and freshness may be seen up to 15 seconds late between snapshots.
 */
private const val EstadoMonitoreoIntervaloMs = 15_000L

/**
 * Age in minutes above which the status drops to limited monitoring.
 */
private const val EstadoMonitoreoExperimentalMinutos = 30.0

// Monitoring status card: listens to the auth state and to the monitoring document,
// works out whether the engine data is current and close to the user's position, and
// draws the status card.
@Composable
fun EstadoMonitoreo(
    lat: Double?,
    lon: Double?,
    habilitado: Boolean,
) {
    // Keyed like the effect, so a location or toggle change drops the old snapshot and message at
    // once.
    val estado = remember(lat, lon, habilitado) { mutableStateOf<DocumentSnapshot?>(null) }
    val mensajeEspera = remember(lat, lon, habilitado) { mutableStateOf("Esperando datos del motor") }
    val relojActual = remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so the loop runs while the card is in composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) {
        while (true) {
            relojActual.value = System.currentTimeMillis()
            delay(EstadoMonitoreoIntervaloMs)
        }
    }

    DisposableEffect(lat, lon, habilitado) {
        val auth = FirebaseAuth.getInstance()
        // Mutable holder shared by the auth listener and onDispose, so both see the current
        // snapshot registration.
        val registration = Ref.ObjectRef<ListenerRegistration?>()
        val authListener =
            FirebaseAuth.AuthStateListener { firebaseAuth ->
                registration.element?.remove()
                // Each auth change drops the old listener and clears the state first, so a
                // sign-out or user switch never keeps another uid's data.
                registration.element = null
                estado.value = null

                val usuario = firebaseAuth.currentUser
                // With no user, no coordinates or monitoring off, no listener is attached and the
                // card shows a waiting or selection text.
                if (habilitado && lat != null && lon != null && usuario != null) {
                    registration.element =
                        FirebaseFirestore.getInstance()
                            .collection("monitoreo")
                            .document(usuario.uid)
                            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                                // Only server-confirmed, existing documents are accepted
                                val snapshotConfirmado = snapshot.takeIf { error == null && it != null && it.exists() && !it.metadata.isFromCache }
                                // An error or a cache-only event sets null, which hides any
                                // earlier confirmed data.
                                estado.value = snapshotConfirmado
                                mensajeEspera.value =
                                    if (error != null) "No se pudo consultar el monitoreo" else "Esperando datos confirmados del motor"
                            }
                }
            }

        // Firebase also calls the listener on registration, which attaches the first snapshot
        // listener.
        auth.addAuthStateListener(authListener)

        onDispose {
            auth.removeAuthStateListener(authListener)
            registration.element?.remove()
        }
    }

    val snapshot = estado.value
    val consultaEpoch = snapshot?.getTimestamp("consulta")?.toDate()?.time
    // A missing expiry becomes 0, which makes the state count as expired.
    val venceEstado = snapshot?.getTimestamp("venceEstado")?.toDate()?.time ?: 0L
    val latSnapshot = (snapshot?.get("lat") as? Number)?.toDouble()
    val lonSnapshot = (snapshot?.get("lon") as? Number)?.toDouble()
    // Within 1e-6 degrees, so lat -34.6 against a stored -34.6000004 matches.
    val coincideLocalidad =
        lat != null &&
            lon != null &&
            latSnapshot != null &&
            lonSnapshot != null &&
            abs(lat - latSnapshot) < 1e-6 &&
            abs(lon - lonSnapshot) < 1e-6
    val ahora = relojActual.value
    // A consulta time in the future also counts as not current.
    val estadoVigente = consultaEpoch != null && consultaEpoch <= ahora && venceEstado > ahora
    val radares = (snapshot?.get("radares") as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: emptyList()
    // Negative, NaN or infinite ages are dropped, and an empty list gives a null minimum.
    val edades = radares.mapNotNull { (it["edadMin"] as? Number)?.toDouble() }.filter { it.isFinite() && it >= 0.0 }
    val freshnessMinima = edades.minOrNull()
    // The age grows with time since consulta: a minimum of 10 min and a consulta 6 minutes ago
    // (360000 ms) give 16, so the text is "Imágenes demoradas".
    val freshnessActual = if (consultaEpoch != null && freshnessMinima != null) freshnessMinima + ((ahora - consultaEpoch) / 60_000.0) else null
    val estadoTexto =
        when {
            !habilitado -> "Monitoreo desactivado"
            lat == null || lon == null -> "Seleccioná una localidad"
            snapshot != null && !coincideLocalidad -> "Esperando datos de tu localidad"
            !estadoVigente -> if (snapshot == null) mensajeEspera.value else "Estado del motor vencido"
            snapshot?.getString("estado") == "SIN_COBERTURA_CONFIGURADA" -> "Sin cobertura configurada"
            // No usable radar ages give null, which counts as limited.
            freshnessActual == null || freshnessActual > EstadoMonitoreoExperimentalMinutos -> "Monitoreo temporalmente limitado"
            freshnessActual != null && freshnessActual > 15.0 -> "Imágenes demoradas"
            else -> "Imágenes recientes · monitoreo experimental"
        }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF122437)),
    ) {
        // Receives the minimum age at consulta time, not the age grown to now.
        EstadoMonitoreoContenido(
            estadoTexto,
            habilitado,
            coincideLocalidad,
            estadoVigente,
            consultaEpoch,
            freshnessMinima,
        )
    }
}
