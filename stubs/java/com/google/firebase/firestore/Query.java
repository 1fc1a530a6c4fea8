// Stand-in for Cloud Firestore's query (com.google.firebase.firestore): the documents of one
// collection, optionally those whose array field contains a value.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final FirebaseFirestore firestore;
    private final CollectionReference coleccion;
    private final String campo;
    private final Object valor;

    Query(FirebaseFirestore firestore, CollectionReference coleccion, String campo, Object valor) {
        this.firestore = firestore;
        this.coleccion = coleccion == null ? (CollectionReference) this : coleccion;
        this.campo = campo;
        this.valor = valor;
    }

    public Query whereArrayContains(String field, Object value) {
        return new Query(firestore, coleccion, field, value);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges cambios, EventListener<QuerySnapshot> listener) {
        return firestore.escuchar(() -> {
            List<DocumentSnapshot> documentos = new ArrayList<>();
            for (DocumentSnapshot d : firestore.leerColeccion(coleccion)) {
                if (campo == null || (d.get(campo) instanceof List && ((List<?>) d.get(campo)).contains(valor))) documentos.add(d);
            }
            listener.onEvent(new QuerySnapshot(documentos), null);
        });
    }
}
