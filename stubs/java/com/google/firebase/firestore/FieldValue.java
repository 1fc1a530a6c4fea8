// Stand-in for Cloud Firestore's FieldValue (com.google.firebase.firestore): the server timestamp
// is stored as the write time.
package com.google.firebase.firestore;

public final class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {}

    public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP; }
}
