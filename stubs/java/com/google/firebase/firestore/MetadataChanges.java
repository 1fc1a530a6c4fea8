// Stand-in for Cloud Firestore's MetadataChanges (com.google.firebase.firestore).
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
