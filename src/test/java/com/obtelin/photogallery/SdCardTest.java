/*
 * Tests of SD card handling: the card's albums, the write access grant through the document tree
 * picker, and file and album jobs on the card. Each test gets the card's root from
 * SdCardDocumentsProvider.mount(), lays out files with GalleryTestBase helpers, indexes them and
 * starts the activity. It then drives long clicks, the contextual bar, dialogs and the picker.
 * Access comes either from granted() up front or from answering the "pick" dialog and pickTree.
 * Results are checked on disk, in the MediaStore images and video tables through stored() and
 * taken(), and through the latest toast.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SD card (J25 and the SD branches of the file jobs) on the card stand-in: its albums, the
 * write access grant, and the file jobs with access.
 */
@Config(shadows = SdCardDocumentsProvider.ShadowCardExif.class)
public class SdCardTest extends GalleryTestBase {
    /**
     * Both tables are read because the albums hold pictures as well as an mp4.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI, VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * JUnit creates a new instance for each test method, so the card is mounted anew for every
     * test.
     */
    private final File sd = SdCardDocumentsProvider.mount();
    private File beach, trip;

    /** Beach on the card (b.jpg, v.mp4), Trip on the shared storage (a.jpg). */
    private void albums() throws Exception {
        // b.jpg is newer than anything in Trip, so Beach sorts first and b.jpg is row 1, under the
        // header, inside Beach.
        beach = new File(sd, "Beach");
        beach.mkdirs();
        image(beach, "b.jpg", Color.BLUE).setLastModified(1500000000000L);
        bytes(beach, "v.mp4", new byte[]{1, 2, 3}).setLastModified(1400000000000L);
        trip = folder("Pictures/Trip");
        image(trip, "a.jpg", Color.RED).setLastModified(1300000000000L);
        index(beach, trip);
    }

    /** The grant a former pick of the card's root left. */
    private void granted() {
        // Persisting read and write on the root's tree Uri lets the jobs write at once, and tests
        // that call this never answer a pick dialog.
        activity.getContentResolver().takePersistableUriPermission(SdCardDocumentsProvider.treeUri(sd),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the newest toast counts, so a toast left from an earlier step with the same
                // text would pass. renameAlbum and pickAlbum reset toasts first for that reason.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void drawer(int section) throws Exception {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(section), section, section);
        settle();
    }

    private DialogFragment dialog(String tag) {
        // These dialogs sit in the child fragment manager of the current content fragment, not the
        // activity's.
        return (DialogFragment) content().getChildFragmentManager().findFragmentByTag(tag);
    }

    private void press(String tag, int button) throws Exception {
        ((AlertDialog) dialog(tag).getDialog()).getButton(button).performClick();
        settle();
    }

    /** Presses an item of the contextual bar the long click opened. */
    private void cab(int id) throws Exception {
        // Album lists and media lists keep their action mode on different adapter bases, so the
        // current adapter's type picks which one to use.
        RecyclerView.Adapter adapter = list().getAdapter();
        (adapter instanceof RecyclerAdapterAlbumBase ? ((RecyclerAdapterAlbumBase) adapter).actionMode
                : ((RecyclerAdapterMediaBase) adapter).actionMode).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Answers the document tree picker the app opened with a folder of the card. */
    private void pickTree(File folder) throws Exception {
        // Fails if the app started no tree picker. The answer is RESULT_OK carrying the tree Uri
        // of the chosen folder.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(SdCardDocumentsProvider.treeUri(folder)));
        settle();
    }

    /** The paths in the store's images and video tables. */
    private Set<String> stored() {
        // A sorted set makes the comparison independent of query order and duplicates.
        Set<String> paths = new TreeSet<>();
        for (Uri uri : new Uri[]{IMAGES, VIDEO}) {
            try (Cursor c = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                while (c.moveToNext()) paths.add(c.getString(0));
            }
        }
        return paths;
    }

    private static Set<String> paths(File... files) {
        Set<String> paths = new TreeSet<>();
        for (File file : files) paths.add(file.getPath());
        return paths;
    }

    @Test
    public void cardAlbumsAreBadgedAndFilteredApart() throws Exception {
        albums();
        start();
        // The app's card path resolves to the mounted root.
        assertEquals(sd.getAbsolutePath(), Utils.getSDCardExternalStoragePath(activity));
        assertEquals(Arrays.asList("Beach", "Trip"), texts(R.id.text));
        for (int i = 0; i < 2; i++) { // the SD badge on Beach only
            assertEquals(i == 0, list().getChildAt(i).findViewById(R.id.imgSDCard).getVisibility() == View.VISIBLE);
        }

        clickMenu(R.id.action_filter);
        CheckBox internal = dialog("media_filter").getDialog().findViewById(R.id.chk_stoage_internal);
        assertEquals(View.VISIBLE, internal.getVisibility());
        // Unchecking internal storage leaves only the card's albums.
        internal.setChecked(false);
        press("media_filter", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Beach"), texts(R.id.text));
    }

    /** Selects a media row of the open album and deletes it. */
    private void deleteRow(int row) throws Exception {
        // Row 0 of an album is its header, so row 1 is its first media.
        longClickItem(row);
        cab(R.id.action_delete);
        press("delete", DialogInterface.BUTTON_POSITIVE);
    }

    private void rename(String tag, String name) throws Exception {
        ((EditText) dialog(tag).getDialog().findViewById(R.id.txtName)).setText(name);
        press(tag, DialogInterface.BUTTON_POSITIVE);
        awaitToast(" File have been renamed");
    }

    @Test
    public void firstWriteAsksForTheCardRootThenDeleteAndRenameMedia() throws Exception {
        albums();
        start();
        clickItem(0);
        deleteRow(1);
        // Without a grant the delete stops at the pick dialog, and b.jpg stays.
        assertTrue(new File(beach, "b.jpg").exists());
        press("pick", DialogInterface.BUTTON_POSITIVE);
        // A grant on Beach instead of the card's root does not satisfy the app, which shows the
        // pick dialog again.
        pickTree(beach);
        assertTrue(dialog("pick").getDialog().isShowing());
        press("pick", DialogInterface.BUTTON_POSITIVE);
        pickTree(sd);
        assertEquals("Access granted, please proceed.", ShadowToast.getTextOfLatestToast());

        deleteRow(1);
        awaitToast("1 file have been deleted");
        assertFalse(new File(beach, "b.jpg").exists());
        // The store loses b.jpg's row while v.mp4 and Trip's a.jpg remain.
        assertEquals(paths(new File(beach, "v.mp4"), new File(trip, "a.jpg")), stored());
        // With access in place, this second delete raised no pick dialog.
        assertNull(dialog("pick"));

        longClickItem(1);
        cab(R.id.action_rename);
        rename("rename_file", "w");
        // Renaming to "w" keeps the extension, giving w.mp4, and the store row follows the new
        // path.
        assertEquals(Arrays.asList("w.mp4"), Arrays.asList(beach.list()));
        assertEquals(paths(new File(beach, "w.mp4"), new File(trip, "a.jpg")), stored());
    }

    private void renameAlbum(String name) throws Exception {
        // Clearing toasts keeps an earlier rename's toast from ending the wait.
        ShadowToast.reset();
        longClickItem(0);
        cab(R.id.action_rename);
        ((EditText) dialog("rename_album").getDialog().findViewById(R.id.txtName)).setText(name);
        press("rename_album", DialogInterface.BUTTON_POSITIVE);
        awaitToast(" album have been renamed");
    }

    @Test
    public void renameHideUnhideAndDeleteACardAlbum() throws Exception {
        albums();
        start();
        granted();
        renameAlbum("Coast");
        File coast = new File(sd, "Coast");
        // The rename moves the card folder with both files, and the list re-sorts with Coast in
        // Beach's place.
        assertEquals(Arrays.asList("b.jpg", "v.mp4"), Arrays.asList(coast.list()));
        assertEquals(paths(new File(coast, "b.jpg"), new File(coast, "v.mp4"), new File(trip, "a.jpg")), stored());
        assertEquals(Arrays.asList("Coast", "Trip"), texts(R.id.text));

        longClickItem(0);
        cab(R.id.action_hide_album);
        awaitToast("1 album(s) have been hidden");
        // Hiding writes .nomedia into the folder and drops its rows from the store, leaving only
        // Trip's.
        assertTrue(new File(coast, ".nomedia").exists());
        assertEquals(paths(new File(trip, "a.jpg")), stored());
        // Drawer section 2 lists hidden albums, where Coast now appears.
        drawer(2);
        assertEquals(Arrays.asList("Coast"), texts(R.id.text));
        longClickItem(0);
        cab(R.id.action_unhide_album);
        awaitToast("1 album(s) have been unhidden");
        assertFalse(new File(coast, ".nomedia").exists());
        // Unhiding restores all three rows.
        assertEquals(3, stored().size());

        drawer(0);
        longClickItem(0);
        cab(R.id.action_delete);
        press("delete", DialogInterface.BUTTON_POSITIVE);
        awaitToast("1 album(s) have been deleted");
        // The whole folder is gone, and its rows with it.
        assertFalse(coast.exists());
        assertEquals(paths(new File(trip, "a.jpg")), stored());
        assertEquals(Arrays.asList("Trip"), texts(R.id.text));
    }

    @Test
    public void rotateOnceAccessIsGrantedThenDeleteAndRenameInTheViewer() throws Exception {
        albums();
        start();
        clickItem(0);
        // Opens Beach, then b.jpg in the viewer.
        clickItem(1);
        clickMenu(R.id.action_rotate_right);
        press("pick", DialogInterface.BUTTON_POSITIVE);
        // Rotation also waits on the grant, and picking the root lets it go on.
        pickTree(sd);
        final File b = new File(beach, "b.jpg");
        final BitmapFactory.Options size = new BitmapFactory.Options();
        // Polled because the rotated file is not there at once. decodeFile fills outWidth from the
        // file each round.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BitmapFactory.decodeFile(b.getPath(), size); // turned: 30x40
                return size.outWidth == 30;
            }
        });
        // The store row's width and height follow the turned size.
        try (Cursor c = activity.getContentResolver().query(IMAGES, new String[]{"width", "height"}, "_data=?", new String[]{b.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(30, c.getInt(0));
            assertEquals(40, c.getInt(1));
        }

        // Deleting in the viewer removes b.jpg and leaves v.mp4 showing, which the rename below
        // turns into w.mp4.
        clickMenu(R.id.action_delete);
        press("delete", DialogInterface.BUTTON_POSITIVE);
        awaitToast("File has been deleted");
        clickMenu(R.id.action_rename);
        rename("rename_file", "w");
        assertEquals(Arrays.asList("w.mp4"), Arrays.asList(beach.list()));
        assertEquals(paths(new File(beach, "w.mp4"), new File(trip, "a.jpg")), stored());
    }

    /** The date taken of the file's row, or null without one. */
    private Long taken(File file) {
        // The extension picks the table: mp4 files are looked up in video, all others in images.
        try (Cursor c = activity.getContentResolver().query(file.getName().endsWith(".mp4") ? VIDEO : IMAGES,
                new String[]{"datetaken"}, "_data=?", new String[]{file.getPath()}, null)) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** In the picker: the storage choice, which lists only this album, then the album. */
    private void pickAlbum(int storage, String album) throws Exception {
        // Reset so only this job's toast counts.
        ShadowToast.reset();
        content().getView().findViewById(storage).performClick();
        settle();
        // After the storage choice only the target album is listed: the card shows Beach, and
        // shared storage shows Trip.
        assertEquals(Arrays.asList(album), texts(R.id.text));
        clickItem(0);
    }

    /** Answers the conflict dialog on the card once it is shown. */
    private void answerConflict(final int button) throws Exception {
        // Polled before pressing, since the conflict dialog need not exist when the pick returns.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog("media_conflictSD") != null;
            }
        });
        press("media_conflictSD", button);
    }

    @Test
    public void copyToACardAlbumTwiceThenMoveFromIt() throws Exception {
        albums();
        start();
        granted();
        File a = new File(trip, "a.jpg"), copy = new File(beach, "a.jpg");
        // Row 1 is Trip, listed after Beach.
        clickItem(1);
        longClickItem(1);
        cab(R.id.action_copy);
        // The card's storage choice is visible because a card is mounted.
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.chk_stoage_sd).getVisibility());
        pickAlbum(R.id.chk_stoage_sd, "Beach");
        awaitToast("1 file have been copied.");
        assertArrayEquals(read(a), read(copy));
        // The copy keeps the source's date taken, its modification time of 1300000000000.
        assertEquals(1300000000000L, (long) taken(copy));

        longClickItem(1);
        cab(R.id.action_copy);
        pickAlbum(R.id.chk_stoage_sd, "Beach");
        // A second copy of a.jpg clashes with the first, and the positive button keeps both by
        // renaming the new one.
        answerConflict(DialogInterface.BUTTON_POSITIVE); // Rename
        awaitToast("1 file have been copied.");
        List<String> names = new ArrayList<>(Arrays.asList(beach.list()));
        names.removeAll(Arrays.asList("a.jpg", "b.jpg", "v.mp4"));
        File renamed = new File(beach, names.get(0));
        // The renamed copy gets a 36-character name of hex digits and dashes, with .jpg kept.
        assertTrue(names.size() == 1 && renamed.getName().matches("[0-9a-f-]{36}\\.jpg"));
        assertArrayEquals(read(a), read(renamed));
        assertEquals(1300000000000L, (long) taken(renamed));

        back();
        clickItem(0);
        longClickItem(1);
        cab(R.id.action_move);
        // Moves b.jpg off the card into Trip.
        pickAlbum(R.id.chk_stoage_internal, "Trip");
        awaitToast("1 file have been moved.");
        assertFalse(new File(beach, "b.jpg").exists());
        assertEquals(1500000000000L, (long) taken(new File(trip, "b.jpg")));
        // Its card row is gone, and the new row in Trip kept the date taken of 1500000000000.
        assertNull(taken(new File(beach, "b.jpg")));
    }

    @Test
    public void moveIntoANewCardAlbumWithANameConflict() throws Exception {
        albums();
        // Party's a.jpg shares its name with Trip's, and the new v.mp4, dated 1600000000000,
        // becomes Trip's newest media.
        File v = bytes(trip, "v.mp4", new byte[]{4, 5}), party = folder("Pictures/Party"), p = image(party, "a.jpg", Color.GREEN);
        v.setLastModified(1600000000000L);
        p.setLastModified(1200000000000L);
        // Read before the move, to compare with what lands on the card.
        byte[] moved = read(p);
        index(trip, party);
        start();
        granted();
        for (String album : new String[]{"Trip", "Party"}) { // all their media as favourites
            // texts gives each row's album name, so indexOf finds that album's row.
            clickItem(texts(R.id.text).indexOf(album));
            longClickItem(1);
            // The long click on row 1 starts the selection, and select-all takes the rest.
            cab(R.id.action_selall);
            cab(R.id.action_add_fav);
            back();
        }
        // Favourites now hold all three media of both albums.
        drawer(1);
        longClickItem(1);
        cab(R.id.action_selall);
        cab(R.id.action_move);
        content().getView().findViewById(R.id.chk_stoage_sd).performClick();
        // btnAdd opens the new-album dialog, here for an album on the card.
        content().getView().findViewById(R.id.btnAdd).performClick();
        settle();
        ((EditText) dialog("new_album").getDialog().findViewById(R.id.txtName)).setText("Fresh");
        press("new_album", DialogInterface.BUTTON_POSITIVE);
        // The two a.jpg files clash in Fresh, and the negative button replaces one with the other.
        answerConflict(DialogInterface.BUTTON_NEGATIVE); // Replace
        awaitToast("3 files have been moved.");
        File fresh = new File(sd, "Fresh");
        assertEquals(Arrays.asList("a.jpg", "v.mp4"), Arrays.asList(fresh.list()));
        // Fresh keeps Party's a.jpg bytes and its date of 1200000000000, so the surviving file is
        // Party's.
        assertArrayEquals(moved, read(new File(fresh, "a.jpg")));
        assertEquals(1200000000000L, (long) taken(new File(fresh, "a.jpg")));
        assertEquals(1600000000000L, (long) taken(new File(fresh, "v.mp4")));
        // Both source folders end up empty.
        assertEquals(0, trip.list().length + party.list().length);
        assertEquals(paths(new File(beach, "b.jpg"), new File(beach, "v.mp4"), new File(fresh, "a.jpg"), new File(fresh, "v.mp4")), stored());
    }

    @Test
    public void hideRenameAndDeleteACardAlbumInAFolderOfItsName() throws Exception {
        // An album folder named DCIM inside a folder also named DCIM, checking that the jobs touch
        // only the intended one.
        File outer = new File(sd, "DCIM"), inner = new File(outer, "DCIM");
        inner.mkdirs();
        image(outer, "a.jpg", Color.RED).setLastModified(1300000000000L);
        image(inner, "b.jpg", Color.BLUE).setLastModified(1500000000000L);
        index(outer);
        start();
        granted();
        longClickItem(0); // the inner one, newer
        cab(R.id.action_hide_album);
        awaitToast("1 album(s) have been hidden");
        assertTrue(new File(inner, ".nomedia").exists());
        // Only the inner folder gets .nomedia.
        assertFalse(new File(outer, ".nomedia").exists());

        drawer(2);
        // Renaming the hidden inner album changes only the inner folder, and the next rename turns
        // it back.
        renameAlbum("Inner");
        assertTrue(new File(outer, "Inner/b.jpg").exists());
        renameAlbum("DCIM");
        assertTrue(new File(inner, "b.jpg").exists());
        longClickItem(0);
        cab(R.id.action_delete);
        press("delete", DialogInterface.BUTTON_POSITIVE);
        awaitToast("1 album(s) have been deleted");
        // Deleting removes the inner folder, while the outer a.jpg survives.
        assertFalse(inner.exists());
        assertTrue(new File(outer, "a.jpg").exists());
    }

    @Test
    public void withoutAccessADeleteAsksOnce() throws Exception {
        albums();
        // Hid gets a .nomedia file so it lists in the hidden section.
        File hid = new File(sd, "Hid");
        hid.mkdirs();
        image(hid, "c.jpg", Color.RED);
        bytes(hid, ".nomedia", new byte[0]);
        index(hid);
        start();
        for (int section : new int[]{0, 2}) { // Beach, then Hid
            drawer(section);
            longClickItem(0);
            cab(R.id.action_delete);
            press("delete", DialogInterface.BUTTON_POSITIVE);
            // Declining closes the pick dialog without asking again, in both sections.
            press("pick", DialogInterface.BUTTON_NEGATIVE);
            assertNull(dialog("pick"));
        }
    }

    @Test
    public void moveFromTheCardAsksForAccessFirst() throws Exception {
        albums();
        start();
        clickItem(0);
        longClickItem(1);
        cab(R.id.action_move);
        pickAlbum(R.id.chk_stoage_internal, "Trip");
        // Without a grant the move stops at the pick dialog, and nothing reaches Trip before the
        // tree is picked.
        press("pick", DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(trip, "b.jpg").exists());
        pickTree(sd);
        // Row 0 is clicked again after the grant, and the move then completes.
        clickItem(0);
        awaitToast("1 file have been moved.");
        assertFalse(new File(beach, "b.jpg").exists());
        assertTrue(new File(trip, "b.jpg").exists());
    }
}
