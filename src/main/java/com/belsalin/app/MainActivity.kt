/*
 * Hosts the app's single Compose screen and drives its permission flow. On start it calls
 * crearCanalRadar and sincronizarRadar, asks for notification permission, and shows
 * PantallaPrivacidad or BelsaLin depending on the privacidad_pausa flag in the "radar"
 * preferences. Location is handled in two stages: foreground permission through an explanatory
 * dialog, then background permission through a dialog shown once.
 * RadarLocationUpdates.ejecutarAhora is called whenever foreground location is held and the app is
 * not paused. RadarLocationUpdates.programar is called only when background location also counts
 * as granted.
 */
package com.belsalin.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        crearCanalRadar(this)
        sincronizarRadar(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // check. Request code 100 has no branch in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }

        // Paleta oscura del radar.
        val primario = androidx.compose.ui.graphics.Color(0xFF55C8DF)
        val fondo = androidx.compose.ui.graphics.Color(0xFF091522)
        val superficie = androidx.compose.ui.graphics.Color(0xFF122437)

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = primario,
                background = fondo,
                onBackground = androidx.compose.ui.graphics.Color.White,
                surface = superficie,
                onSurface = androidx.compose.ui.graphics.Color.White
            )) {
                // remember keeps one preferences handle across recompositions. enPausa starts from
                // the stored flag, so the chosen screen survives a restart.
                val prefs = remember { getSharedPreferences("radar", MODE_PRIVATE) }
                var enPausa by remember { mutableStateOf(prefs.getBoolean("privacidad_pausa", false)) }
                if (enPausa) {
                    // Resume action: clear() removes every key in "radar", including
                    // privacidad_pausa and ubicacion_fondo_explicada, so the background-location
                    // dialog can appear once more. commit() blocks until the write finishes,
                    // before gestionarPermisosUbicacion reads the flag.
                    PantallaPrivacidad(prefs) {
                        prefs.edit().clear().commit()
                        FirebaseMessaging.getInstance().setAutoInitEnabled(true)
                        enPausa = false
                        sincronizarRadar(this)
                        gestionarPermisosUbicacion()
                    }
                } else {
                    // Only the in-memory enPausa is set here, after detener is called. onResume
                    // and gestionarPermisosUbicacion read privacidad_pausa from preferences
                    // instead.
                    BelsaLin {
                        RadarLocationUpdates.detener(this)
                        enPausa = true
                    }
                }
            }
        }
        // post queues the check to run after onCreate returns, rather than opening a dialog in the
        // middle of onCreate.
        window.decorView.post { gestionarPermisosUbicacion() }
    }

    /**
     * Runs on every return to the foreground but never shows dialogs. Settings granted outside the
     * app, such as background location turned on from the details screen, take effect here.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("radar", MODE_PRIVATE)
        if (!prefs.getBoolean("privacidad_pausa", false) && tienePermisoUbicacion()) {
            RadarLocationUpdates.ejecutarAhora(this)
            if (tienePermisoUbicacionSegundoPlano()) {
                RadarLocationUpdates.programar(this)
            }
        }
    }

    /**
     * Either precision counts, so an approximate-only grant still returns true.
     */
    private fun tienePermisoUbicacion(): Boolean {
        val fino = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val aproximado = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fino || aproximado
    }

    /**
     * Before Android 10 there is no separate background permission, so on API 28, for example,
     * this returns true without any check.
     */
    private fun tienePermisoUbicacionSegundoPlano(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Stops early while paused. Without foreground location it only explains and requests (code
     * 200); "Ahora no" does nothing, so the dialog returns on the next onCreate.
     */
    private fun gestionarPermisosUbicacion() {
        val prefs = getSharedPreferences("radar", MODE_PRIVATE)
        if (prefs.getBoolean("privacidad_pausa", false)) return
        if (!tienePermisoUbicacion()) {
            AlertDialog.Builder(this)
                .setTitle("Ubicación de Radar del Sur")
                .setMessage("Radar del Sur necesita acceder a tu ubicación mientras usás la aplicación para actualizar tu localidad y mostrar información meteorológica cercana. Podés seguir usando la selección manual si no lo autorizás.")
                .setNegativeButton("Ahora no", null)
                .setPositiveButton("Continuar") { _, _ ->
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        200
                    )
                }
                .show()
            return
        }

        RadarLocationUpdates.ejecutarAhora(this)
        if (tienePermisoUbicacionSegundoPlano()) {
            RadarLocationUpdates.programar(this)
        } else if (!prefs.getBoolean("ubicacion_fondo_explicada", false)) {
            prefs.edit().putBoolean("ubicacion_fondo_explicada", true).apply()
            AlertDialog.Builder(this)
                .setTitle("Actualización cuando la app está cerrada")
                .setMessage("Si querés que Radar del Sur actualice tu ciudad también cuando no estás usando la aplicación, necesitás permitir ubicación en segundo plano. La ubicación se usa para actualizar tu localidad meteorológica y las coordenadas de las alertas. Podés continuar sin este permiso y seguir actualizando al abrir la app.")
                .setNegativeButton("Solo al abrir", null)
                .setPositiveButton("Configurar") { _, _ ->
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 201)
                    } else {
                        startActivity(Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        ))
                    }
                }
                .show()
        }
    }

    /**
     * Results are judged by checkSelfPermission, not grantResults. Calling
     * gestionarPermisosUbicacion again after code 200 moves on to the background-location stage.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            200 -> if (tienePermisoUbicacion()) {
                RadarLocationUpdates.ejecutarAhora(this)
                gestionarPermisosUbicacion()
            }
            201 -> if (tienePermisoUbicacionSegundoPlano()) RadarLocationUpdates.programar(this)
        }
    }
}
