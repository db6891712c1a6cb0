/*
 * Loads, in the background, album summaries for every folder that holds a .nomedia file, using the
 * MediaStore files table. loadInBackground first finds each .nomedia entry and turns its parent
 * directory into a stub. It then queries each of those directories for every file under its path,
 * keeps the images, videos and gifs by MIME type, and folds them into one album with counts,
 * per-type sizes and per-type covers. Albums are sorted by dateTaken, newest first. The last
 * result is cached and delivered again on restart, and one content observer on the image and video
 * tables forces a reload when they change. That observer is registered on start and removed on
 * reset or abandon.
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

class HiddenAlbumLoader extends AsyncTaskLoader<List<MediaStoreAlbum>> {
    private static final String TAG = "FrgMediaStoreAlbum";

    /**
     * Files table on the external volume. It is used both for the queries and for building each
     * item's URI by appending its row id.
     */
    Uri contentUri = MediaStore.Files.getContentUri("external");

    /**
     * Last result. Null means the next start must query again.
     */
    private List<MediaStoreAlbum> cached;
    /**
     * Guards against registering the one shared observer twice, since onStartLoading runs on every
     * start.
     */
    private boolean observerRegistered = false;
    private final ForceLoadContentObserver forceLoadContentObserver = new ForceLoadContentObserver();

    HiddenAlbumLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<MediaStoreAlbum> data) {
        // The data is cached even when it is not delivered, so a later start can hand it over
        // without querying again.
        cached = data;
        // Results are passed on only while the loader is started and not reset.
        if (!isReset() && isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // takeContentChanged is true when the observer fired while the loader was stopped. That
        // case, or an empty cache, runs loadInBackground again.
        if (takeContentChanged() || cached == null) {
            forceLoad();
        } else {
            if (cached != null) deliverResult(cached);
        }

        // Registration is idempotent because of observerRegistered, so calling it on every start
        // is harmless.
        registerContentObserver();
    }

    @Override
    protected void onStopLoading() {
        // Only work in progress is cancelled. The cache survives, so a restart can deliver it
        // again.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Reset clears the cache, so the next start always runs a new query.
        cached = null;
        unregisterContentObserver();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        // Abandon drops the observer but leaves the cache untouched.
        unregisterContentObserver();
    }

    @Override
    public List<MediaStoreAlbum> loadInBackground() {
        // Runs in two phases: one query lists the hidden folders, then one extra query runs for
        // each folder.
        List<MediaStoreAlbum> dataTmp = queryHiddenFolder();
        List<MediaStoreAlbum> data = new ArrayList<MediaStoreAlbum>();
        int size = dataTmp.size();

        for (int j = 0; j < size; j++) {
            MediaStoreAlbum _data = dataTmp.get(j);
            MediaStoreAlbum album = queryHiddenFilesInfo(_data.parentPath,_data.name);
            // A folder yields null when it holds no usable image, video or gif, and it is then
            // left out of the list.
            if (album != null) data.add(album);
        }

        Collections.sort(data, new Comparator<MediaStoreAlbum>() {
            @Override
            public int compare(MediaStoreAlbum mediaStoreData, MediaStoreAlbum mediaStoreData2) {
                // The operands are reversed, so a larger dateTaken sorts first. For example, 2000
                // comes before 1000.
                return Long.valueOf(mediaStoreData2.dateTaken).compareTo(mediaStoreData.dateTaken);
            }
        });

        return data;
    }

    private void registerContentObserver() {
        if (!observerRegistered) {
            ContentResolver cr = getContext().getContentResolver();
            // The same observer instance watches both tables, so a change in either one triggers
            // onChange and a forced reload.
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, forceLoadContentObserver);
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, forceLoadContentObserver);
            observerRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if (observerRegistered) {
            observerRegistered = false;
            getContext().getContentResolver().unregisterContentObserver(forceLoadContentObserver);
        }
    }

    // Find all hidden folders with .nomedia in the external storage
    private ArrayList<MediaStoreAlbum> queryHiddenFolder() {
        ArrayList<MediaStoreAlbum> data = new ArrayList<MediaStoreAlbum>();
        // Matches rows whose display name is exactly .nomedia, giving one row per marker file.
        String where = MediaStore.Files.FileColumns.DISPLAY_NAME + "=?";
        String[] params = new String[]{".nomedia"};
        String[] FILE_PROJECTION = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA, // file path
                MediaStore.Files.FileColumns.DATE_MODIFIED,
        };

        Cursor cursor = getContext().getContentResolver().query(contentUri, FILE_PROJECTION, where, params, null);
        // A null cursor or an empty cursor both give an empty list, and the loader then delivers
        // no albums.
        if (cursor == null)
            return data;
        if (cursor.getCount() == 0) {
            cursor.close();
            return data;
        }

        try {
            int idColNum = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int dataColNum = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            int dateModifiedColNum = cursor.getColumnIndexOrThrow((MediaStore.Files.FileColumns.DATE_MODIFIED));

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColNum);
                String path = cursor.getString(dataColNum);
                // MediaStore stores this in seconds, so it is multiplied by 1000 to get
                // milliseconds.
                long date_modified = cursor.getLong(dateModifiedColNum) * 1000L;
                if(path == null)
                    continue;
                // The marker's parent directory is the album. For example, /sdcard/Secret/.nomedia
                // gives the name Secret and the parentPath /sdcard/Secret.
                File file = new File(path).getParentFile();
                if (file == null) continue;
                // In this stub only the URI, the name and parentPath carry data. The remaining
                // fields are zero or empty until queryHiddenFilesInfo builds the real album.
                MediaStoreAlbum _data = new MediaStoreAlbum(0,
                        Uri.withAppendedPath(contentUri, Long.toString(id)), 0, "",
                        file.getName(),0, 0, (byte)0, 0,"",0, 0);
                _data.parentPath = file.getAbsolutePath();
                data.add(_data);
            }
        } finally {
            cursor.close();
        }

        return data;
    }

    private MediaStoreAlbum queryHiddenFilesInfo(String parentPath,String albumName) {
        ArrayList<MediaStoreAlbum> dataTmp = new ArrayList<>();
        String where = MediaStore.Files.FileColumns.DATA + " LIKE ?";
        // The LIKE pattern is the directory plus a separator and %. /sdcard/Secret/% matches
        // /sdcard/Secret/a.jpg and also /sdcard/Secret/sub/b.mp4, because % spans slashes.
        String[] params = new String[]{parentPath + File.separator + "%"};
        String[] FILE_PROJECTION = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
        };

        Cursor cursor = getContext().getContentResolver().query(contentUri, FILE_PROJECTION, where, params, null);
        if (cursor == null)
            return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        try {
            int idColNum = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int dataColNum = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            int sizeColumnNum = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int mimeTypeColNum = cursor.getColumnIndexOrThrow((MediaStore.Files.FileColumns.MIME_TYPE));
            int dateModifiedColNum = cursor.getColumnIndexOrThrow((MediaStore.Files.FileColumns.DATE_MODIFIED));

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColNum);
                String path = cursor.getString(dataColNum);
                long size = cursor.getLong(sizeColumnNum);
                String mimeType = cursor.getString(mimeTypeColNum);
                long date_modified = cursor.getLong(dateModifiedColNum) * 1000L;
                // Rows without a path or MIME type are skipped, such as directories and usually
                // the .nomedia file itself.
                if(path == null || mimeType == null) continue;

                int mediaType = -1;
                // gif is tested before the generic image/ prefix, so gifs are counted as gifs and
                // not as photos.
                if (mimeType.equals("image/gif")) {
                    mediaType = FragmentMedia.MEDIA_TYPE_GIF;
                } else if (mimeType.startsWith("video/")) {
                    mediaType = FragmentMedia.MEDIA_TYPE_VIDEO;
                } else if (mimeType.startsWith("image/")) {
                    mediaType = FragmentMedia.MEDIA_TYPE_PHOTO;
                }

                // Any other MIME type, such as audio or text, leaves mediaType at -1 and is
                // dropped.
                if(mediaType!=-1){
                    MediaStoreAlbum _data = new MediaStoreAlbum(0,
                            Uri.withAppendedPath(contentUri, Long.toString(id)), date_modified,
                            path,"", size,0, (byte)0, mediaType,mimeType, date_modified,0);
                    dataTmp.add(_data);
                }
            }
        } finally {
            cursor.close();
        }

        int size=dataTmp.size();
        // When no file kept a recognised type, the result is null, so the folder is left out.
        if(size<=0)
            return null;

        // sort newest first
        Collections.sort(dataTmp, new Comparator<MediaStoreAlbum>() {
            @Override
            public int compare(MediaStoreAlbum mediaStoreData, MediaStoreAlbum mediaStoreData2) {
                return Long.valueOf(mediaStoreData2.dateTaken).compareTo(mediaStoreData.dateTaken);
            }
        });
        int count=0;
        int photoCount=0;
        int vidCount=0;
        int gifCount=0;
        long photoTotalSize=0;
        long vidTotalSize=0;
        long gifTotalSize=0;
        long album_size=0;
        // Per-type slots: index 0 is photo, 1 is video and 2 is gif, matching the switch below.
        String[] coverPath={null,null,null};
        long[] coverDate={0,0,0};

        MediaStoreAlbum album = null;
        for(int j=0;j<size;j++){
            MediaStoreAlbum _data = dataTmp.get(j);
            // count and the per-type totals include zero-byte files, even though those files can
            // never become a cover.
            count++;

            // 1 = photo, 2 = video, 3 = gif
            switch (_data.mediaType){
                case FragmentMedia.MEDIA_TYPE_PHOTO:{
                    photoCount++;
                    photoTotalSize+=_data.size;
                    break;
                }
                case FragmentMedia.MEDIA_TYPE_VIDEO:{
                    vidCount++;
                    vidTotalSize+=_data.size;
                    break;
                }
                case FragmentMedia.MEDIA_TYPE_GIF:{
                    gifCount++;
                    gifTotalSize+=_data.size;
                    break;
                }
            }

            album_size+=_data.size;
            MediaStoreAlbum coverData=_data;
            // Only non-empty files may supply covers or create the album.
            if(coverData.size > 0){
                switch (coverData.mediaType){
                    case FragmentMedia.MEDIA_TYPE_PHOTO:{
                        // The list is sorted newest first and only an empty slot is filled, so
                        // each slot keeps the newest non-empty file of its type.
                        if(coverPath[0]==null)
                            coverPath[0]=coverData.path;
                        if(coverDate[0]==0)
                            coverDate[0]=coverData.dateTaken;
                        break;
                    }
                    case FragmentMedia.MEDIA_TYPE_VIDEO:{
                        if(coverPath[1]==null)
                            coverPath[1] = coverData.path;
                        if(coverDate[1]==0)
                            coverDate[1]=coverData.dateTaken;
                        break;
                    }
                    case FragmentMedia.MEDIA_TYPE_GIF:{
                        if(coverPath[2]==null)
                            coverPath[2] = coverData.path;
                        if(coverDate[2]==0)
                            coverDate[2]=coverData.dateTaken;
                        break;
                    }
                }

                // The storage type is worked out for every non-empty file, but only the value from
                // the file that creates the album is kept.
                int rootPathType = Utils.isSharedExternalStorage(coverData.path)?FragmentHiddenAlbum.STORAGE_INTERNAL:FragmentHiddenAlbum.STORAGE_SD;
                // The album takes its URI, date, path and media type from the newest non-empty
                // file of any type.
                if(album == null){
                    album = new MediaStoreAlbum(0, coverData.uri, coverData.dateTaken,
                            coverData.path, albumName, 0, 0, (byte)rootPathType, coverData.mediaType,
                            coverData.mimeType, coverData.dateModified, coverData.orientation);
                    album.parentPath = parentPath;
                }
            }
        }

        // If every kept file had size 0, album is still null at this point. The exception from
        // these assignments is swallowed and null is returned, so the folder is left out.
        try{
            album.count = count;
            album.photoCount = photoCount;
            album.vidCount = vidCount;
            album.gifCount = gifCount;
            album.sizeStr = Utils.readableFileSize(album_size);
            // sizeDetail and sizeDetailStr are indexed by FragmentHiddenAlbum's position
            // constants, not by the 0/1/2 order of coverPath.
            album.sizeDetail[FragmentHiddenAlbum.FILE_SIZE_PHOTO_POS]=photoTotalSize;
            album.sizeDetail[FragmentHiddenAlbum.FILE_SIZE_VID_POS]=vidTotalSize;
            album.sizeDetail[FragmentHiddenAlbum.FILE_SIZE_GIF_POS]=gifTotalSize;
            album.sizeDetailStr[FragmentHiddenAlbum.FILE_SIZE_PHOTO_POS] = Utils.readableFileSize(photoTotalSize);
            album.sizeDetailStr[FragmentHiddenAlbum.FILE_SIZE_VID_POS] = Utils.readableFileSize(vidTotalSize);
            album.sizeDetailStr[FragmentHiddenAlbum.FILE_SIZE_GIF_POS] = Utils.readableFileSize(gifTotalSize);
            album.coverPath = coverPath;
            album.coverDate = coverDate;
        }catch (Exception e){}

        return album;
    }

    /**
     * Scans the directory on disk directly rather than through MediaStore. The suffix test is
     * case-sensitive, so a name ending in .JPG does not count.
     */
    public boolean isDirHaveImages(String hiddenDirectoryPath) {
        File[] listFile;
        listFile = new File(hiddenDirectoryPath).listFiles();
        boolean dirHaveImages = false;

        // listFiles returns null when the path is not a readable directory, and that case gives
        // false.
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {

                if (listFile[i].getName().endsWith(".png")
                        || listFile[i].getName().endsWith(".jpg")
                        || listFile[i].getName().endsWith(".jpeg")
                        || listFile[i].getName().endsWith(".gif")) {
                    dirHaveImages = true;
                    // The scan stops at the first matching file.
                    break;
                }
            }
        }
        return dirHaveImages;
    }

}
