/*
 * Compose cleanup object for the storm-alert effect. efectoRadar passes this constructor to
 * escucharAvisoUsuario, which supplies the auth listener and the Ref that listener fills with its
 * Firestore registration.
 */
package com.belsalin.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref

/**
 * It holds the Ref rather than a registration, so dispose removes whichever listener was stored
 * last, even after several sign-in changes.
 */
class AvisoAutomaticoDisposable(
    private val auth: FirebaseAuth,
    private val escucha: FirebaseAuth.AuthStateListener,
    private val registro: Ref.ObjectRef<ListenerRegistration?>
) : DisposableEffectResult {
    override fun dispose() {
        // Stops auth callbacks first, then removes the current Firestore registration; a null
        // element means none was attached.
        auth.removeAuthStateListener(escucha)
        registro.element?.remove()
    }
}
