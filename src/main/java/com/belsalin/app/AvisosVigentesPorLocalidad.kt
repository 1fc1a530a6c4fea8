/*
 * Builds the panel of current alerts for the selected place. Three keyed DisposableEffects each
 * pair a FirebaseAuth listener with a Firestore listener, and each listens only while someone is
 * signed in. The first follows the department query and fills avisos and estado. The other two
 * follow the user's own documents in avisos_automaticos and avisos_lluvia and fill avisoAutomatico
 * and avisoLluvia. A clock held in ahoraMillis ticks every 15 seconds and forces recomposition,
 * which re-runs the validity, freshness and start checks on the two per-user documents. The first
 * document that passes is drawn as a bordered card. Otherwise an empty-state card shows the place
 * used and the query status.
 */
package com.belsalin.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

//  * Pantalla simple para avisos propios de Radar del Sur.
//  *
//  * Muestra avisos manuales y automáticos existentes.

@Composable
fun AvisosVigentes(
    departamentoId: String,
    localidadNombre: String,
    adminMode: Boolean
) {
    // Written only by the department listener below, which empties it on every auth change before
    // querying again.
    var avisos by remember { mutableStateOf<List<DocumentSnapshot>>(emptyList()) }
    // Shown only in the empty-state card. The query listener sets it to an empty string once the
    // data is server-confirmed.
    var estado by remember { mutableStateOf("Cargando avisos...") }

    // Fecha/hora real tomada desde el celular.
    var ahoraMillis by remember { mutableStateOf(System.currentTimeMillis()) }

    // Refreshed every 15 seconds so expired or stale automatic alerts drop out while the screen
    // stays open.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it never restarts. The loop ends only when Compose
        // cancels it as the composable leaves composition, which also interrupts the delay.
        while (true) {
            ahoraMillis = System.currentTimeMillis()
            delay(15_000)
        }
    }

    // Recomputed only when localidadNombre changes. The name is normalised before lookup, and an
    // unknown locality falls back to the default location.
    var ubicacion by remember(localidadNombre) {
        // The map keys must already be in normalised form, or the lookup misses and the default
        // location with no coordinates is used.
        mutableStateOf(
            localidadesPorDepartamento[normalizarTextoSimple(localidadNombre)]
                ?: ubicacionDefaultFfrrOficina
        )
    }

    // Null means there is no usable document. Only the storm effect below writes this.
    var avisoAutomatico by remember { mutableStateOf<DocumentSnapshot?>(null) }
    // Null means there is no usable document. Only the rain effect below writes this.
    var avisoLluvia by remember { mutableStateOf<DocumentSnapshot?>(null) }

    // Keyed on departamentoId: a new department disposes the old listeners and registers fresh
    // ones for the new id.
    DisposableEffect(departamentoId) {
        val firebaseAuth = FirebaseAuth.getInstance()
        // This local var is captured by both the auth listener and onDispose, so disposal sees the
        // query the listener stored last.
        var avisosRegistration: ListenerRegistration? = null
        // Firebase calls this listener once when it is added and again on every sign-in or
        // sign-out. Each call removes the previous query first, so at most one Firestore listener
        // is live per effect.
        val authListener = FirebaseAuth.AuthStateListener { auth ->
            avisosRegistration?.remove()
            avisosRegistration = null
            // Clearing the list first keeps a previous department's or user's alerts from showing
            // while the new query loads.
            avisos = emptyList()

            // The locality check comes before the user check, so a missing locality is reported
            // even while signed out.
            if (departamentoId.isBlank()) {
                estado = "Volvé a seleccionar tu localidad."
                return@AuthStateListener
            }

            // The query is not started until an authenticated user exists. A later sign-in fires
            // this listener again and starts it then.
            if (auth.currentUser == null) {
                estado = "Esperando conexión con Firebase..."
                return@AuthStateListener
            }

            estado = "Consultando avisos..."

            // departamentoIds es un array: se filtra con whereArrayContains.
            avisosRegistration = FirebaseFirestore.getInstance().collection("avisos")
                .whereArrayContains("departamentoIds", departamentoId)
                .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                    if (error != null || snapshot == null) {
                        // On a query error, any earlier results are dropped rather than left on
                        // screen as if current.
                        avisos = emptyList()
                        estado = "No se pudieron consultar los avisos."
                        return@addSnapshotListener
                    }

                    avisos = snapshot.documents
                    // INCLUDE makes the listener fire again when only metadata changes. When the
                    // server confirms cached data, isFromCache turns false and the status becomes
                    // empty, which hides it in the empty-state card.
                    estado = if (snapshot.metadata.isFromCache) "Datos guardados: sin confirmación del servidor." else ""
                }
        }

        firebaseAuth.addAuthStateListener(authListener)

        // Both registrations must be removed. Otherwise the auth listener and the Firestore
        // listener keep firing and writing state after this composable leaves composition.
        onDispose {
            avisosRegistration?.remove()
            firebaseAuth.removeAuthStateListener(authListener)
        }
    }

    // Both are null for the default location, and then neither per-user effect below registers a
    // Firestore listener.
    val latitud = ubicacion.lat
    val longitud = ubicacion.lon

    // Keyed on the coordinates, not the user. A user change is handled by the auth listener,
    // because the document id is the uid.
    DisposableEffect(latitud, longitud) {
        val firebaseAuth = FirebaseAuth.getInstance()
        // Like the department effect, this var is shared by the auth listener and onDispose.
        var automaticoRegistration: ListenerRegistration? = null

        val authListener = FirebaseAuth.AuthStateListener { auth ->
            automaticoRegistration?.remove()
            automaticoRegistration = null
            // Cleared on every auth change, so a sign-out or a switch to another account never
            // keeps the previous user's storm document.
            avisoAutomatico = null

            val uid = auth.currentUser?.uid

            // A user and both coordinates are required. If any is missing, no listener is
            // registered and avisoAutomatico stays null.
            if (uid != null && latitud != null && longitud != null) {
                // A document is kept only when it exists and comes from the server. A cached copy
                // is never shown as an automatic alert, and INCLUDE lets the confirmed copy
                // replace it once the server answers.
                automaticoRegistration = FirebaseFirestore.getInstance().collection("avisos_automaticos")
                    .document(uid)
                    .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                        avisoAutomatico = if (error != null || snapshot == null || !snapshot.exists() || snapshot.metadata.isFromCache) null else snapshot
                    }
            }
        }

        firebaseAuth.addAuthStateListener(authListener)

        onDispose {
            automaticoRegistration?.remove()
            firebaseAuth.removeAuthStateListener(authListener)
        }
    }

    // The same pattern as the storm effect, for the rain document in avisos_lluvia. It has its own
    // auth listener and registration, so each effect can be disposed separately.
    DisposableEffect(latitud, longitud) {
        val firebaseAuth = FirebaseAuth.getInstance()
        var lluviaRegistration: ListenerRegistration? = null

        val authListener = FirebaseAuth.AuthStateListener { auth ->
            lluviaRegistration?.remove()
            lluviaRegistration = null
            // Cleared before the checks, for the same reason as avisoAutomatico.
            avisoLluvia = null

            val uid = auth.currentUser?.uid

            // The coordinates only gate the listener. The document read is always the one named by
            // the uid.
            if (uid != null && latitud != null && longitud != null) {
                lluviaRegistration = FirebaseFirestore.getInstance().collection("avisos_lluvia")
                    .document(uid)
                    .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                        avisoLluvia = if (error != null || snapshot == null || !snapshot.exists() || snapshot.metadata.isFromCache) null else snapshot
                    }
            }
        }

        firebaseAuth.addAuthStateListener(authListener)

        onDispose {
            lluviaRegistration?.remove()
            // Without these removals the rain listener would keep writing avisoLluvia after the
            // panel is gone.
            firebaseAuth.removeAuthStateListener(authListener)
        }
    }

    // Prioridad manual:
    // 1) avisos manuales desde la lista normal;
    // 2) aviso automatico por tormenta;
    // 3) aviso automatico por lluvia persistente;
    // 4) sin avisos.
    val avisoPropioVigente = false
    if (!avisoPropioVigente) {
        // A document must pass three checks. Its validity must still be open at ahoraMillis.
        // actualizadoEn must fall within the staleness window, and a missing value counts as 0, so
        // it is rejected. desde must exist and start no later than the allowed margin after now.
        val avisoAutomaticoVigente = avisoAutomatico
            ?.takeIf { vigenciaAbierta(it.getTimestamp("vigenciaHasta"), ahoraMillis) }
            ?.takeIf { doc -> (doc.getTimestamp("actualizadoEn")?.toDate()?.time ?: 0L) >= ahoraMillis - avisoAutomaticoVistoMaxAntiguoMs }
            ?.takeIf { doc -> doc.getTimestamp("desde")?.toDate()?.time?.let { it <= ahoraMillis + avisoAutomaticoVistoFuturoMinMs } ?: false }

        // Worked example with the 30- and 5-minute limits at 12:00: a rain document updated at
        // 11:40, starting at 12:03 and valid until 13:00 passes all three checks. The same
        // document updated at 11:20, or starting at 12:06, is dropped.
        val avisoLluviaVigente = avisoLluvia
            ?.takeIf { vigenciaAbierta(it.getTimestamp("vigenciaHasta"), ahoraMillis) }
            ?.takeIf { doc -> (doc.getTimestamp("actualizadoEn")?.toDate()?.time ?: 0L) >= ahoraMillis - rainAutoVistoMaxAntiguoMs }
            ?.takeIf { doc -> doc.getTimestamp("desde")?.toDate()?.time?.let { it <= ahoraMillis + rainAutoVistoFuturoMinMs } ?: false }

        // If both documents pass, the storm alert wins over the rain alert.
        val aviso = avisoAutomaticoVigente ?: avisoLluviaVigente

        // Because ahoraMillis advances every 15 seconds, a shown alert disappears once its end or
        // staleness limit passes, even if no new snapshot arrives.
        if (aviso != null) {
            // A missing or unrecognised tipo falls back to yellow, the same default tipoAviso
            // uses.
            val color = when (aviso.getString("tipo") ?: "amarillo") {
                "rojo" -> Color(0xFFD32F2F)
                "verde" -> Color(0xFF2E7D32)
                "morado" -> Color(0xFF7B5BFF)
                else -> Color(0xFFF4D21E)
            }

            // The same fallback as the colour. It is used only for the ALERTA label in the ribbon.
            val tipoAviso = aviso.getString("tipo") ?: "amarillo"

            // A missing timestamp shows the text "oficina". formatearHora's empty result for null
            // cannot occur here, because let only runs on a non-null value.
            val desde = aviso.getTimestamp("desde")?.let { formatearHora(it) } ?: "oficina"
            val vigenciaHasta = aviso.getTimestamp("vigenciaHasta")?.let { formatearHora(it) } ?: "oficina"

            // Los avisos automáticos no son referencia manual del SMN.
            val referenciaSmn = false
            // In the ribbon this flag is checked before the collection name. In the source line it
            // is checked after referenciaSmn.
            val modoPrueba = true

            Spacer(modifier = Modifier.height(14.dp))

            // The border takes the alert colour. The ribbon below fills with the same colour
            // behind dark text.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF090909)),
                border = androidx.compose.foundation.BorderStroke(2.dp, color),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(color)
                            .padding(10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The first matching branch wins. The last branch, which uses tipoAviso,
                        // applies only to a document outside the two per-user collections.
                        val cintaPrincipal = when {
                            modoPrueba -> "PRUEBA — NO ES REAL"
                            // parent.id is the collection name, so it tells a rain document from a
                            // storm document.
                            aviso.reference.parent.id == "avisos_lluvia" -> "AVISO AUTOMATICO DE LLUVIA"
                            aviso.reference.parent.id == "avisos_automaticos" -> "AVISO AUTOMÁTICO DE TORMENTA"
                            else -> "ALERTA ${tipoAviso.uppercase()}"
                        }

                        Text(
                            text = cintaPrincipal,
                            color = Color(0xFF171717),
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // A missing fenomeno or mensaje prints as empty text.
                    Text(
                        text = aviso.getString("fenomeno") ?: "",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = aviso.getString("mensaje") ?: "",
                        color = Color.White,
                        fontSize = 16.sp,
                        lineHeight = 23.sp
                    )

                    // Separates the alert text from its time range.
                    HorizontalDivider(color = Color(0xFF456075))

                    // These times come from the formatter below, so they are printed in Argentine
                    // time whatever zone the device uses.
                    Text(
                        text = "Desde: $desde hs",
                        color = Color.White,
                        fontSize = 14.sp
                    )

                    Text(
                        text = "Vigente hasta: $vigenciaHasta hs",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = "Hora argentina",
                        color = Color.LightGray,
                        fontSize = 12.sp
                    )

                    // The source line follows the same precedence as avisoContenido: reference
                    // first, then test.
                    Text(
                        text = when {
                            referenciaSmn -> "Fuente: SMN · Referencia manual"
                            modoPrueba -> "Aviso de prueba"
                            else -> "Aviso propio de Radar del Sur · No oficial"
                        },
                        color = Color.LightGray,
                        fontSize = 12.sp
                    )

                    if (referenciaSmn) {
                        EnlaceSMN()
                    }
                }
            }
        } else {
            Spacer(modifier = Modifier.height(14.dp))

            // Shown when neither per-user document passes the checks, including while signed out
            // or when the location has no coordinates.
            Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF17212B)),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                    text = "Sin avisos vigentes para tu ubicación.",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                    )

                    // For an unknown locality this prints the default location's name.
                    Text(
                    text = "Ubicación usada: ${ubicacion.nombre}.",
                    color = Color.LightGray,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                    )

                    Text(
                    text = "En verano la tormenta automática aparece solo cuando detecta riesgo de tormenta. En el resto del año puede aparecer por lluvia acumulada en las últimas 24 horas.",
                    color = Color.LightGray,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                    )

                    Text(
                    text = "La app solo muestra avisos que haya guardado automáticamente el sistema de Radar del Sur o avisos manuales sobre un fenómeno real.",
                    color = Color(0xFF90A4AE),
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                    )

                    // The status text only appears in the empty-state card, so loading and error
                    // messages are hidden while an alert is shown.
                    if (estado.isNotBlank()) {
                    Text(
                    text = estado,
                    color = Color.LightGray,
                    fontSize = 13.sp
                    )
                    }
                }
            }
        }
    }
}

private fun formatearHora(timestamp: com.google.firebase.Timestamp?): String {
    if (timestamp == null) return ""

    // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
    val formato = SimpleDateFormat("HH:mm", Locale("es", "AR"))
    // The zone is fixed so the hour matches the "Hora argentina" label whatever the device zone
    // is. For example, 18:30 UTC prints as 15:30.
    formato.timeZone = TimeZone.getTimeZone("America/Argentina/Buenos_Aires")

    // Only hours and minutes are printed, so a start or end on another day shows no date.
    return formato.format(timestamp.toDate())
}

// A place whose alerts the panel follows; without coordinates no per-user alert is listened to.
data class UbicacionAviso(val nombre: String, val lat: Double?, val lon: Double?)

// Known places by normalised locality name. The project ships no place data, so it starts empty.
private val localidadesPorDepartamento = emptyMap<String, UbicacionAviso>()

/**
 * Its null coordinates make both per-user effects skip their Firestore listeners, and its name is
 * shown in the empty-state card.
 */
private val ubicacionDefaultFfrrOficina = UbicacionAviso("oficina", null, null)

// How old an automatic document's actualizadoEn may be, and how far ahead its desde may start.
private const val avisoAutomaticoVistoMaxAntiguoMs = 30 * 60_000L
/**
 * 30 * 60_000 ms is 30 minutes, and 5 * 60_000 ms is 5 minutes.
 */
private const val avisoAutomaticoVistoFuturoMinMs = 5 * 60_000L
/**
 * The rain limits hold the same values. Because they are private to this file, only the rain
 * checks read them.
 */
private const val rainAutoVistoMaxAntiguoMs = 30 * 60_000L
private const val rainAutoVistoFuturoMinMs = 5 * 60_000L

// Lower case, without accents or surrounding blanks: "Río Cuarto " and "rio cuarto" match.
private fun normalizarTextoSimple(texto: String): String =
    java.text.Normalizer.normalize(texto.trim().lowercase(Locale.ROOT), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")

// A validity is open while its end is still after now; a missing end is closed.
private fun vigenciaAbierta(hasta: com.google.firebase.Timestamp?, ahoraMillis: Long): Boolean =
    hasta != null && hasta.toDate().time > ahoraMillis
