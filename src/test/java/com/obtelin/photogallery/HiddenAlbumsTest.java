/*
 * Tests hidden albums: hiding chosen albums from the main list by writing .nomedia, then opening
 * the Hidden Albums screen from drawer row 2. On that screen it checks opening an album, the
 * details dialog, rename, delete, unhide, and grid size, sort, filter and list view. Contextual
 * actions are fired through the list adapter's action mode, and dialogs are found by tag in the
 * screen's child fragments. AlbumJobsTest.offMainRemovals is taken before a job, and its result is
 * expected to stay empty afterwards.
 */
package com.obtelin.photogallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hidden albums: hiding from the albums screen, the Hidden Albums screen and its actions.
 */
public class HiddenAlbumsTest extends GalleryTestBase {

    private void chooseHiddenAlbums() throws Exception {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer row 2 opens the Hidden Albums screen; position and id are both given as 2.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        settle();
    }

    /** Taps an item of the contextual bar the screen's long click opened. */
    private void cab(int id) throws Exception {
        RecyclerView.Adapter adapter = list().getAdapter();
        // The action mode is read from whichever base the adapter extends, album or media; any
        // other adapter fails the cast.
        ActionMode mode = adapter instanceof RecyclerAdapterAlbumBase ? ((RecyclerAdapterAlbumBase) adapter).actionMode
                : ((RecyclerAdapterMediaBase) adapter).actionMode;
        MenuBuilder menu = (MenuBuilder) mode.getMenu();
        // Fires the item through the menu builder, so the screen's action handler runs as it would
        // for a tap.
        menu.performItemAction(menu.findItem(id), 0);
        settle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) content().getChildFragmentManager().findFragmentByTag(tag);
    }

    private void ok(DialogFragment dialog) throws Exception {
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps a row of a dialog's list. */
    private void pick(String tag, int row) throws Exception {
        ListView rows = ((android.app.AlertDialog) dialog(tag).getDialog()).getListView();
        // Builds the row view from the dialog list's adapter and clicks it directly, so it relies
        // on that row view handling its own click.
        rows.getAdapter().getView(row, null, rows).performClick();
        settle();
    }

    private void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The rows of the details dialog, once shown. */
    private String details() throws Exception {
        // The details dialog is in the activity's fragment manager, not the screen's child manager
        // like the other dialogs.
        final MediaInfoDialog info = (MediaInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("media_info");
        final RecyclerView rows = info.getDialog().findViewById(R.id.rvAlbum);
        // The rows fill in asynchronously, so this waits for at least one.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
            }
        });
        StringBuilder shown = new StringBuilder();
        // Joins each shown row as "Caption=Value;", the form the assertions match with startsWith
        // and endsWith.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.append(((TextView) rows.getChildAt(i).findViewById(R.id.txtCaption)).getText()).append('=')
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.txtValue)).getText()).append(';');
        }
        // Dismissed so the next step acts on the screen and not on the dialog.
        info.dismiss();
        return shown.toString();
    }

    private static File hidden(String path) throws Exception {
        File dir = folder(path);
        // a.jpg is in the folder and the newer b.jpg in its Sub folder, while .nomedia is written
        // only in the top folder; the album's count of 2 includes the Sub file.
        image(dir, "a.jpg", Color.RED).setLastModified(1500000000000L);
        image(folder(path + "/Sub"), "b.jpg", Color.BLUE).setLastModified(1500000100000L);
        // An empty .nomedia file is enough to mark the folder hidden.
        bytes(dir, ".nomedia", new byte[0]);
        return dir;
    }

    @Test
    public void hideAlbumsThenOpenOneAndReadDetails() throws Exception {
        File trip = folder("Pictures/Trip");
        image(trip, "a.jpg", Color.RED).setLastModified(1500000000000L);
        image(trip, "b.jpg", Color.BLUE).setLastModified(1500000100000L);
        File party = folder("Pictures/Party");
        gif(party, "c.gif").setLastModified(1400000000000L);
        File home = folder("Pictures/Home");
        image(home, "d.jpg", Color.GREEN).setLastModified(1300000000000L);
        index(trip, party, home);
        start();
        // Albums are listed newest first, so rows 0 and 1 are Trip and Party and both get
        // selected.
        longClickItem(0);
        clickItem(1);
        List<Integer> offMain = AlbumJobsTest.offMainRemovals(list());
        cab(R.id.action_hide_album);
        awaitToast("2 album(s) have been hidden");
        assertEquals(Arrays.asList(), offMain);
        // Hiding writes .nomedia into both folders, and the main list then shows only Home.
        assertTrue(new File(trip, ".nomedia").exists() && new File(party, ".nomedia").exists());
        assertEquals(Arrays.asList("Home"), texts(R.id.text));
        try (Cursor images = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The images table keeps only Home's row, so hiding also removes the hidden files'
            // rows.
            assertEquals(1, images.getCount());
        }

        chooseHiddenAlbums();
        // The title counts the hidden albums: 2.
        assertEquals("Hidden Albums (2)", title());
        assertEquals(Arrays.asList("Trip", "Party"), texts(R.id.text));
        assertEquals(Arrays.asList("2", "1"), texts(R.id.lblcount));

        clickItem(0);
        assertEquals("Trip", title());
        // The hidden album's list has no date headers, so its 2 rows are the two images.
        assertEquals(2, list().getAdapter().getItemCount()); // no headers
        // Row 0 is b.jpg, the newer image.
        longClickItem(0);
        cab(R.id.action_detail);
        // not in the image table: the resolution comes from the file
        String shown = details();
        // The resolution is 40x30, and 1200 pixels is far below one megapixel, so it shows as 0MP.
        assertTrue(shown, shown.startsWith("Name=b.jpg;Type=image/jpeg;Resolution=40x30 (0MP);Storage=Internal Storage;Path=" + trip + ";"));
    }

    @Test
    public void renameDeleteAndUnhideTheFolderHoldingNomedia() throws Exception {
        File a = hidden("Pictures/A");
        File b = hidden("Pictures/B");
        File c = hidden("Pictures/C");
        index(a, b, c);
        start();
        chooseHiddenAlbums();
        assertEquals(Arrays.asList("A", "B", "C"), texts(R.id.text));
        // Each count of 2 includes the image in Sub.
        assertEquals(Arrays.asList("2", "2", "2"), texts(R.id.lblcount));

        longClickItem(0);
        cab(R.id.action_rename);
        ((EditText) dialog("rename_album").getDialog().findViewById(R.id.txtName)).setText("Journey");
        ok(dialog("rename_album"));
        awaitToast(" album have been renamed");
        File journey = new File(a.getParentFile(), "Journey");
        // The rename moves the whole folder, including .nomedia and Sub.
        assertTrue(new File(journey, ".nomedia").exists() && new File(journey, "Sub/b.jpg").exists());
        assertFalse(a.exists());
        // re-indexed, so listed last among albums of the same date
        assertEquals(Arrays.asList("B", "C", "Journey"), texts(R.id.text));
        clickItem(2);
        assertEquals(2, list().getAdapter().getItemCount());
        back();

        // After the rename, row 0 is B.
        longClickItem(0);
        List<Integer> offMain = AlbumJobsTest.offMainRemovals(list());
        cab(R.id.action_delete);
        ok(dialog("delete"));
        awaitToast("1 album(s) have been deleted");
        assertEquals(Arrays.asList(), offMain);
        assertFalse(b.exists());
        assertEquals(Arrays.asList("C", "Journey"), texts(R.id.text));

        // Row 0 is now C, whose details path is checked before unhiding it.
        longClickItem(0);
        cab(R.id.action_detail);
        assertTrue(details().endsWith("Path=" + c + ";"));
        offMain = AlbumJobsTest.offMainRemovals(list());
        cab(R.id.action_unhide_album);
        awaitToast("1 album(s) have been unhidden");
        assertEquals(Arrays.asList(), offMain);
        // Unhiding deletes C's .nomedia, so only Journey is still hidden.
        assertFalse(new File(c, ".nomedia").exists());
        assertEquals(Arrays.asList("Journey"), texts(R.id.text));
        back();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer row 0 returns to the main albums, where C shows again after a Sub album.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        settle();
        assertEquals(Arrays.asList("Sub", "C"), texts(R.id.text));
    }

    @Test
    public void unhideOnAnSdCardWithoutGrantAsksForIt() throws Exception {
        // A folder beside the external storage root, under sdcard1, stands for removable storage.
        File sd = new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard1/Hid");
        sd.mkdirs();
        image(sd, "a.jpg", Color.RED);
        bytes(sd, ".nomedia", new byte[0]);
        index(sd);
        start();
        chooseHiddenAlbums();
        longClickItem(0);
        // Without a grant for that storage, unhiding shows the "pick" dialog instead of deleting
        // .nomedia.
        cab(R.id.action_unhide_album);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog("pick") != null;
            }
        });
        ok(dialog("pick"));
        // Confirming asks for a document tree. The album stays hidden until access is granted.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(new File(sd, ".nomedia").exists());
    }

    @Test
    public void gridSizeSortFilterAndListViewOnHiddenAlbums() throws Exception {
        File trip = folder("Pictures/Trip");
        image(trip, "a.jpg", Color.RED).setLastModified(1500000000000L);
        bytes(trip, ".nomedia", new byte[0]);
        File clips = folder("Pictures/Clips");
        gif(clips, "c.gif").setLastModified(1400000000000L);
        bytes(clips, ".nomedia", new byte[0]);
        index(trip, clips);
        start();
        chooseHiddenAlbums();
        assertEquals(Arrays.asList("Trip", "Clips"), texts(R.id.text));

        // The span before the change, compared after picking row 0 of the grid size dialog.
        int span = ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
        clickMenu(R.id.action_grid_size);
        pick("grid_size", 0);
        assertTrue(((GridLayoutManager) list().getLayoutManager()).getSpanCount() > span);

        clickMenu(R.id.action_sort);
        pick("media_sort", 0); // Name (Asc)
        assertEquals(Arrays.asList("Clips", "Trip"), texts(R.id.text));

        clickMenu(R.id.action_filter);
        ((CheckBox) dialog("media_filter").getDialog().findViewById(R.id.chk_filter_photo)).setChecked(false);
        ok(dialog("media_filter"));
        assertEquals(Arrays.asList("Clips"), texts(R.id.text));

        clickMenu(R.id.action_list_view);
        // List view swaps in the list adapter but keeps the filter.
        assertTrue(list().getAdapter() instanceof RecyclerAdapterAlbumList);
        assertEquals(Arrays.asList("Clips"), texts(R.id.text));
    }
}
