/*
 * Stand-in for the cloud database (not served by the package registries). The documents come
 * from a local JSON file: an object whose keys are collection names, each an array of documents.
 * The system property "meplayer.firestore" names the file; by default it is firestore.json at the
 * root of external storage.
 */
package com.google.firebase.firestore;

import android.os.Environment;

public class FirebaseFirestore {
    public static final String DATA_PROPERTY = "meplayer.firestore";

    public static FirebaseFirestore getInstance() {
        // A new object on each call, whereas the library hands out one shared instance.
        return new FirebaseFirestore();
    }

    public CollectionReference collection(String name) {
        String path = System.getProperty(DATA_PROPERTY,
                Environment.getExternalStorageDirectory() + "/firestore.json");
        return new CollectionReference(path, name);
    }
}
