/*
 * Filters incoming FCM messages and shows at most one notification for each accepted message. A
 * message is classed by "tipo" as a test, automatic, own or SMN reference. Any other tipo, empty
 * text or the privacy pause drops it. Each non-test class must then pass its own checks against
 * local preferences, such as department, phenomenon switches, expiry and, for automatic messages,
 * uid and exact position. Automatic and SMN messages write an expiry mark per id to preferences
 * under a class-wide lock, so a repeated delivery is shown only once. The sound preference picks
 * the channel.
 */
package com.belsalin.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.math.abs

/** Recibe FCM en primer plano y muestra avisos manuales, locales o de prueba. */
class RadarMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val datos = message.data
        // Example: a message with no tipo whose title is "Aviso de PRUEBA" counts as a test. A
        // message with tipo "propio" and the same title does not.
        val esPrueba = datos["tipo"] == "prueba" ||
            (datos["tipo"].isNullOrBlank() &&
                (message.notification?.title.orEmpty()).contains("PRUEBA", ignoreCase = true))
        val esAutomatico = datos["tipo"] == "automatico"
        val esPropio = datos["tipo"] == "propio"
        val esSmn = datos["tipo"] == "smn_referencia"
        // This only changes the wording to the test text. The message must still pass every SMN
        // check below.
        val esPruebaTecnicaSmn = esSmn && datos["pruebaTecnica"] == "true"

        if (!esPrueba && !esPropio && !esSmn && !esAutomatico) return
        // The data field "mensaje" takes precedence over the notification body. If neither is
        // present, the message is dropped.
        val texto = datos["mensaje"] ?: message.notification?.body ?: return
        if (texto.isBlank()) return
        val app = applicationContext
        val pausado = app.getSharedPreferences("radar", Context.MODE_PRIVATE)
            .getBoolean("privacidad_pausa", false)
        if (pausado) return

        val prefs = app.getSharedPreferences("radar", Context.MODE_PRIVATE)
        if (esSmn) {
            // Las referencias SMN requieren el consentimiento explícito de notificaciones manuales.
            val consentimiento = prefs.getBoolean("notificacionesManuales", false)
            val sonido = prefs.getBoolean("sonido", true)
            val smn = prefs.getBoolean("smn", true)
            // Consent defaults to false, so SMN references stay off until the user opts in. The
            // sound and smn switches default to true.
            if (!consentimiento || !sonido || !smn) return
            val departamentoLocal = prefs.getString("departamentoId", "").orEmpty()
            if (departamentoLocal.isBlank()) return
            // Matching is exact after splitting on commas. Example: "5,12" matches local "12", but
            // "5, 12" does not, because " 12" keeps its space.
            val departamentos = datos["departamentoIds"].orEmpty().split(",")
            val fenomenoClave = datos["fenomenoClave"]
            // "nieve" and "otro" are accepted without a per-phenomenon switch. A missing
            // fenomenoClave fails the list check.
            if (!departamentos.contains(departamentoLocal) ||
                fenomenoClave !in listOf("tormentas", "granizo", "vientos", "lluvias", "nieve", "otro") ||
                (fenomenoClave in listOf("tormentas", "granizo", "vientos", "lluvias") &&
                    !prefs.getBoolean(fenomenoClave, true))) return
            // If venceMs is missing or not numeric, the message is dropped. This check is what
            // lets the later toLong at the SMN mark parse it again.
            val vence = datos["venceMs"]?.toLongOrNull() ?: return
            if (vence <= System.currentTimeMillis() ||
                datos["avisoId"].isNullOrBlank() ||
                datos["envioId"].isNullOrBlank()) return
        }

        if (esAutomatico) {
            // Cada celular filtra los fenómenos por su preferencia local antes de dejar rastro.
            val fenomenoLocal = datos["fenomenoClave"]
            // "radar" is the master switch for automatic alerts, and only storms and rain are
            // handled.
            if (fenomenoLocal !in listOf("tormentas", "lluvias") ||
                !prefs.getBoolean("radar", true) ||
                !prefs.getBoolean(fenomenoLocal, true) ||
                !prefs.getBoolean("sonido", true)) return
            // Descarta mensajes dirigidos a otro usuario.
            if (datos["uid"] != FirebaseAuth.getInstance().currentUser?.uid) return
            // Una notificación de otra posición no puede disparar alertas en la ubicación fijada.
            val latLocal = prefs.getString("lat", null)?.toDoubleOrNull() ?: return
            val lonLocal = prefs.getString("lon", null)?.toDoubleOrNull() ?: return
            val latRadar = datos["lat"]?.toDoubleOrNull() ?: return
            val lonRadar = datos["lon"]?.toDoubleOrNull() ?: return
            // Rechaza infinitos y NaN antes de comparar posiciones.
            if (!latRadar.isFinite() || !lonRadar.isFinite()) return
            // 1e-6 grado equivale a ~11 cm.
            if (abs(latLocal - latRadar) >= 1e-6 || abs(lonLocal - lonRadar) >= 1e-6 ||
                datos["fenomenoClave"] !in listOf("tormentas", "lluvias")) return
            // Rechaza mensajes viejos antes de crear un registro permanente de entrega.
            val vence = datos["venceMs"]?.toLongOrNull() ?: return
            if (vence <= System.currentTimeMillis()) return
            val avisoId = datos["avisoId"]
            // The length limit keeps the preference key built from avisoId bounded.
            if (avisoId.isNullOrBlank() || avisoId.length > 200) return
            // El bloqueo y el commit() síncrono evitan que dos callbacks FCM próximos
            // muestren el mismo aviso dos veces.
            synchronized(RadarMessagingService::class.java) {
                val clave = "envio_auto_$avisoId"
                // A return inside synchronized leaves the whole method, so a repeat is neither
                // marked nor shown.
                if (prefs.contains(clave)) return
                // Conserva marcas hasta su propia vencida y elimina únicamente las caducadas.
                val edicion = prefs.edit()
                // Each mark stores its expiry time. Example: a mark holding 1000 is removed when
                // the current time is 2000.
                prefs.all.forEach { (anterior, valor) ->
                    if (anterior.startsWith("envio_auto_") &&
                        valor is Long &&
                        valor <= System.currentTimeMillis()
                    ) edicion.remove(anterior)
                }
                // If the write fails, nothing is shown, so a notification never appears without
                // its mark.
                if (!edicion.putLong(clave, vence).commit()) return
            }
        }

        if (esPropio) {
            // Solo se muestra si el aviso cubre el departamento local y el fenómeno está habilitado.
            val departamentoLocal = prefs.getString("departamentoId", "").orEmpty()
            val fenomenoLocal = datos["fenomenoClave"] ?: return
            val venceLocal = datos["venceMs"]?.toLongOrNull() ?: return
            if (departamentoLocal.isBlank() ||
                fenomenoLocal !in listOf("tormentas", "granizo", "vientos", "lluvias") ||
                !prefs.getBoolean(fenomenoLocal, true) ||
                venceLocal <= System.currentTimeMillis() ||
                datos["avisoId"].isNullOrBlank()) return
            if (!datos["departamentoIds"].orEmpty().split(",").contains(departamentoLocal)) return
        }

        // Before Android 13, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            crearCanalRadar(app)
            val conSonido = app.getSharedPreferences("radar", Context.MODE_PRIVATE)
                .getBoolean("sonido", true)
            // Elige el canal según la preferencia de sonido.
            val canalRadar = if (conSonido) "radar_sonido_v3" else "radar_silencioso_v1"
            if (esSmn) {
                val envioId = datos["envioId"]
                // Unlike automatic messages, SMN marks are keyed by envioId. A new send of the
                // same avisoId is shown again, and its tag replaces the earlier notification.
                if (envioId == null || envioId.length > 200) return
                // Conserva cada marca hasta su vencimiento independiente y limpia solo las caducadas.
                val ahora = System.currentTimeMillis()
                synchronized(RadarMessagingService::class.java) {
                    val clavePrefCompleta = "envio_manual_$envioId"
                    if (prefs.contains(clavePrefCompleta)) return
                    val edicion = prefs.edit()
                    prefs.all.forEach { (clave, valor) ->
                        if (clave.startsWith("envio_manual_") &&
                            valor is Long &&
                            valor <= ahora
                        ) edicion.remove(clave)
                    }
                    // venceMs was already parsed successfully in the SMN checks, so the non-null
                    // assertion and the parse here hold.
                    if (!edicion.putLong(clavePrefCompleta, datos["venceMs"]!!.toLong()).commit()) {
                        return
                    }
                }
            }

            val notificacion = Notification.Builder(app, canalRadar)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(
                    if (esPrueba || esPruebaTecnicaSmn) "PRUEBA — Radar del Sur"
                    else if (esSmn) "Referencia SMN — Radar del Sur"
                    else if (esAutomatico) {
                        if (datos["fenomenoClave"] == "lluvias") "Precipitaciones cercanas — Radar del Sur"
                        else "Tormenta eléctrica cercana — Radar del Sur"
                    } else "AVISO PROPIO — Radar del Sur"
                )
                .setContentText(texto)
                .setStyle(Notification.BigTextStyle().bigText(
                    if (esPrueba || esPruebaTecnicaSmn) "No es una alerta real. $texto"
                    else if (esSmn) "$texto\nReferencia manual. Consultá smn.gob.ar/alertas."
                    else "$texto\nNo es una alerta oficial del SMN."
                ))
                .setAutoCancel(true)
                .build()
            val notifier = app.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Con el avisoId como tag, un aviso repetido reemplaza la notificación anterior.
            val notificacionId = datos["avisoId"] ?: "prueba"
            notifier.notify(notificacionId, 1003, notificacion)
        }
    }

    /**
     * Runs sincronizarRadar again each time FCM issues a new token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        sincronizarRadar(applicationContext)
    }
}
