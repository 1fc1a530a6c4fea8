/*
 * A background job that takes one location fix, resolves it to locality, department and province
 * through the public georef API and the platform Geocoder, caches that in the "radar" preferences,
 * and merges it with the notification toggles and messaging token into the user's Firestore
 * document. doWork runs the stages in order: GPS, then georef, then Firebase. It records the
 * current stage in etapa so that a failure is reported through diagnostico as a state string. The
 * "privacidad_pausa" flag is read again before each write, and when it is set the job ends with
 * success and stores nothing more. A missing fix or place returns retry, while missing permissions
 * return success, which WorkManager does not reschedule.
 */
package com.belsalin.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class RadarUbicacionWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Runs on Dispatchers.IO because Tasks.await and HttpURLConnection block the calling thread,
     * and Tasks.await must not be called on the main thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = applicationContext.getSharedPreferences("radar", Context.MODE_PRIVATE)
        if (prefs.getBoolean("privacidad_pausa", false)) return@withContext Result.success()

        val tieneFina = applicationContext.checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val tieneAproximada = applicationContext.checkSelfPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Without either location permission the job ends as success instead of retry, because a
        // retry could not succeed until the user grants access.
        if (!tieneFina && !tieneAproximada) return@withContext Result.success()
        val requiereFondo = inputData.getBoolean("requiere_ubicacion_fondo", false)
        // When the caller flags the run as background, Android 10 and later also need the
        // background location permission, and without it the run is skipped as success.
        if (
            requiereFondo &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            applicationContext.checkSelfPermission(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return@withContext Result.success()
        }
        // modo only labels the diagnostic writes, so a run with requiereFondo reports
        // "segundo_plano".
        val modo = if (requiereFondo) "segundo_plano" else "apertura"

        // etapa is reported in error states, so an UnknownHostException during geocoding is stored
        // as "error_georef_UnknownHostException".
        var etapa = "inicio"
        try {
            diagnostico(prefs, modo, "iniciado")
            etapa = "obtener_gps"
            val fused = LocationServices.getFusedLocationProviderClient(applicationContext)
            // High accuracy is requested only with the fine permission. A cached fix up to 2
            // minutes old is accepted, and the provider may search for up to 45 seconds.
            val request = CurrentLocationRequest.Builder()
                .setPriority(
                    if (tieneFina) Priority.PRIORITY_HIGH_ACCURACY
                    else Priority.PRIORITY_BALANCED_POWER_ACCURACY
                )
                .setMaxUpdateAgeMillis(TimeUnit.MINUTES.toMillis(2))
                .setDurationMillis(TimeUnit.SECONDS.toMillis(45))
                .build()
            val cancelacion = CancellationTokenSource()

            val localizacion = try {
                // The 55-second wait is longer than the 45-second request duration, so the
                // provider normally answers first. If it does not, Tasks.await throws
                // TimeoutException, which the generic handler turns into retry.
                Tasks.await(
                    fused.getCurrentLocation(request, cancelacion.token),
                    55,
                    TimeUnit.SECONDS
                )
            } finally {
                // Cancelling in finally stops a still-pending location request when the wait times
                // out or throws.
                cancelacion.cancel()
            }
            if (localizacion == null || !localizacion.latitude.isFinite() || !localizacion.longitude.isFinite()) {
                diagnostico(prefs, modo, "gps_no_disponible")
                return@withContext Result.retry()
            }
            // Checked again because obtaining the fix can take close to a minute, and the user may
            // pause in the meantime.
            if (prefs.getBoolean("privacidad_pausa", false)) return@withContext Result.success()
            // gpsFechaCapturaMs is the fix's own time, which can be up to two minutes older than
            // gpsUltimaCaptura because cached fixes are accepted.
            diagnostico(
                prefs,
                modo,
                "gps_obtenido",
                mapOf(
                    "gpsLat" to localizacion.latitude,
                    "gpsLon" to localizacion.longitude,
                    "gpsPrecisionMetros" to localizacion.accuracy.toDouble(),
                    "gpsFechaCapturaMs" to localizacion.time,
                    "gpsUltimaCaptura" to FieldValue.serverTimestamp()
                )
            )

            etapa = "georef"
            val lugar = buscarLugar(localizacion.latitude, localizacion.longitude)
            // All four fields are required, and a partial result is treated like a failed lookup
            // and retried.
            if (
                lugar == null ||
                lugar.localidad.isBlank() ||
                lugar.provincia.isBlank() ||
                lugar.departamento.isBlank() ||
                lugar.departamentoId.isBlank()
            ) {
                diagnostico(prefs, modo, "georef_no_disponible")
                return@withContext Result.retry()
            }

            if (prefs.getBoolean("privacidad_pausa", false)) return@withContext Result.success()
            // The "localidad" key holds a combined label such as "Rosario, Santa Fe". Coordinates
            // are stored as strings, and apply writes to disk asynchronously.
            prefs.edit()
                .putString("localidad", "${lugar.localidad}, ${lugar.provincia}")
                .putString("nombreLocalidad", lugar.localidad)
                .putString("provincia", lugar.provincia)
                .putString("departamento", lugar.departamento)
                .putString("departamentoId", lugar.departamentoId)
                .putString("lat", localizacion.latitude.toString())
                .putString("lon", localizacion.longitude.toString())
                .putString("ubicacionOrigen", "gps")
                .putLong("ubicacionActualizadaMs", System.currentTimeMillis())
                .apply()

            etapa = "firebase"
            // Sign-in, token or Firestore failures here reach the generic handler and are reported
            // with the stage "firebase".
            sincronizarFirebase(localizacion.latitude, localizacion.longitude, lugar, prefs)
            diagnostico(
                prefs,
                modo,
                "correcto",
                mapOf("gpsUltimoExito" to FieldValue.serverTimestamp())
            )
            Result.success()
        } catch (e: SecurityException) {
            diagnostico(prefs, modo, "permiso_denegado")
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            diagnostico(prefs, modo, "error_${etapa}_${e.javaClass.simpleName}")
            Log.e("RADAR_UBICACION", "No se pudo actualizar la ubicación", e)
            Result.retry()
        }
    }

    /**
     * Writes a status to usuarios/{uid} and waits at most 10 seconds. It is skipped when paused or
     * when no user is signed in. update fails if the document does not exist yet, and every
     * failure is only logged and never reaches doWork.
     */
    private fun diagnostico(
        prefs: SharedPreferences,
        modo: String,
        estado: String,
        adicional: Map<String, Any> = emptyMap()
    ) {
        if (prefs.getBoolean("privacidad_pausa", false)) return
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val datos = hashMapOf<String, Any>(
            "gpsUltimaEjecucion" to FieldValue.serverTimestamp(),
            "gpsModo" to modo,
            "gpsEstado" to estado
        )
        // Extra keys are added last, so they replace a base key with the same name.
        datos.putAll(adicional)
        try {
            Tasks.await(
                FirebaseFirestore.getInstance().collection("usuarios").document(uid).update(datos),
                10,
                TimeUnit.SECONDS
            )
        } catch (e: Exception) {
            Log.w("RADAR_UBICACION", "Diagnostico: $estado", e)
        }
    }

    /**
     * Returns null for a non-2xx response, a missing ubicacion, departamento or provincia object,
     * or blank names. Network and parse exceptions propagate to doWork.
     */
    private fun buscarLugar(lat: Double, lon: Double): UbicacionGeoref? {
        val url = URL("https://apis.datos.gob.ar/georef/api/v2.0/ubicacion?lat=$lat&lon=$lon")
        val conexion = url.openConnection() as HttpURLConnection
        conexion.connectTimeout = 15_000
        conexion.readTimeout = 15_000
        conexion.requestMethod = "GET"

        val ubicacion = try {
            // A return inside try still runs the finally block, so the connection is disconnected
            // on every path.
            if (conexion.responseCode !in 200..299) return null
            val respuesta = conexion.inputStream.bufferedReader().use { it.readText() }
            JSONObject(respuesta).optJSONObject("ubicacion") ?: return null
        } finally {
            conexion.disconnect()
        }
        val departamento = ubicacion.optJSONObject("departamento") ?: return null
        val provincia = ubicacion.optJSONObject("provincia") ?: return null

        val departamentoNombre = departamento.optString("nombre", "")
        val departamentoId = departamento.optString("id", "")
        val provinciaNombre = provincia.optString("nombre", "")
        if (
            departamentoNombre.isBlank() ||
            departamentoId.isBlank() ||
            provinciaNombre.isBlank()
        ) {
            return null
        }

        // The locality comes from the Geocoder, falling back to the nearest locality of the department.
        val localidad = try {
            // The Geocoder's locality is used, or its subLocality when locality is null. A blank
            // value or any Geocoder exception yields null, which moves on to the nearest-locality
            // search.
            if (Geocoder.isPresent()) {
                Geocoder(applicationContext, Locale("es", "AR"))
                    .getFromLocation(lat, lon, 1)
                    ?.firstOrNull()
                    ?.let { it.locality ?: it.subLocality }
                    ?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        } catch (e: Exception) {
            // The result is taken from the Geocoder first, then the nearest locality of the
            // department, and the whole lookup returns null only when both give nothing.
            null
        } ?: buscarLocalidadMasCercana(lat, lon, departamentoId) ?: return null
        return UbicacionGeoref(localidad, provinciaNombre, departamentoNombre, departamentoId)
    }

    private fun buscarLocalidadMasCercana(
        lat: Double,
        lon: Double,
        departamentoId: String
    ): String? {
        // The department id is URL-encoded before it is placed into the query string.
        val query = URLEncoder.encode(departamentoId, "UTF-8")
        // max=1000 asks for a department's localities in a single page, and campos limits each
        // entry to its name and centroid.
        val url = URL(
            "https://apis.datos.gob.ar/georef/api/v2.0/localidades?" +
                "departamento=$query&max=1000&campos=nombre,centroide"
        )
        val conexion = url.openConnection() as HttpURLConnection
        conexion.connectTimeout = 15_000
        // The read timeout is longer than in buscarLugar, since this response lists many
        // localities.
        conexion.readTimeout = 20_000
        conexion.requestMethod = "GET"

        return try {
            if (conexion.responseCode !in 200..299) return null
            val respuesta = conexion.inputStream.bufferedReader().use { it.readText() }
            val array = JSONObject(respuesta).optJSONArray("localidades") ?: return null
            // Keeps the closest centroid seen so far. An empty array leaves mejorNombre null.
            var mejorNombre: String? = null
            var mejorDistancia = Double.MAX_VALUE

            for (i in 0 until array.length()) {
                val localidad = array.optJSONObject(i) ?: continue
                val centroide = localidad.optJSONObject("centroide") ?: continue
                val centroLat = centroide.optDouble("lat", Double.NaN)
                val centroLon = centroide.optDouble("lon", Double.NaN)
                // Entries without a finite centroid are skipped instead of producing NaN
                // distances.
                if (!centroLat.isFinite() || !centroLon.isFinite()) continue
                // Haversine distance in km
                val radioKm = 6371.0
                val dLat = Math.toRadians(centroLat - lat)
                val dLon = Math.toRadians(centroLon - lon)
                val a = sin(dLat / 2) * sin(dLat / 2) +
                    cos(Math.toRadians(lat)) * cos(Math.toRadians(centroLat)) *
                    sin(dLon / 2) * sin(dLon / 2)
                // a is clamped because rounding can push it just above 1, where asin returns NaN.
                // For example, points 1 degree of latitude apart give a ≈ 7.6e-5, and 2 × 6371 ×
                // asin(0.008727) ≈ 111.2 km.
                val distancia = radioKm * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
                if (distancia < mejorDistancia) {
                    mejorNombre = localidad.optString("nombre").takeIf { it.isNotBlank() }
                    mejorDistancia = distancia
                }
            }
            mejorNombre
        } finally {
            conexion.disconnect()
        }
    }

    /**
     * Signs in anonymously when no user exists and throws if that yields none. It then fetches the
     * messaging token and merges location, token and toggles into usuarios/{uid}.
     */
    private fun sincronizarFirebase(
        lat: Double,
        lon: Double,
        lugar: UbicacionGeoref,
        prefs: SharedPreferences
    ) {
        val auth = FirebaseAuth.getInstance()
        // These waits have no timeout, so a stalled sign-in or token request blocks until
        // WorkManager stops the job.
        val usuario = auth.currentUser ?: Tasks.await(auth.signInAnonymously()).user
            ?: throw IllegalStateException("No se pudo autenticar el usuario")
        val token = Tasks.await(FirebaseMessaging.getInstance().token)
        // Re-checked after the blocking sign-in and token calls, so a pause set meanwhile still
        // prevents the write.
        if (prefs.getBoolean("privacidad_pausa", false)) return

        val datos = hashMapOf<String, Any?>(
            "localidad" to lugar.localidad,
            "provincia" to lugar.provincia,
            "departamento" to lugar.departamento,
            "departamentoId" to lugar.departamentoId,
            "lat" to lat,
            "lon" to lon,
            "token" to token,
            "actualizado" to FieldValue.serverTimestamp(),
            "ubicacionActualizada" to FieldValue.serverTimestamp(),
            "ubicacionOrigen" to "gps"
        )
        // Each alert toggle defaults to true when it was never stored locally.
        listOf("tormentas", "granizo", "vientos", "lluvias", "smn", "radar", "sonido")
            .forEach { tipo -> datos[tipo] = prefs.getBoolean(tipo, true) }
        datos["glmCompatible"] = true
        datos["notificacionesManuales"] = prefs.getBoolean("notificacionesManuales", false)

        // set with merge creates the document when it is missing and keeps fields not listed here,
        // which lets later diagnostico updates succeed.
        Tasks.await(
            FirebaseFirestore.getInstance()
                .collection("usuarios")
                .document(usuario.uid)
                .set(datos, SetOptions.merge())
        )
    }
}
