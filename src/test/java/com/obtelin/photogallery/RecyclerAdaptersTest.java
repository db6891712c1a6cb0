/*
 * Robolectric tests of the album and media recycler adapters, run without the screens around them.
 * setUp starts MainActivity and puts a fresh two-column grid RecyclerView into its container. Each
 * test builds MediaStoreAlbum or MediaStoreData lists by hand, hands them to an adapter and calls
 * changeAdapterView with sort, order, type, storage or grouping arguments. It then reads the
 * result back through shown() or, after layout(), through the rendered cells. The thumbnail test
 * writes a real JPEG and waits for Glide to decode it, so awaitBitmap pumps the main looper, and
 * tearDown resets Glide after every test.
 */
package com.obtelin.photogallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecyclerAdaptersTest {
    private MainActivity activity;
    private RecyclerView recview;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so
        // findViewById(R.id.container) finds the inflated layout.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        recview = new RecyclerView(activity);
        // With two spans in the 480 px width that layout() gives, each cell is 240 px wide.
        recview.setLayoutManager(new GridLayoutManager(activity, 2));
        ((FrameLayout) activity.findViewById(R.id.container)).addView(recview);
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance, and tearing it down keeps one test's requests and
        // caches from reaching the next.
        Glide.tearDown();
    }

    /**
     * RecyclerView creates and binds its child views only during a layout pass, so getChildAt
     * finds nothing until this runs. The exact 480 by 1600 specs make the size independent of the
     * activity's window.
     */
    private void layout() {
        recview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recview.layout(0, 0, 480, 1600);
    }

    /**
     * Idles the main looper until Glide's background decode has handed the view a bitmap.
     */
    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep, about five seconds plus idle time, before giving
        // up. Idling runs the callbacks Glide posts to the main thread, and a placeholder that is
        // not a BitmapDrawable keeps the loop going.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Drawable d = view.getDrawable();
            if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
            Thread.sleep(10);
        }
        // The message names the drawable that was showing, which tells a slow decode apart from a
        // wrong one.
        throw new AssertionError("no bitmap in " + view.getDrawable());
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * The check is loose because JPEG compression shifts pure red slightly. The pixel's hex string
     * is the failure message.
     */
    private static void assertRed(int pixel) {
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
    }

    /**
     * counts, sizes, covers and coverDates are indexed photo, video, GIF, matching photoCount,
     * vidCount and gifCount. The id is the name's hash, and both date arguments get dateTaken, the
     * value the date sorts below order by.
     */
    private static MediaStoreAlbum album(String name, long dateTaken, byte storage, int[] counts, long[] sizes, String[] covers, long[] coverDates) {
        MediaStoreAlbum a = new MediaStoreAlbum(name.hashCode(), null, dateTaken, covers[0], name, 0, 0, storage, 1, "image/jpeg", dateTaken, 0);
        a.photoCount = counts[0];
        a.vidCount = counts[1];
        a.gifCount = counts[2];
        a.sizeDetail = sizes;
        a.coverPath = covers;
        a.coverDate = coverDates;
        return a;
    }

    private static MediaStoreData media(String name, int type, long date, long size) {
        // The path under /none/ names no file, so these items serve only sorting, filtering and
        // grouping, which their type, date and size drive.
        return new MediaStoreData(name.hashCode(), null, "image/jpeg", date, date, 0, "/none/" + name, type, name, size, 0, "");
    }

    /**
     * Builds one "name count size path;" entry per row from the fields the adapter filled in for
     * the current view. The string therefore shows the recomputed count, size text and cover.
     */
    private static String shown(RecyclerAdapterAlbumBase adapter) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MediaStoreAlbum a = adapter.getItem(i);
            s.append(a.name).append(' ').append(a.count).append(' ').append(a.sizeStr).append(' ').append(a.path).append(';');
        }
        return s.toString();
    }

    /**
     * Media names in adapter order, header rows in brackets.
     */
    private static List<String> shown(RecyclerAdapterMediaBase adapter) {
        List<String> s = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            String name = adapter.getItem(i).name;
            s.add(adapter.getItemViewType(i) == 4 ? "[" + name + "]" : name);
        }
        return s;
    }

    /**
     * GraphicsMode NATIVE makes Robolectric run real bitmap encoding and decoding, so the JPEG on
     * disk and the pixel reads are genuine.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumAndMediaThumbnailsComeFromTheFileOrShowNotFound() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Camera");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        File jpeg = new File(dir, "red.jpg");
        // An 80 by 60 image of pure red, whose centre stays near red after JPEG encoding at
        // quality 100.
        Bitmap red = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        MediaStoreAlbum camera = album("Camera", 1000, (byte) 2, new int[]{1, 0, 0}, new long[]{jpeg.length(), 0, 0},
                new String[]{jpeg.getPath(), null, null}, new long[]{1000, 0, 0});
        // The last argument, 100, is the width the thumbnail comes back at: the 80 px wide file
        // yields a 100 px wide bitmap below.
        RecyclerAdapterAlbum albums = new RecyclerAdapterAlbum(activity, Arrays.asList(camera), null, null, 100);
        recview.setAdapter(albums);
        // Descending order 1 with storage 1, null types and no query still shows the single album
        // in cell 0.
        albums.changeAdapterView(1, 2, null, (byte) 1, null);
        layout();
        View cell = recview.getChildAt(0);
        assertEquals("Camera", ((TextView) cell.findViewById(R.id.text)).getText().toString());
        Bitmap thumb = awaitBitmap((ImageView) cell.findViewById(R.id.image));
        assertEquals(100, thumb.getWidth());
        assertRed(centre(thumb));

        // The first item points at the red file and the second at a path never written, so its
        // thumbnail cannot load.
        List<MediaStoreData> items = Arrays.asList(
                new MediaStoreData(1, null, "image/jpeg", 2000, 2000, 0, jpeg.getPath(), 1, "red.jpg", jpeg.length(), 0, ""),
                new MediaStoreData(2, null, "image/jpeg", 1000, 1000, 0, new File(dir, "gone.jpg").getPath(), 1, "gone.jpg", 10, 0, ""));
        // Here 90 plays the part 100 played above, as the asserted width of 90 shows.
        RecyclerAdapterMedia media = new RecyclerAdapterMedia(activity, items, null, null, 90, false);
        recview.setAdapter(media);
        // Descending date puts red.jpg (date 2000) before gone.jpg (date 1000), so child 0 is
        // found and child 1 is missing. The false flag leaves no header row between them.
        media.changeAdapterView(1, 2, null, 2, false);
        layout();
        Bitmap found = awaitBitmap((ImageView) recview.getChildAt(0).findViewById(R.id.image));
        Bitmap missing = awaitBitmap((ImageView) recview.getChildAt(1).findViewById(R.id.image));
        assertEquals(90, found.getWidth());
        assertRed(centre(found));
        // The not-found drawable is decoded so its centre pixel can be compared with what the
        // missing item shows.
        Bitmap notFound = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_media_notfound);
        assertEquals(centre(notFound), centre(missing));
    }

    @Test
    public void albumListFiltersByTypeAndStorageSearchesAndSorts() {
        // Camera has 2 photos of 2048 bytes in all and 1 video of 5120 bytes, and the video's
        // cover date, 200, is newer than the photo's 100. beach holds only a GIF and sits on
        // storage 3.
        MediaStoreAlbum camera = album("Camera", 300, (byte) 2, new int[]{2, 1, 0}, new long[]{2048, 5120, 0},
                new String[]{"/c/new.jpg", "/c/clip.mp4", null}, new long[]{100, 200, 0});
        MediaStoreAlbum beach = album("beach", 100, (byte) 3, new int[]{0, 0, 1}, new long[]{0, 0, 700},
                new String[]{null, null, "/sd/b.gif"}, new long[]{0, 0, 50});
        MediaStoreAlbum docs = album("Docs", 200, (byte) 2, new int[]{1, 0, 0}, new long[]{100, 0, 0},
                new String[]{"/d/scan.jpg", null, null}, new long[]{400, 0, 0});
        RecyclerAdapterAlbum adapter = new RecyclerAdapterAlbum(activity, Arrays.asList(camera, beach, docs), null, null, 100);
        recview.setAdapter(adapter);
        // Types 1, 2 and 3 together: photos, videos and GIFs.
        ArrayList<Integer> all = new ArrayList<>(Arrays.asList(1, 2, 3));

        // Photos only: counts, sizes and covers from the photos alone; the GIF album drops out
        adapter.changeAdapterView(3, 1, new ArrayList<>(Arrays.asList(1)), (byte) 1, null);
        // Sort 3 with order 1 lists Camera before Docs by name. 2048 bytes print as 2 KB, while
        // Docs' 100 bytes stay as 100 B.
        assertEquals("Camera 2 2 KB /c/new.jpg;Docs 1 100 B /d/scan.jpg;", shown(adapter));
        // All types: the cover is the newest type's cover
        adapter.changeAdapterView(1, 2, all, (byte) 1, null);
        // Camera now counts 2 + 1 = 3 and 2048 + 5120 = 7168 bytes, shown as 7 KB, with the video
        // cover because 200 beats 100. The rows follow dateTaken 300, 200, 100.
        assertEquals("Camera 3 7 KB /c/clip.mp4;Docs 1 100 B /d/scan.jpg;beach 1 700 B /sd/b.gif;", shown(adapter));
        adapter.changeAdapterView(1, 1, all, (byte) 1, null);
        // Order 1 reverses the list to dateTaken 100, 200, 300.
        assertEquals("beach 1 700 B /sd/b.gif;Docs 1 100 B /d/scan.jpg;Camera 3 7 KB /c/clip.mp4;", shown(adapter));
        adapter.changeAdapterView(3, 2, all, (byte) 1, null);
        // Sort 3 descending compares names without regard to case, giving Docs, Camera, beach.
        assertEquals("Docs 1 100 B /d/scan.jpg;Camera 3 7 KB /c/clip.mp4;beach 1 700 B /sd/b.gif;", shown(adapter));

        // Storage 3 keeps only albums stored with byte 3, which is beach alone.
        adapter.changeAdapterView(3, 1, all, (byte) 3, null);
        assertEquals("beach 1 700 B /sd/b.gif;", shown(adapter));
        assertTrue(adapter.hasSDCard);
        // Storage 2 keeps Camera and Docs, and the query "cAm" then matches Camera regardless of
        // case.
        adapter.changeAdapterView(3, 1, all, (byte) 2, "cAm");
        assertEquals("Camera 3 7 KB /c/clip.mp4;", shown(adapter));
    }

    @Test
    public void mediaListFiltersSortsAndGroups() {
        // Dates relative to now give the Today and Yesterday headers. The fixed dates give day,
        // month and year headers that do not depend on when the test runs.
        Calendar cal = Calendar.getInstance();
        long today = cal.getTimeInMillis();
        cal.add(Calendar.DATE, -1);
        long yesterday = cal.getTimeInMillis();
        cal.set(2020, Calendar.MARCH, 5, 12, 0);
        long mar5 = cal.getTimeInMillis();
        cal.set(2020, Calendar.MARCH, 20, 12, 0);
        long mar20 = cal.getTimeInMillis();
        cal.set(2021, Calendar.JANUARY, 10, 12, 0);
        long jan10 = cal.getTimeInMillis();
        // Sizes are shifted: 200L << 20 is 200 MB and 500L << 10 is 500 KB, which puts each item
        // in a different size band. _x and mango share a day an hour apart.
        List<MediaStoreData> items = Arrays.asList(
                media("apple.jpg", 1, today, 200L << 20),
                media("Banana.mp4", 2, yesterday, 100L << 20),
                media("9lives.gif", 3, mar5, 5L << 20),
                media("zebra.jpg", 1, mar20, 500L << 10),
                media("_x.jpg", 1, jan10, 10L << 10),
                media("mango.jpg", 1, jan10 - 3600000, 3L << 10));
        RecyclerAdapterMedia adapter = new RecyclerAdapterMedia(activity, items, null, null, 90, false);
        recview.setAdapter(adapter);

        // By date taken, newest first, one header a day
        adapter.changeAdapterView(1, 2, null, 1, true);
        // _x.jpg is an hour newer than mango.jpg, so it comes first within their shared day.
        assertEquals(Arrays.asList("[Today]", "apple.jpg", "[Yesterday]", "Banana.mp4", "[10 Jan 2021]", "_x.jpg", "mango.jpg",
                "[20 Mar 2020]", "zebra.jpg", "[5 Mar 2020]", "9lives.gif"), shown(adapter));
        layout();
        // The first cell laid out is the Today header, bound through R.id.text.
        assertEquals("Today", ((TextView) recview.getChildAt(0).findViewById(R.id.text)).getText().toString());
        // Oldest first by month, then by year (today's groups come last and are left out)
        adapter.changeAdapterView(1, 1, null, 2, true);
        // Ascending order puts mango.jpg, the older by an hour, before _x.jpg.
        assertEquals(Arrays.asList("[Mar 2020]", "9lives.gif", "zebra.jpg", "[Jan 2021]", "mango.jpg", "_x.jpg"), shown(adapter).subList(0, 6));
        adapter.changeAdapterView(1, 1, null, 3, true);
        assertEquals(Arrays.asList("[2020]", "9lives.gif", "zebra.jpg", "[2021]", "mango.jpg", "_x.jpg"), shown(adapter).subList(0, 6));

        adapter.changeAdapterView(3, 1, null, 2, true);
        // Name order without case puts apple before Banana. _x.jpg starts with neither a digit nor
        // a letter and lands under Others, after the 0-9 bucket.
        assertEquals(Arrays.asList("[0-9]", "9lives.gif", "[Others]", "_x.jpg", "[A-H]", "apple.jpg", "Banana.mp4",
                "[I-P]", "mango.jpg", "[Q-Z]", "zebra.jpg"), shown(adapter));
        adapter.changeAdapterView(4, 2, null, 2, true);
        // The band edges are fixed here: exactly 100 << 20 bytes lands in 10 - 100 MB, and exactly
        // 10 << 10 bytes lands in 10 - 100 KB.
        assertEquals(Arrays.asList("[Larger than 100 MB]", "apple.jpg", "[10 - 100 MB]", "Banana.mp4", "[1 - 10 MB]", "9lives.gif",
                "[100 KB - 1 MB]", "zebra.jpg", "[10 - 100 KB]", "_x.jpg", "[0 - 10 KB]", "mango.jpg"), shown(adapter));

        // By media type: no headers
        adapter.changeAdapterView(6, 2, null, 2, true);
        // Descending type puts the GIF (3) first, then the video (2), then the photos, which keep
        // their list order among themselves.
        assertEquals(Arrays.asList("9lives.gif", "Banana.mp4", "apple.jpg", "zebra.jpg", "_x.jpg", "mango.jpg"), shown(adapter));

        // Photos only, grouping off: no headers
        adapter.changeAdapterView(3, 1, new ArrayList<>(Arrays.asList(1)), 2, false);
        // Without headers, _x.jpg comes first, unlike the grouped list above where Others follows
        // 0-9.
        assertEquals(Arrays.asList("_x.jpg", "apple.jpg", "mango.jpg", "zebra.jpg"), shown(adapter));
    }
}
