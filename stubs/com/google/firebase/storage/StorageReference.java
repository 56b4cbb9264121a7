// A small replacement for Firebase Storage's StorageReference: a path in the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }

    /** Copies the file into the local storage folder; listeners run on the main looper. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File target = storage.fileOf(path);
        try (InputStream in = new FileInputStream(uri.getPath())) {
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            source.setResult(new UploadTask.TaskSnapshot(this));
        } catch (Exception e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** A file:// Uri of the stored file, or a failure when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        File file = storage.fileOf(path);
        if (!file.isFile()) {
            return Tasks.forException(new Exception("Object does not exist at location."));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
