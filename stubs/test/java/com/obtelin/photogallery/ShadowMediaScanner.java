/*
 * Stand-in for the device's media scanner (MediaScannerConnection.scanFile), installed as a
 * Robolectric shadow in src/test/resources/robolectric.properties. Robolectric's own shadow only
 * records the paths and never calls back. This one, like the scanner service, works after the call
 * returns (on the main looper): each path is indexed in the media store stand-in, or its rows are
 * dropped when the file is gone (a scanned .nomedia hides or shows its folder's media), and
 * onScanCompleted(path, uri) follows once per array element, duplicates included.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    /**
     * mimeTypes is ignored here, and callbacks come on the main looper rather than a binder
     * thread.
     */
    @Implementation
    protected static void scanFile(final Context context, final String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    Bundle result = context.getContentResolver().call(MediaStore.Files.getContentUri("external"),
                            MediaStoreProvider.SCAN_FILE, path, null);
                    Uri uri = result == null ? null : (Uri) result.getParcelable(MediaStoreProvider.SCAN_URI);
                    if (callback != null) callback.onScanCompleted(path, uri);
                }
            }
        });
    }
}
