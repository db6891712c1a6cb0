package com.obtelin.photogallery;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: sizes, storage, captions, durations and the media scanner.
 */
public class Utils {
    /**
     * Set by BillingManager once a verified premium purchase is found.
     */
    static boolean isPremium = false;

    /**
     * Size in base 1024 with one decimal at most, e.g. "2 MB" or "1.5 KB".
     */
    static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * True when the path lies on the primary shared storage, where plain File calls can write.
     */
    static boolean isSharedExternalStorage(String path) {
        return path != null && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Root of the removable SD card, or "" when there is none.
     */
    static String getSDCardExternalStoragePath(Context context) {
        List<String> paths = FileUtils.getExtSdCardPaths(context);
        return paths.isEmpty() ? "" : paths.get(0);
    }

    /**
     * "1 file", "3 files": the plural is used for counts above one.
     */
    static String getPluralCaption(int count, String word) {
        return count + " " + word + (count > 1 ? "s" : "");
    }

    /**
     * A duration in ms as "mm:ss", or "h:mm:ss" from one hour on.
     */
    static String millisToTimeFormat(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Asks the media scanner to index or drop the paths; safe to call off the main thread.
     */
    static void scanFile(Context context, String[] paths) {
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
