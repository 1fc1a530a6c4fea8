/*
 * Fetches place search results and weather over HTTPS as JSON, turns weather codes into Spanish
 * text and emoji, and stores operational check records in a Room database. consultar is the single
 * GET helper that buscarLocalidades and obtenerClima both go through, so any network, HTTP-status
 * or JSON error reaches their callers as an exception. Rows of RegistroOperativo are read and
 * written only through ChequeoDao. Their booleans pass through BooleanConverter, whose instance
 * must be supplied when the database is built. PayloadEncolado bundles a row id, the stored row
 * and a PayloadVisita into one value.
 */
package com.belsalin.app

import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Index
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.ProvidedTypeConverter
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.Update
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Performs a GET on the IO dispatcher and parses the body as a JSON object.
suspend fun consultar(url: String): JSONObject = withContext(Dispatchers.IO) {
    // The cast requires an https address. An http URL yields a plain HttpURLConnection, and this
    // line then throws ClassCastException.
    val con = URL(url).openConnection() as HttpsURLConnection
    // Both limits are 15 s, so a stalled connect or a stalled read throws SocketTimeoutException
    // instead of hanging the coroutine.
    con.connectTimeout = 15000
    con.readTimeout = 15000
    // A 4xx or 5xx status makes inputStream throw, so the call fails instead of parsing an error
    // body. The connection is released on both paths.
    try { JSONObject(con.inputStream.bufferedReader().use { it.readText() }) } finally { con.disconnect() }
}

suspend fun buscarLocalidades(texto: String): List<Localidad> {
    // Encoding keeps spaces and accents valid in the query, for example "Villa María" becomes
    // "Villa+Mar%C3%ADa".
    val q = URLEncoder.encode(texto, "UTF-8")
    // max=15 caps the result count, and campos limits each entry to the four fields the loop below
    // reads.
    val url = "https://apis.datos.gob.ar/georef/api/localidades?nombre=$q&max=15&campos=nombre,provincia,departamento,centroide"
    // A response without a "localidades" array throws JSONException, so the caller gets an error
    // rather than an empty list.
    val arr = consultar(url).getJSONArray("localidades")
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Entries without a centroid, or whose lat/lon are missing (optDouble gives NaN), are
            // skipped. The list can hold fewer than 15 places.
            val c = o.optJSONObject("centroide") ?: continue
            val lat = c.optDouble("lat"); val lon = c.optDouble("lon")
            if (lat.isFinite() && lon.isFinite()) {
                val dep = o.optJSONObject("departamento")
                // A missing name or province throws and aborts the whole search. A missing
                // department only becomes empty strings.
                add(Localidad(o.getString("nombre"), o.getJSONObject("provincia").getString("nombre"),
                    dep?.optString("nombre", "") ?: "", dep?.optString("id", "") ?: "", lat, lon))
            }
        }
    }
}

suspend fun obtenerClima(lat: Double, lon: Double): Clima {
    // Coordinates go in through Double.toString, so -31.42 appears as latitude=-31.42.
    // forecast_days=7 means pronostico holds at most seven days.
    val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
        "&current=temperature_2m,relative_humidity_2m,weather_code,wind_speed_10m" +
        "&daily=weather_code,temperature_2m_max,temperature_2m_min" +
        "&forecast_days=7&timezone=auto"
    val j = consultar(url)
    val c = j.getJSONObject("current")
    val pronostico = buildList {
        // The daily block is optional. Without it the forecast list is empty, but the current
        // conditions are still parsed.
        val daily = j.optJSONObject("daily")
        if (daily != null) {
            // The "time" array drives the loop, and the other daily arrays are read at the same
            // index. A shorter min or max array gives NaN from optDouble, so that day is dropped.
            val fechas = daily.getJSONArray("time")
            for (i in 0 until fechas.length()) {
                // Days lacking min or max are dropped. A missing code becomes -1, which reads as
                // "Estado no disponible".
                val min = daily.getJSONArray("temperature_2m_min").optDouble(i)
                val max = daily.getJSONArray("temperature_2m_max").optDouble(i)
                if (min.isFinite() && max.isFinite()) add(DiaPronostico(
                    fechas.getString(i), min, max, daily.getJSONArray("weather_code").optInt(i, -1)
                ))
            }
        }
    }
    // All four current fields are required. A missing one throws.
    return Clima(c.getDouble("temperature_2m"), c.getInt("relative_humidity_2m"),
        c.getDouble("wind_speed_10m"), c.getInt("weather_code"), pronostico)
}


/**
 * Branches are checked top to bottom and grouped by code range. For example, 63 falls in 61..67
 * and reads "Lluvia", while 4 or -1 match nothing and give "Estado no disponible".
 */
fun descripcionClima(codigo: Int) = when (codigo) {
    0 -> "Despejado"; 1, 2 -> "Parcialmente nublado"; 3 -> "Nublado"
    45, 48 -> "Niebla"; in 51..57 -> "Llovizna"; in 61..67 -> "Lluvia"
    in 71..77 -> "Nieve"; in 80..82 -> "Chaparrones"; 85, 86 -> "Chaparrones de nieve"; 95 -> "Tormenta"
    96, 99 -> "Tormenta con posible granizo"; else -> "Estado no disponible"
}

/**
 * Unlisted codes, including -1, get the rain icon.
 */
fun iconoClima(codigo: Int) = when (codigo) {
    // The icon groups are coarser than the text groups. Drizzle 53 and showers 81 both fall to the
    // rain icon, and fog 45 has its own icon.
    0 -> "☀️"; 1, 2 -> "⛅"; 3 -> "☁️"; 45, 48 -> "🌫️"
    in 71..77, 85, 86 -> "❄️"; 95, 96, 99 -> "⛈️"; else -> "🌧️"
}

/**
 * Column order follows the filters of visitasDia and acumuladoHidraulicoDia: equality columns
 * first, the range column last.
 */
@Entity(tableName = "chequeos", indices = [Index(value = ["codigoMunicipio", "tipo", "fechaMillis"])])
data class RegistroOperativo(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fechaMillis: Long, val zona: String, val tipo: String,
    val codigoMunicipio: String, val municipio: String, val localidad: String,
    val provincia: String, val latitud: Double?, val longitud: Double?,
    val hidraulico: Int, val infra: Boolean, val vaca: Int,
    val pajaros: Int, val vacaIntruso: Boolean, val notas: String,
    val fechaDrive: String?, val cargado: Boolean, val borrado: Boolean,
    val errorFila: String?,
)

/**
 * Room needs an instance of this converter passed to the database builder.
 */
@ProvidedTypeConverter
class BooleanConverter {
    /**
     * Booleans are stored as 1/0, which the queries test with `borrado = 0` and `cargado = 0`.
     */
    @TypeConverter fun boolABinario(valor: Boolean?): Int? = valor?.let { if (it) 1 else 0 }
    /**
     * Only 1 reads as true. Any other stored integer becomes false.
     */
    @TypeConverter fun binarioABool(valor: Int?): Boolean? = valor?.let { it == 1 }
}

/**
 * Every query that feeds daily figures or pending work filters on borrado = 0. The Flow queries
 * re-emit whenever the chequeos table changes.
 */
@Dao
interface ChequeoDao {
    /**
     * Returns the new row id. Leaving id at its default 0 lets autoGenerate assign it.
     */
    @Insert suspend fun insertar(registro: RegistroOperativo): Long
    /**
     * Rows are matched by primary key, so an id with no stored row changes nothing.
     */
    @Update suspend fun actualizar(registro: RegistroOperativo)
    /**
     * Gives null when no row has that id, including rows that were never inserted.
     */
    @Query("SELECT * FROM chequeos WHERE id = :id") suspend fun porId(id: Long): RegistroOperativo?

    @Query("SELECT * FROM chequeos WHERE codigoMunicipio = :codigo AND tipo = :tipo AND fechaMillis >= :desde AND fechaMillis < :hasta AND borrado = 0 ORDER BY fechaMillis DESC")
    suspend fun visitasDia(codigo: String, tipo: String, desde: Long, hasta: Long): List<RegistroOperativo>

    /**
     * SUM yields NULL when no row matches, hence the nullable result.
     */
    @Query("SELECT SUM(hidraulico) FROM chequeos WHERE codigoMunicipio = :codigo AND tipo = :tipo AND fechaMillis >= :desde AND fechaMillis < :hasta AND borrado = 0")
    suspend fun acumuladoHidraulicoDia(codigo: String, tipo: String, desde: Long, hasta: Long): Int?

    @Query("SELECT * FROM chequeos WHERE borrado = 0 AND (cargado = 0 OR fechaDrive IS NULL) ORDER BY fechaMillis ASC LIMIT 5")
    suspend fun pendientes(): List<RegistroOperativo>

    /**
     * Counts soft-deleted rows too.
     */
    @Query("SELECT COUNT(*) FROM chequeos")
    fun contarFlow(): Flow<Int>

    /**
     * Soft-deleted rows are not filtered out here.
     */
    @Query("SELECT * FROM chequeos ORDER BY fechaMillis DESC LIMIT :limite")
    fun ultimosFlow(limite: Int): Flow<List<RegistroOperativo>>

    /**
     * BETWEEN includes both ends, unlike the half-open [desde, hasta) range of the daily queries.
     */
    @Query("SELECT * FROM chequeos WHERE borrado = 0 AND fechaMillis BETWEEN :inicio AND :fin ORDER BY fechaMillis ASC")
    suspend fun todosEnRango(inicio: Long, fin: Long): List<RegistroOperativo>

    /**
     * Soft delete keeps the row, so the count and latest lists still see it.
     */
    @Query("UPDATE chequeos SET borrado = 1 WHERE id = :id") suspend fun marcarBorrado(id: Long)
}

/**
 * Room checks the stored schema against this version, so changing RegistroOperativo's columns
 * requires raising it.
 */
@Database(entities = [RegistroOperativo::class], version = 1, exportSchema = false)
@TypeConverters(BooleanConverter::class)
abstract class AppDb : RoomDatabase() { abstract fun dao(): ChequeoDao }

/**
 * Keeps class and member names through code shrinking.
 */
@Keep
data class PayloadVisita(
    val operativoId: String, val tipoLargada: String, val zonaNombre: String,
    val departamentoCodigo: String, val departamentoNombre: String,
    val localidadNombre: String, val provinciaNombre: String,
    val latitud: Double, val longitud: Double, val fechaHora: String,
    val chequeoHidraulico: Int, val seAccedioPorVehiculo: Boolean,
    val relevamientoVaca: Int, val relevamientoPajaros: Int,
    val seDetectoIntrusoVaca: Boolean, val notas: String,
    val resumenDiaOperacion: String,
)

/**
 * Holds the row id next to the full row, so the caller can update that same record after handling
 * the payload.
 */
data class PayloadEncolado(val id: Long, val registro: RegistroOperativo, val payload: PayloadVisita)
