// Stand-in for Firebase Authentication's sign-in result (com.google.firebase.auth).
package com.google.firebase.auth;

/**
 * Holds only the user, whereas Firebase's AuthResult is an interface that also gives additional
 * user info and a credential.
 */
public final class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) { this.user = user; }

    public FirebaseUser getUser() { return user; }
}
