package com.obtelin.photogallery;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Shared helpers: sizes, storage, captions, durations, the media scanner and passwords.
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
        // log10 is undefined for 0 and negative sizes, so these are returned as "0 B".
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // For 1536 bytes, log10(1536) / log10(1024) is about 1.06, giving group 1, and 1536 / 1024
        // prints as "1.5 KB".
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
        // When several SD card roots are found, only the first is used.
        return paths.isEmpty() ? "" : paths.get(0);
    }

    /**
     * "1 file", "3 files": the plural is used for counts above one.
     */
    static String getPluralCaption(int count, String word) {
        // Both 0 and 1 take the singular: "0 file", "1 file".
        return count + " " + word + (count > 1 ? "s" : "");
    }

    /**
     * A duration in ms as "mm:ss", or "h:mm:ss" from one hour on.
     */
    static String millisToTimeFormat(long millis) {
        // Whole seconds only: 65999 ms gives "01:05", and 3725000 ms gives "1:02:05".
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

    /**
     * The form a password is stored in: "salt:hash" in Base64, the hash being PBKDF2 of the
     * password with a new random salt.
     */
    static String hashPassword(String password) {
        // 16 bytes of salt take 24 Base64 characters and the 160-bit hash 28, the two lengths
        // isPassword checks for.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + pbkdf2(password, salt);
    }

    /**
     * True when the typed password is the stored one. A password stored before passwords were
     * hashed is compared as it is.
     */
    static boolean isPassword(String typed, String stored) {
        // Anything not in the salted-hash form is treated as a plain stored password and compared
        // as typed.
        if (!stored.matches("[A-Za-z0-9+/=]{24}:[A-Za-z0-9+/=]{28}")) return typed.equals(stored);
        String[] parts = stored.split(":");
        // The salt from the stored value is reused so the same password gives the same hash.
        return pbkdf2(typed, Base64.decode(parts[0], Base64.NO_WRAP)).equals(parts[1]);
    }

    private static String pbkdf2(String password, byte[] salt) {
        try {
            // The iteration count and the 160-bit length must stay as they are, or no stored hash
            // matches again.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 160);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
