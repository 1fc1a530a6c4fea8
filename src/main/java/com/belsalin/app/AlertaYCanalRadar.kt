/*
 * Connects the app's Compose screens to stored settings and to Android notifications. Small
 * wrappers route every state change through the get/set helpers. Picking a locality writes its
 * name, province, department and coordinates to SharedPreferences, then calls sincronizarRadar.
 * Each Alerta card does the same for one boolean key, and the bottom bar switches tabs by index.
 * crearCanalRadar registers two notification channels: one with a bundled sound and vibration, and
 * one silent.
 */
package com.belsalin.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads the current count and writes it back plus one, so 3 becomes 4.
 */
private fun incrementCount(state: MutableState<Int>) { setContador(state, getContador(state) + 1) }

/**
 * Index 1 is the "Alertas" entry in BarraInferior's list.
 */
private fun irAAlertas(pestana: MutableState<Int>) { setPestana(pestana, 1) }

private fun cambiarBusqueda(busqueda: MutableState<String>, texto: String) { setBusqueda(busqueda, texto) }

// Stores the chosen locality, persists it and resets the search
private fun seleccionarLocalidad(localidad: Localidad, prefs: SharedPreferences, context: Context,
                                 nombreCompleto: MutableState<String>, departamentoId: MutableState<String>,
                                 lat: MutableState<Double>, lon: MutableState<Double>,
                                 busqueda: MutableState<String>, resultados: MutableState<List<Localidad>>) {
    setLocalidad(nombreCompleto, localidad.nombre + ", " + localidad.provincia)
    setDepartamentoId(departamentoId, localidad.departamentoId)
    setLat(lat, localidad.lat)
    setLon(lon, localidad.lon)
    // The coordinates are stored as strings, so any reader must parse them back to Double. apply
    // updates the in-memory preferences right away and writes to disk later.
    prefs.edit().putString("localidad", getLocalidad(nombreCompleto))
        .putString("nombreLocalidad", localidad.nombre).putString("provincia", localidad.provincia)
        .putString("departamento", localidad.departamento)
        .putString("departamentoId", localidad.departamentoId)
        .putString("lat", localidad.lat.toString())
        .putString("lon", localidad.lon.toString()).apply()
    // Runs only after the edits are applied, so it sees the new locality.
    sincronizarRadar(context)
    // The text and the results are cleared together, so no stale result list remains after a pick.
    setBusqueda(busqueda, "")
    setResultados(resultados, emptyList())
}

@Composable
private fun RowScope.TextoLocalidad(localidad: Localidad) { Text(localidad.nombre + ", " + localidad.provincia) }

private fun abrirAjustesApp(context: Context) {
    // Opens this app's system details page, e.g. "package:com.belsalin.app".
    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)))
}

private fun probarNotificacion(context: Context) { enviarNotificacionPrueba(context) }

private fun actualizarAlertasActivas(alertas: MutableState<Int>, cantidad: Int) { setAlertasActivas(alertas, cantidad) }


@Composable
private fun RowScope.BarraInferior(pestana: MutableState<Int>, alertas: MutableState<Int>) {
    // The list order sets the tab indices: 0 is Inicio, 1 is Alertas, 2 is Ajustes. The same i
    // selects the item and its icon.
    listOf("Inicio","Alertas","Ajustes").forEachIndexed { i, nombre ->
        val selected = getPestana(pestana) == i
        NavigationBarItem(
            selected = selected,
            onClick = { setPestana(pestana, i) },
            icon = { Text(when(i){0->"⌂";1->if(getAlertasActivas(alertas)>0)"🔴" else "⚠";else->"⚙"},fontSize=22.sp) },
            label = { Text(nombre) }
        )
    }
}

@Composable
fun Alerta(nombre:String,clave:String,prefs:SharedPreferences){
    val context = LocalContext.current
    // If a key was never stored, it defaults to true, except "notificacionesManuales", which
    // defaults to false. remember reads the preferences only on first composition.
    val activo = remember{mutableStateOf(prefs.getBoolean(clave,clave!="notificacionesManuales"))}
    // On each toggle, the switch updates the UI state, saves the key and then resyncs, in that
    // order.
    Card(Modifier.fillMaxWidth().padding(vertical=4.dp),colors=CardDefaults.cardColors(Color(0xFF122437))){Row(Modifier.fillMaxWidth().padding(14.dp),verticalAlignment=Alignment.CenterVertically){Text(nombre,Modifier.weight(1f),color=Color.White);Switch(activo.value,{activo.value=it;prefs.edit().putBoolean(clave,it).apply();sincronizarRadar(context)})}}
}

fun crearCanalRadar(context: Context){
    val manager=context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val sonido=Uri.parse("android.resource://${context.packageName}/raw/alerta_radar")
    // The system keeps the sound and importance of a channel id that already exists, so changing
    // them needs a different id.
    val canal=NotificationChannel("radar_sonido_v3","Alertas Radar del Sur",NotificationManager.IMPORTANCE_HIGH)
    canal.setSound(sonido,AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
    canal.enableVibration(true)
    manager.createNotificationChannel(canal)
    val silencioso=NotificationChannel("radar_silencioso_v1","Alertas Radar del Sur sin sonido",NotificationManager.IMPORTANCE_DEFAULT)
    // Passing null for both the sound and its attributes makes this channel silent.
    silencioso.setSound(null,null)
    silencioso.enableVibration(false)
    manager.createNotificationChannel(silencioso)
}
