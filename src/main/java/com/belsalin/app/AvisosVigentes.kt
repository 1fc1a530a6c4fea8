/*
 * Shows the weather alerts that are currently in force for a department and for the user's exact
 * position. Department alerts and the two location alerts are held in Compose state, which
 * `registrarEfecto`, `efectoRadar` and `efectoSmn` receive together with their effect scope. A
 * clock refreshed every 15 seconds drives the filtering. The merged list is filtered by type,
 * active flag and time window, sorted newest first, and deduplicated. The count is reported
 * through `alContar` before anything is drawn, and `mostrar` decides whether cards are rendered.
 */
package com.belsalin.app

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.DocumentSnapshot
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.delay

@Composable
fun AvisosVigentes(
    departamentoId: String,
    lat: Double?,
    lon: Double?,
    mostrar: Boolean = true,
    alContar: (Int) -> Unit = {}
) {
    // Keyed on `departamentoId`, so switching department resets the list to empty and the status
    // back to the loading message.
    val avisos = remember(departamentoId) { mutableStateOf<List<DocumentSnapshot>>(emptyList()) }
    val estado = remember(departamentoId) { mutableStateOf("Consultando avisos...") }
    val ahora = remember { mutableStateOf(System.currentTimeMillis()) }

    // Refresh the current time every 15 seconds so expired alerts drop out
    LaunchedEffect(Unit) {
        while (true) {
            ahora.value = System.currentTimeMillis()
            delay(15_000)
        }
    }

    // The helper's return value becomes the effect's dispose result, and the effect restarts
    // whenever `departamentoId` changes.
    DisposableEffect(departamentoId) {
        registrarEfecto(departamentoId, avisos, estado, this)
    }

    // Keyed on position, so moving clears the radar alert. `avisoSmn` below is not keyed, but a
    // stale document still fails the coordinate match.
    val avisoRadar = remember(lat, lon) { mutableStateOf<DocumentSnapshot?>(null) }

    DisposableEffect(lat, lon) {
        efectoRadar(lat, lon, avisoRadar, this)
    }

    val contexto = LocalContext.current
    // Both the master `radar` switch and each phenomenon switch default to enabled when never set.
    val preferencias = contexto.getSharedPreferences("radar", Context.MODE_PRIVATE)
    val avisoSmn = remember { mutableStateOf<DocumentSnapshot?>(null) }

    DisposableEffect(lat, lon) {
        efectoSmn(lat, lon, avisoSmn, this)
    }

    // Location-based alerts only count when they match this exact position and the user enabled them
    val avisosRadar = listOfNotNull(avisoRadar.value, avisoSmn.value)
        .filter { documento ->
            val latitudDato = (documento.get("lat") as? Number)?.toDouble()
            // A missing or non-numeric coordinate drops the document, as does a null `lat` or
            // `lon` argument.
            val longitudDato = (documento.get("lon") as? Number)?.toDouble()
            val claveFenomeno = documento.getString("fenomenoClave")

            // Coordinates must agree within 0.000001 degrees: stored -31.4000005 against -31.4
            // passes. The phenomenon key must be `tormentas` or `lluvias`, and its own preference
            // must be on.
            lat != null &&
                    lon != null &&
                    latitudDato != null &&
                    longitudDato != null &&
                    abs(lat - latitudDato) < 0.000001 &&
                    abs(lon - longitudDato) < 0.000001 &&
                    preferencias.getBoolean("radar", true) &&
                    claveFenomeno in listOf("tormentas", "lluvias") &&
                    preferencias.getBoolean(claveFenomeno ?: "", true) &&
                    documento.getString("tipo") in listOf("prueba", "propio", "automatico")
        }

    // A missing `inicio` counts as never started, and a missing `vencimiento` counts as already
    // expired. The end is exclusive: with an end of 12:00, the alert is gone once `ahora` reaches
    // 12:00.
    val vigentes = (avisos.value + avisosRadar)
        .filter { documento ->
            documento.getString("tipo") in listOf("prueba", "propio", "smn_referencia", "automatico") &&
                    documento.getBoolean("activo") == true &&
                    (documento.getTimestamp("inicio")?.toDate()?.time ?: Long.MAX_VALUE) <= ahora.value &&
                    (documento.getTimestamp("vencimiento")?.toDate()?.time ?: 0L) > ahora.value
        }
        .sortedByDescending { documento -> documento.getTimestamp("inicio")?.seconds ?: 0L }
        .distinctBy { documento ->
            listOf(
                documento.getString("tipo"),
                documento.getString("fenomeno"),
                documento.getString("nivel"),
                documento.getString("mensaje"),
                documento.getTimestamp("inicio"),
                documento.getTimestamp("vencimiento")
            )
        }

    // Keyed on the size, so the callback fires only when the count changes, not when alerts swap
    // at the same count.
    LaunchedEffect(vigentes.size) {
        alContar(vigentes.size)
    }

    // Returning after the count is reported lets hidden callers still receive it.
    if (!mostrar) return

    Text(
        text = "AVISOS METEOROLÓGICOS",
        color = Color(0xFF55C8DF),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )

    Spacer(Modifier.height(12.dp))

    if (estado.value.isNotBlank()) {
        Text(estado.value, color = Color.LightGray)
    }

    // The fallback text appears only once the status message has been cleared, so it is never
    // shown while loading.
    if (vigentes.isEmpty() && estado.value.isBlank()) {
        Text("No hay publicaciones vigentes. Consultá el SMN.", color = Color.LightGray)
    }

    vigentes.forEach { aviso ->
        val esPrueba = aviso.getString("tipo") == "prueba"
        val esReferencia = aviso.getString("tipo") == "smn_referencia"
        val nivel = aviso.getString("nivel") ?: ""

        // Any missing or unrecognised level falls back to gray.
        val color = when (nivel) {
            "Rojo" -> Color(0xFFFF6666)
            "Naranja" -> Color(0xFFFF9800)
            "Amarillo" -> Color(0xFFffd54f)
            else -> Color.LightGray
        }

        // Times are formatted in the Córdoba zone whatever the device zone is, and a new formatter
        // is built for each alert.
        val formato =
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "AR")).apply {
                timeZone = TimeZone.getTimeZone("America/Argentina/Cordoba")
            }

        // A missing timestamp becomes an empty string rather than failing.
        val inicio = aviso.getTimestamp("inicio")
            ?.toDate()
            ?.let(formato::format)
            .orEmpty()
        val fin = aviso.getTimestamp("vencimiento")
            ?.toDate()
            ?.let(formato::format)
            .orEmpty()

        Spacer(Modifier.height(12.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF122437),
                contentColor = Color.White
            )
        ) {
            // The card's `ColumnScope` is passed along so the content helper can lay out its
            // children inside the card.
            avisoContenido(color, aviso, inicio, fin, esReferencia, esPrueba, nivel, this)
        }
    }

    Text(
        "Consultá también los avisos oficiales del SMN.",
        color = Color.LightGray,
        fontSize = 12.sp
    )
}
