/*
 * Reads, rewrites and deletes rows of the MediaStore external image and video tables through the
 * ContentResolver. The query methods collect the DATA path of every row in one bucket. The update
 * methods turn their input into ContentProviderOperation updates matched on an exact DATA value
 * and send them in one applyBatch call under MediaStore.AUTHORITY. The bucket-rename methods read
 * the current paths first and then build one update per path, so the rows must still hold their
 * old paths when they run. Update methods return true only when applyBatch returns without a
 * RemoteException or OperationApplicationException, which are printed and swallowed; delete
 * methods return the removed row count.
 */
package com.obtelin.photogallery;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for dealing with the {@link MediaStore}.
 */
class MediaStoreUtil {
    /**
     * Name of the marker file that, placed in a folder, tells the Android media scanner to leave
     * that folder's media out of the MediaStore.
     */
    static final String FILE_TYPE_NO_MEDIA = ".nomedia";

    /**
     * Returns the DATA path of each image row whose bucket_id equals bucketId. No sort order is
     * passed, so the provider's default order is used; a bucket with no images gives an empty
     * list.
     */
    public static List<String> queryPhotoPath(Context context, long bucketId) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        List<String> list_path = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        // The selection uses a ? placeholder, so the bucket id is bound as an argument instead of
        // being pasted into the SQL text.
        Cursor cursor = cr.query(uri, new String[]{
                MediaStore.Images.Media.DATA,
        }, "bucket_id=?", new String[]{
                String.valueOf(bucketId)
        }, null);


        try {
            // moveToNext returns false at once for an empty result, so the loop body never runs
            // and the list stays empty.
            while (cursor.moveToNext()) {

                // The index is looked up on every row. getColumnIndexOrThrow throws
                // IllegalArgumentException if DATA is missing from the projection, and the finally
                // block still closes the cursor.
                int dataColumnNum = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                String path = cursor.getString(dataColumnNum);

                list_path.add(path);
            }
        } finally {
            // End the iteration
            cursor.close();
        }
        return list_path;
    }

    /**
     * Same as queryPhotoPath but against the video table, so a bucket holding both kinds needs
     * both calls to list all its files.
     */
    public static List<String> queryVideoPath(Context context, long bucketId) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        List<String> list_path = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, new String[]{
                MediaStore.Video.Media.DATA,
        }, "bucket_id=?", new String[]{
                String.valueOf(bucketId)
        }, null);


        try {
            while (cursor.moveToNext()) {

                int dataColumnNum = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

                String path = cursor.getString(dataColumnNum);

                list_path.add(path);
            }
        } finally {
            // End the iteration
            cursor.close();
        }
        return list_path;
    }

    /**
     * Renames a whole image bucket: every row of bucketId gets its DATA prefix moved from orgDir
     * to newDir and its bucket display name set to newName, all in one batch.
     */
    public static boolean updatePhotoBucketMediaStore(Context context, String orgDir, String newDir, long bucketId, String newName) {
        boolean result = false;
        // Paths are read before any update is built, because each operation selects its row by the
        // old DATA value.
        List<String> curPhotoPath = queryPhotoPath(context, bucketId);
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Images.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (String sPath : curPhotoPath) {
            // Only the leading orgDir is swapped: with orgDir "/a" and newDir "/b", the path
            // "/a/a.jpg" becomes "/b/a.jpg".
            String pathToUpdate = sPath.startsWith(orgDir) ? newDir + sPath.substring(orgDir.length()) : sPath;
            // withYieldAllowed lets the provider yield its transaction after this operation, so a
            // large bucket does not hold the database for the whole batch.
            ops.add(ContentProviderOperation.newUpdate(uri)
                    .withSelection(filter, new String[]{sPath})
                    .withValue(MediaStore.Images.Media.DATA, pathToUpdate)
                    .withValue(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, newName)
                    .withYieldAllowed(true)
                    .build());
        }
        try {
            // result becomes true only if this call returns; any failure leaves it false after the
            // stack trace is printed.
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Sets DATE_TAKEN on image rows, with each map key a DATA path and each value the date to
     * store; e.g. {"/x/a.jpg"=1000} sets DATE_TAKEN 1000 on the row whose DATA is "/x/a.jpg". Map
     * order does not matter, because every key targets a different path.
     */
    public static boolean updatePhotoDateTakenMediaStoreBatch(Context context, HashMap<String, Long> copiedPath) {
        boolean result = false;

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String filter = MediaStore.Images.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (Map.Entry<String, Long> entry : copiedPath.entrySet()) {

            String path = entry.getKey();
            // Unboxing to long means a null value throws NullPointerException here, before any
            // operation is applied.
            long dateTakenToUpdate = entry.getValue();
            ops.add(ContentProviderOperation.newUpdate(uri)
                    .withSelection(filter, new String[]{path})
                    .withValue(MediaStore.Images.Media.DATE_TAKEN, dateTakenToUpdate)
                    .withYieldAllowed(true)
                    .build());

        }

        try {
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Pairs copiedPath and dateTaken by index. With three paths and two dates, only the first two
     * paths are updated; extra dates are ignored because the loop runs over copiedPath.
     */
    public static boolean updatePhotoDateTakenMediaStoreBatch(Context context, List<String> copiedPath, List<Long> dateTaken) {
        boolean result = false;
        int datetakenSize = dateTaken.size();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String filter = MediaStore.Images.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (int i = 0; i < copiedPath.size(); i++) {

            // Without this guard, a shorter dateTaken list would make dateTaken.get(i) throw
            // IndexOutOfBoundsException.
            if (i < datetakenSize) {
                long dateTakenToUpdate = dateTaken.get(i);
                String path = copiedPath.get(i);
                ops.add(ContentProviderOperation.newUpdate(uri)
                        .withSelection(filter, new String[]{path})
                        .withValue(MediaStore.Images.Media.DATE_TAKEN, dateTakenToUpdate)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        try {
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single-row form that sets DATE_TAKEN on the image row whose DATA equals copiedPath. It still
     * goes through applyBatch, so failures are reported the same way as in the batch methods.
     */
    public static boolean updatePhotoDateTakenMediaStore(Context context, String copiedPath, Long dateTaken) {
        boolean result = false;

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String filter = MediaStore.Images.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();


        ops.add(ContentProviderOperation.newUpdate(uri)
                .withSelection(filter, new String[]{copiedPath})
                .withValue(MediaStore.Images.Media.DATE_TAKEN, dateTaken)
                .withYieldAllowed(true)
                .build());


        try {
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Video counterpart of the index-paired image batch, with the same rule that trailing paths
     * without a date are skipped.
     */
    public static boolean updateVideoDateTakenMediaStoreBatch(Context context, List<String> copiedPath, List<Long> dateTaken) {
        boolean result = false;
        int datetakenSize = dateTaken.size();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String filter = MediaStore.Video.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (int i = 0; i < copiedPath.size(); i++) {
            if (i < datetakenSize) {
                long dateTakenToUpdate = dateTaken.get(i);
                String path = copiedPath.get(i);
                ops.add(ContentProviderOperation.newUpdate(uri)
                        .withSelection(filter, new String[]{path})
                        .withValue(MediaStore.Video.Media.DATE_TAKEN, dateTakenToUpdate)
                        .withYieldAllowed(true)
                        .build());
            }
        }

        try {
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Video counterpart of updatePhotoDateTakenMediaStore; it matches the row on the video table's
     * DATA column.
     */
    public static boolean updateVideoDateTakenMediaStore(Context context, String copiedPath, Long dateTaken) {
        boolean result = false;

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String filter = MediaStore.Video.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();


        ops.add(ContentProviderOperation.newUpdate(uri)
                .withSelection(filter, new String[]{copiedPath})
                .withValue(MediaStore.Video.Media.DATE_TAKEN, dateTaken)
                .withYieldAllowed(true)
                .build());


        try {
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes every image row in bucketId and returns the number of rows the provider reports as
     * removed, 0 when the bucket has none.
     */
    public static int deletePhotoBucketMediaStore(Context context, long bucketId) {

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Images.Media.BUCKET_ID + " =?";
        return context.getContentResolver().delete(uri, filter, new String[]{String.valueOf(bucketId)});

    }

    /**
     * Video counterpart; an album holding both images and videos needs both delete calls to clear
     * all its rows.
     */
    public static int deleteVideoBucketMediaStore(Context context, long bucketId) {

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Video.Media.BUCKET_ID + " =?";
        return context.getContentResolver().delete(uri, filter, new String[]{String.valueOf(bucketId)});

    }

    /**
     * Moves or renames one image entry: the row whose DATA equals orgPath gets newPath as DATA and
     * newName as DISPLAY_NAME, e.g. "/x/a.jpg" to "/x/b.jpg" with name "b.jpg". newName is taken
     * as given, not derived from newPath.
     */
    public static boolean updatePhotoMediaStore(Context context, String orgPath, String newPath, String newName) {
        boolean result = false;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Images.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ops.add(ContentProviderOperation.newUpdate(uri)
                .withSelection(filter, new String[]{orgPath})
                .withValue(MediaStore.Images.Media.DATA, newPath)
                .withValue(MediaStore.Images.Media.DISPLAY_NAME, newName)
                .withYieldAllowed(true)
                .build());

        try {
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Video version of updatePhotoBucketMediaStore. Paths are read first, then rewritten with the
     * same leading-folder rule.
     */
    public static boolean updateVideoBucketMediaStore(Context context, String orgDir, String newDir, long bucketId, String newName) {
        boolean result = false;
        // Only video rows are read here, so images in the same bucket keep their old paths unless
        // updatePhotoBucketMediaStore is also called.
        List<String> curVideoPath = queryVideoPath(context, bucketId);

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Video.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (String sPath : curVideoPath) {
            String pathToUpdate = sPath.startsWith(orgDir) ? newDir + sPath.substring(orgDir.length()) : sPath;
            ops.add(ContentProviderOperation.newUpdate(uri)
                    .withSelection(filter, new String[]{sPath})
                    .withValue(MediaStore.Video.Media.DATA, pathToUpdate)
                    .withValue(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, newName)

                    .withYieldAllowed(true)
                    .build());

        }
        try {
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Video counterpart of updatePhotoMediaStore; it sets DATA and DISPLAY_NAME on the one row
     * whose DATA equals orgPath.
     */
    public static boolean updateVideoMediaStore(Context context, String orgPath, String newPath, String newName) {
        boolean result = false;

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Video.Media.DATA + "=?";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();


        ops.add(ContentProviderOperation.newUpdate(uri)
                .withSelection(filter, new String[]{orgPath})
                .withValue(MediaStore.Video.Media.DATA, newPath)
                .withValue(MediaStore.Video.Media.DISPLAY_NAME, newName)
                .withYieldAllowed(true)
                .build());


        try {
            context.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
            result = true;

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return result;
    }
}
