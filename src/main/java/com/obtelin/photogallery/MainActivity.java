/*
 * Hosts the app's screens as fragments in R.id.container beneath a navigation drawer whose rows
 * map to SECTIONS. A drawer tap goes through selectItem, which may first ask for the hidden-albums
 * password, and then showSection clears the back stack and replaces the container. Screens opened
 * from inside another screen go through mContentChangeListener and showContent with a back-stack
 * entry. onCreateOptionsMenu builds the menu from the fields the fragments set, the album search
 * field is routed to the listener registered under key 0, and billing callbacks are only logged.
 */
package com.obtelin.photogallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The central activity: a navigation drawer over one content container. The screens are
 * fragments that tell the activity, through mCurrentSelectionType, mCurrent_view and
 * mCurrentDetailMenu, which options menu to build, and ask it for the next screen through
 * mContentChangeListener.
 */
public class MainActivity extends AppCompatActivity implements BillingManager.BillingUpdatesListener {
    /**
     * Log tag used by the billing callbacks at the end of the class.
     */
    private static final String TAG = "MainAct_Cycle";

    /**
     * Drawer sections; Favourites (7) and Settings (9) are the numbers their screens use.
     */
    static final int SECTION_ALBUM = 1;
    static final int SECTION_HIDDEN_ALBUM = 6;
    static final int SECTION_FAVOURITE = 7;
    static final int SECTION_SETTING = 9;
    /**
     * Maps drawer row index to section, so its order must match R.array.title_drawer and
     * SECTION_ICONS; for example, row 2 opens section 6, the hidden albums.
     */
    private static final int[] SECTIONS = {SECTION_ALBUM, SECTION_FAVOURITE, SECTION_HIDDEN_ALBUM, SECTION_SETTING};
    private static final int[] SECTION_ICONS = {R.drawable.ic_drawer_album, R.drawable.ic_drawer_favourite, R.drawable.ic_drawer_hidden, R.drawable.ic_drawer_setting};

    /**
     * 1 grid, 2 list.
     */
    int mCurrent_view = FragmentMedia.VIEW_GRID;
    /**
     * 0 albums, 4/7/14 media, 5 viewer, 8 picker, 9 settings.
     */
    int mCurrentSelectionType = 0;
    /**
     * Menu inflated for the viewer (type 5); screens may set a different one before the menu is
     * rebuilt.
     */
    int mCurrentDetailMenu = R.menu.media_details_menu;
    /**
     * Set by onSectionAttached and shown by restoreActionBar; it is null until the first section
     * attaches.
     */
    CharSequence mTitle;
    /**
     * Created at the end of onCreate with this activity as its listener.
     */
    BillingManager mBillingManager;

    /**
     * Opens the screen a fragment asks for on top of the current one; Back returns to it.
     */
    TabbedContentFragment.TabbedContentListChangeListener mContentChangeListener = new TabbedContentFragment.TabbedContentListChangeListener() {
        @Override
        public void onTabbedContentListChangeListener(int type, String bucketId, String title, int[] mediaCounts, int flag, String parentPath) {
            // The bucket id arrives as a string and is parsed here, so a non-numeric id throws
            // NumberFormatException.
            showContent(FragmentMedia.newInstance(type, Long.parseLong(bucketId), title, mediaCounts, parentPath), true);
        }

        @Override
        public void onTabbedContentListChangeListener(int type, ArrayList<MediaStoreData> data, int pos, String title, long bucketId) {
            // Opens the viewer over data, starting at item pos.
            showContent(FragmentMediaPlacement.newInstance(type, data, pos, title, bucketId), true);
        }

        @Override
        public void onTabbedContentListChangeListener(int type, String[] paths, String[] mimeTypes, int fileAction, HashMap<String, Long> pathToDateTaken) {
            // Opens the album picker for the given paths, with fileAction telling it what to do
            // with them.
            showContent(FragmentAlbumPick.newInstance(type, fileAction, paths, mimeTypes, pathToDateTaken), true);
        }
    };

    /**
     * Answers the password asked before the hidden albums open.
     */
    FragmentMedia.DialogOnClickListener dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {
        // Only the String variant below acts; the other callbacks do nothing in this activity.
        @Override
        public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
        }

        @Override
        public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage) {
        }

        @Override
        public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem, boolean isSD) {
            // "0" is ignored, so the current screen stays. showSection is called directly rather
            // than selectItem, so the password is not asked a second time.
            if (dialogId == R.id.action_security_pwd && selectedItem.equals("1")) {
                showSection(SECTION_HIDDEN_ALBUM);
            }
        }

        @Override
        public void onItemSelect(int dialogId, Integer... pos) {
        }
    };

    /**
     * Keyed by menu slot; search only ever reads key 0.
     */
    private final SparseArray<SearchListener> mSearchListeners = new SparseArray<>();
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    public interface SearchListener {
        boolean onSearch(String text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Titles and icons are indexed the same way as SECTIONS, so drawer row i is section
        // SECTIONS[i].
        mDrawerList.setAdapter(new DrawerAdapter(this, getResources().getStringArray(R.array.title_drawer), SECTION_ICONS));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Toggle that links the home button to the drawer; it needs the two state-sync calls
        // below.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Only on a fresh start. After re-creation the fragment manager restores the container
        // itself, and selecting again would replace the restored screen.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        mBillingManager = new BillingManager(this, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after state has been restored, so it matches whether the
        // drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the drawer section at position and closes the drawer.
     */
    private void selectItem(int position) {
        mDrawerLayout.closeDrawer(mDrawerList);
        // The hidden albums are the only section that can be guarded by a password.
        if (SECTIONS[position] == SECTION_HIDDEN_ALBUM) {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
            // Lets an open settings screen save its preferences before they are read below, so a
            // lock that was just changed there takes effect.
            if (shown instanceof FragmentSetting) ((FragmentSetting) shown).savePreferences();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String password = preferences.getString("PREF_SECURITY_PASSWORD", "");
            // The lock applies only when the flag is on and a password is stored. The dialog is
            // shown with the activity's manager, so it reaches dialogOnClicklistener, which opens
            // the section; return keeps it closed until then.
            if (preferences.getBoolean("PREF_HAS_HIDDEN_LOCK", false) && !password.equals("")) {
                GalleryLockDialog.newInstance("Enter Password", password).show(getSupportFragmentManager(), "password_dg");
                return;
            }
        }
        showSection(SECTIONS[position]);
    }

    /**
     * Replaces everything shown with a drawer section's screen.
     */
    private void showSection(int sectionNumber) {
        Fragment fragment;
        // Any number that is not listed, including SECTION_ALBUM, falls through to the album list.
        switch (sectionNumber) {
            case SECTION_FAVOURITE:
                fragment = FragmentMedia.newInstance(SECTION_FAVOURITE, MediaStoreDataLoader.BUCKET_FAVOURITES, getString(R.string.title_sel_favourite), null, "");
                break;
            case SECTION_HIDDEN_ALBUM:
                fragment = FragmentHiddenAlbum.newInstance(SECTION_HIDDEN_ALBUM);
                break;
            case SECTION_SETTING:
                fragment = FragmentSetting.newInstance(SECTION_SETTING);
                break;
            default:
                fragment = FragmentAlbum.newInstance(SECTION_ALBUM);
                break;
        }
        onSectionAttached(sectionNumber);
        // Popping with a null name and INCLUSIVE removes every back-stack entry, so the section
        // becomes the root screen and Back from it leaves the activity.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showContent(fragment, false);
    }

    private void showContent(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        // Only screens opened from another screen are added to the back stack, so Back returns to
        // the screen they replaced.
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Called by the top-level screens once attached: sets the section's title and checks its row.
     */
    void onSectionAttached(int sectionNumber) {
        switch (sectionNumber) {
            case SECTION_FAVOURITE:
                mTitle = getString(R.string.title_sel_favourite);
                break;
            case SECTION_HIDDEN_ALBUM:
                mTitle = getString(R.string.title_sel_hidden_album);
                break;
            case SECTION_SETTING:
                mTitle = getString(R.string.title_sel_setting);
                break;
            default:
                // Unknown numbers are rewritten to SECTION_ALBUM so that the album row still gets
                // checked; for example, 0 checks row 0.
                sectionNumber = SECTION_ALBUM;
                mTitle = getString(R.string.title_sel_album);
                break;
        }
        // Finds the drawer row by searching SECTIONS; for example, section 9 matches index 3.
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i] == sectionNumber) {
                mDrawerList.setItemChecked(i, true);
            }
        }
        restoreActionBar();
    }

    /**
     * Shows the stored title in the action bar.
     */
    void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // Leaves the current title in place when no section has attached yet.
        if (mTitle != null) {
            actionBar.setTitle(mTitle);
        }
    }

    /**
     * Registers the search handler of the screen using menu slot key; the album menu's search
     * field reaches the one under key 0.
     */
    void setOnSearchListener(int key, SearchListener listener) {
        mSearchListeners.put(key, listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, the screen's items are left out and only what the superclass
        // adds is shown.
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            return super.onCreateOptionsMenu(menu);
        }
        // Chooses the menu from the type the current screen set: albums, media lists, the viewer,
        // or none.
        switch (mCurrentSelectionType) {
            case 0:
                getMenuInflater().inflate(R.menu.album_menu, menu);
                bindSearchView((SearchView) menu.findItem(R.id.action_search).getActionView());
                // Only the layout that is not current is offered: in grid view the list item
                // shows, and the other way round.
                menu.findItem(R.id.action_grid_view).setVisible(mCurrent_view != FragmentMedia.VIEW_GRID);
                menu.findItem(R.id.action_list_view).setVisible(mCurrent_view == FragmentMedia.VIEW_GRID);
                break;
            case 4:
            case SECTION_FAVOURITE:
            case 14:
                getMenuInflater().inflate(R.menu.media_menu, menu);
                menu.findItem(R.id.action_grid_view).setVisible(mCurrent_view != FragmentMedia.VIEW_GRID);
                menu.findItem(R.id.action_list_view).setVisible(mCurrent_view == FragmentMedia.VIEW_GRID);
                // Emptying favourites is offered only on the favourites screen.
                menu.findItem(R.id.action_empty_fav).setVisible(mCurrentSelectionType == SECTION_FAVOURITE);
                break;
            case 5:
                getMenuInflater().inflate(mCurrentDetailMenu, menu);
                String action = getIntent().getAction();
                // Pick is shown only when the activity was started to choose content, so the
                // viewer can return an item.
                menu.findItem(R.id.action_pick).setVisible(Intent.ACTION_PICK.equals(action)
                        || Intent.ACTION_GET_CONTENT.equals(action));
                break;
            // The picker (8), the settings (9) and any other type add no items of their own.
            default:
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void bindSearchView(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both a submit and every keystroke search, and false is returned when no listener
                // is registered under key 0.
                return search(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return search(newText);
            }
        });
    }

    private boolean search(String text) {
        SearchListener listener = mSearchListeners.get(0);
        return listener != null && listener.onSearch(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The screens handle every other item.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only otherwise moves through the screens.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
        // The billing callbacks only log, and the premium state is not stored anywhere in this
        // class.
        Log.d(TAG, "Billing client set up");
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        Log.d(TAG, "Consumed " + token + ": " + result);
    }

    @Override
    public void onPurchasesUpdated(boolean premium) {
        Log.d(TAG, "Purchases updated, premium: " + premium);
    }

    @Override
    public void onQueryPurchasedFinished(boolean premium) {
        Log.d(TAG, "Purchases queried, premium: " + premium);
    }
}
