// Stand-in for Cloud Firestore's document snapshot (com.google.firebase.firestore): the fields of
// one document as read, or none when it does not exist.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.Map;

public final class DocumentSnapshot {
    static final SnapshotMetadata SERVIDOR = new SnapshotMetadata();
    private final DocumentReference reference;
    private final Map<String, Object> datos;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> datos) {
        this.reference = reference;
        this.datos = datos;
    }

    public boolean exists() { return datos != null; }

    public DocumentReference getReference() { return reference; }

    public SnapshotMetadata getMetadata() { return SERVIDOR; }

    public Map<String, Object> getData() { return datos; }

    public Object get(String field) { return datos == null ? null : datos.get(field); }

    public String getString(String field) { return (String) get(field); }

    public Boolean getBoolean(String field) { return (Boolean) get(field); }

    public Timestamp getTimestamp(String field) { return (Timestamp) get(field); }
}
