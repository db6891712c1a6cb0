/*
 * Builds, in the background, the newest-first list of one album, one hidden folder or the
 * favourites, and publishes the photo, video and GIF counts in a static array. Each query runs
 * through query, which turns cursor rows into MediaStoreData and skips rows that are neither image
 * nor video. The loader keeps the last list in cached. A start reuses that list unless the content
 * observer, a favourites change or a missing cache calls for a new load. The observer is
 * registered on every start behind a flag and removed on reset or abandon.
 */
package com.obtelin.photogallery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Loader for the media of one album (its bucket id), of a hidden folder
 * (FragmentMedia.BUCKET_HIDDEN_ALBUM and the folder's path) or of the favourites
 * (BUCKET_FAVOURITES), newest first; results are cached and reloaded on media store changes.
 */
class MediaStoreDataLoader extends AsyncTaskLoader<List<MediaStoreData>> {

    /**
     * The bucket value MainActivity passes for the favourites (section 7).
     */
    static final long BUCKET_FAVOURITES = -7;
    /**
     * Photo, video and gif counts of the last result.
     */
    static int[] mediaCount = {0, 0, 0};

    /**
     * Images only carry ORIENTATION, so query reads it with getColumnIndex and falls back to 0 for
     * the other tables.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.ORIENTATION
    };

    /**
     * DURATION is here and in FILE_PROJECTION only; query formats it just for rows it classes as
     * video.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION
    };

    // No DATE_TAKEN: as in HiddenAlbumLoader, hidden files are dated by DATE_MODIFIED.
    private static final String[] FILE_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Video.Media.DURATION
    };

    /**
     * Either a real bucket id, FragmentMedia.BUCKET_HIDDEN_ALBUM or BUCKET_FAVOURITES; it selects
     * the branch in loadInBackground.
     */
    private final long bucketId;
    /**
     * Read only in the hidden album branch, where it is the folder whose files are listed.
     */
    private final String parentPath;
    /**
     * The last list handed to deliverResult. It is kept while the loader is stopped and set to
     * null on reset.
     */
    private List<MediaStoreData> cached;

    MediaStoreDataLoader(Context context, long bucketId, String parentPath) {
        super(context);
        this.bucketId = bucketId;
        this.parentPath = parentPath;
    }

    /**
     * The list is cached even when it is not passed on, so the next onStartLoading can deliver it
     * without querying again.
     */
    @Override
    public void deliverResult(List<MediaStoreData> data) {
        cached = data;
        if (!isReset() && isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // The viewer sets favChanged when it adds or removes a favourite, so the favourites list
        // reloads when it shows again.
        boolean favouritesChanged = bucketId == BUCKET_FAVOURITES && FragmentMediaPlacement.favChanged;
        if (favouritesChanged) FragmentMediaPlacement.favChanged = false;
        // takeContentChanged returns, and clears, a change flagged by the observer while the
        // loader was stopped.
        if (takeContentChanged() || cached == null || favouritesChanged) {
            forceLoad();
        } else {
            deliverResult(cached);
        }
        // Called on every start; the observerRegistered flag stops a second registration.
        registerContentObserver();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load and drops the cache, so the next start queries from scratch.
        super.onReset();
        onStopLoading();
        cached = null;
        unregisterContentObserver();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        // Unregisters without clearing the cache.
        unregisterContentObserver();
    }

    /**
     * Queries each table the mode needs, merges the rows, sorts them newest first and counts them
     * by type. The counts are stored in mediaCount before the list is returned.
     */
    @Override
    public List<MediaStoreData> loadInBackground() {
        List<MediaStoreData> data = new ArrayList<>();
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // LIKE with parentPath plus separator and "%". For a folder "/x/Secret" the pattern
        // "/x/Secret/%" matches "/x/Secret/a.jpg" and "/x/Secret/sub/b.jpg" but not
        // "/x/Secret2/c.jpg".
        if (bucketId == FragmentMedia.BUCKET_HIDDEN_ALBUM) {
            // .nomedia keeps the files out of the image and video tables, so they are read from
            // the files table. Files in subfolders are included, as in HiddenAlbumLoader, so the
            // counts match.
            data.addAll(query(MediaStore.Files.getContentUri("external"), FILE_PROJECTION,
                    MediaStore.Files.FileColumns.DATA + " LIKE ?", new String[]{parentPath + File.separator + "%"}));
        } else if (bucketId == BUCKET_FAVOURITES) {
            // The sets hold row ids: images (photos and gifs) and videos apart.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // getStringSet returns null when no favourite was ever stored; queryIds then returns
            // an empty list without querying.
            data.addAll(queryIds(imageUri, IMAGE_PROJECTION, pref.getStringSet("PREF_FAVOURITES", null)));
            data.addAll(queryIds(videoUri, VIDEO_PROJECTION, pref.getStringSet("PREF_FAVOURITES_VID", null)));
        } else {
            // One argument array serves both queries, since images and videos share the bucket id.
            String[] bucket = new String[]{String.valueOf(bucketId)};
            data.addAll(query(imageUri, IMAGE_PROJECTION, MediaStore.Images.Media.BUCKET_ID + "=?", bucket));
            data.addAll(query(videoUri, VIDEO_PROJECTION, MediaStore.Video.Media.BUCKET_ID + "=?", bucket));
        }

        // Sorting in memory is needed because the rows come from two separate queries. Comparing
        // md2 to md1 puts the larger dateTaken first: 2000 sorts before 1000.
        Collections.sort(data, new Comparator<MediaStoreData>() {
            @Override
            public int compare(MediaStoreData md1, MediaStoreData md2) {
                return Long.valueOf(md2.dateTaken).compareTo(md1.dateTaken);
            }
        });

        // 1 = photo, 2 = video, 3 = gif
        int[] count = {0, 0, 0};
        for (MediaStoreData _data : data) {
            // mediatype 1, 2 or 3 maps to slot 0, 1 or 2; query gives every row one of those three
            // types.
            count[_data.mediatype - 1]++;
        }
        // A new array replaces the old one, so a reader holding the previous array keeps
        // consistent counts.
        mediaCount = count;
        return data;
    }

    /**
     * Returns the rows whose _ID is one of the ids, with one "?" per id. Three ids give "_id IN
     * (?,?,?)" with the three ids as arguments. An empty set returns early, which avoids an empty
     * IN list.
     */
    private List<MediaStoreData> queryIds(Uri contentUri, String[] projection, Set<String> ids) {
        if (ids == null || ids.isEmpty()) return new ArrayList<>();
        String where = MediaStore.MediaColumns._ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return query(contentUri, projection, where, ids.toArray(new String[ids.size()]));
    }

    private List<MediaStoreData> query(Uri contentUri, String[] projection, String selection, String[] selectionArgs) {
        List<MediaStoreData> data = new ArrayList<>();
        // No sort order is asked for, since loadInBackground sorts the merged list itself.
        Cursor cursor = getContext().getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // These six columns are in all three projections, so a missing one throws.
                int idColNum = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                int dataColNum = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                int dateModifiedColNum = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
                int mimeTypeColNum = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                int displayNameColNum = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                int sizeColNum = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                // Each of these is in some projections only.
                int dateTakenColNum = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int orientationColNum = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                int durationColNum = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(mimeTypeColNum);
                    if (mimeType == null) continue;
                    int mediaType;
                    // image/gif is tested first because it also starts with "image/" and would
                    // otherwise count as a photo.
                    if (mimeType.equals("image/gif")) {
                        mediaType = FragmentMedia.MEDIA_TYPE_GIF;
                    } else if (mimeType.startsWith("video/")) {
                        mediaType = FragmentMedia.MEDIA_TYPE_VIDEO;
                    } else if (mimeType.startsWith("image/")) {
                        mediaType = FragmentMedia.MEDIA_TYPE_PHOTO;
                    } else {
                        // Rows of any other mime type, such as text files in a hidden folder, are
                        // left out of the list and the counts.
                        continue;
                    }
                    long id = cursor.getLong(idColNum);
                    // DATE_MODIFIED is stored in seconds, DATE_TAKEN in milliseconds.
                    long dateModified = cursor.getLong(dateModifiedColNum) * 1000;
                    // getColumnIndex returns -1 for a column outside the projection. Files rows
                    // have no DATE_TAKEN, so their date is the converted DATE_MODIFIED.
                    long dateTaken = dateTakenColNum == -1 ? dateModified : cursor.getLong(dateTakenColNum);
                    int orientation = orientationColNum == -1 ? 0 : cursor.getInt(orientationColNum);
                    String vidLength = mediaType == FragmentMedia.MEDIA_TYPE_VIDEO && durationColNum != -1
                            ? Utils.millisToTimeFormat(cursor.getLong(durationColNum)) : "";

                    // The item's uri is its table's uri with the row id appended. For files rows
                    // that is the files table uri.
                    data.add(new MediaStoreData(id, Uri.withAppendedPath(contentUri, Long.toString(id)), mimeType,
                            dateTaken, dateModified, orientation, cursor.getString(dataColNum), mediaType,
                            cursor.getString(displayNameColNum), cursor.getLong(sizeColNum), 0, vidLength));
                }
            } finally {
                // Closes the cursor even when a column lookup throws.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Guards registerContentObserver and unregisterContentObserver so each runs its calls at most
     * once until the other runs.
     */
    private boolean observerRegistered = false;
    /**
     * One observer instance watches both tables, so one unregister call removes both registrations.
     */
    private final ForceLoadContentObserver forceLoadContentObserver = new ForceLoadContentObserver();

    private void registerContentObserver() {
        if (!observerRegistered) {
            ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, forceLoadContentObserver);
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, forceLoadContentObserver);
            observerRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if (observerRegistered) {
            // The flag is cleared first. unregisterContentObserver takes the observer, not a uri,
            // so it drops both the image and the video registrations.
            observerRegistered = false;
            getContext().getContentResolver().unregisterContentObserver(forceLoadContentObserver);
        }
    }
}
