// Stand-in for Cloud Firestore (com.google.firebase.firestore): one in-memory store behind
// getInstance(). Writes apply at once; snapshot listeners are called on the main thread when added
// and after each write that touches them, always as server-confirmed data.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    /** Document path ("collection/id") to its fields, in insertion order. */
    private final Map<String, Map<String, Object>> documentos = new LinkedHashMap<>();
    private final List<Runnable> oyentes = new CopyOnWriteArrayList<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String path) { return new CollectionReference(this, path); }

    public WriteBatch batch() { return new WriteBatch(this); }

    synchronized Map<String, Object> leer(String path) {
        Map<String, Object> datos = documentos.get(path);
        return datos == null ? null : new HashMap<>(datos);
    }

    synchronized List<DocumentSnapshot> leerColeccion(CollectionReference coleccion) {
        List<DocumentSnapshot> lista = new ArrayList<>();
        String prefijo = coleccion.getId() + "/";
        for (Map.Entry<String, Map<String, Object>> e : documentos.entrySet()) {
            String path = e.getKey();
            if (path.startsWith(prefijo) && path.indexOf('/', prefijo.length()) < 0) {
                lista.add(new DocumentSnapshot(coleccion.document(path.substring(prefijo.length())), new HashMap<>(e.getValue())));
            }
        }
        return lista;
    }

    /** Applies writes together: a null value deletes, a merge keeps the fields it does not name. */
    void escribir(List<Escritura> escrituras) throws FirebaseFirestoreException {
        synchronized (this) {
            for (Escritura e : escrituras) {
                if (e.exigeExistente && !documentos.containsKey(e.path)) {
                    throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + e.path);
                }
            }
            Timestamp ahora = Timestamp.now();
            for (Escritura e : escrituras) {
                if (e.datos == null) {
                    documentos.remove(e.path);
                    continue;
                }
                Map<String, Object> destino = e.combinar && documentos.containsKey(e.path)
                        ? documentos.get(e.path) : new HashMap<>();
                for (Map.Entry<String, Object> campo : e.datos.entrySet()) {
                    Object valor = campo.getValue();
                    destino.put(campo.getKey(), valor == FieldValue.SERVER_TIMESTAMP ? ahora : valor);
                }
                documentos.put(e.path, destino);
            }
        }
        for (Runnable oyente : oyentes) enHiloPrincipal(oyente);
    }

    ListenerRegistration escuchar(Runnable oyente) {
        oyentes.add(oyente);
        enHiloPrincipal(oyente);
        return () -> oyentes.remove(oyente);
    }

    private void enHiloPrincipal(Runnable oyente) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (oyentes.contains(oyente)) oyente.run();
        });
    }

    static final class Escritura {
        final String path;
        final Map<String, Object> datos;
        final boolean combinar;
        final boolean exigeExistente;

        Escritura(String path, Map<String, Object> datos, boolean combinar, boolean exigeExistente) {
            this.path = path;
            this.datos = datos;
            this.combinar = combinar;
            this.exigeExistente = exigeExistente;
        }
    }
}
