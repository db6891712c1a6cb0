/*
 * Opens files of one Trip album in MainActivity's paged viewer and checks what each viewer job
 * does. This covers the title and menu for the shown item, tap to hide the action bar, slideshow
 * timing, rotation on disk and in the media store, and share, edit, wallpaper, details, rename and
 * delete. It also covers favourites written to the preferences file and the pick flow returning a
 * result. dated fixes modification times so list order is known, view indexes Trip and starts the
 * activity only once, and the other helpers find the shown page, dialogs by tag, and a file's EXIF
 * and media store orientation.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer's jobs, from an album as a user goes.
 */
public class ViewerJobsTest extends GalleryTestBase {
    /**
     * JUnit makes a new test instance per method, so each test gets this folder afresh.
     */
    private final File trip = folder("Pictures/Trip");

    /** A file of Trip; a higher order lists it earlier (newer). */
    private static File dated(File file, int order) {
        // Order 3 gives 1500000003000, newer than order 2's 1500000002000, so order 3 is listed
        // first; the title "Trip(3/1)" is the order-3 file.
        file.setLastModified(1500000000000L + order * 1000L);
        return file;
    }

    private void view(File file) throws Exception {
        index(trip);
        // Starts only when no activity exists yet, so the pick test can supply its own started
        // MainActivity.
        if (activity == null) start();
        clickItem(0);
        open(file);
    }

    private void open(File file) throws Exception {
        List<MediaStoreData> rows = ((RecyclerAdapterMediaBase) list().getAdapter()).data;
        // The loop does not stop at a match, so it relies on exactly one row having file's path.
        for (int i = 0; i < rows.size(); i++) if (file.getPath().equals(rows.get(i).path)) clickItem(i);
    }

    private ViewPager pager() {
        return content().getView().findViewById(R.id.pager);
    }

    private void page(int position) throws Exception {
        // The pager is moved directly rather than swiped; settle lets the new page and menu
        // update.
        pager().setCurrentItem(position);
        settle();
    }

    private ImageView image() {
        for (Fragment page : content().getChildFragmentManager().getFragments())
            if (page.getUserVisibleHint()) return page.getView().findViewById(R.id.imageView);
        return null;
    }

    private boolean offers(int id) {
        // Items can exist but be hidden for the shown type, so both presence and visibility are
        // checked.
        return menu().findItem(id) != null && menu().findItem(id).isVisible();
    }

    private void tap() {
        // Down and up 50 ms apart at (5,5) make one short tap; the 500 ms idle lets any delayed
        // tap handling run before the test looks.
        long t = SystemClock.uptimeMillis();
        image().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(500);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis, running each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) content().getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void ok(String tag) throws Exception {
        dialog(tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static boolean portrait(File file) {
        // decodeFile ignores EXIF, so this reports how the pixels themselves lie.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap.getHeight() > bitmap.getWidth();
    }

    private boolean shownPortrait() throws Exception {
        pictureColor(image());
        // The shown drawable must be a BitmapDrawable for this cast to hold.
        Bitmap bitmap = ((BitmapDrawable) image().getDrawable()).getBitmap();
        return bitmap.getHeight() > bitmap.getWidth();
    }

    /** -1 when the media store has no row. */
    private int stored(File file) {
        // Looks up the media store image row whose _data is the file's path and reads its
        // orientation column.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"orientation"}, "_data=?", new String[]{file.getPath()}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static int exif(File file) throws Exception {
        // 0 means no orientation tag at all, distinct from ORIENTATION_NORMAL (1).
        return new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    private void drawer(int position) throws Exception {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer's child index must match position, which holds while its rows are not
        // scrolled.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        settle();
    }

    @Test
    public void swipeTapGifAndMenusFollowTheShownItem() throws Exception {
        dated(image(trip, "a.jpg", Color.RED), 3);
        dated(bytes(trip, "v.mp4", new byte[]{0, 0, 0, 0}), 1);
        // Order: a.jpg 3, g.gif 2, v.mp4 1, so the GIF is the second of three: "Trip(3/2)".
        view(dated(gif(trip, "g.gif"), 2));
        assertEquals("Trip(3/2)", title());
        await(() -> image().getDrawable() instanceof GifDrawable);
        // Rotate, wallpaper and pick are not offered for a GIF.
        assertFalse(offers(R.id.action_rotate_right) || offers(R.id.action_setaswallpaper) || offers(R.id.action_pick));

        page(0);
        assertEquals("Trip(3/1)", title());
        assertTrue(offers(R.id.action_rotate_right) && offers(R.id.action_setaswallpaper));
        tap();
        assertFalse(activity.getSupportActionBar().isShowing());
        tap();
        // A second tap brings the action bar back.
        assertTrue(activity.getSupportActionBar().isShowing());

        page(2);
        assertEquals("Trip(3/3)", title());
        assertFalse(offers(R.id.action_rotate_right));
        clickMenu(R.id.action_share);
        // Share goes through a chooser, whose EXTRA_INTENT carries the video type.
        assertEquals("video/*", ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void slideshowAdvancesByItselfAndATapEndsIt() throws Exception {
        dated(image(trip, "b.jpg", Color.BLUE), 2);
        dated(image(trip, "c.jpg", Color.GREEN), 1);
        view(dated(image(trip, "a.jpg", Color.RED), 3));
        clickMenu(R.id.action_slideshow);
        // speed 4, a slide every 4 s
        ((Spinner) dialog("slideshow_option").findViewById(R.id.spin_transition_speed)).setSelection(2);
        ((Spinner) dialog("slideshow_option").findViewById(R.id.spin_slide_duration)).setSelection(1);
        ok("slideshow_option");
        assertEquals("Slide show started", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSupportActionBar().isShowing());
        // Still on page 0 at 3.5 s, before the 4 s slide time.
        idle(3500);
        assertEquals(0, pager().getCurrentItem());
        // the drag after the wait ends once it has moved a screen's width
        idle(1000);
        assertEquals(1, pager().getCurrentItem());
        assertEquals("Trip(3/2)", title());
        // A tap during the show ends it and brings the action bar back.
        tap();
        assertEquals("Slide show ended", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportActionBar().isShowing());
        idle(8000);
        // Eight more seconds with no move show no timer is left running.
        assertEquals(1, pager().getCurrentItem());
        // The slideshow choices are read from preferences after leaving the viewer.
        back();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(4, prefs.getInt("PREF_SLIDE_TRAN_SPEED", 0));
        assertEquals(4000, prefs.getInt("PREF_SLIDE_DURATION", 0));
    }

    @Test
    public void rotateTurnsJpegByExifAndPngInItsPixels() throws Exception {
        File jpeg = dated(image(trip, "a.jpg", Color.RED), 3);
        File png = dated(image(trip, "b.png", Color.RED), 2);
        File webp = new File(trip, "c.webp");
        try (FileOutputStream out = new FileOutputStream(webp)) {
            // The WebP is written directly as 40×30; its length is kept to show later that the
            // file is unchanged.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP, 90, out);
        }
        long webpSize = dated(webp, 1).length();
        view(jpeg);
        clickMenu(R.id.action_rotate_right);
        // A JPEG turns by its EXIF tag: one right turn gives ROTATE_90 and the store row 90.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif(jpeg));
        assertEquals(90, stored(jpeg));
        assertTrue(shownPortrait());
        clickMenu(R.id.action_rotate_right);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, exif(jpeg));
        assertEquals(180, stored(jpeg));
        clickMenu(R.id.action_rotate_left);
        // Right, right, left nets 90 degrees.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif(jpeg));
        assertEquals(90, stored(jpeg));

        page(1);
        clickMenu(R.id.action_rotate_right);
        // The PNG's pixels turn, so its landscape source reads portrait, while no EXIF tag is
        // written.
        assertTrue(portrait(png));
        assertEquals(0, exif(png));
        assertTrue(shownPortrait());
        clickMenu(R.id.action_rotate_right);
        assertFalse(portrait(png));
        // again after leaving the viewer: the file turns from its new state
        back();
        open(png);
        clickMenu(R.id.action_rotate_right);
        // Reopening reads the file's current pixels, so a third turn brings it back to portrait.
        assertTrue(portrait(png));

        // a type it can neither tag nor encode is left whole
        page(2);
        clickMenu(R.id.action_rotate_right);
        assertEquals("Unable to proceed.", ShadowToast.getTextOfLatestToast());
        assertEquals(webpSize, webp.length());

        // the hidden view turns too, though nothing rescans its files
        File secret = folder("Pictures/Secret");
        File hidden = image(secret, "h.jpg", Color.RED);
        // The .nomedia file marks Secret as a hidden album, reached through drawer section 2.
        bytes(secret, ".nomedia", new byte[0]);
        index(secret);
        drawer(2);
        clickItem(0);
        open(hidden);
        // Favourites are not offered in the hidden view.
        assertFalse(offers(R.id.action_add_fav));
        clickMenu(R.id.action_rotate_right);
        clickMenu(R.id.action_rotate_right);
        // Two right turns tag the hidden JPEG ROTATE_180.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, exif(hidden));
    }

    @Test
    public void actionsOnTheShownItem() throws Exception {
        File a = dated(image(trip, "a.jpg", Color.RED), 3);
        File b = dated(image(trip, "b.jpg", Color.BLUE), 2);
        dated(image(trip, "c.jpg", Color.GREEN), 1);
        view(a);
        clickMenu(R.id.action_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a content URI of the app's provider with "root" followed by the file's
        // absolute path.
        assertEquals("content://com.obtelin.photogallery.provider/root" + a, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        clickMenu(R.id.action_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("com.obtelin.photogallery.provider", edit.getData().getAuthority());

        clickMenu(R.id.action_setaswallpaper);
        // The wallpaper is set off the main thread; the "Done" toast marks its end.
        await(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        ShadowWallpaper wallpaper = Shadow.extract(WallpaperManager.getInstance(activity));
        assertTrue(isRed(wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(20, 15)));

        clickMenu(R.id.action_detail);
        // The details dialog is shown in the activity's own fragment manager, not the content's.
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("media_info")).getDialog().isShowing());

        clickMenu(R.id.action_rename);
        ((EditText) dialog("rename_file").findViewById(R.id.txtName)).setText("red");
        ok("rename_file");
        // The toast text, leading space included, is compared exactly.
        assertEquals(" File have been renamed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(trip, "red.jpg").exists() && !a.exists());
        // The renamed file has its own media store row, with orientation 0.
        assertEquals(0, stored(new File(trip, "red.jpg")));
        clickMenu(R.id.action_rename);
        ((EditText) dialog("rename_file").findViewById(R.id.txtName)).setText("red buoy");
        ok("rename_file");
        assertEquals(" File have been renamed", ShadowToast.getTextOfLatestToast());
        // A name with a space is accepted.
        assertTrue(new File(trip, "red buoy.jpg").exists());

        page(1);
        clickMenu(R.id.action_delete);
        ok("delete");
        assertEquals("File has been deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(b.exists());
        assertEquals(-1, stored(b));
        // Deleting b.jpg leaves red buoy.jpg and c.jpg; the pager shows c.jpg, the second of two.
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals("Trip(2/2)", title());
    }

    @Test
    public void favouritesFromTheViewerAreSavedAndListed() throws Exception {
        File a = dated(image(trip, "a.jpg", Color.RED), 3);
        view(a);
        clickMenu(R.id.action_add_fav);
        assertEquals("Added to favourite list.", ShadowToast.getTextOfLatestToast());
        assertTrue(offers(R.id.action_remove_fav) && !offers(R.id.action_add_fav));
        // Favourites are kept as a string set, which the preferences XML writes as string
        // elements; row id 42 would appear as "<string>42<".
        String id = "<string>" + ((ImagePagerAdapter) pager().getAdapter()).data.get(0).rowId + "<";
        back();
        // on disk too, not only in the preferences' memory
        File saved = new File(activity.getDataDir(), "shared_prefs/" + activity.getPackageName() + "_preferences.xml");
        // The preferences file is written after the call returns, so this polls the file on disk.
        await(() -> new String(Files.readAllBytes(saved.toPath())).contains(id));

        // Drawer section 1 lists favourites; a.jpg is opened from there.
        drawer(1);
        open(a);
        assertTrue(offers(R.id.action_remove_fav));
        clickMenu(R.id.action_remove_fav);
        assertEquals("Removed from favourite list.", ShadowToast.getTextOfLatestToast());
        assertTrue(offers(R.id.action_add_fav));
        back();
        // Once removed, the favourites list is empty on return.
        assertEquals(0, list().getAdapter().getItemCount());
        await(() -> !new String(Files.readAllBytes(saved.toPath())).contains(id));
    }

    @Test
    public void pickReturnsTheShownFileToTheCaller() throws Exception {
        File a = dated(image(trip, "a.jpg", Color.RED), 3);
        index(trip);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        assertEquals(LoginActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        Intent next = shadowOf(Robolectric.buildActivity(LoginActivity.class, pick).setup().get()).getNextStartedActivity();
        // With no password set, LoginActivity starts its next activity at once, forwarding the
        // caller's result so the picked file goes back to the caller.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        // Assigned here so view does not start a second activity.
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        view(a);
        assertTrue(offers(R.id.action_pick));
        clickMenu(R.id.action_pick);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(a), shadowOf(activity).getResultIntent().getData());
        // Picking sets RESULT_OK with the file's URI and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
