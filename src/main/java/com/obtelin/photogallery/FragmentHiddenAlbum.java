/*
 * Shows the albums that HiddenAlbumLoader returns in a RecyclerView, as a grid or a one-column
 * list, and lets the user filter, sort, search and resize them, and delete, unhide, rename or
 * inspect selected ones through a contextual action mode. onCreate shows a progress dialog and
 * starts the loader. onCreateView reads saved preferences and builds the layout manager.
 * onLoadFinished then calls bindGridView, which builds the click listener, the action-mode
 * callback and the adapter. Menu and action-mode choices open dialogs and swap
 * dialogOnClicklistener with bindDialogListener or bind_CAB_DialogListener, while file work runs
 * in AsyncTasks that use java.io.File on shared storage and a DocumentFile tree granted through
 * ACTION_OPEN_DOCUMENT_TREE on the SD card. Preferences are written in onPause; scroll position,
 * last action id and selection are saved in onSaveInstanceState.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.FixedPreloadSizeProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides showing the albums, the fragment receives the callbacks for its own loader, registered
 * under R.id.loader_id_hidden_album in onCreate, so the loaded album list always arrives through
 * onLoadFinished on this instance.
 */
public class FragmentHiddenAlbum extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaStoreAlbum>> {
    /**
     * Bundle key for the section number. newInstance stores it, and onActivityCreated passes it to
     * the activity's onSectionAttached.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Keys for onSaveInstanceState: the layout manager's scroll state, the id of the last menu
     * action and the action-mode selection. onActivityCreated reads them back, but only when the
     * view already exists.
     */
    private static final String STATE_LAYOUT_MANAGER = "STATE_LAYOUT_MANAGER";
    private static final String STATE_ACTION_ID = "STATE_ACTION_ID";
    private static final String STATE_CAB_SELECTION = "STATE_CAB_SELECTION";

    /**
     * Storage filter codes, held as a byte and persisted as an int under
     * PREF_ALBUM_STORAGE_FILTER. In setSubTitle INTERNAL and SD each add a label, while ALL adds
     * none.
     */
    public static final byte STORAGE_ALL = 1;
    public static final byte STORAGE_INTERNAL = 2;
    public static final byte STORAGE_SD = 3;

    /**
     * Indexes into MediaStoreAlbum.sizeDetail. The detail action adds the three slots together to
     * get an album's total size.
     */
    public static final  int FILE_SIZE_PHOTO_POS = 0;
    public static final  int FILE_SIZE_VID_POS = 1;
    public static final  int FILE_SIZE_GIF_POS = 2;

    private RecyclerView recview;

    /**
     * Its span count follows colCount: one span per column in grid view, one span in list view.
     */
    private GridLayoutManager layoutManager;
    /**
     * Replaced with a new RecyclerAdapterAlbum or RecyclerAdapterAlbumList each time
     * changeToGridAdapter or changeToListAdapter runs. The tasks read and trim its data and
     * data_raw lists.
     */
    private RecyclerAdapterAlbumBase recyclerAdapterAlbum;
    /**
     * Built in bindGridView and handed to every adapter that is created afterwards.
     */
    private RecyclerAdapterAlbumBase.OnItemClickListener listener;
    /**
     * Thumbnail edge in pixels, given to the adapters and to the Glide preloader. For example, a
     * 1080 px screen with a 300 px thumb dimension gives 1080 / (1080 / 300) = 1080 / 3 = 360.
     */
    private int bitmapSize;
    /**
     * Column count. updateColSize derives it from the screen width; updateColCount sets it
     * directly.
     */
    private int colCount;
    private TextView lblTitle;

    /**
     * The last filter label built by setSubTitle. updateColCount and updateLayoutManager write it
     * back to lblTitle after they re-filter the adapter.
     */
    private String mSubTitle= "";
    //sort
    private int current_sort_col = FragmentMedia.SORT_DATE_TAKEN;
    /**
     * These defaults are overwritten by PREF_ALBUM_SORT and PREF_ALBUM_SORT_ORDER in onCreateView,
     * and the sort dialog changes them.
     */
    private int current_sort_order = FragmentMedia.SORT_ORDER_DESC;

    // filter
    private byte current_storage_filter = STORAGE_ALL;
    /**
     * A list of FragmentMedia media-type codes. It stays null until onCreateView builds it from
     * preferences, and the filter dialog can replace it.
     */
    private ArrayList<Integer> current_media_filter = null;

    // grid size
    private int current_grid_size = FragmentMedia.GRID_THUMB_SIZE_LARGE;

    // view
    private int current_view = FragmentMedia.VIEW_GRID; // 1 for gridview, 2 for listview

    /**
     * A single field shared by the initial load and by every task. Each task's onPreExecute
     * overwrites it with a new dialog, and its onPostExecute dismisses whichever dialog the field
     * holds at that time.
     */
    private MyProgressDialog progress;
    /**
     * Set once a delete or unhide task has asked for the SD card grant, so it asks once and not
     * once per path.
     */
    private boolean sdPermissionAsked;
    /**
     * Stays null until the first search. After that it is passed with the other filters to every
     * changeAdapterView call.
     */
    private String current_search_text = null;
    /**
     * The id of the last menu or action-mode item, -1 before any. It is saved with the instance
     * state so onActivityCreated can pick the matching dialog listener after re-creation.
     */
    private int current_action_id = -1;
    /**
     * A selection restored from saved state. While it is non-null, building an adapter with
     * checkPreviousSel set marks these positions and restarts the action mode.
     */
    private SparseBooleanArray mSelection = null;


    /**
     * Static, so it holds whatever listener the last onActivityCreated copied from the activity.
     * Album clicks are forwarded to it.
     */
    private static TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;

    /**
     * Fragments are re-created by the framework through this public no-argument constructor, so
     * arguments must go through newInstance rather than constructor parameters.
     */
    public FragmentHiddenAlbum() {
    }

    /**
     * Stores the section number in the arguments bundle, which survives re-creation, unlike
     * constructor fields.
     */
    public static FragmentHiddenAlbum newInstance(int sectionNumber) {
        FragmentHiddenAlbum fragment = new FragmentHiddenAlbum();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores saved state, clears fullscreen, rebuilds the action bar and menu, tells the
     * activity which section is shown and registers the search listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MainActivity activity = ((MainActivity) getActivity());
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Saved state is applied only when onCreateView has already created recview. Otherwise the
        // saved scroll, action id and selection are all ignored.
        if (savedInstanceState != null) {
            if (recview != null) {
                current_action_id = savedInstanceState.getInt(STATE_ACTION_ID);
                Parcelable listState = savedInstanceState.getParcelable(STATE_LAYOUT_MANAGER);
                if (listState != null) {
                    recview.getLayoutManager().onRestoreInstanceState(listState);
                }
                // The rename and delete dialogs belong to the action mode, so after re-creation
                // their clicks must reach the CAB listener. Any other saved id, including -1,
                // binds the options listener.
                if (current_action_id == R.id.action_rename || current_action_id == R.id.action_delete) {
                    bind_CAB_DialogListener();
                }else {
                    bindDialogListener();
                }
                // Read here so that an adapter built afterwards can mark these positions and
                // restart the action mode. The cast works because onSaveInstanceState stores a
                // SparseBooleanArrayParcelable.
                mSelection = (SparseBooleanArray) savedInstanceState.getParcelable(STATE_CAB_SELECTION);
            }
        }

        activity.restoreActionBar();
        activity.getSupportActionBar().show();

        setHasOptionsMenu(true);
        // These activity fields are set before supportInvalidateOptionsMenu so that they are
        // already in place when the menu is rebuilt.
        activity.mCurrentSelectionType = 0;
        activity.mCurrent_view = current_view; // 1 for gridview, 2 for listview
        activity.supportInvalidateOptionsMenu();
        activity.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));

        // The static field is refreshed from the activity each time the activity is created, so
        // album clicks go to the current activity's listener.
        mTabbedContentListChangeListener = activity.mContentChangeListener;

        // The search runs only once an adapter exists. If text arrives before the first load it is
        // not stored, and the adapter later starts with the previous search text.
        activity.setOnSearchListener(0, new MainActivity.SearchListener() {
            @Override
            public boolean onSearch(String text) {
                if (recyclerAdapterAlbum != null) {
                    current_search_text = text;
                    recyclerAdapterAlbum.changeAdapterView(current_sort_col, current_sort_order,
                            current_media_filter, current_storage_filter, current_search_text);
                }
                // Returning true tells the activity the search has been handled here.
                return true; // handled
            }
        });
    }

    /**
     * The progress dialog is shown before the loader starts, and onLoadFinished dismisses it. Any
     * exception from showing it is swallowed, which leaves progress null, so onLoadFinished checks
     * for null before dismissing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {
            progress = MyProgressDialog.show(getChildFragmentManager());
        } catch (Exception e) {

        }
        getLoaderManager().initLoader(R.id.loader_id_hidden_album, null, this);
    }

    /**
     * Returns the default display's width in pixels. It needs an attached activity.
     */
    private int getScreenWidth() {
        int screenWidth;


        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        screenWidth = size.x;
        return screenWidth;
    }

    /**
     * Updates lblTitle from the current filters. With an empty adapter it shows the no-media
     * message. With a null media filter the label is left as it is. Otherwise the active filters
     * are joined with commas, e.g. PHOTO and VIDEO with STORAGE_SD give "Filtered: Photo,Video,SD
     * Card".
     */
    private void setSubTitle() {
        if (recyclerAdapterAlbum.getItemCount() == 0) {
            lblTitle.setText("Filtered: No Media Found.");
            lblTitle.setVisibility(View.VISIBLE);
        } else {
            if (current_media_filter != null) {
                List<String> subTitle = new ArrayList<>();
                mSubTitle = "";
                // All three media types selected means no type filter, so the types are listed
                // only when fewer than three are chosen. All three types with STORAGE_ALL leave
                // subTitle empty, and the label is hidden.
                if (current_media_filter.size() < 3) {
                    if (current_media_filter.contains(FragmentMedia.MEDIA_TYPE_PHOTO)) {
                        subTitle.add("Photo");
                    }
                    if (current_media_filter.contains(FragmentMedia.MEDIA_TYPE_VIDEO)) {
                        subTitle.add("Video");
                    }
                    if (current_media_filter.contains(FragmentMedia.MEDIA_TYPE_GIF)) {
                        subTitle.add("GIF");
                    }
                }
                if (current_storage_filter == STORAGE_INTERNAL) {
                    subTitle.add("Internal Storage");
                } else if (current_storage_filter == STORAGE_SD) {
                    subTitle.add("SD Card");
                }
                if (subTitle.size() > 0) {
                    mSubTitle = TextUtils.join(",", subTitle);
                    mSubTitle = "Filtered: " + mSubTitle;
                    lblTitle.setText(mSubTitle);
                    lblTitle.setVisibility(View.VISIBLE);
                } else {
                    lblTitle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * In grid view the column width is the album column dimension scaled by colSizePercentage, and
     * the count is how many columns of that width fit the screen. For example, 200 px × 0.5 = 100
     * px on a 1080 px screen gives 10 columns. List view uses one column.
     */
    private void updateColSize(float colSizePercentage) {
        if (current_view == FragmentMedia.VIEW_GRID) {
            int colSize = (int) ((getResources().getDimensionPixelSize(R.dimen.gv_album_col_size)) * colSizePercentage) ;
            int screenWidth = getScreenWidth();
            colCount = screenWidth / colSize;
        } else {
            colCount = 1;
        }
    }
    /**
     * Sets the span count directly, re-applies sort, filter and search, and scrolls back to the
     * top when items remain.
     */
    private void updateColCount(int colCount) {
        this.colCount = colCount;
        if (layoutManager != null) {
            layoutManager.setSpanCount(this.colCount);
        }
        if (recyclerAdapterAlbum != null) {
            recyclerAdapterAlbum.changeAdapterView(current_sort_col, current_sort_order, current_media_filter,
                    current_storage_filter, current_search_text);
            if (recyclerAdapterAlbum.getItemCount() > 0) {
                // Scrolling is skipped for an empty adapter, since position 0 would not exist.
                layoutManager.scrollToPosition(0);
            }
            lblTitle.setText(mSubTitle);
        }
    }

    /**
     * Same steps as updateColCount, but the column count is first derived from the thumbnail scale
     * through updateColSize.
     */
    private void updateLayoutManager(float colSizePercentage) {
        updateColSize(colSizePercentage);
        if (layoutManager != null) {
            layoutManager.setSpanCount(this.colCount);
        }
        if (recyclerAdapterAlbum != null) {
            recyclerAdapterAlbum.changeAdapterView(current_sort_col, current_sort_order, current_media_filter,
                    current_storage_filter, current_search_text);
            if (recyclerAdapterAlbum.getItemCount() > 0) {
                layoutManager.scrollToPosition(0);
            }
            lblTitle.setText(mSubTitle);
        }
    }

    /**
     * Passing -1 keeps current_grid_size, and any other value replaces it. The result scales the
     * column width: 0.5 for small, 0.6 for medium and 1.0 for large. A stored value matching none
     * of these also gives 1.0.
     */
    private float getGridThumbSize(int size) {
        if (size != -1) {
            current_grid_size = size;
        }
        float colPercent = 1.0f;
        switch (current_grid_size) {
            case FragmentMedia.GRID_THUMB_SIZE_SMALL:
                colPercent = 0.5f;
                break;
            case FragmentMedia.GRID_THUMB_SIZE_MEDIUM:
                colPercent = 0.6f;
                break;
            case FragmentMedia.GRID_THUMB_SIZE_LARGE:
                colPercent = 1f;
                break;
        }
        return colPercent;
    }

    /**
     * Builds the view. Preferences are read here, before the column count is computed, so the
     * saved grid size and view mode decide the initial layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_album, container, false);
        recview = (RecyclerView) rootView.findViewById(R.id.rvAlbum);
        lblTitle = (TextView) rootView.findViewById(R.id.lblTitle);


        // get preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Each preference falls back to the field's current value, so a first run keeps the
        // defaults declared on the fields.
        current_sort_col = sp.getInt("PREF_ALBUM_SORT", current_sort_col);
        current_sort_order = sp.getInt("PREF_ALBUM_SORT_ORDER", current_sort_order);
        current_grid_size = sp.getInt("PREF_ALBUM_GRID_SIZE", current_grid_size);
        current_view = sp.getInt("PREF_ALBUM_VIEW", current_view);



        // filter
        current_media_filter = new ArrayList<>();
        // Each media type defaults to true, so with no saved preferences the filter holds all
        // three types, which setSubTitle treats as unfiltered.
        if (sp.getBoolean("PREF_ALBUM_FILTER_PHOTO", true)) {
            current_media_filter.add(FragmentMedia.MEDIA_TYPE_PHOTO);
        }
        if (sp.getBoolean("PREF_ALBUM_FILTER_VID", true)) {
            current_media_filter.add(FragmentMedia.MEDIA_TYPE_VIDEO);
        }
        if (sp.getBoolean("PREF_ALBUM_FILTER_GIF", true)) {
            current_media_filter.add(FragmentMedia.MEDIA_TYPE_GIF);
        }
        // Stored as an int and narrowed back to the byte code.
        current_storage_filter = (byte) sp.getInt("PREF_ALBUM_STORAGE_FILTER", STORAGE_ALL);


        int thumbSize = getResources().getDimensionPixelSize(R.dimen.gv_album_thumb_size);
        int screenWidth = getScreenWidth();
        // The thumb dimension is rounded to the width of a whole number of equal columns, e.g.
        // 1080 / (1080 / 300) = 360 px.
        bitmapSize=  (screenWidth/(screenWidth/thumbSize));

        // colCount has to be known before the GridLayoutManager is created, because its
        // constructor takes the span count.
        updateColSize(getGridThumbSize(-1));

        layoutManager = new GridLayoutManager(getActivity(), colCount);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recview.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // re-measuring itself.
        recview.setHasFixedSize(true);
        ItemOffsetDecoration  itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.gv_album_padding);

        recview.addItemDecoration(itemDecoration);


        return rootView;
    }

    /**
     * Adds the same offset to all four sides of every item, so two neighbouring items end up twice
     * the offset apart.
     */
    class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private final int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            // Converts a dimension resource to pixels for the other constructor.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites whatever the superclass put into outRect.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
    /**
     * Returns true, after a toast, when nothing is selected. Callers treat true as "cancel the
     * action".
     */
    private boolean alertSelect(int num) {
        boolean result = false;
        if (num <= 0) {
            Toast.makeText(getActivity(), "Please select", Toast.LENGTH_SHORT).show();
            result = true;
        }
        return result;
    }
    /**
     * Returns true, after a toast, unless exactly one item is selected. Zero and two both cancel.
     */
    private boolean alertSelectOneOnly(int num) {
        boolean result = true;
        if (num != 1) {
            Toast.makeText(getActivity(), "Please select one item only", Toast.LENGTH_SHORT).show();
        } else {
            result = false;
        }
        return result;
    }
    /**
     * Runs after each load. A null list or a detached fragment does nothing. The click listener
     * and the action-mode callback are built before the adapter because the adapter constructors
     * take both.
     */
    private void bindGridView(List<MediaStoreAlbum> _list) {
        if (_list != null && getActivity() != null) {

            // An album click forwards its name, its photo, video and GIF counts and its parent
            // path, together with the constants 14, the hidden-album bucket id and 1, to the
            // tabbed-content listener. Nothing happens while that listener is null.
            listener = new RecyclerAdapterAlbumBase.OnItemClickListener() {

                @Override
                public void onItemClick(View v, int pos) {
                    if (mTabbedContentListChangeListener != null) {
                        MediaStoreAlbum album = recyclerAdapterAlbum.getItem(pos);
                        mTabbedContentListChangeListener
                                .onTabbedContentListChangeListener(14, String.valueOf(FragmentMedia.BUCKET_HIDDEN_ALBUM), album.name, new int[]{album.photoCount, album.vidCount, album.gifCount}, 1, album.parentPath);
                    }
                }
            };
            mSelectionActionMode = new ActionMode.Callback() {
                // Toggled by the select-all item and reset when the action mode ends, so the next
                // mode starts from "not all selected".
                private boolean isSelectAll = false;
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    getActivity().getMenuInflater().inflate(R.menu.hidden_album_menu_context, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    current_action_id = id;
                    // The CAB listener is bound before every action-bar click, so the delete
                    // confirmation and rename dialogs report back to it, and the SD card prompt a
                    // task asks for on its own thread keeps the options one.
                    bind_CAB_DialogListener();
                    // Delete only shows a confirmation here. The files are removed in deleteAlbum,
                    // which the CAB listener calls on the positive button.
                    if (id == R.id.action_delete) {
                        int nr = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                        boolean isCanceled = alertSelect(nr);
                        if (!isCanceled) {
                            DeleteConfirmDialog confirm = DeleteConfirmDialog.newInstance("", FragmentHiddenAlbum.this.getResources().getString(R.string.confirm_delete_album_list),
                                    "Yes","Cancel");
                            confirm.show(getChildFragmentManager(), "delete");
                        }
                    } else if (id == R.id.action_unhide_album) {
                        int nr = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                        boolean isCanceled = alertSelect(nr);
                        if (!isCanceled) {
                            unhideAlbums();
                        }
                    } else if (id == R.id.action_selall) {
                        // Selection is cleared first, so toggling on selects every position and
                        // toggling off leaves none. For example, 3 albums give "3 items" and 1
                        // gives "1 item".
                        isSelectAll = !isSelectAll;
                        recyclerAdapterAlbum.clearSelection();
                        if (isSelectAll) {
                            int total = recyclerAdapterAlbum.getItemCount();
                            for (int i = 0; i < total; i++) {
                                recyclerAdapterAlbum.setNewSelection(i, true);
                            }
                            if (total > 1) {
                                actionMode.setTitle(total + " items");
                            } else {
                                actionMode.setTitle(total + " item");
                            }

                        } else {
                            actionMode.setTitle("Select item" );
                        }
                        recyclerAdapterAlbum.notifyDataSetChanged();
                    } else if (id == R.id.action_rename) {
                        int nr = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                        boolean isCanceled = alertSelectOneOnly(nr);
                        if (!isCanceled) {
                            rename();
                        }
                    } else if (id == R.id.action_detail) {
                        int nr = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                        boolean isCanceled = alertSelect(nr);

                        if (!isCanceled) {
                            int photoCount = 0;
                            int vidCount = 0;
                            int gifCount = 0;
                            Long totalFileSize = 0l;

                            if (nr > 1) {
                                for (int i = (nr - 1); i >= 0; i--) {
                                    // Keys of the checked array are adapter positions, used as
                                    // indexes into the adapter's data list.
                                    int key = recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(i);
                                    MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(key);

                                    totalFileSize += obj.sizeDetail[FILE_SIZE_PHOTO_POS] +
                                            obj.sizeDetail[FILE_SIZE_VID_POS] +
                                            obj.sizeDetail[FILE_SIZE_GIF_POS];

                                    photoCount += obj.photoCount;
                                    vidCount += obj.vidCount;
                                    gifCount += obj.gifCount;
                                }
                                String AlbumContains;
                                List<String> subTitle = new ArrayList<String>();
                                // Counts above one take a plural label and one takes the singular,
                                // while GIF has no plural. For example, 1 photo, 3 videos and 2
                                // GIFs give "1 Photo,3 Videos,2 GIF".
                                if (photoCount > 1) {
                                    subTitle.add(photoCount + " Photos");
                                } else if (photoCount == 1) {
                                    subTitle.add(photoCount + " Photo");
                                }
                                if (vidCount > 1) {
                                    subTitle.add(vidCount + " Videos");
                                } else if (vidCount == 1) {
                                    subTitle.add(vidCount + " Video");
                                }
                                if (gifCount >= 1) {
                                    subTitle.add(gifCount + " GIF");
                                }
                                if (subTitle.size() > 0) {
                                    AlbumContains =TextUtils.join(",", subTitle);
                                } else {
                                    // When all three counts are zero, nothing was added and the
                                    // text falls back to "No media.".
                                    AlbumContains = "No media.";
                                }




                                ArrayList<MediaInfo> mediaInfo = new ArrayList<MediaInfo>();
                                mediaInfo.add(new MediaInfo(R.string.media_info_select, String.valueOf(nr)));
                                mediaInfo.add(new MediaInfo(R.string.media_info_album_contain,AlbumContains));
                                mediaInfo.add(new MediaInfo(R.string.media_info_total_filesize,Utils.readableFileSize(totalFileSize)));

                                MediaInfoDialog dg = MediaInfoDialog.newInstance(null, mediaInfo);
                                // This dialog is shown on the fragment's own manager, not on the
                                // child manager the other dialogs use.
                                dg.show(getFragmentManager(), "media_info");

                            } else if (nr == 1) {
                                MediaStoreAlbum mediaData =  recyclerAdapterAlbum.getItem(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(0));

                                String AlbumContains;
                                List<String> subTitle = new ArrayList<String>();
                                if (mediaData.photoCount > 1) {
                                    subTitle.add(mediaData.photoCount + " Photos");
                                } else if (mediaData.photoCount == 1) {
                                    subTitle.add(mediaData.photoCount + " Photo");
                                }
                                if (mediaData.vidCount > 1) {
                                    subTitle.add(mediaData.vidCount + " Videos");
                                } else if (mediaData.vidCount == 1) {
                                    subTitle.add(mediaData.vidCount + " Video");
                                }
                                if (mediaData.gifCount >= 1) {
                                    subTitle.add(mediaData.gifCount + " GIF");
                                }
                                if (subTitle.size() > 0) {
                                    AlbumContains =TextUtils.join(",", subTitle);
                                } else {
                                    AlbumContains = "No media.";
                                }
                                ArrayList<MediaInfo> mediaInfo = new ArrayList<MediaInfo>();
                                mediaInfo.add(new MediaInfo(R.string.media_info_name,mediaData.name));
                                mediaInfo.add(new MediaInfo(R.string.media_info_album_contain,AlbumContains));
                                mediaInfo.add(new MediaInfo(R.string.media_info_album_filesize, Utils.readableFileSize((mediaData.sizeDetail[FILE_SIZE_PHOTO_POS] +
                                        mediaData.sizeDetail[FILE_SIZE_VID_POS] +
                                        mediaData.sizeDetail[FILE_SIZE_GIF_POS]))));
                                // Storage is decided from the album's path, while the full-path
                                // row shows its parentPath.
                                mediaInfo.add(new MediaInfo(R.string.media_info_storage,Utils.isSharedExternalStorage(mediaData.path) ?
                                        FragmentHiddenAlbum.this.getResources().getString(R.string.title_storage_internal):
                                        FragmentHiddenAlbum.this.getResources().getString(R.string.title_storage_SD)));
                                mediaInfo.add(new MediaInfo(R.string.media_info_fullPath,mediaData.parentPath));

                                MediaInfoDialog dg = MediaInfoDialog.newInstance(null, mediaInfo);
                                dg.show(getFragmentManager(), "media_info");
                            }
                        }
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    isSelectAll = false;
                       recyclerAdapterAlbum.clearSelection();
                    recyclerAdapterAlbum.setSelectable(false);

                    recyclerAdapterAlbum.notifyDataSetChanged();
                }
            };

            // adapter
            if (current_view == FragmentMedia.VIEW_GRID) {
                changeToGridAdapter(_list, true, true);
            }  else {
                changeToListAdapter(_list, true, true);
            }
            // The subtitle is set after the adapter exists, because setSubTitle reads its item
            // count.
            setSubTitle();

            int listCount = _list.size();
            // The title counts every loaded album, not just those left after filtering.
            setActionBarTitle(listCount);
        }
    }
        /**
         * Unhides the checked albums in the background. Positions are copied into a list on the UI
         * thread first, so the task works from a fixed snapshot.
         */
        private void unhideAlbums() {
        if (recyclerAdapterAlbum != null && recyclerAdapterAlbum.data != null) {
            int size = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
            // SparseBooleanArray keeps its keys in ascending order, so selInt runs from the lowest
            // position to the highest.
            List<Integer> selInt = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                selInt.add(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(i));
            }
            new AsyncTask<Integer, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Reset per task, so each unhide run can ask once for the SD card grant.
                    sdPermissionAsked = false;
                    progress = MyProgressDialog.show(getFragmentManager());
                }

                @Override
                protected Integer doInBackground(Integer... params) {
                    if (params == null) {
                        return 0;
                    }

                    int count = 0;
                    // Walking from the highest position down means each removal posted to the UI
                    // thread leaves the lower positions still to be removed unchanged.
                    for (int i =(params.length - 1); i >= 0; i--) {
                        int key = params[i];
                        MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(key);
                        if (obj != null) {
                            // The path passed is the marker file inside the album folder.
                            // unhideAlbum takes its parent, so the folder it works on is
                            // parentPath itself.
                            int unhide_count = unhideAlbum(new File(obj.parentPath, MediaStoreUtil.FILE_TYPE_NO_MEDIA).getPath());
                            if (unhide_count == 1) {
                                // An album leaves both data_raw and data, on the UI thread, only
                                // when its marker was actually handled, so albums that fail to
                                // unhide stay listed.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerAdapterAlbum.data_raw.remove(obj);
                                        recyclerAdapterAlbum.data.remove(obj);
                                        recyclerAdapterAlbum.notifyItemRemoved(key);
                                    }
                                });
                                count++;
                            }
                        }
                    }
                    // The number of albums unhidden.
                    return count;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);

                    progress.dismiss();
                    // The toast is skipped when the fragment is no longer attached to its
                    // activity.
                    if (FragmentHiddenAlbum.this.isAdded()) {
                        Toast.makeText(getActivity(), result + " album(s) have been unhidden", Toast.LENGTH_SHORT).show();
                    }
                    // Finishing the action mode also runs onDestroyActionMode, which clears the
                    // selection and turns selection mode off.
                    if (recyclerAdapterAlbum != null) {
                        recyclerAdapterAlbum.clearSelection();
                        setActionBarTitle(recyclerAdapterAlbum.getItemCount());
                        if (recyclerAdapterAlbum.actionMode != null) {
                            recyclerAdapterAlbum.actionMode.finish();
                        }
                    }
                }
            }.execute(selInt.toArray(new Integer[selInt.size()]));
        }
    }

    /**
     * Returns 1 when the album counts as unhidden and 0 otherwise, including for a null path or a
     * path with no parent. Shared storage is handled through File and the SD card through the
     * granted DocumentFile tree.
     */
    private int unhideAlbum(String path) {
        int unhidden_count = 0;
        if (path == null) {
            return unhidden_count;
        }
        if (path != null) {
            File fileFullPath = new File(path);
            String currentDir= fileFullPath.getParent();
            if (currentDir == null) {
                return unhidden_count;
            }

            // Album visibility is controlled by a .nomedia marker in the album's folder, which is
            // the parent of the given path (the marker's own path). Removing the marker and
            // rescanning is what makes the folder's media visible again.
            String hiddenPath = currentDir +File.separator + ".nomedia";
            // On shared storage unhidden_count becomes 1 once this branch runs, whether or not a
            // marker existed.
            if (Utils.isSharedExternalStorage(currentDir)) {
                File hiddenFile = new File(hiddenPath);
                if (hiddenFile.exists()) {
                    hiddenFile.delete();
                }
                // Scanning the marker's path lets the media store notice that it is gone.
                MediaScannerConnection.scanFile(getActivity(), new String[]{ hiddenPath }, null, null);

                File fileCurrentDir = new File(currentDir);
                // The file names from list() are made absolute: with currentDir "/x/Album",
                // "a.jpg" becomes "/x/Album/a.jpg". A null result from list() gives a loop of zero
                // length and no second scan.
                String[] currentfiles = fileCurrentDir.list();
                for (int i = 0, t = currentfiles == null ? 0 : currentfiles.length; i < t; i++) {
                    currentfiles[i] = currentDir +File.separator + currentfiles[i];
                }
                if (currentfiles != null && currentfiles.length > 0) {
                    MediaScannerConnection.scanFile(getContext(), currentfiles,
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            }
                    );
                }
                unhidden_count = 1;
            } else {
                if (SDCardUtils.hasSDPermission(currentDir, getContext())) {
                    Uri SDtreeUri = null;
                    String currentDir2 = null;
                    // Each root is tested and the last one that matches wins. currentDir2 is the
                    // path below that root, e.g. root "/storage/sd" and folder
                    // "/storage/sd/Pics/Album" give "/Pics/Album", which is split after its
                    // leading separator into ["Pics", "Album"].
                    for (String strSDRoot : SDCardUtils.sdCardRoot) {
                        if (currentDir.startsWith(strSDRoot)) {
                            SDtreeUri = SDCardUtils.SDFile_TreeURI.get(strSDRoot);
                            currentDir2 = currentDir.replace(strSDRoot, "");
                        }
                    }

                    if (SDtreeUri != null) {
                        DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                        if (docRoot != null) {
                            if (currentDir2.length() > 0) {
                                DocumentFile dstDoc = null;
                                // Each segment is resolved by walking the granted document tree
                                // with findFile, each in the document the one before it found. A
                                // missing segment leaves dstDoc null.
                                String[] dstPathSep = TextUtils.split(currentDir2.substring(1), File.separator);
                                if (dstPathSep.length > 0) {
                                    for (String pathSep : dstPathSep) {
                                        if (dstDoc == null) {
                                            dstDoc = docRoot.findFile(pathSep);
                                        } else {
                                            dstDoc = dstDoc.findFile(pathSep);
                                        }
                                        if (dstDoc == null) {
                                            break;
                                        }
                                    }
                                }
                                // The marker is removed only when the walk reached a readable and
                                // writable directory. Otherwise the album stays hidden and 0 is
                                // returned.
                                if (dstDoc != null && dstDoc.isDirectory() && dstDoc.canWrite() && dstDoc.canRead()) {
                                    DocumentFile NoMediaFile = dstDoc.findFile(".nomedia");
                                    if (NoMediaFile != null && NoMediaFile.exists()) {
                                        NoMediaFile.delete();
                                    }

                                    MediaScannerConnection.scanFile(getActivity(), new String[]{ hiddenPath }, null, null);

                                    File fileCurrentDir = new File(currentDir);
                                    String[] currentfiles = fileCurrentDir.list();
                                    for (int i = 0, t = currentfiles == null ? 0 : currentfiles.length; i < t; i++) {
                                        currentfiles[i] = currentDir +File.separator + currentfiles[i];
                                    }
                                    if (currentfiles != null && currentfiles.length > 0) {
                                        MediaScannerConnection.scanFile(getContext(), currentfiles,
                                                null,
                                                null);
                                    }
                                    unhidden_count = 1;
                                }
                            }
                        }
                    }
                } else if (!sdPermissionAsked) {
                    // Asked once a task, from the background thread that runs unhideAlbum.
                    sdPermissionAsked = true;
                    showSDCardPermissionDialog();
                }


            }
        }
        return unhidden_count;
    }
    /**
     * Built in bindGridView and passed into every adapter, which uses it when it starts the action
     * mode.
     */
    private ActionMode.Callback mSelectionActionMode;
    /**
     * The adapter is rebuilt from scratch. A saved selection restarts the action mode, and a new
     * preloader replaces the scroll listeners each time.
     */
    private void changeToGridAdapter(List<MediaStoreAlbum> _list, boolean changeAdapterView, boolean checkPreviousSel) {
        recyclerAdapterAlbum = new RecyclerAdapterAlbum(getActivity(), _list,
                listener, mSelectionActionMode, bitmapSize);
        // Each adapter is built with selection allowed and the same title rule: more than one
        // selection reads "N items", and one or zero reads "N item".
        recyclerAdapterAlbum.setAllowSelection(true);
        recyclerAdapterAlbum.setOnItemSelectionListener(new RecyclerAdapterAlbumBase.OnItemSelectionListener() {
            @Override
            public void OnItemSelection(ActionMode mode, int position, long id, boolean checked) {
                int nr = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                if (nr > 1) {
                    mode.setTitle(nr + " items");
                } else if (nr == 1) {
                    mode.setTitle(nr + " item");
                } else {
                    mode.setTitle(nr + " item");
                }
            }
        });
        // The adapter is attached before a restored selection is applied, so startActionMode runs
        // against the adapter that is on screen.
        recview.setAdapter(recyclerAdapterAlbum);
        if (checkPreviousSel) {
            if (mSelection != null) {
                if (recyclerAdapterAlbum != null) {
                    recyclerAdapterAlbum.setSelectable(true);
                    recyclerAdapterAlbum.setCurrentCheckedPosition(mSelection);
                    recyclerAdapterAlbum.startActionMode();
                }

            }
        }


        // Applies the current sort, filter and search to the new adapter. View switches pass false
        // here and re-filter afterwards through updateLayoutManager or updateColCount.
        if (changeAdapterView) {
            recyclerAdapterAlbum.changeAdapterView(current_sort_col, current_sort_order, current_media_filter,
                    current_storage_filter, current_search_text);
        }


        // preloader
        FixedPreloadSizeProvider<MediaStoreAlbum> preloadSizeProvider =
                new FixedPreloadSizeProvider<>(bitmapSize, bitmapSize);
        // Glide preloads images for the next 5 items, sized bitmapSize by bitmapSize.
        // RecyclerViewPreloader takes a PreloadModelProvider, so the cast requires
        // RecyclerAdapterAlbum to be one.
        RecyclerViewPreloader<MediaStoreAlbum> preloader = new RecyclerViewPreloader<>(Glide.with(getActivity()), (RecyclerAdapterAlbum) recyclerAdapterAlbum, preloadSizeProvider, 5);
        // Older scroll listeners, including the previous preloader, are cleared, so a single
        // preloader stays attached.
        recview.clearOnScrollListeners();
        recview.addOnScrollListener(preloader);
    }
    /**
     * Mirrors changeToGridAdapter step for step, but builds a RecyclerAdapterAlbumList and casts
     * to it for the preloader.
     */
    private void changeToListAdapter(List<MediaStoreAlbum> _list, boolean changeAdapterView, boolean checkPreviousSel) {
        recyclerAdapterAlbum = new RecyclerAdapterAlbumList(getActivity(), _list,
                listener, mSelectionActionMode, bitmapSize);
        recyclerAdapterAlbum.setAllowSelection(true);
        recyclerAdapterAlbum.setOnItemSelectionListener(new RecyclerAdapterAlbumBase.OnItemSelectionListener() {
            @Override
            public void OnItemSelection(ActionMode mode, int position, long id, boolean checked) {
                int nr = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                if (nr > 1) {
                    mode.setTitle(nr + " items");
                } else if (nr == 1) {
                    mode.setTitle(nr + " item");
                } else {
                    mode.setTitle(nr + " item");
                }
            }
        });

        recview.setAdapter(recyclerAdapterAlbum);

        if (checkPreviousSel) {
            if (mSelection != null) {
                if (recyclerAdapterAlbum != null) {
                    recyclerAdapterAlbum.setSelectable(true);
                    recyclerAdapterAlbum.setCurrentCheckedPosition(mSelection);
                    recyclerAdapterAlbum.startActionMode();
                }

            }
        }

        if (changeAdapterView) {
            recyclerAdapterAlbum.changeAdapterView(current_sort_col, current_sort_order, current_media_filter,
                    current_storage_filter, current_search_text);
        }

        // preloader
        FixedPreloadSizeProvider<MediaStoreAlbum> preloadSizeProvider =
                new FixedPreloadSizeProvider<>(bitmapSize, bitmapSize);
        RecyclerViewPreloader<MediaStoreAlbum> preloader = new RecyclerViewPreloader<>(Glide.with(getActivity()), (RecyclerAdapterAlbumList) recyclerAdapterAlbum, preloadSizeProvider, 5);
        recview.clearOnScrollListeners();
        recview.addOnScrollListener(preloader);
    }

    /**
     * Sets both the activity's stored title and the action bar, e.g. the hidden-album title
     * followed by " (5)" for five albums. Nothing happens once the activity is gone.
     */
    private void setActionBarTitle(int AlbumCount) {
        MainActivity act = ((MainActivity) getActivity());
        if (act != null) {
            ActionBar actionBar = act.getSupportActionBar();
            act.mTitle = getString(R.string.title_sel_hidden_album) + " (" + AlbumCount + ")";
            actionBar.setTitle(act.mTitle);

        }
    }
    /**
     * Only opens the name dialog, pre-filled with the album's name, and returns true when it is
     * shown. The rename itself runs when the CAB listener gets the dialog's positive button.
     */
    private boolean rename() {
        if (recyclerAdapterAlbum != null && recyclerAdapterAlbum.data != null) {
            int size = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
            if (size != 1) {
                Toast.makeText(getActivity(), "Please select one album only.", Toast.LENGTH_SHORT).show();
            } else {
                MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(0));
                if (obj != null) {
                    EditTextDialog dg = EditTextDialog.newInstance("", "Rename Album", false, obj.name);
                    dg.show(getChildFragmentManager(), "rename_album");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the checked albums in the background: first every file and sub-folder below each
     * album, then the album folders, and at the end the adapter rows.
     */
    private void deleteAlbum() {
        if (recyclerAdapterAlbum != null && recyclerAdapterAlbum.data != null) {
            int size = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
            List<Integer> selInt = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                selInt.add(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(i));
            }

            new AsyncTask<Integer, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Reset per task, so deleting several albums on the SD card asks for the grant
                    // at most once.
                    sdPermissionAsked = false;
                    progress = MyProgressDialog.show(getFragmentManager());
                }

                @Override
                protected Integer doInBackground(Integer... params) {
                    if (params == null) {
                        return 0;
                    }
                    List<String> list_data_photo_path = new ArrayList<>();
                    List<String> list_data_video_path = new ArrayList<>();
                    List<String> list_folder_path = new ArrayList<>();
                    String albumFolder;

                    // Hidden files are in neither the image nor the video table, so everything
                    // under the folder holding .nomedia is gathered from disk, each folder before
                    // its contents, which deleteObject then deletes from last to first.
                    for (int i = (params.length - 1); i >= 0; i--) {
                        int key = params[i];
                        MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(key);
                        if (obj != null) {
                            // Everything under the folder is gathered into the photo list,
                            // whatever its type.
                            listFolder(new File(obj.parentPath), list_data_photo_path);
                            albumFolder = obj.parentPath;
                            if (albumFolder != null) {
                                list_folder_path.add(albumFolder);
                            }
                        }
                    }
                    // The folders' contents are deleted first and then reported to the media
                    // scanner. The album folders are deleted last and not scanned, because a
                    // folder delete only succeeds once it is empty.
                    deleteObject(list_data_photo_path, FragmentMedia.MEDIA_TYPE_PHOTO, true);
                    deleteObject(list_data_video_path, FragmentMedia.MEDIA_TYPE_VIDEO, true);
                    deleteObject(list_folder_path, -1, false);

                    // The count reported is the number of selected albums, not the number of files
                    // deleted.
                    return params.length;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    progress.dismiss();
                    if (FragmentHiddenAlbum.this.isAdded()) {
                        Toast.makeText(getActivity(), result + " album(s) have been deleted", Toast.LENGTH_SHORT).show();
                    }
                    if (recyclerAdapterAlbum != null) {
                        // remove from adapter
                        for (int i = (selInt.size() - 1); i >= 0; i--) {
                            int key = selInt.get(i);
                            MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(key);
                            if (obj != null) {
                                recyclerAdapterAlbum.data_raw.remove(obj);
                                recyclerAdapterAlbum.data.remove(obj);
                                recyclerAdapterAlbum.notifyItemRemoved(key);
                            }
                        }
                        recyclerAdapterAlbum.clearSelection();
                        setActionBarTitle(recyclerAdapterAlbum.getItemCount());
                        if (recyclerAdapterAlbum.actionMode != null) {
                            recyclerAdapterAlbum.actionMode.finish();
                        }
                    }
                }
            }.execute(selInt.toArray(new Integer[selInt.size()]));
        }


    }
    /**
     * Adds the path of everything under folder, each sub-folder just before its own contents.
     */
    private static void listFolder(File folder, List<String> paths) {
        File[] files = folder.listFiles();
        for (int i = 0, t = files == null ? 0 : files.length; i < t; i++) {
            paths.add(files[i].getPath());
            listFolder(files[i], paths);
        }
    }
    /**
     * Deletes the paths from last to first, so contents gathered by listFolder go before their
     * folder, and returns how many deletes succeeded. Media-store scanning happens only when
     * deleteMediaStore is set.
     */
    private int deleteObject(List<String> params, int mediaType, boolean deleteMediaStore) {
        if (params == null) {
            return 0;
        }
        int current_del_size = 0;
        boolean isSharedExternalStorage;
        boolean hasSDPermission;
        ArrayList<String> deletedPath = new ArrayList<>();
        int totalPath = params.size();
        for (int i = (totalPath - 1); i >= 0; i--) {
            String path = params.get(i);
            if (path != null) {
                isSharedExternalStorage = Utils.isSharedExternalStorage(path);
                if (isSharedExternalStorage) {
                    File object = new File(path);
                    // On shared storage the path is queued for scanning before the delete is
                    // attempted. On the SD card it is queued only after a successful delete.
                    deletedPath.add(path);
                    if (object != null && object.delete()) {
                        current_del_size++;
                    }
                } else {
                    hasSDPermission = SDCardUtils.hasSDPermission(path, getContext());
                    if (hasSDPermission) {
                        String dstPath = path;
                        Uri SDtreeUri = null;
                        String dstPath2 = null;


                        for (String strSDRoot : SDCardUtils.sdCardRoot) {
                            if (dstPath.startsWith(strSDRoot)) {
                                SDtreeUri = SDCardUtils.SDFile_TreeURI.get(strSDRoot);
                                dstPath2 = dstPath.replace(strSDRoot, "");
                            }
                        }

                        // A path equal to the SD root itself leaves an empty relative path and is
                        // not deleted.
                        if (SDtreeUri != null && dstPath2.length() > 0) {
                            DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                            if (docRoot != null) {
                                DocumentFile dstDoc = null;
                                String[] dstPathSep = TextUtils.split(dstPath2.substring(1), File.separator);
                                if (dstPathSep.length > 0) {
                                    for (String pathSep : dstPathSep) {
                                        if (dstDoc == null) {
                                            dstDoc = docRoot.findFile(pathSep);
                                        } else {
                                            dstDoc = dstDoc.findFile(pathSep);
                                        }
                                        if (dstDoc == null) {
                                            break;
                                        }
                                    }
                                }
                                if (dstDoc != null) {
                                    // A document that is not both readable and writable is left in
                                    // place and not counted.
                                    if (dstDoc.canWrite() && dstDoc.canRead()) {
                                        if (dstDoc.delete()) {
                                            deletedPath.add(path);
                                            current_del_size++;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (!sdPermissionAsked) {
                        // Asked once a task, from its background thread.
                        sdPermissionAsked = true;
                        showSDCardPermissionDialog();
                    }

                }
            }
        }
        int delSize = deletedPath.size();
        // One scan call covers every path handled here, so the media store can drop the rows of
        // the deleted files.
        if (deleteMediaStore && delSize > 0) {
            String[] dstScanPath = deletedPath.toArray(new String[delSize]);
            MediaScannerConnection.scanFile(getActivity(), dstScanPath, null,  null);

        }

        return current_del_size;
    }
    /**
     * Renames the album folder to newName next to where it is. path is the marker inside the
     * folder, so currentDir is the folder and parentDir its parent: "/p/Pics/Old/<marker>" gives
     * newDir "/p/Pics/New". Returns 1 when renamed, -1 when the name is taken and 0 otherwise.
     */
    private int renameDirectory(String path, String newName, long bucketId) {
        if (path == null) {
            return 0;
        }

        boolean isRenamed = false;
        boolean isSharedExternalStorage;
        boolean hasSDPermission;
        String OrgPath= "";
        String renamedPath = "";
        if (path != null) {
            File fileFullPath = new File(path);
            String currentDir= fileFullPath.getParent();
            if (currentDir == null) {
                return 0;
            }
            String parentDir = fileFullPath.getParentFile().getParent();
            if (parentDir == null) {
                return 0;
            }
            String newDir = parentDir +File.separator + newName;
            isSharedExternalStorage = Utils.isSharedExternalStorage(currentDir);
            if (isSharedExternalStorage) {
                File fileCurrentDir = new File(currentDir);
                File fileNewDir = new File(newDir);
                // An existing file or folder at the new path stops the rename with -1 before
                // anything is moved.
                if (fileNewDir.exists()) {
                    // name exist
                    return -1;
                }
                if (fileCurrentDir != null && fileCurrentDir.renameTo(fileNewDir)) {
                    OrgPath = currentDir;
                    renamedPath = newDir;
                    isRenamed = true;
                }
            } else {
                hasSDPermission = SDCardUtils.hasSDPermission(currentDir, getContext());
                if (hasSDPermission) {
                    Uri SDtreeUri = null;
                    String currentDir2 = null;
                    String newDir2 = null;

                    // Both paths are made relative to the same matching root, so the existence
                    // check and the folder lookup walk the same tree.
                    for (String strSDRoot : SDCardUtils.sdCardRoot) {
                        if (currentDir.startsWith(strSDRoot)) {
                            SDtreeUri = SDCardUtils.SDFile_TreeURI.get(strSDRoot);
                            currentDir2 = currentDir.replace(strSDRoot, "");
                            newDir2 = newDir.replace(strSDRoot, "");
                        }
                    }

                    if (SDtreeUri != null) {
                        DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                        if (docRoot != null) {
                            // check file exist
                            if (newDir2.length() > 0) {
                                DocumentFile dstDoc = null;
                                String[] dstPathSep = TextUtils.split(newDir2.substring(1), File.separator);
                                if (dstPathSep.length > 0) {
                                    for (String pathSep : dstPathSep) {
                                        if (dstDoc == null) {
                                            dstDoc = docRoot.findFile(pathSep);
                                        } else {
                                            dstDoc = dstDoc.findFile(pathSep);
                                        }
                                        if (dstDoc == null) {
                                            break;
                                        }
                                    }
                                }
                                // An existing directory at the new name blocks the rename.
                                if (dstDoc != null && dstDoc.isDirectory() && dstDoc.exists()) {
                                    return -1;
                                }
                            }


                            if (currentDir2.length() > 0) {
                                DocumentFile dstDoc = null;
                                String[] dstPathSep = TextUtils.split(currentDir2.substring(1), File.separator);
                                if (dstPathSep.length > 0) {
                                    for (String pathSep : dstPathSep) {
                                        if (dstDoc == null) {
                                            dstDoc = docRoot.findFile(pathSep);
                                        } else {
                                            dstDoc = dstDoc.findFile(pathSep);
                                        }
                                        if (dstDoc == null) {
                                            break;
                                        }
                                    }
                                }
                                // DocumentFile.renameTo takes a bare display name, not a path, so
                                // newName is passed as typed once the folder itself has been
                                // found.
                                if (dstDoc != null && dstDoc.isDirectory() && dstDoc.canWrite() && dstDoc.canRead()) {
                                    if (dstDoc.renameTo(newName)) {
                                        isRenamed = true;
                                        OrgPath = currentDir;
                                        renamedPath = newDir;
                                    }

                                }
                            }
                        }
                    }
                } else {
                    // With no grant the dialog is shown directly. A rename handles a single
                    // folder, so no once-per-task flag is needed here.
                    showSDCardPermissionDialog();
                }
            }

        }

        // The scanner drops the rows under the original folder and indexes the renamed one.
        if (!OrgPath.equals("") && !renamedPath.equals("")) {
            Utils.scanFile(getActivity(), new String[]{OrgPath, renamedPath});
        }
        return isRenamed ? 1 : 0;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Persists the filters, sort, grid size and view mode read back in onCreateView. If
     * current_media_filter is still null, contains throws and the catch skips the whole save.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();

            // filter
            editor.putBoolean("PREF_ALBUM_FILTER_PHOTO", current_media_filter.contains(FragmentMedia.MEDIA_TYPE_PHOTO));
            editor.putBoolean("PREF_ALBUM_FILTER_VID", current_media_filter.contains(FragmentMedia.MEDIA_TYPE_VIDEO));
            editor.putBoolean("PREF_ALBUM_FILTER_GIF", current_media_filter.contains(FragmentMedia.MEDIA_TYPE_GIF));
            editor.putInt("PREF_ALBUM_STORAGE_FILTER", current_storage_filter);

            // sort
            editor.putInt("PREF_ALBUM_SORT", current_sort_col);
            editor.putInt("PREF_ALBUM_SORT_ORDER", current_sort_order);

            editor.putInt("PREF_ALBUM_GRID_SIZE", current_grid_size);

            // view
            editor.putInt("PREF_ALBUM_VIEW", current_view);

            // apply() writes to disk asynchronously, so onPause does not block on it.
            editor.apply();
        } catch (Exception ex) {

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds whichever listener was bound last. The two bind methods replace it just before a
     * dialog is shown.
     */
    FragmentMedia.DialogOnClickListener dialogOnClicklistener;
    /**
     * Handles the options-menu dialogs: filter and SD permission clicks, and sort and grid-size
     * selections. Clicks for delete and rename are not handled here.
     */
    private void bindDialogListener() {
        dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage) {
                switch (dialogId) {
                    case R.id.action_filter:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog's list and storage code replace the filters, then the
                                // adapter and label are refreshed.
                                current_media_filter = selectedItem;
                                current_storage_filter = selectedStorage;
                                recyclerAdapterAlbum.changeAdapterView(current_sort_col, current_sort_order, current_media_filter,
                                        current_storage_filter, current_search_text);
                                setSubTitle();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
                switch (dialogId) {


                    case R.id.sd_permission_info:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button opens the system tree picker, and the chosen
                                // tree comes back in onActivityResult.
                                openDocumentTreeStorage();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem, boolean isSD) {

            }

            @Override
            public void onItemSelect(int dialogId, Integer... pos) {
                switch (dialogId) {

                    case R.id.action_sort:
                        // The sort dialog must report exactly two values, the column and the
                        // order. Any other shape changes nothing.
                        if (pos != null && pos.length == 2) {
                            current_sort_col = pos[0];
                            current_sort_order = pos[1];
                            recyclerAdapterAlbum.changeAdapterView(current_sort_col,
                                    current_sort_order,
                                    current_media_filter,
                                    current_storage_filter,
                                    current_search_text);
                        }
                        break;
                    case R.id.action_grid_size:
                        if (pos != null && pos.length > 0) {
                            current_grid_size = pos[0];
                        }
                        // The layout is rebuilt even when no size came back, in which case it
                        // keeps the current size.
                        updateLayoutManager(getGridThumbSize(-1));
                        break;
                }
            }
        };
    }

    /**
     * Records the chosen id so a re-created fragment can rebind the right listener. The options
     * listener is bound before each dialog is shown so its answer lands here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        current_action_id = id;
        if (id == R.id.action_filter) {
            AlbumFilterDialog dg = AlbumFilterDialog.newInstance(current_media_filter, current_storage_filter,
                    recyclerAdapterAlbum.hasSDCard,"Filter");
            bindDialogListener();
            dg.show(getChildFragmentManager(), "media_filter");
            return true;

        } else if (id == R.id.action_sort) {
            AlbumSortDialog dg = AlbumSortDialog.newInstance(current_sort_col, current_sort_order,"Sort By");
            bindDialogListener();
            dg.show(getChildFragmentManager(), "media_sort");
            return true;

        } else if (id == R.id.action_grid_size) {
            GridSizeDialog dg = GridSizeDialog.newInstance(current_grid_size);
            bindDialogListener();
            dg.show(getChildFragmentManager(), "grid_size");
            return true;

        } else if (id == R.id.action_grid_view) {
            // Nothing happens when grid view is already shown. data_raw gives the unfiltered list,
            // and updateLayoutManager then re-applies the filters and column count. A selection is
            // not restored on a view switch.
            if (current_view != FragmentMedia.VIEW_GRID) {
                current_view = FragmentMedia.VIEW_GRID; // 1 for gridview, 2 for listview
                ((MainActivity) getActivity()).mCurrent_view = current_view;
                ((MainActivity) getActivity()).supportInvalidateOptionsMenu();
                changeToGridAdapter(recyclerAdapterAlbum.data_raw, false, false);
                updateLayoutManager(getGridThumbSize(-1));
            }
            return true;

        } else if (id == R.id.action_list_view) {
            if (current_view != FragmentMedia.VIEW_LIST) {
                current_view = FragmentMedia.VIEW_LIST; // 1 for gridview, 2 for listview
                ((MainActivity) getActivity()).mCurrent_view = current_view;
                ((MainActivity) getActivity()).supportInvalidateOptionsMenu();
                changeToListAdapter(recyclerAdapterAlbum.data_raw, false, false);
                // List view is a single column, so the count is set directly rather than from the
                // screen width.
                updateColCount(1);

            }
            return true;
        } else if (id == R.id.action_selection) {
            // Turns on selection and opens the action mode with nothing checked.
            recyclerAdapterAlbum.setSelectable(true);
            recyclerAdapterAlbum.startActionMode();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<List<MediaStoreAlbum>> onCreateLoader(int i, Bundle bundle) {
        return new HiddenAlbumLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MediaStoreAlbum>> loader, List<MediaStoreAlbum> mediaStoreData) {

        try {
            if (progress != null) {
                progress.dismiss();
            }

        } catch (Exception ex) {

        }
        bindGridView(mediaStoreData);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreAlbum>> loader) {

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((resultCode == Activity.RESULT_OK) && (requestCode == FragmentAlbumPick.OPEN_DOCUMENT_TREE)) {
            boolean isSDOK = SDCardUtils.hasPickedSDRoot(data.getData(), getContext());
            if (!isSDOK) {
                showSDCardPermissionDialog();
            }
        }

    }
    /**
     * Setting the action id makes a re-created fragment bind the options listener, which is the
     * one that handles the permission dialog's buttons.
     */
    private void showSDCardPermissionDialog() {
        // Tasks ask for it from their own thread; the dialog is shown on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                current_action_id = R.id.sd_permission_info;
                SDCardPermissionDialog confirm = SDCardPermissionDialog.newInstance();
                bindDialogListener();
                confirm.show(getChildFragmentManager(), "pick");
            }
        });
    }
    /**
     * Handles the action-mode dialogs: the delete confirmation and the rename name dialog. The
     * filter and selection callbacks are left empty.
     */
    private void bind_CAB_DialogListener () {
        dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {
            @Override
            public void onItemSelect(int dialogId, Integer... pos) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
                switch (dialogId) {
                    case R.id.action_delete:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                    // Only the positive button deletes. The other buttons close
                                    // the dialog and keep the selection.
                                    deleteAlbum();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem, boolean isSD) {
                switch (dialogId) {
                    case R.id.action_rename:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rename target is the first checked position, read when the
                                // button is pressed.
                                MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(0));
                                String newAlbumName = selectedItem;
                                // An empty or blank name, or a missing album, only shows a toast.
                                // The action mode stays open.
                                if (newAlbumName == null || newAlbumName.trim().equals("") || obj == null) {
                                    Toast.makeText(getActivity(), "Type albume name", Toast.LENGTH_SHORT).show();
                                } else {

                                    // Every character other than a letter, digit, underscore,
                                    // hyphen, dot or whitespace becomes a hyphen, so "My:Pics/2"
                                    // becomes "My-Pics-2".
                                    newAlbumName = newAlbumName.replaceAll("[^a-zA-Z0-9_\\-\\.\\s]", "-");
                                    new AsyncTask<String, Void, Integer>() {
                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            progress = MyProgressDialog.show(getFragmentManager());
                                        }

                                        @Override
                                        protected Integer doInBackground(String... params) {

                                            if (params == null) {
                                                return 0;
                                            } else {
                                                // The task expects exactly three strings, the marker
                                                // path, the new name and the bucket id. Anything
                                                // else counts as a failure.
                                                if (params != null && params.length == 3) {

                                                    return renameDirectory(params[0], params[1], Long.valueOf(params[2]));

                                                } else {
                                                    return 0;
                                                }
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(Integer result) {
                                            super.onPostExecute(result);
                                            if (progress != null) {
                                                progress.dismiss();
                                            }

                                            // The result codes come from renameDirectory: 1
                                            // renamed, -1 name taken, and anything else failed.
                                            if (result == 1) {
                                                Toast.makeText(getActivity(), " album have been renamed", Toast.LENGTH_SHORT).show();
                                            } else if (result == -1) {
                                                Toast.makeText(getActivity(), " album name already exist", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity(), " Failed to rename", Toast.LENGTH_SHORT).show();
                                            }
                                            recyclerAdapterAlbum.clearSelection();
                                            if (recyclerAdapterAlbum != null && recyclerAdapterAlbum.actionMode != null) {
                                                recyclerAdapterAlbum.actionMode.finish();
                                            }
                                        }
                                    }.execute(new File(obj.parentPath, MediaStoreUtil.FILE_TYPE_NO_MEDIA).getPath(), newAlbumName, String.valueOf(obj.bucketId));
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                        break;
                }
            }
        };
    }

    private void openDocumentTreeStorage() {
        // ACTION_OPEN_DOCUMENT_TREE exists from API 21, so on older devices the button does
        // nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, FragmentAlbumPick.OPEN_DOCUMENT_TREE);
        }


    }
    /**
     * The selection is saved only while selection mode is on, so onActivityCreated restarts the
     * action mode only if it was open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Parcelable listState = recview.getLayoutManager().onSaveInstanceState();
        outState.putParcelable(STATE_LAYOUT_MANAGER, listState);
        outState.putInt(STATE_ACTION_ID, current_action_id);
        if (recyclerAdapterAlbum != null) {
            if (recyclerAdapterAlbum.isSelectable()) {
                outState.putParcelable(STATE_CAB_SELECTION, new SparseBooleanArrayParcelable(recyclerAdapterAlbum.getCurrentCheckedPosition()));
            }
        }

    }
}
