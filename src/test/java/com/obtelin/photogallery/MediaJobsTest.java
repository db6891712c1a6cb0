/*
 * Drives MainActivity end to end over a real folder of files, using GalleryTestBase helpers such
 * as folder, image, index, clickItem, settle, content and list. The tests cover an album's media
 * screen and the Favourites section. album creates files with set modification times, indexes the
 * folder, launches the activity and opens the first album. The small helpers then press menu
 * items, contextual action bar items and dialog buttons, settling after each so background work
 * and fragment transactions finish. restart tears the activity down, flushes pending preference
 * writes and drops the cached preferences, so anything kept across it was read back from disk.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of an album's media screen and of the Favourites section, run from MainActivity.
 */
public class MediaJobsTest extends GalleryTestBase {
    /**
     * Kept so that restart can take this same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Each test's album lives in this folder; album writes its files here.
     */
    private final File trip = folder("Pictures/Trip");

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Settling lets the first loads finish before a test reads the screen.
        settle();
    }

    /**
     * The process ends, its preferences reach the disk, and the app starts again from them.
     */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        // waitToFinish blocks until queued asynchronous preference writes reach their files;
        // without it, the relaunch could read a file that lacks the last changes.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        // With ContextImpl's static preferences cache cleared, the next getSharedPreferences reads
        // the XML file again instead of reusing the in-memory values.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        launch();
    }

    /**
     * Files of the Trip album dated by the day of July 2017 (15, 14) or March 2016 (2, 1), indexed.
     */
    private List<File> album(String... names) throws Exception {
        // The i-th name gets days[i], so at most four names may be passed.
        long[] days = {1500120000000L, 1500033600000L, 1456920000000L, 1456833600000L};
        List<File> files = new ArrayList<>();
        for (String name : names) {
            // The extension picks the content: a GIF, 20000 zero bytes for a video, or a picture.
            // Pictures are red for names starting with "a" and blue otherwise; the wallpaper test
            // relies on that colour.
            File file = name.endsWith(".gif") ? gif(trip, name) : name.endsWith(".mp4") ? bytes(trip, name, new byte[20000])
                    : image(trip, name, name.startsWith("a") ? Color.RED : Color.BLUE);
            // files.size() is still the index of the name being added, because the file is
            // appended only after this line.
            file.setLastModified(days[files.size()]);
            files.add(file);
        }
        index(trip);
        launch();
        // Position 0 of the album list is Trip, the folder every test here fills.
        clickItem(0);
        return files;
    }

    private RecyclerAdapterMediaBase adapter() {
        return (RecyclerAdapterMediaBase) list().getAdapter();
    }

    /**
     * The group headers (headers true) or the names of the items listed, in order.
     */
    private List<String> rows(boolean headers) {
        List<String> names = new ArrayList<>();
        // Rows with mediatype 4 are the group headers; all other rows are media items. For the
        // four-file album in the first test, that means two headers and four names.
        for (MediaStoreData data : adapter().data) if ((data.mediatype == 4) == headers) names.add(data.name);
        return names;
    }

    private int columns() {
        return ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
    }

    private ImageView thumb(int pos) {
        // The row must already be bound. Positions count the headers, so in the GIF test position
        // 2 is g.gif, after the header and v.mp4.
        return list().findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.image);
    }

    private static Uri provided(File file) {
        // The expected content URI is the provider authority, then "root", then the absolute file
        // path. Share, edit and play are checked against it.
        return Uri.parse("content://com.obtelin.photogallery.provider/root" + file);
    }

    private String subtitle() {
        return ((TextView) content().getView().findViewById(R.id.lblTitle)).getText().toString();
    }

    /**
     * Runs a contextual action bar item by id. actionMode must already exist; long-clicking an
     * item or choosing the selection menu item creates it.
     */
    private void cab(int id) throws Exception {
        adapter().actionMode.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private AlertDialog dialog(String tag) {
        // Dialogs are looked up by tag in the content fragment's child fragment manager, so this
        // finds only dialogs that fragment shows.
        return (AlertDialog) ((DialogFragment) content().getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void ok(String tag) throws Exception {
        dialog(tag).getButton(BUTTON_POSITIVE).performClick();
        settle();
    }

    private void pickRow(int menuId, String tag, int row) throws Exception {
        clickMenu(menuId);
        ListView rows = dialog(tag).getListView();
        // Builds the view for the given zero-based row from the dialog's adapter and clicks it,
        // without laying out the dialog's list.
        rows.getAdapter().getView(row, null, rows).performClick();
        settle();
    }

    private void rename(int pos, String name) throws Exception {
        // The long click starts selection with the item at pos, so the rename applies to that
        // item.
        longClickItem(pos);
        cab(R.id.action_rename);
        ((EditText) dialog("rename_file").findViewById(R.id.txtName)).setText(name);
        ok("rename_file");
    }

    private void favourites() throws Exception {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        settle();
    }

    /**
     * The names of the media store's rows whose path ends in that name.
     */
    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_display_name", "_data"}, null, null, "_display_name");
        while (cursor.moveToNext()) if (cursor.getString(1).endsWith("/" + cursor.getString(0))) names.add(cursor.getString(0));
        cursor.close();
        return names;
    }

    private List<String> onDisk() {
        // Sorted so the comparison does not depend on directory listing order.
        String[] names = trip.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Share wraps its intent in a chooser, so the inner EXTRA_INTENT is returned; other
        // intents are returned as they are. Each call takes the next recorded start.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** Ticks every media type in the filter, or none. */
    private void filter(boolean ticked) throws Exception {
        clickMenu(R.id.action_filter);
        // All three type boxes are set the same way, so unticking leaves nothing to show.
        for (int id : new int[]{R.id.chk_filter_photo, R.id.chk_filter_video, R.id.chk_filter_gif})
            ((CheckBox) dialog("media_filter").findViewById(id)).setChecked(ticked);
        ok("media_filter");
    }

    @Test
    public void groupSortFilterGridAndListViewAndKeepThemAfterRestart() throws Exception {
        // Kiwi and apple fall in the first month, 1v and zebra in the second, following the order
        // of days.
        album("kiwi.jpg", "apple.jpg", "1v.mp4", "zebra.gif");
        // The default order is newest first, which here matches the order of the names passed in.
        assertEquals(Arrays.asList("kiwi.jpg", "apple.jpg", "1v.mp4", "zebra.gif"), rows(false));
        assertEquals(Arrays.asList("Jul 2017", "Mar 2016"), rows(true));
        TextView groupBy = content().getView().findViewById(R.id.imgCalNext);
        // Each click moves the grouping one step: from months to years, then to days.
        groupBy.performClick();
        assertEquals("Years", groupBy.getText().toString());
        assertEquals(Arrays.asList("2017", "2016"), rows(true));
        groupBy.performClick();
        assertEquals("Days", groupBy.getText().toString());
        assertEquals(Arrays.asList("15 Jul 2017", "14 Jul 2017", "2 Mar 2016", "1 Mar 2016"), rows(true));
        // With every type unticked, the subtitle reports the filter and the group button is
        // hidden, since there is nothing to group.
        filter(false);
        assertEquals("Filtered: No media found.", subtitle());
        assertEquals(View.INVISIBLE, groupBy.getVisibility());
        filter(true);
        assertEquals(View.VISIBLE, groupBy.getVisibility());

        // Row 5 sorts by size. The 20000-byte video falls in the 10 - 100 KB band and the three
        // small pictures in 0 - 10 KB. Date grouping is hidden while sorting by size.
        pickRow(R.id.action_sort_media, "media_sort", 5);
        assertEquals(Arrays.asList("10 - 100 KB", "0 - 10 KB"), rows(true));
        assertEquals(View.INVISIBLE, groupBy.getVisibility());
        // Row 0 sorts by name. The headers become ranges: 1v.mp4 goes under 0-9, and apple, kiwi
        // and zebra go under A-H, I-P and Q-Z.
        pickRow(R.id.action_sort_media, "media_sort", 0);
        assertEquals(Arrays.asList("0-9", "A-H", "I-P", "Q-Z"), rows(true));
        clickMenu(R.id.action_filter);
        ((CheckBox) dialog("media_filter").findViewById(R.id.chk_filter_video)).setChecked(false);
        ok("media_filter");
        // Only the video is unticked, so the subtitle counts 2 photos and 1 GIF.
        assertEquals("Filtered: 2 Photos,1 GIF", subtitle());
        int large = columns();
        // Row 0 of the grid size dialog gives more columns than the default; the count is kept in
        // small to compare after the restart.
        pickRow(R.id.action_grid_size, "grid_size", 0);
        int small = columns();
        assertTrue(small + " columns", small > large);
        clickMenu(R.id.action_list_view);

        // The view mode, name sort, video filter and grid size chosen above must all come back
        // from saved preferences.
        restart();
        clickItem(0);
        assertTrue(adapter() instanceof RecyclerAdapterMediaList);
        // The name sort and the filter both survived: 1v.mp4 is gone and the other three are in
        // name order.
        assertEquals(Arrays.asList("apple.jpg", "kiwi.jpg", "zebra.gif"), rows(false));
        assertEquals("Filtered: 2 Photos,1 GIF", subtitle());
        clickMenu(R.id.action_grid_view);
        assertEquals(small, columns());
    }

    @Test
    public void selectRenameAndDeleteFiles() throws Exception {
        album("a.jpg", "b.jpg", "c.jpg");
        clickMenu(R.id.action_selection);
        // Delete with nothing selected only shows a toast.
        cab(R.id.action_delete);
        assertEquals("Please select", toast());
        // Select all toggles: the first press selects all three items, the second clears the
        // selection.
        cab(R.id.action_selall);
        assertEquals("3 items", adapter().actionMode.getTitle());
        cab(R.id.action_selall);
        assertEquals("Select item", adapter().actionMode.getTitle());
        adapter().actionMode.finish();
        settle();

        // b.jpg sits under the July 2017 header and a.jpg
        rename(2, "  ");
        // A name of only spaces counts as empty and is rejected.
        assertEquals("Type file name", toast());
        adapter().actionMode.finish();
        settle();
        rename(2, "a");
        // The extension is kept and added to the new name, so "a" clashes with a.jpg, and "day
        // two" becomes day two.jpg.
        assertEquals(" File name already exist", toast());
        rename(2, "day two");
        assertEquals(" File have been renamed", toast());
        assertEquals(Arrays.asList("a.jpg", "c.jpg", "day two.jpg"), onDisk());
        // The rename changed both the file on disk and its media store row.
        assertEquals(Arrays.asList("a.jpg", "c.jpg", "day two.jpg"), stored());

        // Position 1 is a.jpg and position 2 is day two.jpg, both under the first header. c.jpg
        // sits at position 4 under the second header, so it is kept.
        longClickItem(1);
        clickItem(2);
        cab(R.id.action_delete);
        ok("delete");
        assertEquals("2 files have been deleted", toast());
        assertEquals(Arrays.asList("c.jpg"), onDisk());
        assertEquals(Arrays.asList("c.jpg"), stored());
        assertEquals(Arrays.asList("c.jpg"), rows(false));
    }

    @Test
    public void favouritesAreAddedRemovedEmptiedAndKeptAfterRestart() throws Exception {
        // Rows are: header, a.jpg, b.jpg, header, v.mp4. Positions 1 and 4 therefore select a.jpg
        // and v.mp4.
        album("a.jpg", "b.jpg", "v.mp4");
        longClickItem(1);
        clickItem(4);
        cab(R.id.action_add_fav);
        assertEquals("2 item(s) added to favourite list.", toast());
        favourites();
        assertEquals(Arrays.asList("a.jpg", "v.mp4"), rows(false));
        longClickItem(1);
        // In the Favourites list, position 1 is a.jpg, below the first header.
        cab(R.id.action_remove_fav);
        assertEquals("1 item(s) have been removed from favourite list.", toast());
        assertEquals(Arrays.asList("v.mp4"), rows(false));

        restart();
        favourites();
        assertEquals(Arrays.asList("v.mp4"), rows(false));
        clickMenu(R.id.action_empty_fav);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Favourite list is empty now.", toast());
        assertEquals("No favourite media found.", subtitle());

        restart();
        favourites();
        assertEquals(0, adapter().getItemCount());
        clickMenu(R.id.action_empty_fav);
        // With nothing left, emptying again just reports that the list is empty.
        assertEquals("No favourite media found.", toast());
    }

    private String details() throws Exception {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("media_info");
        RecyclerView list = dialog.getDialog().findViewById(R.id.rvAlbum);
        // The rows are filled in by background work, so this waits until the adapter exists and
        // has items.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is created and bound straight from the adapter, so every row is read
            // regardless of the dialog's size.
            RecyclerAdapterMediaInfo.ViewHolder row = (RecyclerAdapterMediaInfo.ViewHolder) list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            shown.append(row.txtCaption.getText()).append('=').append(row.txtValue.getText()).append(';');
        }
        // Dismissed before the next action opens another details dialog under the same tag.
        dialog.dismiss();
        return shown.toString();
    }

    @Test
    public void shareEditWallpaperAndDetails() throws Exception {
        List<File> files = album("a.jpg", "b.jpg");
        longClickItem(1);
        clickItem(2);
        cab(R.id.action_share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Both selected files are shared as provider URIs, in list order.
        assertEquals(Arrays.asList(provided(files.get(0)), provided(files.get(1))), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        cab(R.id.action_detail);
        String several = details();
        // With two items selected, the dialog shows a count and a total size instead of one file's
        // details.
        assertTrue(several, several.startsWith("Selected=2;Total size=") && several.endsWith(";Storage=Internal Storage;Path=" + trip + ";"));
        cab(R.id.action_edit);
        // Edit works on exactly one selected item.
        assertEquals("Please select one item only", toast());

        // In selection mode a click toggles, so clicking position 2 drops b.jpg and leaves a.jpg
        // selected.
        clickItem(2);
        cab(R.id.action_edit);
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("image/*", edit.getType());
        assertEquals(provided(files.get(0)), edit.getData());
        cab(R.id.action_detail);
        String one = details();
        assertTrue(one, one.startsWith("Name=a.jpg;Type=image/jpeg;Resolution=40x30"));
        cab(R.id.action_setaswallpaper);
        // The wallpaper is set by background work, so the test waits until the shadow holds a
        // system bitmap.
        ShadowWallpaper wallpaper = Shadow.extract(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));
        await(() -> wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap set = wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM);
        // a.jpg is the red file, so a red centre pixel shows the selected picture became the
        // wallpaper.
        assertTrue(isRed(set.getPixel(set.getWidth() / 2, set.getHeight() / 2)));
        assertEquals("Done", toast());
    }

    @Test
    public void gifThumbnailsAnimateOnlyWhenSetAndVideosPlay() throws Exception {
        File video = album("v.mp4", "g.gif").get(0);
        // With PREF_GIF_PLAY_THUMB unset, the GIF at position 2 shows a still thumbnail whose
        // colour reads as black.
        assertEquals(Color.BLACK, pictureColor(thumb(2)));
        // Going back and reopening the album makes the adapter pick up the preference set next.
        back();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PREF_GIF_PLAY_THUMB", true).commit();
        clickItem(0);
        ImageView animated = thumb(2);
        await(() -> animated.getDrawable() instanceof GifDrawable);

        // Position 1 is v.mp4. Clicking a video hands it to another app with ACTION_VIEW.
        clickItem(1);
        Intent play = started();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(provided(video), play.getData());

        // The in-app player is put into the container directly. It must set the file URI on its
        // VideoView and start playing.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FragmentVideoPlayer.newInstance(4, Uri.fromFile(video).toString())).commit();
        settle();
        ShadowVideoView player = shadowOf((VideoView) content().getView().findViewById(R.id.videoView));
        assertEquals(Uri.fromFile(video).toString(), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }
}
