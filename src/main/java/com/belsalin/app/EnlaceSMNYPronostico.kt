/*
 * Renders part of a weather screen as two independent composables. One is a button that opens an
 * external alerts page in the browser and shows a message if the launch fails. The other is a card
 * of forecast days, each showing a localized date, the description and icon chosen by
 * descripcionClima and iconoClima from the day's code, and rounded minimum and maximum
 * temperatures.
 */
package com.belsalin.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.round

@Composable
fun EnlaceSMN() {
    val context = LocalContext.current
    // Remembered across recompositions, so the error line stays visible until a later tap
    // succeeds.
    var fallo by remember { mutableStateOf(false) }

    OutlinedButton(
        onClick = {
            try {
                // startActivity throws when no app can handle the view intent, and the catch turns
                // that into the flag instead of a crash.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.smn.gob.ar/alertas"))
                )
                // Resetting the flag hides an earlier failure message once a launch works.
                fallo = false
            } catch (_: Exception) {
                fallo = true
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Abrir página de alertas del SMN") }

    Text(
        "Consulta externa. No integrada automáticamente.",
        color = Color.LightGray,
        fontSize = 12.sp
    )

    if (fallo) Text("No se pudo abrir el navegador.")
}

@Composable
fun PronosticoSemanal(dias: List<DiaPronostico>) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFF122437))) {
        Column(Modifier.padding(16.dp)) {
            Text("PRÓXIMOS 7 DÍAS", color = Color(0xFF55C8DF), fontWeight = FontWeight.Bold)

            // The header and the source footer still render for an empty list; this only adds a
            // placeholder line.
            if (dias.isEmpty()) {
                Text("Pronóstico no disponible", color = Color.LightGray)
            }

            dias.forEach { dia ->
                // Falls back to the raw date text when it cannot be parsed
                val fecha = runCatching {
                    // Parsing expects ISO yyyy-MM-dd text, which is shown as the abbreviated
                    // Spanish weekday plus dd/MM.
                    LocalDate.parse(dia.fecha)
                        .format(DateTimeFormatter.ofPattern("EEE dd/MM", Locale("es", "AR")))
                }.getOrDefault(dia.fecha)

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives this column the leftover width, keeping the icon and
                    // temperatures against the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(fecha)
                        Text(descripcionClima(dia.codigo), color = Color.LightGray, fontSize = 11.sp)
                    }

                    Text(iconoClima(dia.codigo), Modifier.padding(horizontal = 8.dp))

                    // round breaks ties toward even, so 20.5 shows as 20° and 21.5 shows as 22°.
                    Text(
                        "${round(dia.minima).toInt()}° / ${round(dia.maxima).toInt()}°"
                    )
                }
            }

            Text("Mínima / máxima · Open-Meteo", color = Color.LightGray, fontSize = 11.sp)
        }
    }
}
