// A small replacement for FirebaseUI storage's FirebaseImageLoader (Glide 3): opens the file the
// Storage replacement keeps for a StorageReference.
package com.firebase.ui.storage.images;

import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(StorageReference model, int width, int height) {
        return new FirebaseStorageFetcher(model);
    }

    private static class FirebaseStorageFetcher implements DataFetcher<InputStream> {

        private final StorageReference ref;
        private InputStream stream;

        FirebaseStorageFetcher(StorageReference ref) {
            this.ref = ref;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            // Reads a local file at the path of the download URL, whereas the real fetcher streams
            // the object from Cloud Storage.
            Uri uri = Tasks.await(ref.getDownloadUrl());
            stream = new FileInputStream(uri.getPath());
            return stream;
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public String getId() {
            return ref.getPath();
        }

        @Override
        public void cancel() {
        }
    }
}
