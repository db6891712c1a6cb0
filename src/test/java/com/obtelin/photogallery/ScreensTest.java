/*
 * End-to-end tests of MainActivity's screens, using GalleryTestBase helpers that create image
 * files, index them, start the activity and read titles, row texts and the current content
 * fragment. Each test prepares files or preferences, calls start(), then moves through clicks,
 * menus, the search view and the drawer, settling before each check.
 */
package com.obtelin.photogallery;

import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screens as MainActivity joins them: albums, an album's media, the viewer and the drawer.
 */
public class ScreensTest extends GalleryTestBase {

    /**
     * Trip's b.jpg has the later time, 1500000100000 against a.jpg's 1500000000000, so it becomes
     * Trip's cover. Party's only picture is older still, which puts Trip first.
     */
    private void twoAlbums() throws Exception {
        File trip = folder("Pictures/Trip");
        image(trip, "a.jpg", Color.RED).setLastModified(1500000000000L);
        image(trip, "b.jpg", Color.BLUE).setLastModified(1500000100000L);
        File party = folder("Pictures/Party");
        image(party, "c.png", Color.GREEN).setLastModified(1400000000000L);
        index(trip, party);
    }

    @Test
    public void browseAlbumsInGridAndListAndSearchThem() throws Exception {
        twoAlbums();
        start();
        assertEquals("Albums (2)", title());
        assertEquals(Arrays.asList("Trip", "Party"), texts(R.id.text));
        assertEquals(Arrays.asList("2", "1"), texts(R.id.lblcount));
        // Trip's cover is its newest picture, b.jpg
        int cover = pictureColor((ImageView) list().getChildAt(0).findViewById(R.id.image));
        assertTrue(Integer.toHexString(cover), Color.blue(cover) > 200 && Color.red(cover) < 60);

        clickMenu(R.id.action_list_view);
        assertTrue(list().getAdapter() instanceof RecyclerAdapterAlbumList);
        assertEquals(Arrays.asList("Trip", "Party"), texts(R.id.text));

        SearchView search = (SearchView) menu().findItem(R.id.action_search).getActionView();
        // The mixed-case query still keeps Trip, so the album search ignores case.
        search.setQuery("tRI", false);
        settle();
        assertEquals(Arrays.asList("Trip"), texts(R.id.text));
    }

    @Test
    public void openAlbumThenViewerAndSwipeThenBack() throws Exception {
        twoAlbums();
        start();
        clickItem(0);
        assertEquals("Trip", title());
        // sorted by date, newest first, under a month header
        assertEquals(Arrays.asList("Jul 2017"), texts(R.id.text));
        // Three rows: the month header and Trip's two pictures.
        assertEquals(3, list().getAdapter().getItemCount());

        // Row 1 is the first picture under the header, the newest.
        clickItem(1);
        assertTrue(content() instanceof FragmentMediaPlacement);
        ViewPager pager = content().getView().findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // The title shows the album's count, then the 1-based page, so page 0 of 2 reads
        // "Trip(2/1)".
        assertEquals("Trip(2/1)", title());
        pager.setCurrentItem(1);
        settle();
        assertEquals("Trip(2/2)", title());

        // The first back leaves the viewer for the album's media, and the second returns to the
        // album list.
        back();
        back();
        assertTrue(content() instanceof FragmentAlbum);
        assertEquals(Arrays.asList("Trip", "Party"), texts(R.id.text));
    }

    /**
     * Drawer rows as these tests use them: 1 favourites, 2 hidden albums, 3 settings.
     */
    private void chooseSection(int position) throws Exception {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        settle();
    }

    private void answerPassword(String password) throws Exception {
        // The password dialog lives on the activity's fragment manager and is found by its tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("password_dg");
        ((EditText) dialog.getDialog().findViewById(R.id.txtpwd)).setText(password);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void drawerOpensFavouritesHiddenAlbumsBehindTheirLockAndSettings() throws Exception {
        // commit writes synchronously, so the password and the lock flag are stored before the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_SECURITY_PASSWORD", "1234").putBoolean("PREF_HAS_HIDDEN_LOCK", true).commit();
        start();
        chooseSection(1);
        assertTrue(content() instanceof FragmentMedia);
        assertEquals("Favourites", title());

        chooseSection(2);
        // A wrong password leaves the Favourites media screen in place.
        answerPassword("0000");
        assertTrue(content() instanceof FragmentMedia);
        chooseSection(2);
        answerPassword("1234");
        assertTrue(content() instanceof FragmentHiddenAlbum);
        assertTrue(title().startsWith("Hidden Albums"));

        chooseSection(3);
        assertTrue(content() instanceof FragmentSetting);
        assertEquals("Settings", title());
    }
}
