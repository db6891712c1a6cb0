/*
 * Runs the album and media loaders synchronously against Robolectric's media store, after writing
 * small files under external storage and scanning them. make writes a file whose content matches
 * its extension and sets its modification time, which the newest-first order follows. scan runs
 * the media scanner and idles the main looper so the rows exist before loading. album and media
 * flatten results into strings that can be compared. The last test starts a MediaStoreAlbumLoader
 * with a listener and polls until each MediaStoreUtil update shows up in a newer delivery.
 */
package com.obtelin.photogallery;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreLoadersTest {
    /**
     * Base modification time; the tests add a few seconds to it to fix the order of the files.
     */
    private static final long T = 1500000000000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    /** A small file of the type its extension names, last modified at time. */
    private File make(String name, long time) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        // The content depends on the extension; any other name, such as .nomedia, gives an empty
        // file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
            if (name.endsWith(".jpg")) bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (name.endsWith(".png")) bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (name.endsWith(".gif")) out.write("GIF89a\1\0\1\0\0\0\0;".getBytes("US-ASCII"));
            if (name.endsWith(".mp4")) out.write(new byte[2000]);
        }
        // Set after the stream is closed, so no later write changes the time.
        file.setLastModified(time);
        return file;
    }

    private void scan(File... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getPath();
        MediaScannerConnection.scanFile(app, paths, null, null);
        // Idling the main looper runs the scan's posted work before the test queries the store.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * isFromSDCard is printed last; the albums on shared storage here are expected to give 2.
     */
    private static String album(MediaStoreAlbum a) {
        return a.name + " " + a.count + " " + a.photoCount + "/" + a.vidCount + "/" + a.gifCount + " "
                + Arrays.toString(a.sizeDetail) + " " + a.sizeStr + " " + Arrays.toString(a.coverPath) + " " + a.isFromSDCard;
    }

    /** The expected album() of an album on shared storage. */
    private static String album(String counts, long photo, long vid, long gif, File... covers) {
        // The covers come in photo, video, GIF order, with null where the album has no item of
        // that type.
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) paths[i] = covers[i] == null ? null : covers[i].getPath();
        // The size text is readableFileSize of the three per-type totals added together.
        return counts + " " + Arrays.toString(new long[]{photo, vid, gif}) + " " + Utils.readableFileSize(photo + vid + gif)
                + " " + Arrays.toString(paths) + " 2\n";
    }

    private static String albums(List<MediaStoreAlbum> list) {
        StringBuilder text = new StringBuilder();
        for (MediaStoreAlbum a : list) text.append(album(a)).append("\n");
        return text.toString();
    }

    private static String media(List<MediaStoreData> list) {
        StringBuilder text = new StringBuilder();
        for (MediaStoreData d : list) text.append(d.name).append(":").append(d.mediatype).append(":").append(d.vidLength).append(" ");
        // mediaCount is static on the loader, so it reflects the most recent load, as counts of
        // photos, videos and GIFs.
        return text + Arrays.toString(MediaStoreDataLoader.mediaCount);
    }

    @Test
    public void albumLoaderGivesOneAlbumPerFolderNewestFirst() throws Exception {
        // In Trip, b is the newest, then c.gif, then a; in Clips, v is newer than p. Clips's
        // newest (T + 5000) is later than Trip's (T + 2000), so Clips is listed first.
        File a = make("DCIM/Trip/a.jpg", T), b = make("DCIM/Trip/b.jpg", T + 2000), g = make("DCIM/Trip/c.gif", T + 1000);
        File v = make("Movies/Clips/v.mp4", T + 5000), p = make("Movies/Clips/p.png", T + 3000);
        // An empty folder gives no album; only the two albums with files are expected.
        new File(root, "Empty").mkdirs();
        scan(root);
        // a row the store gave no MIME type still counts as its table's type
        ContentValues noMime = new ContentValues();
        noMime.putNull(MediaStore.Images.Media.MIME_TYPE);
        // a.jpg must still count as one of Trip's 2 photos after its MIME type is cleared.
        app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noMime, MediaStore.Images.Media.DATA + "=?", new String[]{a.getPath()});

        List<MediaStoreAlbum> list = new MediaStoreAlbumLoader(app).loadInBackground();
        // Each cover is the newest item of its type: Trip's photo cover is b (T + 2000) rather
        // than a (T), its GIF cover is c.gif, and it has no video cover.
        assertEquals(album("Clips 2 1/1/0", p.length(), v.length(), 0, p, v, null)
                + album("Trip 3 2/0/1", a.length() + b.length(), 0, g.length(), b, null, g), albums(list));
    }

    @Test
    public void folderWithNomediaIsHiddenAlbumOnly() throws Exception {
        File s = make("Pictures/Secret/s.jpg", T + 3000), w = make("Pictures/Secret/sub/w.mp4", T + 1000);
        File g = make("Pictures/Secret/g.gif", T + 2000), o = make("Pictures/Open/o.jpg", T);
        scan(root);
        // Before the marker exists, Secret, Secret/sub and Open are three separate albums.
        assertEquals(3, new MediaStoreAlbumLoader(app).loadInBackground().size());

        // As hiding an album does: the marker is created and its path scanned. It hides sub too.
        File nomedia = make("Pictures/Secret/.nomedia", T);
        scan(nomedia);
        assertEquals(album("Open 1 1/0/0", o.length(), 0, 0, o, null, null),
                albums(new MediaStoreAlbumLoader(app).loadInBackground()));
        List<MediaStoreAlbum> hidden = new HiddenAlbumLoader(app).loadInBackground();
        // The hidden loader merges sub into Secret, giving 3 items with w.mp4 as the video cover;
        // parentPath is the folder that holds the marker.
        assertEquals(album("Secret 3 1/1/1", s.length(), w.length(), g.length(), s, w, g), albums(hidden));
        assertEquals(s.getParent(), hidden.get(0).parentPath);
    }

    @Test
    public void dataLoaderListsAlbumHiddenFolderAndFavourites() throws Exception {
        make("DCIM/Trip/a.jpg", T);
        make("DCIM/Trip/g.gif", T + 1000);
        make("DCIM/Trip/v.mp4", T + 2000);
        make("Pictures/Secret/.nomedia", T);
        File h = make("Pictures/Secret/h.png", T + 3000);
        make("Pictures/Secret/sub/w.mp4", T + 4000);
        scan(root);

        // Secret holds .nomedia, so Trip is the only album shown and sits at index 0.
        long bucketId = new MediaStoreAlbumLoader(app).loadInBackground().get(0).bucketId;
        List<MediaStoreData> trip = new MediaStoreDataLoader(app, bucketId, "").loadInBackground();
        // Items come newest first as name:type:length, with type 1 for a photo, 2 for a video and
        // 3 for a GIF. Only the video gets a length, 00:00 for its zero-byte file.
        assertEquals("v.mp4:2:00:00 g.gif:3: a.jpg:1: [1, 1, 1]", media(trip));

        // With -999 and a folder path, the loader lists that hidden folder, sub included.
        assertEquals("w.mp4:2:00:00 h.png:1: [1, 1, 0]", media(new MediaStoreDataLoader(app, -999, h.getParent()).loadInBackground()));

        // Favourites are stored as row ids in string form, one set for images and GIFs and one for
        // videos. trip.get(1) is g.gif and trip.get(0) is v.mp4, so a.jpg is left out.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("PREF_FAVOURITES", Collections.singleton(String.valueOf(trip.get(1).rowId)))
                .putStringSet("PREF_FAVOURITES_VID", Collections.singleton(String.valueOf(trip.get(0).rowId))).commit();
        assertEquals("v.mp4:2:00:00 g.gif:3: [0, 1, 1]",
                media(new MediaStoreDataLoader(app, MediaStoreDataLoader.BUCKET_FAVOURITES, null).loadInBackground()));
    }

    /** Runs the main looper until the loader's latest result reads as expected: name, bucket, date, photo cover. */
    private static MediaStoreAlbum await(List<List<MediaStoreAlbum>> results, String expected) throws Exception {
        String last = null;
        // Up to 500 rounds of idling plus a 10 ms sleep. The loader works off the main thread and
        // delivers on the main looper, and only the newest delivery is summarised.
        for (int i = 0; i < 500 && !expected.equals(last); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            if (!results.isEmpty()) {
                // Only the first album goes into the summary; these tests have one album, so the
                // size reads 1.
                MediaStoreAlbum a = results.get(results.size() - 1).get(0);
                last = results.get(results.size() - 1).size() + " " + a.name + " " + a.bucketId + " " + a.dateTaken + " " + a.coverPath[0];
            }
        }
        assertEquals(expected, last);
        return results.get(results.size() - 1).get(0);
    }

    @Test
    public void mediaStoreUtilUpdatesReachStoreAndLoaders() throws Exception {
        File a = make("DCIM/Trip/a.jpg", T), v = make("DCIM/Trip/v.mp4", T + 1000);
        scan(root);
        final List<List<MediaStoreAlbum>> results = new ArrayList<>();
        MediaStoreAlbumLoader loader = new MediaStoreAlbumLoader(app);
        loader.registerListener(0, new Loader.OnLoadCompleteListener<List<MediaStoreAlbum>>() {
            @Override
            public void onLoadComplete(Loader<List<MediaStoreAlbum>> l, List<MediaStoreAlbum> data) {
                results.add(data);
            }
        });
        loader.startLoading();
        String trip = a.getParent(), tour = new File(root, "DCIM/Tour").getPath();
        // These ids are the hashCode of the lowercased folder path, the value the store's rows are
        // expected to hold for Trip and, after the rename, for Tour.
        long tripId = trip.toLowerCase().hashCode(), tourId = tour.toLowerCase().hashCode();
        // The album's date is its newest item, v.mp4 at T + 1000, while the photo cover is a.jpg.
        await(results, "1 Trip " + tripId + " " + (T + 1000) + " " + a);

        // Album rename, as FragmentAlbum does it: the folder on disk, then the rows of its bucket.
        assertTrue(new File(trip).renameTo(new File(tour)));
        // A bucket update takes the old and new paths, the old id and the new name; the image and
        // video tables are updated by separate calls.
        assertTrue(MediaStoreUtil.updatePhotoBucketMediaStore(app, trip, tour, tripId, "Tour"));
        assertTrue(MediaStoreUtil.updateVideoBucketMediaStore(app, trip, tour, tripId, "Tour"));
        await(results, "1 Tour " + tourId + " " + (T + 1000) + " " + tour + "/a.jpg");
        // The video rows moved to the new path and bucket id as well.
        assertEquals(Arrays.asList(tour + "/v.mp4"), MediaStoreUtil.queryVideoPath(app, tourId));

        // File rename: both updates run, only the image row matches.
        File b = new File(tour, "b.jpg");
        assertTrue(new File(tour, "a.jpg").renameTo(b));
        assertTrue(MediaStoreUtil.updatePhotoMediaStore(app, tour + "/a.jpg", b.getPath(), "b.jpg"));
        assertTrue(MediaStoreUtil.updateVideoMediaStore(app, tour + "/a.jpg", b.getPath(), "b.jpg"));
        await(results, "1 Tour " + tourId + " " + (T + 1000) + " " + b);

        // Date taken, as after a copy.
        HashMap<String, Long> photoDates = new HashMap<>();
        photoDates.put(b.getPath(), T + 9000);
        // Photo dates are passed as a map from path to time; video dates as two lists matched by
        // index.
        assertTrue(MediaStoreUtil.updatePhotoDateTakenMediaStoreBatch(app, photoDates));
        assertTrue(MediaStoreUtil.updateVideoDateTakenMediaStoreBatch(app, Arrays.asList(tour + "/v.mp4"), Arrays.asList(T + 5000)));
        // The album's date now follows b.jpg at T + 9000, its newest item.
        await(results, "1 Tour " + tourId + " " + (T + 9000) + " " + b);
        List<MediaStoreData> media = new MediaStoreDataLoader(app, tourId, "").loadInBackground();
        // b.jpg now sorts before v.mp4, since its date taken is later.
        assertEquals("b.jpg:1: v.mp4:2:00:00 [1, 1, 0]", media(media));
        assertEquals(T + 5000, media.get(1).dateTaken);
        // reset stops the loader so it stops delivering results once the test ends.
        loader.reset();
    }
}
