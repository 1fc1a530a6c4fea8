/*
 * Small helpers that read or replace the value of caller-owned Compose MutableState holders:
 * counters, tab index, search text, the chosen place, coordinates, search results and alert
 * counts. Each setter writes the whole value, so composables reading that holder recompose. The
 * helpers keep no state of their own. The private ones are visible only in this file.
 */
package com.belsalin.app

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Writing value recomposes readers of this state; a null snapshot is stored as given.
 */
private fun avisosVigentesSetSnapshot(
    state: MutableState<DocumentSnapshot?>,
    snapshot: DocumentSnapshot?
) {
    state.value = snapshot
}

private fun estadoMonitoreoSetSnapshot(
    state: MutableState<DocumentSnapshot?>,
    snapshot: DocumentSnapshot?
) {
    state.value = snapshot
}

private fun estadoMonitoreoSetText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun pantallaPrivacidadSetText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The get and set pairs act on the same holder passed in, so a value set here is what the matching
 * getter returns.
 */
internal fun setContador(state: MutableState<Int>, value: Int) { state.value = value }

internal fun getContador(state: MutableState<Int>): Int = state.value

internal fun setPestana(state: MutableState<Int>, value: Int) { state.value = value }

internal fun getPestana(state: MutableState<Int>): Int = state.value

internal fun setBusqueda(state: MutableState<String>, value: String) { state.value = value }

internal fun setLocalidad(state: MutableState<String>, value: String) { state.value = value }

internal fun getLocalidad(state: MutableState<String>): String = state.value

internal fun setDepartamentoId(state: MutableState<String>, value: String) { state.value = value }

/**
 * Latitude and longitude live in separate holders and are set by separate calls.
 */
internal fun setLat(state: MutableState<Double>, value: Double) { state.value = value }

internal fun setLon(state: MutableState<Double>, value: Double) { state.value = value }

internal fun setResultados(state: MutableState<List<Localidad>>, value: List<Localidad>) { state.value = value }

internal fun setAlertasActivas(state: MutableState<Int>, value: Int) { state.value = value }

internal fun getAlertasActivas(state: MutableState<Int>): Int = state.value

/**
 * Nothing return type lets calls stand where a value is expected; code after them is unreachable.
 */
private fun rethrow(thrown: Throwable): Nothing {
    throw thrown
}
