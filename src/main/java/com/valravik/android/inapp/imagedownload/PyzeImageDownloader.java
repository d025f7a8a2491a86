/*
 * Fetches a picture from a URL, decodes it and reports to one listener. onDownloadStarted comes
 * first, then either onImageDownloaded with the bitmap or onDownloadFailed. All three callbacks
 * run on the fetching thread, so a listener that touches views must move to the main thread
 * itself.
 */
package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valravik.android.log.PyzeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PyzeImageDownloader {
    public interface Listener {
        /**
         * layout is the value given to download, handed back unchanged in onDownloadStarted and
         * onImageDownloaded.
         */
        void onDownloadStarted(int layout);

        void onImageDownloaded(Bitmap bitmap, int layout);

        void onDownloadFailed(ImageError error);
    }

    public static class ImageError {
    }

    private final Listener listener;

    public PyzeImageDownloader(Listener listener) {
        this.listener = listener;
    }

    // With onCallerThread false, the picture is fetched on a thread of its own.
    public void download(final String url, boolean onCallerThread, final int layout) {
        Runnable fetch = new Runnable() {
            @Override
            public void run() {
                listener.onDownloadStarted(layout);
                Bitmap bitmap = null;
                // A URL with no scheme, such as "no-such-picture.png", throws
                // MalformedURLException, which is an IOException, so it lands in the catch below.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    PyzeLogger.error("Error while downloading " + url, e);
                }
                // decodeStream gives null for data it cannot decode, so undecodable data and I/O
                // errors both end in onDownloadFailed.
                if (bitmap == null) {
                    listener.onDownloadFailed(new ImageError());
                } else {
                    listener.onImageDownloaded(bitmap, layout);
                }
            }
        };
        if (onCallerThread) {
            // true blocks the caller through the whole download and runs the listener on the
            // caller's thread.
            fetch.run();
        } else {
            new Thread(fetch).start();
        }
    }
}
