// Stand-in for Firebase Authentication (com.google.firebase.auth): one instance per process that
// signs users in anonymously in memory. Each sign-in creates a user with a fresh uid; state
// listeners are called on the main thread once when added and after every sign-in or sign-out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> signInAnonymously() {
        // Creates a new user every time, whereas Firebase returns the current user when one is
        // already signed in anonymously. The task here is complete at once.
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""));
        currentUser = user;
        notificar();
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        currentUser = null;
        notificar();
    }

    void signOut(FirebaseUser user) {
        if (currentUser == user) signOut();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        enHiloPrincipal(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notificar() {
        for (AuthStateListener listener : listeners) enHiloPrincipal(listener);
    }

    private void enHiloPrincipal(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }
}
