/*
 * Small helpers used by the loaders and the promotion flow: an installed-package check, bitmap
 * decoding from a file, opening a store page, and a background download that reports back on the
 * UI thread.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

class Utils {

    interface DownloadListener {
        void onDownloaded(IOException error);
    }

    /**
     * Returns true when the package manager knows packageName; NameNotFoundException is how an
     * absent package shows up.
     */
    static boolean isAppInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static Bitmap getBitmap(String path) {
        // BitmapFactory.decodeFile returns null when the file is missing or isn't a decodable
        // image.
        return BitmapFactory.decodeFile(path);
    }

    static void openStore(Activity activity, String packageName) {
        // The market URI is handled by whatever app claims it; startActivity throws
        // ActivityNotFoundException if none does.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));
    }

    /**
     * Downloads url into out off the UI thread, closes out, then tells the listener on the UI
     * thread.
     */
    static void download(final Activity activity, final String url, final OutputStream out,
                         final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                // Resources open in order and close in reverse, so out is bound first and is
                // closed even when openStream or a read fails; callers always get a closed stream.
                try (OutputStream target = out; InputStream in = new URL(url).openStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        target.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    error = e;
                }
                // A final copy is needed so the inner Runnable can capture the result.
                final IOException result = error;
                // Posting to the UI thread lets listeners touch views and Activity state directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloaded(result);
                    }
                });
            }
        }).start();
    }
}
