/*
 * Compose cleanup object for the rain-alert effect. efectoSmn passes this constructor to
 * escucharAvisoUsuario, which supplies the auth listener and the shared Ref that listener writes
 * its Firestore registration into.
 */
package com.belsalin.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref

/**
 * The Ref is read only when dispose runs, so the registration removed is the latest one, however
 * many times the auth state changed before.
 */
class AvisoLluviaDisposable(
    private val authLluvia: FirebaseAuth,
    private val escuchaLluvia: FirebaseAuth.AuthStateListener,
    private val registroLluvia: Ref.ObjectRef<ListenerRegistration?>
) : DisposableEffectResult {
    override fun dispose() {
        // Stops auth callbacks first, then removes the current Firestore registration; a null
        // element means nothing is left to detach.
        authLluvia.removeAuthStateListener(escuchaLluvia)
        registroLluvia.element?.remove()
    }
}
