/*
 * Sends the user's radar settings from the "radar" preferences to Firestore, one pass at a time,
 * and can post a visible test notification. sincronizarRadar hops to the main looper and marks
 * pendiente. ejecutarSincronizacion starts a pass only when none is running, signing in
 * anonymously if needed. sincronizacionGuardar fetches the FCM token and merges one document under
 * usuarios/uid. sincronizacionTerminar clears sincronizando and runs another pass if pendiente was
 * set meanwhile. The privacidad_pausa flag blocks both scheduling and running a pass.
 */
package com.belsalin.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging

// Estado de la sincronizacion con el servidor: hay cambios sin enviar / hay una pasada en curso.
private var pendiente = false
/**
 * Both flags are only touched on the main thread: the post and the Task listeners run there, so no
 * locking is needed. PantallaPrivacidad reads sincronizando to wait out a pass before deleting.
 */
internal var sincronizando = false

// Notificacion de PRUEBA VISIBLE: se dispara en el instante y hay que leerla.
// Sirve para confirmar que llegan las notificaciones.
fun enviarNotificacionPrueba(context: Context) {
    // The channel is created before the permission check, so it exists even when the function
    // returns without posting.
    crearCanalRadar(context)
    // From API 33 on, nothing is shown without POST_NOTIFICATIONS.
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) return
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // This two-argument builder, taking a channel id, exists only from API 26.
    val n = Notification.Builder(context, "radar_sonido_v3")
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle("PRUEBA — Radar del Sur")
        .setContentText("PRUEBA: no es una alerta meteorológica real")
        .setAutoCancel(true).build()
    // The fixed id makes each test replace the previous one.
    nm.notify(1002, n)
}

// Cada cambio dispara una pasada sincronizada con el servidor;
// si se hacen varios cambios juntos, se agrupan en una sola. Se agenda en el
// hilo principal.
fun sincronizarRadar(context: Context) {
    // Use the application context, since the callbacks outlive the caller.
    val ctx = context.applicationContext
    // Example: three calls in quick succession. The first post starts a pass, the next two only
    // set pendiente, and when that pass ends a single further pass carries both changes.
    Handler(Looper.getMainLooper()).post {
        // Pausa de privacidad: no se sincroniza.
        if (ctx.getSharedPreferences("radar", Context.MODE_PRIVATE)
                .getBoolean("privacidad_pausa", false)) return@post
        pendiente = true
        if (!sincronizando) ejecutarSincronizacion(ctx)
    }
}

/**
 * Precondition: runs on the main thread with no pass in progress. Callers check sincronizando, or
 * have just cleared it.
 */
private fun ejecutarSincronizacion(context: Context) {
    // Pausa de privacidad: se descartan los cambios pendientes.
    if (context.getSharedPreferences("radar", Context.MODE_PRIVATE)
            .getBoolean("privacidad_pausa", false)) {
        // While paused, pending changes are dropped, not kept for later.
        pendiente = false
        return
    }
    // Clear pendiente before saving, so a change that arrives during this pass sets it again and
    // sincronizacionTerminar runs another pass.
    sincronizando = true
    pendiente = false
    // An existing user, anonymous or not, is reused. Only when there is no user is an anonymous
    // account created first.
    val auth = FirebaseAuth.getInstance()
    val uid = auth.currentUser?.uid
    if (uid != null) {
        sincronizacionGuardar(context, uid)
    } else {
        auth.signInAnonymously().addOnCompleteListener { tarea ->
            val nuevoUid = auth.currentUser?.uid
            if (tarea.isSuccessful && nuevoUid != null) {
                sincronizacionGuardar(context, nuevoUid)
            } else {
                Log.e("RADAR_DB", "Error de autenticacion", tarea.exception)
                sincronizacionTerminar(context)
            }
        }
    }
}

/**
 * A rerun started here reads the newest preferences, which covers changes saved while the last
 * pass was in flight.
 */
private fun sincronizacionTerminar(context: Context) {
    sincronizando = false
    // Si llegaron cambios nuevos mientras se guardaba, se sincroniza otra vez.
    if (pendiente) ejecutarSincronizacion(context)
}

private fun sincronizacionGuardar(context: Context, uid: String) {
    // The token is fetched on every pass, so each save carries the current one.
    FirebaseMessaging.getInstance().token.addOnCompleteListener { tarea ->
        if (!tarea.isSuccessful) {
            Log.e("RADAR_DB", "Error al obtener token", tarea.exception)
            sincronizacionTerminar(context)
            return@addOnCompleteListener
        }
        // Preferences are read only once the token arrives, so a pass sends the values present at
        // that moment. Example: with only localidad "Río Cuarto, Córdoba" stored, localidad
        // becomes "Río Cuarto" and provincia becomes "Córdoba". Text with no ", " keeps the whole
        // text as localidad and leaves provincia empty. lat and lon become null when missing or
        // not numeric.
        val prefs = context.getSharedPreferences("radar", Context.MODE_PRIVATE)
        // Si no hay nombre o provincia guardados, se derivan del texto "localidad, provincia".
        val datosFijos = hashMapOf<String, Any?>(
            "localidad" to (prefs.getString("nombreLocalidad", null)
                ?: (prefs.getString("localidad", "") ?: "").substringBeforeLast(", ")),
            "provincia" to (prefs.getString("provincia", null)
                ?: (prefs.getString("localidad", "") ?: "").substringAfterLast(", ", "")),
            "departamento" to (prefs.getString("departamento", "") ?: ""),
            "departamentoId" to (prefs.getString("departamentoId", "") ?: ""),
            "lat" to prefs.getString("lat", null)?.toDoubleOrNull(),
            "lon" to prefs.getString("lon", null)?.toDoubleOrNull(),
            "token" to tarea.result,
            "actualizado" to FieldValue.serverTimestamp()
        )
        // Each key becomes a boolean field under its own name.
        val avisos = listOf("tormentas", "granizo", "vientos", "lluvias", "smn", "radar", "sonido")
        for (k in avisos) {
            // An alert type that was never saved counts as enabled.
            datosFijos[k] = prefs.getBoolean(k, true)
        }
        // These two fields are written as true on every save.
        datosFijos["glmCompatible"] = true
        datosFijos["lluviaCompatible"] = true
        // Si este usuario acepta las notificaciones manuales.
        datosFijos["notificacionesManuales"] = prefs.getBoolean("notificacionesManuales", false)

        // merge keeps any fields in the document that this map does not include.
        FirebaseFirestore.getInstance().collection("usuarios").document(uid).set(datosFijos, SetOptions.merge())
            .addOnCompleteListener { resultado ->
                if (resultado.isSuccessful) Log.d("RADAR_DB", "Datos guardados correctamente")
                else Log.e("RADAR_DB", "Error al guardar", resultado.exception)
                // Every path (auth error, token error, save result) must end here, or
                // sincronizando stays true and no later change is ever sent.
                sincronizacionTerminar(context)
            }
    }
}
