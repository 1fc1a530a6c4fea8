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
 * Nothing return type lets calls stand where a value is expected; code after them is unreachable.
 */
private fun rethrow(thrown: Throwable): Nothing {
    throw thrown
}
