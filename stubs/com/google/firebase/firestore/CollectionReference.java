/*
 * Stand-in for a cloud database collection (see FirebaseFirestore): get() reads the named
 * collection from the local JSON file into a play-services Task.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    private final String path;
    private final String name;

    CollectionReference(String path, String name) {
        this.path = path;
        this.name = name;
    }

    /**
     * Firestore's get() fetches from the server or cache in the background. This one reads the
     * file synchronously and returns an already finished task, failed if the file cannot be read
     * or parsed.
     */
    public Task<QuerySnapshot> get() {
        try {
            String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            JSONArray docs = new JSONObject(json).optJSONArray(name);
            List<QueryDocumentSnapshot> result = new ArrayList<QueryDocumentSnapshot>();
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject doc = docs.getJSONObject(i);
                Map<String, Object> data = new HashMap<String, Object>();
                for (Iterator<String> keys = doc.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, doc.get(key));
                }
                result.add(new QueryDocumentSnapshot(data));
            }
            return Tasks.forResult(new QuerySnapshot(result));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
