// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the token and delivery
// need Google's servers and Play services. Here the install gets one random token, kept until
// deleteToken, and the auto-init flag is only kept.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private boolean autoInitEnabled = true;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    public synchronized boolean isAutoInitEnabled() { return autoInitEnabled; }

    public synchronized void setAutoInitEnabled(boolean enabled) { autoInitEnabled = enabled; }
}
