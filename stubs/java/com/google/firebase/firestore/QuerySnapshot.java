// Stand-in for Cloud Firestore's query snapshot (com.google.firebase.firestore).
package com.google.firebase.firestore;

import java.util.List;

public final class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) { this.documents = documents; }

    public List<DocumentSnapshot> getDocuments() { return documents; }

    public SnapshotMetadata getMetadata() { return DocumentSnapshot.SERVIDOR; }
}
