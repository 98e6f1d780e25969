/*
 * Saves the image at a URL into a new temp file in the activity's cache directory, then reports
 * the file's path, or error code 1, to the listener. Creating the file and its stream happens
 * before any thread starts, so that failure is reported before load returns. The download itself
 * runs on Utils.download's worker thread, and its result arrives on the UI thread.
 */
package com.veldanix.promotion;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads an image off the UI thread into a file in the app's cache folder.
 */
class PhotoLoader {

    interface Listener {
        void onPhotoLoaded(String photoUrl, String path);

        /**
         * @param error 1: the image can't be downloaded or saved.
         */
        void onPhotoFailedToLoad(String photoUrl, int error);
    }

    private final Activity activity;
    private final String photoUrl;
    private final Listener listener;

    PhotoLoader(Activity activity, String photoUrl, Listener listener) {
        this.activity = activity;
        this.photoUrl = photoUrl;
        this.listener = listener;
    }

    void load() {
        final File file;
        FileOutputStream out;
        try {
            file = File.createTempFile("promotion", ".img", activity.getCacheDir());
            out = new FileOutputStream(file);
        } catch (IOException e) {
            listener.onPhotoFailedToLoad(photoUrl, 1);
            return;
        }
        Utils.download(activity, photoUrl, out, new Utils.DownloadListener() {
            @Override
            public void onDownloaded(IOException error) {
                if (error == null) {
                    listener.onPhotoLoaded(photoUrl, file.getPath());
                } else {
                    // A partly written file is removed so a failed load leaves nothing behind; on
                    // success the file stays for the listener to use.
                    file.delete();
                    listener.onPhotoFailedToLoad(photoUrl, 1);
                }
            }
        });
    }
}
