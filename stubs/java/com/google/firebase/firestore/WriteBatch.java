// Stand-in for Cloud Firestore's write batch (com.google.firebase.firestore): its deletes commit
// together.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public final class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Escritura> escrituras = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) { this.firestore = firestore; }

    public WriteBatch delete(DocumentReference documentRef) {
        escrituras.add(new FirebaseFirestore.Escritura(documentRef.getPath(), null, false, false));
        return this;
    }

    public Task<Void> commit() {
        try {
            firestore.escribir(escrituras);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }
}
