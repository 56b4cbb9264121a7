// A small replacement for Firebase Storage (com.google.firebase.storage.FirebaseStorage): files are
// kept on local disk under the folder named by the system property lyricslibrary.storage.dir
// (default: <java.io.tmpdir>/lyricslibrary-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The local file that holds the object at this path (read at each call). */
    File fileOf(String path) {
        String dir = System.getProperty("lyricslibrary.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "lyricslibrary-storage").getPath());
        return new File(dir, path);
    }
}
