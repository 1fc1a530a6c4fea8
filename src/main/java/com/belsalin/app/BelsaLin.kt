/*
 * Builds the app's main screen: a header, a scrolling body switched by the three tabs of the
 * bottom bar, and the alerts panel, which is composed under every tab. The chosen place is kept in
 * the "radar" SharedPreferences and mirrored in Compose state. Picking a search result writes
 * both, calls sincronizarRadar and updates lat, lon and departamentoId, which restarts the weather
 * loop and sends the new department to AvisosVigentes. Two LaunchedEffects drive the data: a
 * debounced locality search keyed on the query text, and a weather loop keyed on the coordinates
 * and a reload counter. Two Context helpers open the system app-details screen.
 */
package com.belsalin.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * alPausar is not called here. It is handed unchanged to SeccionPrivacidad on the Ajustes tab.
 */
@Composable
fun BelsaLin(alPausar: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one preferences handle across recompositions. Every key read and written
    // below lives in this file.
    val preferences = remember { context.getSharedPreferences("radar", Context.MODE_PRIVATE) }

    // The default only covers a missing key. The result is still typed nullable, hence the elvis.
    var localidad by remember { mutableStateOf(preferences.getString("localidad", "") ?: "") }
    // Coordinates are stored as strings. A missing or unparsable value becomes null, and the
    // weather effect then skips the query.
    var lat by remember { mutableStateOf(preferences.getString("lat", null)?.toDoubleOrNull()) }
    var lon by remember { mutableStateOf(preferences.getString("lon", null)?.toDoubleOrNull()) }
    // The stored department id. It is passed to AvisosVigentes and also keys the badge count
    // below.
    var departamentoId by remember { mutableStateOf(preferences.getString("departamentoId", "") ?: "") }
    var busqueda by remember { mutableStateOf("") }
    // Filled only by the search effect, and emptied by it whenever the query changes.
    var resultados by remember { mutableStateOf(emptyList<Localidad>()) }
    // Null until the first successful fetch, and null again whenever the place changes or a fetch
    // fails.
    var clima by remember { mutableStateOf<Clima?>(null) }
    var buscando by remember { mutableStateOf(false) }
    var errorBusqueda by remember { mutableStateOf("") }
    // Status line for the weather card. The weather effect sets it before and after each fetch.
    var estadoClima by remember { mutableStateOf("Seleccioná una localidad") }
    // Its value is never displayed. Incrementing it only restarts the weather effect.
    var recargaClima by remember { mutableStateOf(0) }

    // Keyed on the query, so each keystroke cancels the running search, including its pending
    // delay. This is the debounce: only a query left unchanged for 600 ms reaches the network.
    LaunchedEffect(busqueda) {
        resultados = emptyList()
        errorBusqueda = ""
        buscando = false
        // Trimmed, so "ab " counts as 2 letters and is not searched. The reset above still clears
        // results and errors for short input.
        if (busqueda.trim().length < 3) return@LaunchedEffect
        // Espera a que se deje de escribir antes de consultar
        delay(600)
        buscando = true
        try {
            // The request uses the trimmed text, so surrounding blanks never reach the search.
            resultados = buscarLocalidades(busqueda.trim())
            if (resultados.isEmpty()) {
                // An empty result shows a message, so the user can tell "nothing found" apart from
                // "still typing".
                errorBusqueda = "No se encontraron localidades"
            }
        } catch (e: CancellationException) {
            // Rethrown so that a newer keystroke's cancellation ends this run. The generic catch
            // below would otherwise swallow it and show a false network error.
            throw e
        } catch (e: Exception) {
            errorBusqueda = "Error al buscar. Revisá Internet."
        } finally {
            // finally also runs on cancellation, so the spinner never stays on after the query
            // changes.
            buscando = false
        }
    }

    // Restarts when the coordinates change or when recargaClima is bumped. The button on Inicio
    // uses the bump to fetch at once instead of waiting out the current delay.
    LaunchedEffect(lat, lon, recargaClima) {
        // Copied into locals because delegated state vars cannot be smart-cast after the null
        // check.
        val latitud = lat
        val longitud = lon
        // Cleared first so the forecast of the previous place is not shown while the new one
        // loads.
        clima = null
        // Without both coordinates no request is made, and estadoClima keeps whatever text it had.
        if (latitud == null || longitud == null) return@LaunchedEffect
        // Refresca el clima cada 10 minutos
        while (true) {
            estadoClima = "Actualizando clima..."
            try {
                // The locals captured above stay fixed for the whole loop. New coordinates restart
                // the effect instead of changing this call.
                clima = obtenerClima(latitud, longitud)
                estadoClima = "Datos de Open-Meteo"
            } catch (e: CancellationException) {
                // Rethrown so a change of coordinates, a reload or leaving the screen stops the
                // loop, instead of the error branch treating the cancellation as a failed fetch.
                throw e
            } catch (e: Exception) {
                clima = null
                estadoClima = "No se pudo consultar el clima"
            }
            // 600_000 ms is 10 minutes. The wait follows failures too, so a failed fetch is
            // retried only after 10 minutes unless the user presses "Actualizar clima".
            delay(600_000)
        }
    }

    // 0: principal, 1: avisos, 2: ajustes
    var pestana by remember { mutableStateOf(if (localidad.isBlank()) 2 else 0) }
    // Keyed on the department, so choosing another one resets the badge to 0 until AvisosVigentes
    // reports a new count.
    var cantidadAvisos by remember(departamentoId) { mutableStateOf(0) }

    // The header is fixed, the middle column takes the remaining height through weight(1f) and
    // scrolls, and the navigation bar stays at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF091522))
            .systemBarsPadding()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("RADAR DEL SUR", color = Color(0xFF55C8DF), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(
                if (localidad.isBlank()) "Seleccioná tu localidad en Ajustes" else localidad,
                color = Color.LightGray
            )
            // Read straight from preferences rather than held in state. It shows the new value
            // because the same click also changes localidad, which recomposes this screen.
            Text(preferences.getString("departamento", "") ?: "", color = Color.LightGray, fontSize = 12.sp)
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (pestana == 0) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF122437))
                ) {
                    // The reload lambda only increments recargaClima. The weather effect above
                    // performs the fetch.
                    PantallaClima(clima, localidad, { recargaClima++ }, estadoClima, lat, lon)
                }
                Spacer(Modifier.height(20.dp))
                // Monitoring card for the stored position, on while the "radar" switch is.
                EstadoMonitoreo(lat, lon, preferences.getBoolean("radar", true))
                Spacer(Modifier.height(16.dp))
                // Jumps to Ajustes, where the locality search field is.
                Button(onClick = { pestana = 2 }, modifier = Modifier.fillMaxWidth()) {
                    Text("Cambiar localidad")
                }
                Spacer(Modifier.height(12.dp))
                EnlaceSMN()
                Spacer(Modifier.height(16.dp))
                // Before the first forecast arrives, an empty list is passed instead of null.
                PronosticoSemanal(clima?.dias ?: emptyList())
                Spacer(Modifier.height(20.dp))
                ColaborarRadar()
            }

            // The Ajustes tab, which also opens at start when no locality is saved.
            if (pestana == 2) {
                // Every change to busqueda restarts the search effect, which clears the old
                // results before waiting.
                OutlinedTextField(
                    value = busqueda,
                    onValueChange = { busqueda = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Buscar localidad") },
                    placeholder = { Text("Escribí al menos 3 letras") },
                    singleLine = true
                )
                if (buscando) {
                    Spacer(Modifier.height(10.dp))
                    CircularProgressIndicator()
                }
                if (errorBusqueda.isNotEmpty()) {
                    Text(errorBusqueda, color = Color.LightGray)
                }
                for (resultado in resultados) {
                    TextButton(
                        onClick = {
                            preferences.edit()
                                .putString("localidad", resultado.nombre)
                                .putString("nombreLocalidad", resultado.nombre).putString("provincia", resultado.provincia)
                                .putString("departamento", resultado.departamento)
                                .putString("departamentoId", resultado.departamentoId)
                                .putString("lat", resultado.lat.toString())
                                .putString("lon", resultado.lon.toString())
                                .apply()
                            sincronizarRadar(context)
                            localidad = resultado.nombre
                            departamentoId = resultado.departamentoId
                            lat = resultado.lat
                            lon = resultado.lon
                            busqueda = ""
                            resultados = emptyList()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(resultado.nombre)
                    }
                }
                Spacer(Modifier.height(20.dp))
                Text("MIS PREFERENCIAS", color = Color(0xFF55C8DF), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // Background location permission exists only from API 29. Older versions never
                // show this hint.
                if (Build.VERSION.SDK_INT >= 29 &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
                    Text(
                        "Ubicación automática: se actualiza al abrir. Para actualizar también en segundo plano, habilitá 'Permitir todo el tiempo'.",
                        color = Color.LightGray,
                        fontSize = 12.sp
                    )
                    // The same settings screen as the orange button below. From there the user can
                    // grant "all the time" location.
                    OutlinedButton(
                        onClick = { context.abrirPermisosUbicacion() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Permisos de ubicación")
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // Each Alerta is bound to its own preferences key. The "radar" key further down is
                // the same one read for the monitoring card on Inicio.
                Alerta("⛈️ Tormentas", "tormentas", preferences)
                Alerta("🧊 Posible granizo", "granizo", preferences)
                Alerta("💨 Vientos fuertes", "vientos", preferences)
                Alerta("🌧️ Lluvias intensas", "lluvias", preferences)
                Text("⚠️ Alertas oficiales SMN: consulta externa", color = Color.LightGray)
                Alerta("📡 Tormentas cercanas", "radar", preferences)
                Alerta("🔊 Alarma sonora", "sonido", preferences)
                Alerta("🔔 Recibir alarmas meteorológicas manuales", "notificacionesManuales", preferences)
                Text(
                    "Opcional. Recibí avisos manuales de Radar del Sur para tu departamento. Activá también la alarma sonora. No reemplaza los avisos oficiales del SMN.",
                    color = Color.LightGray,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(15.dp))
                // Opens the system page for this app, where notifications and permissions can be
                // changed.
                Button(
                    onClick = { context.abrirAjustesApp() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE65100),
                        contentColor = Color.White
                    )
                ) {
                    Text("Ajustes de la app")
                }
                Spacer(Modifier.height(24.dp))
                // The same preferences instance is shared, so privacy choices are stored beside
                // the place and alert settings.
                SeccionPrivacidad(preferences, alPausar)
                Spacer(Modifier.height(16.dp))
                EnlacesLegalesRadar()
                Spacer(Modifier.height(24.dp))
                Text("RADAR DEL SUR 3.7", color = Color.Gray, fontSize = 12.sp)
                Text(
                    "Fuentes: Georef Argentina, Open-Meteo y NOAA GOES-19 GLM (experimental)",
                    color = Color.LightGray,
                    fontSize = 11.sp
                )
                Text(
                    "Avisos propios independientes · entrega no garantizada",
                    color = Color.LightGray,
                    fontSize = 11.sp
                )
            }

            // The Avisos tab adds only the SMN link here. Its alert card comes from the panel
            // composed after the tab blocks.
            if (pestana == 1) {
                EnlaceSMN()
            }

            // Placed after the other tab blocks so this notice sits just above the alerts on
            // Inicio.
            if (pestana == 0) {
                Spacer(Modifier.height(16.dp))
                Text(
                    "Monitoreo eléctrico experimental · GOES-19 GLM. La ausencia de avisos no garantiza condiciones seguras.",
                    color = Color.LightGray,
                    fontSize = 12.sp
                )
            }

            // Composed on every tab. The fourth argument is true only on Inicio and Avisos, and
            // the callback feeds the badge on the Avisos item.
            AvisosVigentes(
                departamentoId,
                lat,
                lon,
                pestana == 1 || pestana == 0,
                { cantidadAvisos = it }
            )
        }

        // Tabs are switched only by setting pestana. Each item is selected when pestana holds its
        // index.
        NavigationBar(containerColor = Color(0xFF122437)) {
            NavigationBarItem(
                selected = pestana == 0,
                onClick = { pestana = 0 },
                icon = { Text("🏠") },
                label = { Text("Inicio") }
            )
            NavigationBarItem(
                selected = pestana == 1,
                onClick = { pestana = 1 },
                icon = { Text(if (cantidadAvisos > 0) "⚠️ $cantidadAvisos" else "⚠️") },
                label = { Text("Avisos") }
            )
            NavigationBarItem(
                selected = pestana == 2,
                onClick = { pestana = 2 },
                icon = { Text("⚙️") },
                label = { Text("Ajustes") }
            )
        }
    }
}

private fun Context.abrirAjustesApp() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // The package: URI selects this app's own details page instead of the general settings
        // list.
        data = Uri.parse("package:$packageName")
        // Needed when starting an activity from a Context that is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // startActivity throws if no activity handles the intent. Nothing here catches it.
    startActivity(intent)
}

private fun Context.abrirPermisosUbicacion() {
    // Opens the same app details screen as abrirAjustesApp, where location permission is changed.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:$packageName")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // The intent is identical to abrirAjustesApp's, so both buttons land on the same system
    // screen.
    startActivity(intent)
}
