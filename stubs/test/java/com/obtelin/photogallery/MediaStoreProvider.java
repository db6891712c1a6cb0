/*
 * Stand-in for the device's media store (MediaProvider, authority "media"), which Robolectric lacks.
 * Real SQLite: a files table for every indexed file, and the images and video views over it, which
 * leave out the files of any folder holding an indexed .nomedia (at any level above them).
 * content://media/external/{images/media,video/media,file} take query, insert, update and delete;
 * bucket_id (the lower-cased parent path's hashCode) and bucket_display_name follow _data, and
 * every write notifies the three table URIs. call(SCAN_FILE, path) indexes a file or a folder of
 * the emulated storage, or drops the rows of a path that is gone; ShadowMediaScanner uses it.
 * TestGalleryApplication registers it for every test and the start.
 */
package com.obtelin.photogallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every write goes to the files table, and update and delete first narrow their selection through
 * rowsOf to the rows the URI's own table shows. A write through the images URI therefore never
 * reaches videos or media hidden by a .nomedia. Queries go straight to the named table or view and
 * are registered for change notification on the queried URI.
 */
public class MediaStoreProvider extends ContentProvider {
    static final String SCAN_FILE = "scan_file";
    static final String SCAN_URI = "uri";

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri FILES = MediaStore.Files.getContentUri("external");
    private static final String VISIBLE = " AND NOT EXISTS (SELECT 1 FROM files n WHERE n._display_name='.nomedia'"
            + " AND substr(files._data,1,length(n._data)-8)=substr(n._data,1,length(n._data)-8))";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so its rows last as long as this provider instance,
        // unlike the device's media store, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, media_type INTEGER DEFAULT 0, date_modified INTEGER,"
                + " datetaken INTEGER, orientation INTEGER DEFAULT 0, width INTEGER, height INTEGER,"
                + " duration INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT)");
        db.execSQL("CREATE INDEX files_data ON files(_data)");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type=1" + VISIBLE);
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=3" + VISIBLE);
        return true;
    }

    /**
     * Only the three collection URIs are accepted; an item URI such as images/media/5, which the
     * platform provider serves, throws here for query, update and delete alike.
     */
    private static String table(Uri uri) {
        if (uri.equals(IMAGES)) return "images";
        if (uri.equals(VIDEO)) return "video";
        if (uri.equals(FILES)) return "files";
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String rowsOf(Uri uri, String selection) {
        return "_id IN (SELECT _id FROM " + table(uri) + (selection == null ? "" : " WHERE " + selection) + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike the platform provider, which reports a MIME type for its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = withBucket(new ContentValues(values));
        if (!values.containsKey("media_type")) {
            values.put("media_type", uri.equals(FILES) ? mediaType(values.getAsString("mime_type")) : uri.equals(IMAGES) ? 1 : 3);
        }
        long id = db.insert("files", null, values);
        notifyTables();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("files", withBucket(new ContentValues(values)), rowsOf(uri, selection), selectionArgs);
        if (count > 0) notifyTables();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("files", rowsOf(uri, selection), selectionArgs);
        if (count > 0) notifyTables();
        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!SCAN_FILE.equals(method)) return super.call(method, arg, extras);
        Bundle result = new Bundle();
        result.putParcelable(SCAN_URI, scan(new File(arg)));
        notifyTables();
        return result;
    }

    /**
     * Indexes an existing file (a folder with everything under it) and returns the file's row URI;
     * for a path that is gone, drops its rows and those under it and returns null.
     */
    private Uri scan(File file) {
        String path = file.getAbsolutePath();
        String under = path + File.separator;
        if (!file.exists()) {
            db.delete("files", "_data=? OR substr(_data,1,?)=?", new String[]{path, String.valueOf(under.length()), under});
            return null;
        }
        if (file.isDirectory()) {
            Cursor cursor = db.query("files", new String[]{"_data"}, "substr(_data,1,?)=?",
                    new String[]{String.valueOf(under.length()), under}, null, null, null);
            while (cursor.moveToNext()) {
                if (!new File(cursor.getString(0)).exists()) db.delete("files", "_data=?", new String[]{cursor.getString(0)});
            }
            cursor.close();
            File[] children = file.listFiles();
            if (children != null) for (File child : children) scan(child);
            return null;
        }
        String name = file.getName();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        int mediaType = mediaType(mime);
        long dateTaken = file.lastModified();
        int orientation = 0;
        ContentValues values = new ContentValues();
        if (mediaType == 1) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                values.put("width", bounds.outWidth);
                values.put("height", bounds.outHeight);
                ExifInterface exif = new ExifInterface(path);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                orientation = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : exifOrientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                String exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (exifDate != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateTaken = format.parse(exifDate).getTime();
                }
            } catch (Exception e) {
                // Undecodable bounds or no readable EXIF: orientation 0 and the file's own date.
            }
        }
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mime);
        values.put("media_type", mediaType);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("datetaken", dateTaken);
        values.put("orientation", orientation);
        withBucket(values);

        long id;
        Cursor cursor = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
            db.update("files", values, "_id=?", new String[]{String.valueOf(id)});
        } else {
            id = db.insert("files", null, values);
        }
        cursor.close();
        return ContentUris.withAppendedId(mediaType == 1 ? IMAGES : mediaType == 3 ? VIDEO : FILES, id);
    }

    /** MediaStore.Files media types: 1 image, 3 video, 0 anything else. */
    private static int mediaType(String mime) {
        if (mime == null) return 0;
        return mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 3 : 0;
    }

    /** As the platform's provider: the bucket follows the folder of a new _data. */
    private static ContentValues withBucket(ContentValues values) {
        String path = values.getAsString("_data");
        if (path != null) {
            File parent = new File(path).getParentFile();
            values.put("bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
            values.put("bucket_display_name", parent.getName());
        }
        return values;
    }

    private void notifyTables() {
        getContext().getContentResolver().notifyChange(IMAGES, null);
        getContext().getContentResolver().notifyChange(VIDEO, null);
        getContext().getContentResolver().notifyChange(FILES, null);
    }
}
