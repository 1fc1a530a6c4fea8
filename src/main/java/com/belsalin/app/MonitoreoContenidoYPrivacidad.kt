/*
 * Two Compose pieces: a monitoring status panel that can show an estimated image capture time, and
 * a privacy section that asks for confirmation before saving a pause flag.
 * EstadoMonitoreoContenido extends ColumnScope, so it must be called inside a Column, and it draws
 * its own padded inner Column. The estimated time is the reported time minus a latency given in
 * minutes, always shown in one fixed Argentine zone. SeccionPrivacidad keeps only a dialog flag
 * and hands the actual clearing work to alPausar.
 */
package com.belsalin.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The capture-time line is shown only when all three flags are true and both ultimaTiempo and
 * latenciaMin are non-null.
 */
@Composable fun ColumnScope.EstadoMonitoreoContenido(
    msg: String,
    habilitado: Boolean,
    coincideLocalidad: Boolean,
    estadoVigente: Boolean,
    ultimaTiempo: Long?,
    latenciaMin: Double?
) {
    // The inner Column adds 16 dp of padding on top of whatever the enclosing column provides.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "📡 MONITOREO EXPERIMENTAL", color = Color(0xFF55C8DF), fontWeight = FontWeight.Bold)
        // msg is always shown, whether or not the capture time can be computed.
        Text(text = msg, color = Color(0xFFFFC66D))
        // Hora aproximada de captura: hora informada menos la latencia (en minutos)
        if (habilitado && coincideLocalidad && estadoVigente && ultimaTiempo != null && latenciaMin != null) {
            // latenciaMin is in minutes. For example, 12.5 min becomes 750000 ms and is subtracted
            // from ultimaTiempo. toLong() drops any fractional millisecond.
            val fechaCapturaMillis = ultimaTiempo - (latenciaMin * 60000.0).toLong()
            // The time is always shown in Córdoba time, whatever the device's time zone.
            val formatoFecha = SimpleDateFormat("dd/MM HH:mm", Locale("es", "AR"))
                .apply { timeZone = TimeZone.getTimeZone("America/Argentina/Cordoba") }
            // Date expects epoch milliseconds, so ultimaTiempo must be in that unit. The output is
            // a two-digit day/month followed by 24-hour time.
            val textoHora = formatoFecha.format(Date(fechaCapturaMillis))
            Text(text = "Última imagen informada: aprox. $textoHora hs", fontSize = 12.sp)
        }
        // These two disclaimers are shown regardless of the flags.
        Text(text = "Estado informado por el motor. Cobertura local aún no validada.", color = Color.LightGray, fontSize = 12.sp)
        Text(text = "La falta de datos no implica ausencia de precipitaciones.", color = Color.LightGray, fontSize = 12.sp)
    }
}

/**
 * Confirming only writes "privacidad_pausa" = true, using the synchronous commit() so its result
 * can be checked. alPausar runs only after that write succeeds; if it fails, the dialog stays open
 * and the user can retry or cancel.
 */
@Composable fun SeccionPrivacidad(prefs: SharedPreferences, alPausar: () -> Unit) {
    // This flag lives only in composition, so the dialog closes if the section leaves the screen.
    var mostrarConfirmacion by remember { mutableStateOf(false) }
    Text("PRIVACIDAD", color = Color(0xFF55C8DF), fontWeight = FontWeight.Bold)
    Text("Podés eliminar tu registro, localidad y preferencias de esta instalación.", fontSize = 12.sp)
    // This button only opens the dialog. Nothing is written until Borrar is pressed.
    OutlinedButton(onClick = { mostrarConfirmacion = true }, modifier = Modifier.fillMaxWidth()) { Text("Eliminar registro y pausar avisos") }
    if (mostrarConfirmacion) {
        // Back or a tap outside the dialog runs onDismissRequest, which only closes it without
        // writing anything.
        AlertDialog(
            onDismissRequest = { mostrarConfirmacion = false },
            title = { Text("Eliminar registro y pausar avisos") },
            text = { Text("¿Querés borrar tu registro, localidad, suscripción a temas y token FCM de esta instalación?") },
            confirmButton = {
                TextButton(onClick = {
                    val guardado = prefs.edit().putBoolean("privacidad_pausa", true).commit()
                    if (guardado) { mostrarConfirmacion = false; alPausar() }
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { mostrarConfirmacion = false }) { Text("Cancelar") } }
        )
    }
}
