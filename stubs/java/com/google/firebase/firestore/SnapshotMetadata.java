// Stand-in for Cloud Firestore's snapshot metadata (com.google.firebase.firestore): the in-memory
// store is the server, so no snapshot comes from a cache.
package com.google.firebase.firestore;

public final class SnapshotMetadata {
    SnapshotMetadata() {}

    public boolean isFromCache() { return false; }
}
