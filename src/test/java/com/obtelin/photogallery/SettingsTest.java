/*
 * Drives the Settings drawer section of MainActivity under Robolectric. It taps rows by adapter
 * position and fills the dialogs they open, looked up by fragment tag. It then checks what the
 * album list, the media list, the viewer's slideshow and LoginActivity do with those choices.
 * restart destroys the activity held in controller and builds a new one, so only what was saved
 * carries over. The inherited activity field and controller are both replaced on every start.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings section (drawer position 3): its dialogs, checkboxes and password locks, and what
 * the other screens and the next start make of them.
 */
public class SettingsTest extends GalleryTestBase {
    /**
     * Set by start and reused by restart; restart needs a start before it, or this is still null.
     */
    private ActivityController<MainActivity> controller;

    @Override
    protected MainActivity start() throws Exception {
        // setup runs the activity through create, start and resume, so its views and first
        // fragment exist when the test goes on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    private void restart() throws Exception {
        // Tearing the activity fully down means a setting that survives restart must have been
        // stored, not kept in a live fragment.
        controller.pause().stop().destroy();
        start();
    }

    private void chooseSection(int position) throws Exception {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // getChildAt takes a visible child index, so this holds only while the drawer's rows are
        // not scrolled and index equals position.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        settle();
    }

    private void tap(int row) throws Exception {
        ((RecyclerView) content().getView()).findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    private boolean checked(int row) {
        // Only the checkbox rows (4, 7 and 8 in these tests) have a CheckedTextView as their item
        // view.
        return ((CheckedTextView) ((RecyclerView) content().getView()).findViewHolderForAdapterPosition(row).itemView).isChecked();
    }

    private AlertDialog dialog(FragmentManager fm, String tag) {
        // The fragment must already be added under tag; its dialog is read after settle so it has
        // been created.
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    private AlertDialog dialog(String tag) {
        // Settings rows open their dialogs in the content fragment's child manager; the drawer's
        // password prompt uses the activity's manager, so answer takes the manager explicitly.
        return dialog(content().getChildFragmentManager(), tag);
    }

    private void ok(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void answer(FragmentManager fm, String tag, String password) throws Exception {
        AlertDialog dialog = dialog(fm, tag);
        ((EditText) dialog.findViewById(R.id.txtpwd)).setText(password);
        ok(dialog);
    }

    /** Picks a row of a sort dialog by clicking its radio button. */
    private void pick(String tag, int position) throws Exception {
        ListView list = dialog(tag).getListView();
        // getView with a null convertView builds a fresh row for position, whose click the test
        // relies on to select that sort.
        list.getAdapter().getView(position, null, list).performClick();
        settle();
    }

    private List<String> mediaNames() {
        List<String> names = new ArrayList<>();
        // Names come out in adapter order, with rows of mediatype 4 left out, so the list compares
        // against display order.
        for (MediaStoreData d : ((RecyclerAdapterMediaBase) list().getAdapter()).data)
            if (d.mediatype != 4) names.add(d.name);
        return names;
    }

    private void albums() throws Exception {
        // Newest file per album: Trip 1500000100000 (b.jpg), Clips 1450000000000, Party
        // 1400000000000, giving the default order Trip, Clips, Party.
        File trip = folder("Pictures/Trip");
        image(trip, "a.jpg", Color.RED).setLastModified(1500000000000L);
        image(trip, "b.jpg", Color.BLUE).setLastModified(1500000100000L);
        gif(trip, "g.gif").setLastModified(1500000050000L);
        File party = folder("Pictures/Party");
        image(party, "c.png", Color.GREEN).setLastModified(1400000000000L);
        File clips = folder("Pictures/Clips");
        bytes(clips, "v.mp4", new byte[2000]).setLastModified(1450000000000L);
        // The three folders are indexed together, so one start sees all of them.
        index(trip, party, clips);
    }

    @Test
    public void dialogRowsAreKeptOverRestartAndUsedByAlbumsAndMedia() throws Exception {
        albums();
        start();
        assertEquals(Arrays.asList("Trip", "Clips", "Party"), texts(R.id.text));
        chooseSection(3);
        tap(0);
        AlertDialog filter = dialog("media_filter");
        ((CheckBox) filter.findViewById(R.id.chk_filter_video)).setChecked(false);
        // With video off, Clips (only v.mp4) drops out of the album list.
        ok(filter);
        tap(1);
        pick("album_sort", 0); // Name (Asc)
        tap(2);
        pick("media_sort", 1); // Name (Desc)
        // Row 4 is the checkbox that later makes GIF thumbnails animate; it is turned on here to
        // be checked after restart.
        tap(4);

        restart();
        chooseSection(3);
        assertTrue(checked(4));
        tap(1);
        ListView sorts = dialog("album_sort").getListView();
        // Row 0 of the reopened album sort dialog still being checked shows the sort choice was
        // kept.
        assertTrue(((Checkable) sorts.getAdapter().getView(0, null, sorts)).isChecked());

        chooseSection(0);
        // Name ascending with Clips filtered: Party, Trip.
        assertEquals(Arrays.asList("Party", "Trip"), texts(R.id.text));
        clickItem(1);
        // Name descending gives g.gif, b.jpg, a.jpg, unlike date order, which would put b.jpg
        // (…100000) before g.gif (…050000).
        assertEquals(Arrays.asList("g.gif", "b.jpg", "a.jpg"), mediaNames());
    }

    private ImageView thumb(int position) throws Exception {
        final ImageView image = list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image);
        // The thumbnail is set after the click returns, so this polls until a drawable appears.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        return image;
    }

    @Test
    public void slideshowAndGifRowsAreWhatTheAlbumAndViewerUse() throws Exception {
        albums();
        start();
        clickItem(0);
        // With row 4 still off, the GIF thumbnail is a still image.
        assertFalse(thumb(2).getDrawable() instanceof GifDrawable);

        chooseSection(3);
        tap(3);
        AlertDialog options = dialog("slideshow_option");
        Spinner speed = options.findViewById(R.id.spin_transition_speed);
        assertEquals(1, speed.getSelectedItemPosition()); // Normal, the viewer's own default
        // Transition speed 2 and slide duration 1 are the same pair the viewer's dialog must later
        // show preselected.
        speed.setSelection(2);
        ((Spinner) options.findViewById(R.id.spin_slide_duration)).setSelection(1);
        ok(options);
        tap(4);
        assertTrue(checked(4));

        chooseSection(0);
        clickItem(0);
        assertTrue(thumb(2).getDrawable() instanceof GifDrawable);
        clickItem(1);
        clickMenu(R.id.action_slideshow);
        options = dialog("slideshow_option");
        assertEquals(2, ((Spinner) options.findViewById(R.id.spin_transition_speed)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) options.findViewById(R.id.spin_slide_duration)).getSelectedItemPosition());
        ViewPager pager = content().getView().findViewById(R.id.pager);
        // The button is clicked without settle so the looper clock below starts from this click.
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the first slide waits for the 4 seconds chosen in Settings
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertEquals("Slide show started", ShadowToast.getTextOfLatestToast());
        // 3900 ms is short of the 4 s slide, so the pager is still on the first page.
        assertEquals(0, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        // At 7100 ms in all the first slide has moved on.
        assertEquals(1, pager.getCurrentItem());
    }

    private void setPassword(String password) throws Exception {
        // Row 6 opens set_pwd_dg straight away only while no password exists; once one is set it
        // asks password_dg first, so this helper sets the first password only.
        tap(6);
        answer(content().getChildFragmentManager(), "set_pwd_dg", password);
    }

    /** Whether the next start stops at LoginActivity's password screen. */
    private boolean loginAsks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen asks when it starts no activity of its own and shows the password
        // field.
        return shadowOf(login).getNextStartedActivity() == null && login.findViewById(R.id.txtpwd) != null;
    }

    @Test
    public void setPasswordStoresNonBlankAndAsksTheCurrentOneFirst() throws Exception {
        start();
        chooseSection(3);
        tap(4);
        setPassword("   ");
        // A blank password is not stored, so row 7 (protect gallery) stays off.
        assertFalse(checked(7));
        setPassword("1234");
        // Setting a password turns row 7 on, while row 4 keeps its own state.
        assertTrue(checked(7));
        assertTrue(checked(4));

        FragmentManager fm = content().getChildFragmentManager();
        tap(6);
        answer(fm, "password_dg", "0000");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // A wrong current password ends the change: the new-password dialog is never shown.
        assertNull(fm.findFragmentByTag("set_pwd_dg"));
        tap(6);
        answer(fm, "password_dg", "1234");
        answer(fm, "set_pwd_dg", "abcd");
        restart();
        // kept hashed, and the next start takes it
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_SECURITY_PASSWORD", "").contains("abcd"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText txtpwd = login.findViewById(R.id.txtpwd);
        txtpwd.setText("abcd");
        // The Done action submits the password as the OK button would.
        txtpwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void protectGalleryLocksTheNextStartUntilTurnedOffWithThePassword() throws Exception {
        start();
        chooseSection(3);
        tap(7);
        tap(8);
        // Rows 7 and 8 stay off while no password exists.
        assertFalse(checked(7) || checked(8));
        setPassword("1234");
        restart();
        assertTrue(loginAsks());
        chooseSection(3);
        assertTrue(checked(7));
        // After restart only row 7 is on; the GIF row and hidden-album lock keep their defaults.
        assertFalse(checked(4) || checked(8));

        tap(7);
        answer(content().getChildFragmentManager(), "password_dg", "0000");
        // A wrong password leaves the lock on, and the next start still asks.
        assertTrue(checked(7));
        restart();
        assertTrue(loginAsks());
        chooseSection(3);
        tap(7);
        answer(content().getChildFragmentManager(), "password_dg", "1234");
        assertFalse(checked(7));
        restart();
        // With the lock off, LoginActivity starts something at once instead of asking.
        assertFalse(loginAsks());
        chooseSection(3);
        assertFalse(checked(7));
    }

    @Test
    public void protectHiddenAlbumAsksBeforeHiddenAlbumsUntilTurnedOff() throws Exception {
        start();
        chooseSection(3);
        setPassword("1234");
        tap(8);
        chooseSection(2);
        // While the hidden-album lock is on, choosing section 2 keeps Settings on screen and asks
        // for the password in the activity's fragment manager.
        assertTrue(content() instanceof FragmentSetting);
        answer(activity.getSupportFragmentManager(), "password_dg", "1234");
        assertTrue(content() instanceof FragmentHiddenAlbum);

        chooseSection(3);
        assertTrue(checked(8));
        tap(8);
        answer(content().getChildFragmentManager(), "password_dg", "1234");
        assertFalse(checked(8));
        chooseSection(2);
        // With row 8 turned off, section 2 opens the hidden albums without asking.
        assertTrue(content() instanceof FragmentHiddenAlbum);
    }
}
