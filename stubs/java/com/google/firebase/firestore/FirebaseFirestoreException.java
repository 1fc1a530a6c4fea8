// Stand-in for Cloud Firestore's error (com.google.firebase.firestore).
package com.google.firebase.firestore;

public final class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) { super(message); }
}
