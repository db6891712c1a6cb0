/*
 * Provides the Robolectric harness the gallery tests extend, with native graphics so bitmaps
 * compress and decode to real pixels. Static helpers write folders, images and raw files on
 * emulated external storage and index them before the activity starts. start() creates
 * MainActivity and stores it in activity, which every instance helper reads, so it must run first.
 * settle() and await() pump the main looper with short sleeps so background work can post back,
 * then lay the window out so lists have row views to read and click. Glide is torn down after each
 * test.
 */
package com.obtelin.photogallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: files made on the emulated storage, MainActivity started, the
 * loaders and background tasks waited for, and the screens read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GalleryTestBase {
    /**
     * Set by start(); null before it.
     */
    protected MainActivity activity;

    @After
    public void tearDownGlide() {
        // Resets Glide's process-wide instance so the next test builds its own.
        Glide.tearDown();
    }

    protected static File folder(String path) {
        // The path is relative to the emulated external storage root. The result of mkdirs is
        // ignored, so an existing folder is fine.
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        dir.mkdirs();
        return dir;
    }

    protected static File image(File dir, String name, int color) throws IOException {
        // The 40x30 size is the resolution the hidden-album details test expects.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .png name gets PNG and any other name gets JPEG at quality 90, so raw files such
            // as videos go through bytes() instead.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    protected static File bytes(File dir, String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * A 1x1 GIF.
     */
    protected static File gif(File dir, String name) throws IOException {
        return bytes(dir, name, new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'});
    }

    /**
     * Indexes the files in the media store as the device's scanner would.
     */
    protected static void index(File... paths) {
        // Callers pass album folders as well as files. No MIME types or callback are given, and
        // the single idle afterwards runs the work the scan posted.
        String[] names = new String[paths.length];
        for (int i = 0; i < paths.length; i++) names[i] = paths[i].getAbsolutePath();
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), names, null, null);
        ShadowLooper.idleMainLooper();
    }

    protected MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume, so its screens exist before
        // settling.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper until the loaders and background tasks are done and the screen is laid
     * out.
     */
    protected void settle() throws Exception {
        // Fifteen rounds of idling plus a 20 ms sleep, about 300 ms in all, give background
        // threads time to post results, which the next idle then runs.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // An exact 480x800 measure and layout make the RecyclerView create the row views that
        // texts() and clickItem() look up.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Runs the work posted during layout.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the condition holds, settling in between.
     */
    protected void await(Callable<Boolean> condition) throws Exception {
        // At most 100 settles, about 30 s at 300 ms each, with the condition checked after each
        // one.
        for (int i = 0; i < 100; i++) {
            settle();
            if (condition.call()) return;
        }
        throw new AssertionError("condition not met");
    }

    protected Fragment content() {
        // The screen is whichever fragment currently fills the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected RecyclerView list() {
        // Every screen these tests read shows its list under rvAlbum.
        return content().getView().findViewById(R.id.rvAlbum);
    }

    protected String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * The texts of the view with this id in each shown row, e.g. the album names.
     */
    protected List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list();
        // Reads only attached children, so rows off screen are missed. Rows without this id, such
        // as headers, are skipped, so an index here can differ from an adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    protected void clickItem(int position) throws Exception {
        // The position must be laid out; otherwise there is no view holder and the click fails.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    protected void longClickItem(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        settle();
    }

    protected void clickMenu(int id) throws Exception {
        // Goes through the shadow activity, so the click reaches the activity's menu handling.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /**
     * The options menu MainActivity builds for the current screen.
     */
    protected Menu menu() {
        // Builds a new menu on each call, so it reflects the screen as it is now.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    protected void back() throws Exception {
        // Calls onBackPressed directly, then settles for any screen change.
        activity.onBackPressed();
        settle();
    }

    /**
     * The colour at the middle of the picture an image view shows, once Glide has decoded it.
     */
    protected int pictureColor(final ImageView view) throws Exception {
        // Glide decodes in the background, so this waits until the view holds a bitmap drawable.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The middle pixel is read, away from the picture's edges.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    protected static boolean isRed(int pixel) {
        // The bounds allow JPEG drift from pure red: for example a pixel of 250,10,10 passes and
        // 180,10,10 fails.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }
}
