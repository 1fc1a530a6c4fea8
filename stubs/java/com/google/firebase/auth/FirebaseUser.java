// Stand-in for Firebase Authentication's user (com.google.firebase.auth): deleting the account
// also signs it out.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() { return uid; }

    public Task<Void> delete() {
        auth.signOut(this);
        return Tasks.forResult(null);
    }
}
