// Stand-in for Cloud Firestore's document reference (com.google.firebase.firestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DocumentReference {
    private final FirebaseFirestore firestore;
    private final CollectionReference parent;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, CollectionReference parent, String id) {
        this.firestore = firestore;
        this.parent = parent;
        this.id = id;
    }

    public CollectionReference getParent() { return parent; }

    public String getPath() { return parent.getId() + "/" + id; }

    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        return escribir(new FirebaseFirestore.Escritura(getPath(), new HashMap<String, Object>(data), options.merge, false));
    }

    public Task<Void> update(Map<String, Object> data) {
        return escribir(new FirebaseFirestore.Escritura(getPath(), data, true, true));
    }

    public Task<Void> delete() {
        return escribir(new FirebaseFirestore.Escritura(getPath(), null, false, false));
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges cambios, EventListener<DocumentSnapshot> listener) {
        return firestore.escuchar(() -> listener.onEvent(new DocumentSnapshot(this, firestore.leer(getPath())), null));
    }

    private Task<Void> escribir(FirebaseFirestore.Escritura escritura) {
        try {
            firestore.escribir(List.of(escritura));
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }
}
