/*
 * Draws a weather panel for the chosen locality: a header with the locality name, the current
 * conditions when a Clima value is present, then the last-update text and a refresh button. The
 * composable holds no state of its own; the caller supplies every value and handles refreshes
 * through onActualizar.
 */
package com.belsalin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PantallaClima(clima: Clima?, localidad: String, onActualizar: () -> Unit, updatedAt: String, lat: Double?, lon: Double?) {
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("📍 Mi localidad", color = Color.LightGray)
        // A blank or whitespace-only localidad shows the prompt text instead of an empty title.
        Text(
            text = localidad.ifBlank { "Seleccioná tu localidad" },
            color = Color.White,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        // When clima is null this whole block is skipped, leaving only the header, the timestamp
        // and the button.
        clima?.let {
            // The icon and the description both come from the same codigo.
            Text(iconoClima(it.codigo), fontSize = 55.sp)
            Text("${it.temperatura} °C", color = Color.White, fontSize = 46.sp, fontWeight = FontWeight.Bold)
            Text(descripcionClima(it.codigo), color = Color.White, fontSize = 18.sp)
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("💧 Humedad")
                    Text("${it.humedad} %", fontSize = 22.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("💨 Viento")
                    Text("${it.viento} km/h", fontSize = 22.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // updatedAt is shown exactly as passed in, with no formatting here.
        Text(updatedAt, color = Color.LightGray, fontSize = 12.sp)
        // Only usable once coordinates are known
        TextButton(onClick = onActualizar, enabled = lat != null && lon != null) {
            Text("Actualizar")
        }
    }
}
