/*
 * Loads every image and video row from the shared MediaStore in the background and folds them into
 * one summary entry per bucket, with per-type counts, byte totals, and the newest cover path and
 * date for each type. loadInBackground merges the image and video queries and sorts them by
 * bucket, newest first. It then walks the list once, keeping running totals that are flushed onto
 * the previous album at each bucket change and once more after the loop, and finally orders albums
 * newest first. Results are kept in `cached` so a restart can reuse them. A
 * ForceLoadContentObserver on both external content URIs drives reloads and is detached on reset
 * or abandon.
 */
package com.obtelin.photogallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MediaStoreAlbumLoader extends AsyncTaskLoader<List<MediaStoreAlbum>> {

    /**
     * Last list passed to deliverResult. It is kept across stop and start so a restart can
     * redeliver without querying, and only onReset clears it.
     */
    private List<MediaStoreAlbum> cached;

    /**
     * Columns read by query for image rows. Order does not matter because query resolves each
     * column by name.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.ORIENTATION
    };

    /**
     * Video rows have no orientation column, so a constant zero is selected under the image
     * orientation name. queryVideo does not read it and passes 0 itself.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_TAKEN,
            "0 AS " + MediaStore.Images.Media.ORIENTATION,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_MODIFIED
    };

    MediaStoreAlbumLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<MediaStoreAlbum> data) {
        // Stored before the state check, so a result that arrives while stopped is still there for
        // the next onStartLoading.
        cached = data;
        if (!isReset() && isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A change flagged while stopped, or no cache yet, forces a fresh query. Otherwise the
        // cached list is handed back at once without touching the media store.
        if (takeContentChanged() || cached == null) {
            forceLoad();
        } else if (cached != null) {
            deliverResult(cached);
        }
        // Runs on every start, but the observerRegistered flag limits it to one registration.
        registerContentObserver();
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any running query but keeps the cache and the observer, so changes seen
        // while stopped are picked up by takeContentChanged on the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any query, drops the cache so the next start reloads, and detaches the observer
        // so no further change notifications arrive.
        super.onReset();
        onStopLoading();
        cached = null;
        unregisterContentObserver();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterContentObserver();
    }

    @Override
    public List<MediaStoreAlbum> loadInBackground() {
        // The image list is an ArrayList built by query, so video rows can be appended to it
        // directly.
        List<MediaStoreAlbum> dataTmp = queryImages();
        dataTmp.addAll(queryVideos());

        // Sorts by bucket ascending, then date taken descending. Each bucket's rows become
        // contiguous, and its first row is the newest image or video in it. The grouping loop
        // below depends on both properties.
        Collections.sort(dataTmp, new Comparator<MediaStoreAlbum>() {
            @Override
            public int compare(MediaStoreAlbum md1, MediaStoreAlbum md2) {
            Integer val;
            val = Long.valueOf(md1.bucketId).compareTo(md2.bucketId);
            if (val == 0) val = Long.valueOf(md2.dateTaken).compareTo(md1.dateTaken);
            return val;
            }
        });

        // One entry per album. i counts the entries added, so data.get(i - 1) is always the album
        // being accumulated.
        List<MediaStoreAlbum> data = new ArrayList<>();

        int size = dataTmp.size();
        // Bucket of the album currently being accumulated; the counters, totals and cover arrays
        // below all belong to it.
        long prvBucket = 0;
        int i = 0;
        int count = 0;
        int photoCount = 0;
        int vidCount = 0;
        int gifCount = 0;
        long photoTotalSize = 0;
        long vidTotalSize = 0;
        long gifTotalSize = 0;
        String[] coverPath = null;
        long[] coverDate = null;
        long album_size = 0;

        // Example: sorted rows A photo 2 MB, A video 10 MB, A gif 1 MB, B photo 3 MB. Row 0 starts
        // album A with photoCount 1 and album_size 2 MB. Rows 1 and 2 raise count to 3 and
        // album_size to 13 MB. Row 3 flushes A as one photo, one video and one gif totalling 13
        // MB, then starts B. The code after the loop flushes B as one photo of 3 MB.
        for (int j = 0; j < size; j++) {
            MediaStoreAlbum _data = dataTmp.get(j);
            // A bucket change first writes the running totals onto the previous album. The same
            // flush also runs on a first row whose file check failed earlier, and then rewrites
            // identical values.
            if (prvBucket != _data.bucketId) {
                if (i > 0) {
                    // add previous values
                    try {
                        data.get(i - 1).count = count;
                        data.get(i - 1).photoCount = photoCount;
                        data.get(i - 1).vidCount = vidCount;
                        data.get(i - 1).gifCount = gifCount;
                        data.get(i - 1).sizeStr = Utils.readableFileSize(album_size);
                        data.get(i - 1).sizeDetail[FragmentAlbum.FILE_SIZE_PHOTO_POS] = photoTotalSize;
                        data.get(i - 1).sizeDetail[FragmentAlbum.FILE_SIZE_VID_POS] = vidTotalSize;
                        data.get(i - 1).sizeDetail[FragmentAlbum.FILE_SIZE_GIF_POS] = gifTotalSize;
                        data.get(i - 1).sizeDetailStr[FragmentAlbum.FILE_SIZE_PHOTO_POS] = Utils.readableFileSize(photoTotalSize);
                        data.get(i - 1).sizeDetailStr[FragmentAlbum.FILE_SIZE_VID_POS] = Utils.readableFileSize(vidTotalSize);
                        data.get(i - 1).sizeDetailStr[FragmentAlbum.FILE_SIZE_GIF_POS] = Utils.readableFileSize(gifTotalSize);
                        data.get(i - 1).coverPath = coverPath;
                        data.get(i - 1).coverDate = coverDate;
                    } catch (Exception e) {}
                }

                // Only the first row seen for a bucket is checked. If its file is missing or its
                // size is zero, no album is started and prvBucket stays unchanged, so the next row
                // of that bucket faces the same check. Later rows of an accepted bucket are
                // counted without checking.
                File f = new File(_data.path);
                if(f != null && f.exists() && _data.size > 0) {
                    // reset variable
                    count = 1;
                    // New arrays for each album, because the album just flushed keeps a reference
                    // to the previous arrays.
                    coverPath = new String[3];
                    coverDate = new long[3];
                    coverDate[0]=0; coverDate[1]=0; coverDate[2]=0;
                    // media type: 1 = image, 2 = video, 3 = gif
                    switch (_data.mediaType ) {
                        case FragmentMedia.MEDIA_TYPE_PHOTO:
                            photoCount = 1; vidCount = 0; gifCount = 0;
                            photoTotalSize = _data.size; vidTotalSize = 0; gifTotalSize = 0;
                            // Rows arrive newest first, so the first row of each type fills its
                            // cover slot and later rows leave it alone. coverDate slots 0, 1 and 2
                            // follow the same rule.
                            if (coverPath[FragmentAlbum.COVER_PATH_PHOTO_POS] == null) coverPath[FragmentAlbum.COVER_PATH_PHOTO_POS] = _data.path;
                            if (coverDate[0] == 0) coverDate[0] = _data.dateTaken;
                            break;
                        case FragmentMedia.MEDIA_TYPE_VIDEO:
                            vidCount = 1; photoCount = 0; gifCount = 0;
                            vidTotalSize = _data.size; photoTotalSize = 0; gifTotalSize = 0;
                            if (coverPath[FragmentAlbum.COVER_PATH_VID_POS] == null) coverPath[FragmentAlbum.COVER_PATH_VID_POS] = _data.path;
                            if (coverDate[1] == 0) coverDate[1] = _data.dateTaken;
                            break;
                        case FragmentMedia.MEDIA_TYPE_GIF:
                            gifCount = 1; photoCount = 0; vidCount = 0;
                            gifTotalSize = _data.size; photoTotalSize = 0; vidTotalSize = 0;
                            if (coverPath[FragmentAlbum.COVER_PATH_GIF_POS] == null) coverPath[FragmentAlbum.COVER_PATH_GIF_POS] = _data.path;
                            if (coverDate[2] == 0) coverDate[2] = _data.dateTaken;
                            break;
                    }

                    album_size = _data.size;
                    prvBucket = _data.bucketId;
                    
                    // storage location flag: 2 on shared external storage, otherwise 3
                    int external = Utils.isSharedExternalStorage(_data.path) ? FragmentAlbum.STORAGE_INTERNAL : FragmentAlbum.STORAGE_SD;

                    // The album copies the bucket id, uri, date taken, path and name of its newest
                    // accepted row, so the final sort orders albums by their newest item. Its
                    // counts and sizes are filled in only when it is flushed.
                    data.add(new MediaStoreAlbum(_data.bucketId,_data.uri,  _data.dateTaken,
                            _data.path, _data.name, 0, 0, (byte)external,
                            _data.mediaType, _data.mimeType, _data.dateModified, _data.orientation));
                    i++;
                }
            } else {
                // Same bucket: counters and totals grow. A cover slot for this row's type is
                // filled only if no newer row of that type has been seen.
                count++;
                switch (_data.mediaType) {
                    case FragmentMedia.MEDIA_TYPE_PHOTO:
                        photoCount++; photoTotalSize += _data.size;
                        if (coverPath[FragmentAlbum.COVER_PATH_PHOTO_POS] == null) coverPath[FragmentAlbum.COVER_PATH_PHOTO_POS] = _data.path;
                        if (coverDate[0] == 0) coverDate[0] = _data.dateTaken;
                        break;
                    case FragmentMedia.MEDIA_TYPE_VIDEO:
                        vidCount++; vidTotalSize += _data.size;
                        if (coverPath[FragmentAlbum.COVER_PATH_VID_POS] == null) coverPath[FragmentAlbum.COVER_PATH_VID_POS] = _data.path;
                        if (coverDate[1] == 0) coverDate[1] = _data.dateTaken;
                        break;
                    case FragmentMedia.MEDIA_TYPE_GIF:
                        gifCount++; gifTotalSize += _data.size;
                        if (coverPath[FragmentAlbum.COVER_PATH_GIF_POS] == null) coverPath[FragmentAlbum.COVER_PATH_GIF_POS] = _data.path;
                        if (coverDate[2] == 0) coverDate[2] = _data.dateTaken;
                        break;
                }
                album_size += _data.size;
            }

        }
        // The loop flushes only on a bucket change, so the last album is flushed here. With no
        // albums, data.get(-1) throws and the empty catch leaves an empty list.
        try {
            data.get(i - 1).count = count;
            data.get(i - 1).photoCount = photoCount;
            data.get(i - 1).vidCount = vidCount;
            data.get(i - 1).gifCount = gifCount;
            data.get(i - 1).sizeStr = Utils.readableFileSize(album_size);
            data.get(i - 1).sizeDetail[FragmentAlbum.FILE_SIZE_PHOTO_POS] = photoTotalSize;
            data.get(i - 1).sizeDetail[FragmentAlbum.FILE_SIZE_VID_POS] = vidTotalSize;
            data.get(i - 1).sizeDetail[FragmentAlbum.FILE_SIZE_GIF_POS] = gifTotalSize;
            data.get(i - 1).sizeDetailStr[FragmentAlbum.FILE_SIZE_PHOTO_POS] = Utils.readableFileSize(photoTotalSize);
            data.get(i - 1).sizeDetailStr[FragmentAlbum.FILE_SIZE_VID_POS] = Utils.readableFileSize(vidTotalSize);
            data.get(i - 1).sizeDetailStr[FragmentAlbum.FILE_SIZE_GIF_POS] = Utils.readableFileSize(gifTotalSize);
            data.get(i - 1).coverPath = coverPath;
            data.get(i - 1).coverDate = coverDate;
        } catch (Exception e) {}

        // Orders albums newest first, using the date taken copied from each album's newest row.
        Collections.sort(data, new Comparator<MediaStoreAlbum>() {
            @Override
            public int compare(MediaStoreAlbum md1, MediaStoreAlbum md2) {
                Integer val;
                val =Long.valueOf(md2.dateTaken).compareTo(md1.dateTaken);
                return val;
            }
        });

        return data;
    }

    /**
     * The sort order matches the in-memory comparator, but loadInBackground sorts again after
     * merging the video rows.
     */
    private List<MediaStoreAlbum> queryImages() {
        return query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION,
                MediaStore.Images.Media.BUCKET_ID + " ASC," + MediaStore.Images.Media.DATE_TAKEN + " DESC",
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                FragmentMedia.MEDIA_TYPE_PHOTO,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION
        );
    }

    private List<MediaStoreAlbum> queryVideos() {
        return queryVideo(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VIDEO_PROJECTION,
                MediaStore.Video.Media.BUCKET_ID + " ASC," + MediaStore.Video.Media.DATE_TAKEN + " DESC",
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.MIME_TYPE,
                FragmentMedia.MEDIA_TYPE_VIDEO,
                MediaStore.Video.Media.DATE_MODIFIED
        );
    }

    /**
     * Reads every row under one content URI into per-item entries. Rows with mime type image/gif
     * are marked as GIF; all others get the type passed in.
     */
    private List<MediaStoreAlbum> query(Uri contentUri, String[] projection, String sortOrder, String idCol, String bucketidCol,
                                        String dateTakenCol, String dataCol, String bucketNameColumn, String sizeColumn, String mimeTypeCol, int type,
                                        String dateModifiedCol, String orientationCol) {

        List<MediaStoreAlbum> data = new ArrayList<>();
        // No selection is given, so every row under the URI is returned. A null cursor yields an
        // empty list.
        Cursor cursor = getContext().getContentResolver().query(contentUri, projection, null, null, sortOrder);
        if (cursor != null) {
            try {
                int idColNum = cursor.getColumnIndexOrThrow(idCol);
                int idbucketidCol = cursor.getColumnIndexOrThrow(bucketidCol);
                int dataColNum = cursor.getColumnIndexOrThrow(dataCol);
                int dateTakenColNum = cursor.getColumnIndexOrThrow(dateTakenCol);
                int bucketNameColumnNum = cursor.getColumnIndexOrThrow(bucketNameColumn);
                int sizeColumnNum = cursor.getColumnIndexOrThrow(sizeColumn);
                int mimeTypeColNum = cursor.getColumnIndexOrThrow(mimeTypeCol);
                int dateModifiedColNum = cursor.getColumnIndexOrThrow(dateModifiedCol);
                int orientationColNum = cursor.getColumnIndex(orientationCol);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColNum);
                    long bucketid = cursor.getLong(idbucketidCol);
                    String path = cursor.getString(dataColNum);
                    long dateTaken = cursor.getLong(dateTakenColNum);
                    String bucketName = cursor.getString(bucketNameColumnNum);
                    long size = cursor.getLong(sizeColumnNum);
                    String mimeType = cursor.getString(mimeTypeColNum);
                    // MediaStore stores DATE_MODIFIED in seconds; multiplying by 1000 gives
                    // milliseconds, the unit DATE_TAKEN uses.
                    long dateModified = cursor.getLong(dateModifiedColNum) * 1000;
                    int orientation = cursor.getInt(orientationColNum);

                    int mediaType = type;
                    if ("image/gif".equals(mimeType)) mediaType = FragmentMedia.MEDIA_TYPE_GIF;


                    // The item uri is the content URI with the row id appended, so id 42 becomes
                    // the base URI followed by /42.
                    data.add(new MediaStoreAlbum(bucketid, Uri.withAppendedPath(contentUri, Long.toString(id)), dateTaken, path, bucketName,
                            size, 0, (byte)0, mediaType, mimeType, dateModified, orientation));
                }
            } finally {
                // Closed in finally, so an exception from getColumnIndexOrThrow or a read does not
                // leave the cursor open.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Same flow as query, but without an orientation column or GIF check: every row gets the
     * passed type and orientation 0.
     */
    private List<MediaStoreAlbum> queryVideo(Uri contentUri, String[] projection, String sortOrder, String idCol, String bucketidCol,
                                             String dateTakenCol, String dataCol, String bucketNameColumn, String sizeColumn, String mimeTypeCol, int type,
                                             String dateModifiedCol) {

        List<MediaStoreAlbum> data = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(contentUri, projection, null, null, sortOrder);
        if (cursor != null) {
            try {
                int idColNum = cursor.getColumnIndexOrThrow(idCol);
                int idbucketidCol = cursor.getColumnIndexOrThrow(bucketidCol);
                int dataColNum = cursor.getColumnIndexOrThrow(dataCol);
                int dateTakenColNum = cursor.getColumnIndexOrThrow(dateTakenCol);
                int bucketNameColumnNum = cursor.getColumnIndexOrThrow(bucketNameColumn);
                int sizeColumnNum = cursor.getColumnIndexOrThrow(sizeColumn);
                int mimeTypeColNum = cursor.getColumnIndexOrThrow(mimeTypeCol);
                int dateModifiedColNum = cursor.getColumnIndexOrThrow(dateModifiedCol);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColNum);
                    long bucketid = cursor.getLong(idbucketidCol);

                    String path = cursor.getString(dataColNum);
                    long dateTaken = cursor.getLong(dateTakenColNum);
                    String bucketName = cursor.getString(bucketNameColumnNum);
                    long size = cursor.getLong(sizeColumnNum);
                    String mimeType = cursor.getString(mimeTypeColNum);
                    long dateModified = cursor.getLong(dateModifiedColNum) * 1000;

                    int mediaType = type;

                    data.add(new MediaStoreAlbum(bucketid, Uri.withAppendedPath(contentUri, Long.toString(id)), dateTaken, path, bucketName,
                            size, 0, (byte)0, mediaType, mimeType, dateModified, 0));
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Prevents registering the same observer twice across repeated starts.
     */
    private boolean observerRegistered = false;
    /**
     * On a media change this observer calls the loader's onContentChanged. That reloads at once
     * when started, or flags the change for the next onStartLoading.
     */
    private final ForceLoadContentObserver forceLoadContentObserver = new ForceLoadContentObserver();

    private void registerContentObserver() {
        if (!observerRegistered) {
            ContentResolver cr = getContext().getContentResolver();
            // notifyForDescendants is false, so only notifications sent for these exact URIs
            // trigger a reload.
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, forceLoadContentObserver);
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false,  forceLoadContentObserver);
            observerRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if (observerRegistered) {
            // Cleared first, and one unregister call removes the observer from both URIs it was
            // registered on.
            observerRegistered = false;
            getContext().getContentResolver().unregisterContentObserver(forceLoadContentObserver);
        }
    }
}
