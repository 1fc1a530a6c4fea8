// Stand-in for Cloud Firestore's collection reference (com.google.firebase.firestore).
package com.google.firebase.firestore;

public final class CollectionReference extends Query {
    private final String id;

    CollectionReference(FirebaseFirestore firestore, String id) {
        super(firestore, null, null, null);
        this.id = id;
    }

    public String getId() { return id; }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, this, documentPath);
    }
}
