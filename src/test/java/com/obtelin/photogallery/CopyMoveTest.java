/*
 * Tests copying and moving media through the album picker by driving the real screens, with files
 * written to emulated storage and indexed in the media store. Each test lays out three albums with
 * known modified times, starts the activity, then works through selection, menus, dialogs and
 * toasts. It checks both the bytes on disk and the datetaken column of the resulting media-store
 * rows. Copies and moves finish in the background, so results are read only after the matching
 * toast or conflict dialog appears. Every helper except the static ones reads the activity, so
 * start() must come first.
 */
package com.obtelin.photogallery;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Copy and move (J13): the album picker opened from the media screen's selection and from the
 * viewer, a new album, and name conflicts.
 */
public class CopyMoveTest extends GalleryTestBase {
    /**
     * A_TAKEN is the later time, so in Trip's newest-first list a.jpg is row 1 and v.mp4 row 2,
     * after the header at row 0. The tests expect every copy and move to keep these values as its
     * date taken.
     */
    private static final long A_TAKEN = 1500000100000L, V_TAKEN = 1500000000000L;
    /**
     * taken() queries these tables: pictures are looked up in the images table and .mp4 files in
     * the video table.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI, VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * The album folders, set by albums() and read by each test; they stay null until albums()
     * runs.
     */
    private File trip, party, old;

    /** Trip holds a.jpg (newer) and v.mp4; Party holds p.png, Old o.jpg. */
    private void albums() throws Exception {
        trip = folder("Pictures/Trip");
        image(trip, "a.jpg", Color.RED).setLastModified(A_TAKEN);
        bytes(trip, "v.mp4", new byte[]{1, 2, 3}).setLastModified(V_TAKEN);
        party = folder("Pictures/Party");
        image(party, "p.png", Color.GREEN).setLastModified(1400000000000L);
        old = folder("Pictures/Old");
        image(old, "o.jpg", Color.BLUE).setLastModified(1300000000000L);
        // Indexing runs once every file is written and its modified time set, so the scan sees the
        // final files.
        index(trip, party, old);
    }

    private void clickAlbum(String name) throws Exception {
        // Finds the row by its shown name and assumes the child order from texts() matches adapter
        // positions, which holds while the list is unscrolled. An absent name gives -1, and
        // clickItem then finds no view holder and fails.
        clickItem(texts(R.id.text).indexOf(name));
    }

    /** Opens Trip, selects the media at these rows and presses the selection bar's item. */
    private void selectInTrip(int item, int... rows) throws Exception {
        clickAlbum("Trip");
        // The long click on the first row starts selection mode. The other rows are then added
        // with plain clicks, which add rows to the selection while the mode is active.
        longClickItem(rows[0]);
        for (int i = 1; i < rows.length; i++) clickItem(rows[i]);
        ((MenuBuilder) ((RecyclerAdapterMediaBase) list().getAdapter()).actionMode.getMenu()).performIdentifierAction(item, 0);
        // The action-mode menu item is fired directly through the adapter's actionMode. Settling
        // lets the album picker replace the media screen before callers check it.
        settle();
    }

    private void awaitToast(final String text) throws Exception {
        // Polls with await so the background job has time to finish and post its toast. It fails
        // after await's limit of settles.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The date taken of the file's row in the images or video table, or null without a row. */
    private static Long taken(Uri table, File file) {
        // Matches the row by absolute path in _data. It assumes the resolver returns a cursor
        // rather than null.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                new String[]{"datetaken"}, "_data=?", new String[]{file.getAbsolutePath()}, null);
        try {
            // An empty result gives null, which is what a file never indexed, or removed by a
            // move, produces. The cursor is closed in finally even when getLong throws.
            return c.moveToFirst() ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private DialogFragment dialog(String tag) {
        // Dialogs are held in the current screen fragment's child manager, so this returns null
        // when that screen shows no dialog with this tag.
        return (DialogFragment) content().getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Casts to the framework AlertDialog, then settles so the button's work runs before the caller
     * checks results.
     */
    private void press(DialogFragment dialog, int button) throws Exception {
        ((android.app.AlertDialog) dialog.getDialog()).getButton(button).performClick();
        settle();
    }

    @Test
    public void copyThenMoveTheSelectionToAnAlbum() throws Exception {
        albums();
        start();
        selectInTrip(R.id.action_copy, 1, 2);
        assertTrue(content() instanceof FragmentAlbumPick);
        assertEquals("Copy To", title());
        assertTrue(texts(R.id.text).containsAll(Arrays.asList("Trip", "Party")));
        clickAlbum("Party");
        // Picking the album starts the copy. The screen changes only after it finishes, so the
        // toast is awaited before the screen is checked.
        awaitToast("2 files have been copied.");
        assertTrue(content() instanceof FragmentMedia);
        assertEquals("Trip", title());
        // Comparing the bytes shows the file itself was copied, not re-encoded.
        assertArrayEquals(read(new File(trip, "a.jpg")), read(new File(party, "a.jpg")));
        assertEquals(A_TAKEN, (long) taken(IMAGES, new File(party, "a.jpg")));
        assertEquals(V_TAKEN, (long) taken(VIDEO, new File(party, "v.mp4")));

        // Back returns to the album list, since selectInTrip starts by clicking Trip there.
        back();
        selectInTrip(R.id.action_move, 1);
        assertEquals("Move To", title());
        clickAlbum("Old");
        awaitToast("1 file have been moved.");
        assertTrue(content() instanceof FragmentMedia);
        // After the move, Trip loses a.jpg, leaving 2 rows: the header and v.mp4.
        assertEquals(2, list().getAdapter().getItemCount()); // the header and v.mp4
        assertFalse(new File(trip, "a.jpg").exists());
        // The move removes the source's images row as well as the file.
        assertNull(taken(IMAGES, new File(trip, "a.jpg")));
        assertEquals(A_TAKEN, (long) taken(IMAGES, new File(old, "a.jpg")));
    }

    @Test
    public void copyThenMoveTheViewedItem() throws Exception {
        albums();
        start();
        clickAlbum("Trip");
        // Row 1 is a.jpg, the newest item after the header, and it opens in the viewer.
        clickItem(1);
        assertEquals("Trip(2/1)", title());
        clickMenu(R.id.action_copy);
        assertEquals("Copy To", title());
        clickAlbum("Party");
        awaitToast("1 file have been copied.");
        // Copying from the viewer returns to the viewer, and the title stays "Trip(2/1)" because
        // Trip still holds both files.
        assertTrue(content() instanceof FragmentMediaPlacement);
        assertEquals(A_TAKEN, (long) taken(IMAGES, new File(party, "a.jpg")));
        assertEquals("Trip(2/1)", title());

        clickMenu(R.id.action_move);
        assertEquals("Move To", title());
        clickAlbum("Old");
        awaitToast("1 file have been moved.");
        assertTrue(content() instanceof FragmentMediaPlacement);
        assertFalse(new File(trip, "a.jpg").exists());
        assertEquals(A_TAKEN, (long) taken(IMAGES, new File(old, "a.jpg")));
        // After the move the pager drops from 2 pages to 1, holding only v.mp4, and the title
        // changes to "Trip(1/1)".
        ImagePagerAdapter pager = (ImagePagerAdapter) ((ViewPager) content().getView().findViewById(R.id.pager)).getAdapter();
        assertEquals("Trip(1/1)", title());
        assertEquals(1, pager.getCount());
        assertEquals(new File(trip, "v.mp4").getAbsolutePath(), pager.data.get(0).path);
    }

    private void newAlbum(String name) throws Exception {
        // btnAdd on the picker opens the "new_album" dialog; the name is typed exactly as given
        // and confirmed.
        content().getView().findViewById(R.id.btnAdd).performClick();
        settle();
        DialogFragment dialog = dialog("new_album");
        ((EditText) dialog.getDialog().findViewById(R.id.txtName)).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Answers the conflict dialog once it asks about this file. */
    private void answer(final String name, boolean applyAll, int button) throws Exception {
        // One dialog tag serves each conflict in turn, so the wait lasts until the dialog is
        // showing and its title names this file. Only then are apply-all set and the button
        // pressed.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment d = dialog("media_conflict");
                return d != null && d.getDialog() != null && d.getDialog().isShowing() && (name + " is already exist in destination album.")
                        .equals(((TextView) d.getDialog().findViewById(R.id.txttitle)).getText().toString());
            }
        });
        DialogFragment dialog = dialog("media_conflict");
        ((CheckBox) dialog.getDialog().findViewById(R.id.chk_applyall)).setChecked(applyAll);
        press(dialog, button);
    }

    @Test
    public void newAlbumThenNameConflictsThere() throws Exception {
        albums();
        start();
        selectInTrip(R.id.action_copy, 1, 2);
        // A single space is rejected with a toast, and the picker stays open.
        newAlbum(" ");
        assertEquals("Type new albume name", ShadowToast.getTextOfLatestToast());
        assertTrue(content() instanceof FragmentAlbumPick);
        // The name "My/Album" becomes a folder "My-Album" under the public Pictures directory,
        // with the slash replaced by a dash.
        newAlbum("My/Album");
        awaitToast("2 files have been copied.");
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "My-Album");
        assertArrayEquals(read(new File(trip, "v.mp4")), read(new File(album, "v.mp4")));
        assertEquals(A_TAKEN, (long) taken(IMAGES, new File(album, "a.jpg")));
        assertEquals(V_TAKEN, (long) taken(VIDEO, new File(album, "v.mp4")));

        // the same two again into the same name: a.jpg renamed, v.mp4 replaced
        image(album, "a.jpg", Color.GREEN);
        // Both names are rewritten with different content and re-indexed, so copying Trip's two
        // files here again conflicts on each one.
        bytes(album, "v.mp4", new byte[]{9});
        index(album);
        byte[] keptA = read(new File(album, "a.jpg"));
        back();
        selectInTrip(R.id.action_copy, 1, 2);
        // Giving the existing name sends the copy into the existing folder, so both files
        // conflict.
        newAlbum("My-Album");
        // Positive on a.jpg keeps the existing file and stores the copy under a new name; negative
        // on v.mp4 replaces the existing file.
        answer("a.jpg", false, DialogInterface.BUTTON_POSITIVE);
        answer("v.mp4", false, DialogInterface.BUTTON_NEGATIVE);
        awaitToast("2 files have been copied.");
        // The existing a.jpg is unchanged.
        assertArrayEquals(keptA, read(new File(album, "a.jpg")));
        assertArrayEquals(read(new File(trip, "v.mp4")), read(new File(album, "v.mp4")));
        assertEquals(V_TAKEN, (long) taken(VIDEO, new File(album, "v.mp4")));
        // Removing the two original names from the listing should leave exactly one file, the
        // renamed copy.
        List<String> names = new ArrayList<>(Arrays.asList(album.list()));
        names.removeAll(Arrays.asList("a.jpg", "v.mp4"));
        assertEquals(1, names.size());
        // The new name is 36 lowercase hex digits and dashes, the length of a UUID string,
        // followed by the source's .jpg extension.
        assertTrue(names.get(0), names.get(0).matches("[0-9a-f-]{36}\\.jpg"));
        File renamed = new File(album, names.get(0));
        assertArrayEquals(read(new File(trip, "a.jpg")), read(renamed));
        // The renamed copy keeps the source's bytes and date taken.
        assertEquals(A_TAKEN, (long) taken(IMAGES, renamed));
    }

    @Test
    public void nameConflictsInAnAlbumWithApplyToAll() throws Exception {
        albums();
        // b.jpg's date falls between V_TAKEN and A_TAKEN, so Trip's rows 1, 2 and 3 are a.jpg,
        // v.mp4 and b.jpg, the order the conflict dialogs are answered in.
        image(trip, "b.jpg", Color.YELLOW).setLastModified(1450000000000L);
        // Party gets a file under each copied name, so all three copies conflict.
        for (String name : new String[]{"a.jpg", "b.jpg"}) image(party, name, Color.GREEN);
        bytes(party, "v.mp4", new byte[]{9});
        index(trip, party);
        byte[] keptV = read(new File(party, "v.mp4")), keptB = read(new File(party, "b.jpg"));
        start();
        selectInTrip(R.id.action_copy, 1, 2, 3);
        clickAlbum("Party");
        // Negative on a.jpg replaces Party's file with Trip's.
        answer("a.jpg", false, DialogInterface.BUTTON_NEGATIVE);
        // Neutral with apply-all skips v.mp4 and also b.jpg, which is never asked about.
        answer("v.mp4", true, DialogInterface.BUTTON_NEUTRAL);
        // Only a.jpg is counted, since the other two were skipped.
        awaitToast("1 file have been copied.");
        assertTrue(content() instanceof FragmentMedia);
        assertArrayEquals(read(new File(trip, "a.jpg")), read(new File(party, "a.jpg")));
        assertEquals(A_TAKEN, (long) taken(IMAGES, new File(party, "a.jpg")));
        assertArrayEquals(keptV, read(new File(party, "v.mp4")));
        assertArrayEquals(keptB, read(new File(party, "b.jpg")));
        // Party's 4 files are p.png, a.jpg, b.jpg and v.mp4, so no renamed copy was made.
        assertEquals(4, party.list().length);
    }
}
