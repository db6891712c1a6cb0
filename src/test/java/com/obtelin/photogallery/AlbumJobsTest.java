/*
 * Drives the album screen of MainActivity under Robolectric and checks what the user sees and what
 * lands on disk and in the media store. albums() creates three folders with known modification
 * times and indexes them, then launches the activity. Helpers open the screen's menus and dialogs
 * by tag, tap rows and buttons, and call settle() after each step so pending work finishes before
 * any assertion. Each test begins by calling albums(), so a new activity and store state back
 * every test.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The album screen's jobs: filter, sort, grid size and view (kept across a restart), selection,
 * delete, rename and details.
 */
public class AlbumJobsTest extends GalleryTestBase {
    /**
     * Kept so a test can stop and destroy the activity, then launch a new one to check which
     * settings persist.
     */
    private ActivityController<MainActivity> controller;
    private File trip, party, clips;

    /** Trip: two photos (2017); Party: a photo and a GIF (2014); Clips: a video of 2 KB (2020). */
    private void albums() throws Exception {
        trip = folder("Pictures/Trip");
        // The set times fix the album order. Clips (1600000000000) is newest, then Trip
        // (1500000100000), then Party (1400000100000), which gives the grid order "Clips", "Trip",
        // "Party".
        image(trip, "a.jpg", Color.RED).setLastModified(1500000000000L);
        image(trip, "b.jpg", Color.BLUE).setLastModified(1500000100000L);
        party = folder("Pictures/Party");
        image(party, "c.png", Color.GREEN).setLastModified(1400000000000L);
        gif(party, "d.gif").setLastModified(1400000100000L);
        clips = folder("Movies/Clips");
        // 2048 zero bytes, the video size the details test adds to the totals.
        bytes(clips, "v.mp4", new byte[2048]).setLastModified(1600000000000L);
        index(trip, party, clips);
        launch();
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** A dialog of the screen, or of the activity (details). */
    private DialogFragment dialog(String tag) {
        // The screen's child fragment manager is searched first, and the activity's manager is the
        // fallback for dialogs such as details that the activity owns.
        Fragment dialog = content().getChildFragmentManager().findFragmentByTag(tag);
        return (DialogFragment) (dialog != null ? dialog : activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    private void press(String tag, int button) throws Exception {
        ((AlertDialog) dialog(tag).getDialog()).getButton(button).performClick();
        settle();
    }

    /** Taps row i of a list dialog (sort, grid size). */
    private void choose(String tag, int i) throws Exception {
        // The rows' views are built from the adapter and clicked directly, which runs the row's
        // click handling without laying out the dialog.
        ListView rows = ((AlertDialog) dialog(tag).getDialog()).getListView();
        rows.getAdapter().getView(i, null, rows).performClick();
        settle();
    }

    private void sort(int row) throws Exception {
        clickMenu(R.id.action_sort);
        choose("media_sort", row);
    }

    private void filter(boolean photo, boolean video, boolean gif) throws Exception {
        clickMenu(R.id.action_filter);
        View view = dialog("media_filter").getDialog().getWindow().getDecorView();
        ((CheckBox) view.findViewById(R.id.chk_filter_photo)).setChecked(photo);
        ((CheckBox) view.findViewById(R.id.chk_filter_video)).setChecked(video);
        ((CheckBox) view.findViewById(R.id.chk_filter_gif)).setChecked(gif);
        press("media_filter", DialogInterface.BUTTON_POSITIVE);
    }

    private String subtitle() {
        TextView label = content().getView().findViewById(R.id.lblTitle);
        // A hidden label counts as "", which is what the first assertion expects before any
        // filter.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    private int span() {
        return ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
    }

    private ActionMode mode() {
        return ((RecyclerAdapterAlbumBase) list().getAdapter()).actionMode;
    }

    /** Presses an item of the contextual bar. */
    private void cab(int id) throws Exception {
        // Runs the contextual bar's action through its menu, as a tap on the item would.
        mode().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private int position(String album) {
        // Returns -1 when no album shows that name.
        return texts(R.id.text).indexOf(album);
    }

    /** The positions the list is told are removed off the main thread, from now on. */
    static List<Integer> offMainRemovals(RecyclerView list) {
        final List<Integer> removed = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                if (Looper.myLooper() != Looper.getMainLooper()) removed.add(start);
            }
        });
        return removed;
    }

    private List<String> store(String column) {
        List<String> values = new ArrayList<>();
        // Images come before videos, each sorted by _data, so the order is fixed. For the store
        // after a rename it is Party c.png, Party d.gif, Road Trip a.jpg, Road Trip b.jpg, then
        // the Clips video.
        for (Uri uri : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{column}, null, null, "_data");
            while (cursor.moveToNext()) values.add(cursor.getString(0));
            cursor.close();
        }
        return values;
    }

    @Test
    public void filterSortGridSizeAndViewLastAfterRestart() throws Exception {
        albums();
        assertEquals(Arrays.asList("Clips", "Trip", "Party"), texts(R.id.text));
        assertEquals("", subtitle());
        assertEquals(2, span());

        // With all three types filtered out the list is empty and the subtitle says so. The
        // subtitle stays the same after switching to the list view.
        filter(false, false, false);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals("Filtered: No Media Found.", subtitle());
        clickMenu(R.id.action_list_view);
        assertTrue(list().getAdapter() instanceof RecyclerAdapterAlbumList);
        assertEquals(1, span());
        assertEquals("Filtered: No Media Found.", subtitle());
        // Video and GIF only: Clips keeps its video and Party its GIF, one item each, and Trip,
        // which has only photos, disappears.
        filter(false, true, true);
        assertEquals(Arrays.asList("Clips", "Party"), texts(R.id.text));
        assertEquals(Arrays.asList("1", "1"), texts(R.id.lblcount));
        assertEquals("Filtered: Video,GIF", subtitle());
        filter(true, true, false);
        // Photo and video: Clips 1 video, Trip 2 photos and Party 1 photo, with its GIF now
        // filtered out.
        assertEquals(Arrays.asList("1", "2", "1"), texts(R.id.lblcount));
        assertEquals("Filtered: Photo,Video", subtitle());

        // Party holds the oldest files and Clips the newest, so row 2 gives the oldest-first
        // order. Row 0 gives "Clips", "Party", "Trip".
        sort(2);
        assertEquals(Arrays.asList("Party", "Trip", "Clips"), texts(R.id.text));
        sort(1);
        assertEquals(Arrays.asList("Trip", "Party", "Clips"), texts(R.id.text));
        sort(0);
        assertEquals(Arrays.asList("Clips", "Party", "Trip"), texts(R.id.text));

        clickMenu(R.id.action_grid_view);
        assertTrue(list().getAdapter() instanceof RecyclerAdapterAlbum);
        assertEquals(2, span());
        clickMenu(R.id.action_grid_size);
        // Row 0 of the grid size dialog gives 5 columns. The list view opened after it must not
        // change that.
        choose("grid_size", 0);
        press("grid_size", DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, span());
        clickMenu(R.id.action_list_view);

        // After the restart the list view, the last sort, the filter subtitle and the 5-column
        // grid must all come back.
        controller.pause().stop().destroy();
        launch();
        assertTrue(list().getAdapter() instanceof RecyclerAdapterAlbumList);
        assertTrue(menu().findItem(R.id.action_grid_view).isVisible());
        assertEquals(Arrays.asList("Clips", "Party", "Trip"), texts(R.id.text));
        assertEquals("Filtered: Photo,Video", subtitle());
        clickMenu(R.id.action_grid_view);
        assertEquals(5, span());
    }

    /** The albums whose tick shows. */
    private List<String> ticked() {
        List<String> names = texts(R.id.text);
        // Walks backwards so removing a name does not shift the indexes still to be checked. Child
        // i is taken to be the row of name i.
        for (int i = names.size() - 1; i >= 0; i--)
            if (list().getChildAt(i).findViewById(R.id.imagePick).getVisibility() != View.VISIBLE) names.remove(i);
        return names;
    }

    @Test
    public void selectTogglesCountsAndSelectsAll() throws Exception {
        albums();
        longClickItem(0);
        assertEquals("1 item", mode().getTitle().toString());
        assertEquals(Arrays.asList("Clips"), ticked());
        clickItem(1);
        clickItem(2);
        assertEquals("3 items", mode().getTitle().toString());
        clickItem(0);
        assertEquals("2 items", mode().getTitle().toString());
        assertEquals(Arrays.asList("Trip", "Party"), ticked());

        cab(R.id.action_selall);
        assertEquals("3 items", mode().getTitle().toString());
        assertEquals(Arrays.asList("Clips", "Trip", "Party"), ticked());
        // A second select-all clears the selection, so the title falls back to "Select item" and
        // delete then only shows a toast.
        cab(R.id.action_selall);
        assertEquals("Select item", mode().getTitle().toString());
        assertEquals(Arrays.asList(), ticked());
        cab(R.id.action_delete);
        assertEquals("Please select", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("delete"));

        // The mode is finished while all albums are selected. A new long click followed by
        // select-all must still reach 3, not toggle back to none.
        cab(R.id.action_selall);
        mode().finish();
        settle();
        longClickItem(0);
        cab(R.id.action_selall);
        assertEquals("3 items", mode().getTitle().toString());
    }

    @Test
    public void deleteAlbumsAfterYesOnly() throws Exception {
        albums();
        longClickItem(position("Trip"));
        clickItem(position("Clips"));
        cab(R.id.action_delete);
        // The negative button must leave the files, the list and all five store rows untouched.
        press("delete", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Clips", "Trip", "Party"), texts(R.id.text));
        assertTrue(new File(trip, "a.jpg").exists());
        assertEquals(5, store("_data").size());

        // Registered before the confirmed delete, so only that delete's removals are recorded.
        List<Integer> offMain = offMainRemovals(list());
        cab(R.id.action_delete);
        press("delete", DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 album(s) have been deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), offMain);
        assertEquals(Arrays.asList("Party"), texts(R.id.text));
        assertFalse(trip.exists());
        assertFalse(clips.exists());
        // Only the two Party images remain in the store, in path order.
        assertEquals(Arrays.asList("Party", "Party"), store("bucket_display_name"));
        assertEquals("Albums (1)", title());
    }

    private void rename(String name) throws Exception {
        cab(R.id.action_rename);
        ((EditText) dialog("rename_album").getDialog().findViewById(R.id.txtName)).setText(name);
        press("rename_album", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void renameAlbumOnDiskAndInTheStore() throws Exception {
        albums();
        longClickItem(position("Trip"));
        clickItem(position("Party"));
        cab(R.id.action_rename);
        // Rename needs exactly one album. The second click then deselects Party and leaves Trip
        // selected.
        assertEquals("Please select one item only", ShadowToast.getTextOfLatestToast());
        clickItem(position("Party"));

        // A blank name and an existing album's name are both refused, and Trip stays on disk.
        rename("  ");
        assertEquals("Type albume name", ShadowToast.getTextOfLatestToast());
        rename("Party");
        assertEquals(" album name already exist", ShadowToast.getTextOfLatestToast());
        assertTrue(trip.exists());

        // The failed attempts end the selection, so Trip is selected again before the real rename.
        longClickItem(position("Trip"));
        rename("Road Trip");
        assertEquals(" album have been renamed", ShadowToast.getTextOfLatestToast());
        File renamed = new File(trip.getParentFile(), "Road Trip");
        assertFalse(trip.exists());
        assertTrue(new File(renamed, "a.jpg").exists());
        assertEquals(Arrays.asList("Party", "Party", "Road Trip", "Road Trip", "Clips"), store("bucket_display_name"));
        assertTrue(store("_data").contains(new File(renamed, "b.jpg").getAbsolutePath()));
        assertEquals(Arrays.asList("Clips", "Road Trip", "Party"), texts(R.id.text));
    }

    /** The details dialog's rows as "caption: value". */
    private List<String> infoRows() {
        View root = dialog("media_info").getDialog().getWindow().getDecorView();
        // The dialog is measured and laid out by hand so the RecyclerView creates its row views.
        // Without a layout pass getChildCount is 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 480, root.getMeasuredHeight());
        RecyclerView rows = root.findViewById(R.id.rvAlbum);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            texts.add(((TextView) row.findViewById(R.id.txtCaption)).getText() + ": " + ((TextView) row.findViewById(R.id.txtValue)).getText());
        }
        return texts;
    }

    @Test
    public void detailsOfOneAlbumAndOfSeveral() throws Exception {
        albums();
        longClickItem(position("Party"));
        cab(R.id.action_detail);
        // The expected size is summed from the real file lengths, so it holds whatever bytes the
        // image helpers write.
        long partySize = new File(party, "c.png").length() + new File(party, "d.gif").length();
        assertEquals(Arrays.asList("Name: Party", "Contains: 1 Photo,1 GIF", "Album size: " + Utils.readableFileSize(partySize),
                "Storage: Internal Storage", "Path: " + party.getAbsolutePath()), infoRows());
        press("media_info", DialogInterface.BUTTON_NEGATIVE);

        // These clicks add Clips and Trip to Party's selection, giving three albums. The rows
        // switch to the summary form: 3 photos, 1 video and 1 GIF, with the 2048-byte video in the
        // total.
        clickItem(position("Clips"));
        clickItem(position("Trip"));
        cab(R.id.action_detail);
        long total = partySize + 2048 + new File(trip, "a.jpg").length() + new File(trip, "b.jpg").length();
        assertEquals(Arrays.asList("Selected: 3", "Contains: 3 Photos,1 Video,1 GIF", "Total size: " + Utils.readableFileSize(total)), infoRows());
    }
}
