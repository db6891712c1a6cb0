/*
 * Shows the device's media-store albums in a RecyclerView, as a grid or a one-column list, and
 * lets the user filter, sort, search, resize and select them. onCreate shows a progress dialog and
 * starts the album loader, onCreateView reads the saved settings and builds the layout manager,
 * and onLoadFinished hands the list to bindGridView, which builds the click and contextual-bar
 * callbacks and then the adapter. Dialog results come back through dialogOnClicklistener, which is
 * rebound to an options handler or a contextual-bar handler before each dialog opens. Deleting,
 * hiding and renaming run in AsyncTasks that use File on shared storage and DocumentFile tree URIs
 * on the SD card. onPause writes the settings back to preferences.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the callbacks of the album loader, so each album list the loader delivers reaches
 * onLoadFinished and rebuilds the adapter.
 */
public class FragmentAlbum extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaStoreAlbum>> {

    private static final String TAG = "FragmentAlbum_Cycle";
    /**
     * Key of the section number that newInstance stores in the arguments and onActivityCreated
     * passes to the activity's onSectionAttached.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Keys of the saved-state bundle; onSaveInstanceState writes them and onActivityCreated reads
     * them back after the fragment is recreated.
     */
    private static final String STATE_CAB_SELECTION = "STATE_CAB_SELECTION";
    private static final String STATE_ACTION_ID = "STATE_ACTION_ID";
    private static final String STATE_LAYOUT_MANAGER = "STATE_LAYOUT_MANAGER";
    /**
     * Id of the last options or contextual-bar action, -1 until one is chosen. It is saved so a
     * recreated fragment can rebind the dialog handler that matches a dialog still on screen.
     */
    private int current_action_id = -1;
    /**
     * Filter text built by setSubTitle; updateColCount and updateLayoutManager write it back to
     * lblTitle after they rebuild the view.
     */
    private String mSubTitle="";

    /**
     * Storage filter codes. They are kept as a byte, stored in preferences as an int and cast back
     * to byte when read.
     */
    public static final byte STORAGE_ALL = 1;
    public static final byte STORAGE_INTERNAL = 2;
    public static final byte STORAGE_SD = 3;

    /**
     * Indexes into MediaStoreAlbum.sizeDetail; the details view adds the three entries to get an
     * album's total size.
     */
    public static final int FILE_SIZE_PHOTO_POS = 0;
    public static final int FILE_SIZE_VID_POS = 1;
    public static final int FILE_SIZE_GIF_POS = 2;

    public static final int COVER_PATH_PHOTO_POS = 0;
    public static final int COVER_PATH_VID_POS = 1;
    public static final int COVER_PATH_GIF_POS = 2;


    /**
     * Static, so every instance of this fragment shares it and it holds whichever listener the
     * latest onActivityCreated copied from the activity. Item taps forward the tapped album to it.
     */
    private static TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;

    /**
     * Replaced each time changeToGridAdapter or changeToListAdapter runs. Its data list is what is
     * on screen after filtering, and data_raw is the full list; deletes and hides remove entries
     * from both, and view switches rebuild from data_raw.
     */
    private RecyclerAdapterAlbumBase recyclerAdapterAlbum;
    /**
     * Built in bindGridView and passed to every adapter created afterwards, so a grid/list switch
     * keeps the same tap and contextual-bar behaviour.
     */
    private RecyclerAdapterAlbumBase.OnItemClickListener listener;
    private ActionMode.Callback mSelectionActionMode;

    /**
     * Set by bindDialogListener or bind_CAB_DialogListener. The two handlers answer different
     * dialog ids, so the one in place when a dialog closes decides whether its result is acted on.
     */
    FragmentMedia.DialogOnClickListener dialogOnClicklistener;
    private GridLayoutManager layoutManager;

    /**
     * View settings. The values here are defaults; onCreateView overwrites them from preferences
     * and onPause saves them back.
     */
    private int current_sort_col =FragmentMedia.SORT_DATE_TAKEN;
    private int current_sort_order =FragmentMedia.SORT_ORDER_DESC;
    private byte current_storage_filter =STORAGE_ALL;
    /**
     * Null until onCreateView fills it from preferences; setSubTitle returns early while it is
     * null.
     */
    private ArrayList<Integer> current_media_filter = null;
    private int current_grid_size=FragmentMedia.GRID_THUMB_SIZE_LARGE;
    private int current_view =FragmentMedia.VIEW_GRID;
    /**
     * Text from the activity's search box. Null means no search, and it is passed to every
     * changeAdapterView call so filtering and sorting keep the search.
     */
    private String current_search_text=null;

    /**
     * Checked positions restored from saved state. bindGridView applies them to the new adapter
     * and restarts the contextual bar.
     */
    private SparseBooleanArray mSelection =null;

    private RecyclerView recview;
    /**
     * Span count of the grid. updateColSize derives it from the screen width, and it is 1 in list
     * view.
     */
    private int colCount;
    /**
     * Edge in pixels of the square thumbnails. It is given to each adapter and to the Glide
     * preloader so preloaded images match the size the adapter requests.
     */
    private int bitmapSize;
    private TextView lblTitle;

    /**
     * Progress dialog shown while the loader or a background task runs; each task assigns a new
     * one in onPreExecute and dismisses it when done.
     */
    private MyProgressDialog progress;

    /**
     * Set once a delete or hide task has asked for the SD card grant, so it asks once and not once
     * per path.
     */
    private boolean sdPermissionAsked;

    int scannedCount=0,totalScan=0;


    public FragmentAlbum() {
    }

    /**
     * Factory that stores the drawer section number in the arguments, so it survives recreation
     * and onActivityCreated can read it.
     */
    public static FragmentAlbum newInstance(int sectionNumber) {
        FragmentAlbum fragment = new FragmentAlbum();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after onCreateView, so recview already exists when saved state is restored here. Leaves
     * fullscreen, sets up the action bar and options menu, and registers the search listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Restores scroll position, the last action id and the contextual-bar selection. The
        // selection is only stored in mSelection here; it reaches the adapter when the loader's
        // result rebuilds it.
        if(savedInstanceState!=null && recview!=null){
            current_action_id = savedInstanceState.getInt(STATE_ACTION_ID);

            Parcelable listState = savedInstanceState.getParcelable(STATE_LAYOUT_MANAGER);
            if (listState != null) {
                recview.getLayoutManager().onRestoreInstanceState(listState);
            }

            //set right listener
            if(current_action_id == R.id.action_rename || current_action_id == R.id.action_delete) {
                // A rename or delete dialog opened from the contextual bar must report to the
                // contextual-bar handler; any other pending dialog (filter, sort, grid size or SD
                // card permission) goes to the options handler.
                bind_CAB_DialogListener();
            }else{
                bindDialogListener();
            }

            // Null when no selection was saved, which happens when the adapter was not in
            // selectable mode at save time.
            mSelection = (SparseBooleanArray) savedInstanceState.getParcelable(STATE_CAB_SELECTION);
        }

        activity.restoreActionBar();
        activity.getSupportActionBar().show();
        setHasOptionsMenu(true);

        activity.mCurrentSelectionType = 0;
        // Tells the activity which view is active before the options menu is rebuilt.
        activity.mCurrent_view = current_view;
        activity.supportInvalidateOptionsMenu();
        activity.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        mTabbedContentListChangeListener = activity.mContentChangeListener;
        // The search listener is registered under key 0. A search stores the text and reruns
        // changeAdapterView with all current settings; before the adapter exists the text is
        // dropped, yet the search still reports success.
        activity.setOnSearchListener(0, new MainActivity.SearchListener() {
            @Override
            public boolean onSearch(String s) {
                if(recyclerAdapterAlbum!=null){
                    current_search_text = s;
                    recyclerAdapterAlbum.changeAdapterView(current_sort_col,current_sort_order,current_media_filter,current_storage_filter,current_search_text);
                }
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The progress dialog is shown before the loader starts and onLoadFinished dismisses it;
        // any failure to show it is ignored and loading still starts.
        super.onCreate(savedInstanceState);

        try{
            progress = MyProgressDialog.show(this.getChildFragmentManager());
        } catch (Exception e){}

        // initLoader reuses an existing loader with this id, so after recreation the last loaded
        // list is delivered again instead of querying from scratch.
        getLoaderManager().initLoader(R.id.loader_id_media_store_album, null,this);
    }

    /**
     * Width of the default display in pixels; used to derive both the column count and the
     * thumbnail size.
     */
    private int getScreenWidth(){
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Shows which filters are active in lblTitle. With no items left the label reads "Filtered: No
     * Media Found." For photo and video selected with STORAGE_SD the label reads "Filtered:
     * Photo,Video,SD Card". With all three types and STORAGE_ALL nothing is added and the label is
     * hidden.
     */
    private void setSubTitle(){
        if(recyclerAdapterAlbum.getItemCount()==0){
            mSubTitle="Filtered: No Media Found.";
            lblTitle.setText(mSubTitle);
            lblTitle.setVisibility(View.VISIBLE);
        }else{

            if(current_media_filter==null){
                // Filter not set up yet: the label keeps whatever it showed before.
                return;
            }

            List<String> subTitle = new ArrayList<>();
            mSubTitle="";

            // Type names are only listed when fewer than all three types are selected; selecting
            // all of them is the unfiltered case.
            if(current_media_filter.size()  < 3) {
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
            }else if(current_storage_filter==STORAGE_SD){
                subTitle.add("SD Card");
            }

            if(subTitle.size()>0) {
                mSubTitle = TextUtils.join(",", subTitle);
                mSubTitle = "Filtered: "+mSubTitle;
                lblTitle.setText(mSubTitle);
                lblTitle.setVisibility(View.VISIBLE);
            }else{
                lblTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In grid view the column count is the screen width divided by the scaled column width,
     * rounded down. For a column size of 120 px at 0.5 (60 px) on a 1080 px screen that gives 18
     * columns; list view always uses 1.
     */
    private void updateColSize(float colSizePercentage){

        if(current_view== FragmentMedia.VIEW_GRID) {
            int colSize = (int) (getResources().getDimensionPixelSize(R.dimen.gv_album_col_size) * colSizePercentage);
            int screenWidth = getScreenWidth();

            colCount = screenWidth / colSize;
        }else {
            colCount = 1;
        }
    }

    /**
     * Sets the span count directly; the list-view switch uses it with 1. The adapter is refiltered
     * and scrolled back to the top, and lblTitle gets the last subtitle again.
     */
    private  void updateColCount(int colCount){
        this.colCount = colCount;

        if(layoutManager!=null){
            layoutManager.setSpanCount(this.colCount);
        }

        if (recyclerAdapterAlbum != null) {
            recyclerAdapterAlbum.changeAdapterView(current_sort_col,current_sort_order,current_media_filter,current_storage_filter,current_search_text);

            int pos = 0;
            if (recyclerAdapterAlbum.getItemCount() > pos) {
                layoutManager.scrollToPosition(pos);
            }
            lblTitle.setText(mSubTitle);
        }

    }

    /**
     * Like updateColCount, but the span count is computed by updateColSize from a column width
     * percentage; the grid switch and the grid size dialog use it.
     */
    private void updateLayoutManager(float colSizePercentage){
        updateColSize(colSizePercentage);
        if(layoutManager!=null){
            layoutManager.setSpanCount(colCount);
        }

        if (recyclerAdapterAlbum != null) {
            recyclerAdapterAlbum.changeAdapterView(current_sort_col,current_sort_order,current_media_filter,current_storage_filter,current_search_text);

            int pos = 0;
            if (recyclerAdapterAlbum.getItemCount() > pos) {
                layoutManager.scrollToPosition(pos);
            }
            lblTitle.setText(mSubTitle);
        }
    }

    /**
     * Passing -1 keeps the stored grid size; any other value replaces it first. The size maps to a
     * share of the base column width: small 0.5, medium 0.6, large 1, and any unknown value 1. A
     * smaller share means narrower columns and more of them.
     */
    private float getGridThumbSize(int size){
        if(size!=-1){
            current_grid_size = size;
        }

        float colPercent = 1f;
        switch (current_grid_size){
            case FragmentMedia.GRID_THUMB_SIZE_SMALL:
                colPercent= 0.5f;
                break;
            case FragmentMedia.GRID_THUMB_SIZE_MEDIUM:
                colPercent= 0.6f;
                break;
            case FragmentMedia.GRID_THUMB_SIZE_LARGE:
                colPercent= 1f;
                break;
        }

        return colPercent;
    }

    /**
     * Reads the saved settings before building the layout manager, because the column count
     * depends on view type and grid size. A missing preference keeps the field's default.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album, container, false);

        recview = (RecyclerView) rootView.findViewById(R.id.rvAlbum);
        lblTitle = (TextView) rootView.findViewById(R.id.lblTitle);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        current_sort_col = sp.getInt("PREF_ALBUM_SORT",current_sort_col);
        current_sort_order = sp.getInt("PREF_ALBUM_SORT_ORDER",current_sort_order);
        current_grid_size = sp.getInt("PREF_ALBUM_GRID_SIZE",current_grid_size);
        current_view = sp.getInt("PREF_ALBUM_VIEW",current_view);

        // Each type is included unless its preference is stored as false, so on first run all
        // three are selected.
        current_media_filter = new ArrayList<>();
        if(sp.getBoolean("PREF_ALBUM_FILTER_PHOTO",true)){
            current_media_filter.add(FragmentMedia.MEDIA_TYPE_PHOTO);
        }
        if(sp.getBoolean("PREF_ALBUM_FILTER_VID",true)){
            current_media_filter.add(FragmentMedia.MEDIA_TYPE_VIDEO);
        }
        if(sp.getBoolean("PREF_ALBUM_FILTER_GIF", true)) {
            current_media_filter.add(FragmentMedia.MEDIA_TYPE_GIF);
        }
        current_storage_filter = (byte) sp.getInt("PREF_ALBUM_STORAGE_FILTER",STORAGE_ALL);

        int thumbSize = getResources().getDimensionPixelSize(R.dimen.gv_album_thumb_size);
        int screenWidth = getScreenWidth();
        // Rounds the thumbnail up so a whole number fits the screen width: with a 1080 px screen
        // and a 250 px base size, 1080/250 = 4 and 1080/4 = 270 px.
        bitmapSize = screenWidth /(screenWidth/thumbSize);

        // colCount must be known before the GridLayoutManager is created, since it becomes the
        // initial span count.
        updateColSize(getGridThumbSize(-1));

        layoutManager = new GridLayoutManager(getActivity(), colCount);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);

        recview.setLayoutManager(layoutManager);
        // The RecyclerView's own size is declared independent of its content, so adapter changes
        // don't trigger a relayout of the view itself.
        recview.setHasFixedSize(true);

        // Adds the same padding around every cell; see ItemOffsetDecoration.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.gv_album_padding);
        recview.addItemDecoration(itemDecoration);

        return rootView;
    }


    /**
     * Returns true, after a toast, when nothing is selected; callers only continue on false.
     */
    private boolean alertSelect(int selCount){
        boolean result = false;
        if (selCount <= 0) {
            Toast.makeText(getActivity(),"Please select",Toast.LENGTH_SHORT).show();
            result = true;
        }
        return  result;
    }

    /**
     * Returns true, after a toast, unless exactly one item is selected; callers only continue on
     * false.
     */
    private boolean alertSelectOneOnly(int selCount){
        boolean result =true;
        if (selCount != 1) {
            Toast.makeText(getActivity(),"Please select one item only",Toast.LENGTH_SHORT).show();
        }else{
            result= false;
        }
        return  result;
    }

    /**
     * Called for each list the loader delivers. A null list or a detached fragment leaves the
     * current screen untouched. Otherwise the tap and contextual-bar callbacks are built first,
     * because both adapter factories take them as constructor arguments.
     */
    private void bindGridView(List<MediaStoreAlbum> _list) {
        if (_list == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // A tap hands the tapped album's bucket id, name and photo, video and GIF counts, together
        // with the fixed arguments shown, to the shared content-change listener. Nothing happens
        // while that listener is null.
        listener= new RecyclerAdapterAlbumBase.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                if (mTabbedContentListChangeListener!=null) {

                    MediaStoreAlbum album = recyclerAdapterAlbum.getItem(pos);
                    mTabbedContentListChangeListener.onTabbedContentListChangeListener(4, String.valueOf(album.bucketId), album.name, new int[]{album.photoCount, album.vidCount, album.gifCount}, 1, "");
                }
            }
        };

        // Callbacks of the contextual action bar used for multi-selection. The adapter starts it,
        // and each action reads the adapter's checked positions.
        mSelectionActionMode = new ActionMode.Callback(){

            // Toggle state for Select All. It is reset when the bar closes, so each bar's first tap
            // selects all and a second tap clears the selection.
            private boolean isSelectAll = false;
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Inflate the menu for the CAB
                getActivity().getMenuInflater().inflate(R.menu.album_menu_context, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // Respond to clicks on the actions in the CAB
                int id = menuItem.getItemId();

                // Kept so that a recreated fragment can rebind the contextual-bar handler if a
                // rename or delete dialog is still open.
                current_action_id = id;
                // Bound before every CAB action, so confirm and rename dialogs opened from here
                // report to the CAB handler, and the SD card prompt a task asks for on its own
                // thread keeps the options one.
                bind_CAB_DialogListener();

                // Delete only asks for confirmation here; deleteAlbum runs when the contextual-bar
                // handler receives the dialog's positive button.
                if (id == R.id.action_delete) {
                    int selCount = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                    if(!alertSelect(selCount)){
                        DeleteConfirmDialog confirm = DeleteConfirmDialog.newInstance("",
                                getResources().getString(R.string.confirm_delete_album_list), "Yes", "Cancel");
                        confirm.show(getChildFragmentManager(), "delete");
                    }

                } else if (id == R.id.action_hide_album) {
                    // Hiding starts at once, with no confirmation dialog.
                    int selcount = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                    if (!alertSelect(selcount)) {
                        hideAlbums();
                    }

                } else if (id == R.id.action_selall) {

                    isSelectAll = !isSelectAll;
                    // The selection is cleared in both cases, so the second tap leaves nothing
                    // selected and the first tap rebuilds the selection from scratch.
                    recyclerAdapterAlbum.clearSelection();

                    if (isSelectAll) {
                        int total = recyclerAdapterAlbum.getItemCount();
                        for (int i = 0; i < total; i++) {
                            recyclerAdapterAlbum.setNewSelection(i, true);
                        }
                        // The title counts all items, pluralised; with an empty list it reads "0
                        // item".
                        if (total > 1) {
                            actionMode.setTitle(total + " items");
                        } else {
                            actionMode.setTitle(total + " item");
                        }
                    } else {
                        actionMode.setTitle("Select item");
                    }
                    recyclerAdapterAlbum.notifyDataSetChanged();
                } else if (id == R.id.action_rename) {
                    int selCount = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                    if (!alertSelectOneOnly(selCount)) {
                        rename();
                    }

                } else if (id == R.id.action_detail) {
                    // With several albums selected, the dialog shows the selection count, the
                    // summed contents and the total size; with exactly one it shows name,
                    // contents, size, storage and folder.
                    int selcount = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
                    if (!alertSelect(selcount)) {

                        if(selcount>1) {
                            Long totalFileSize = 0l;
                            int photoCount = 0;
                            int vidCount = 0;
                            int gifCount = 0;


                            int row_pos;
                            MediaStoreAlbum obj;
                            // Each checked position is looked up in the displayed list, and its
                            // three per-type byte sizes and item counts are added to the totals.
                            for (int i = selcount - 1; i >= 0; i--) {
                                row_pos = recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(i);
                                obj = recyclerAdapterAlbum.data.get(row_pos);

                                totalFileSize+=obj.sizeDetail[FILE_SIZE_PHOTO_POS]+ obj.sizeDetail[FILE_SIZE_VID_POS] + obj.sizeDetail[FILE_SIZE_GIF_POS];

                                photoCount+=obj.photoCount;
                                vidCount+=obj.vidCount;
                                gifCount+=obj.gifCount;
                            }

                            // Counts become text parts, for example 3 photos, 1 video and 2 GIFs
                            // give "3 Photos,1 Video,2 GIF"; GIF is never pluralised and a zero
                            // count adds nothing.
                            List<String> subTitle = new ArrayList<>();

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

                            String album_contain;
                            if (subTitle.size() > 0) {
                                album_contain = TextUtils.join(",", subTitle);
                            } else {
                                album_contain = "No media.";
                            }

                            ArrayList<MediaInfo> mediaInfo = new ArrayList<>();
                            mediaInfo.add(new MediaInfo(R.string.media_info_select,String.valueOf(selcount)));
                            mediaInfo.add(new MediaInfo(R.string.media_info_album_contain, album_contain));
                            mediaInfo.add(new MediaInfo(R.string.media_info_total_filesize, Utils.readableFileSize(totalFileSize)));
                            MediaInfoDialog dg = MediaInfoDialog.newInstance(null, mediaInfo);
                            // Shown on the activity's fragment manager rather than this fragment's
                            // child manager.
                            dg.show(getFragmentManager(), "media_info");

                        }else if(selcount==1){

                            MediaStoreAlbum mediaData;
                            // The single selected album is at the first checked position, since
                            // alertSelect has ruled out zero and this branch only runs for one.
                            mediaData = recyclerAdapterAlbum.getItem(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(0));

                            List<String> subTitle = new ArrayList<>();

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

                            String album_contain;
                            if (subTitle.size() > 0) {
                                album_contain = TextUtils.join(",", subTitle);
                            } else {
                                album_contain = "No media.";
                            }

                            ArrayList<MediaInfo> mediaInfo = new ArrayList<>();
                            mediaInfo.add(new MediaInfo(R.string.media_info_name,mediaData.name));
                            mediaInfo.add(new MediaInfo(R.string.media_info_album_contain, album_contain));
                            mediaInfo.add(new MediaInfo(R.string.media_info_album_filesize, Utils.readableFileSize(mediaData.sizeDetail[FILE_SIZE_PHOTO_POS] + mediaData.sizeDetail[FILE_SIZE_VID_POS] + mediaData.sizeDetail[FILE_SIZE_GIF_POS])));
                            // An album counts as internal when its path is on shared external
                            // storage, and as SD card otherwise.
                            mediaInfo.add(new MediaInfo(R.string.media_info_storage, Utils.isSharedExternalStorage(mediaData.path) ? getResources().getString(R.string.title_storage_internal) :  getResources().getString(R.string.title_storage_SD)));
                            // The album path points at a file inside the album, so its parent is
                            // the album's folder.
                            mediaInfo.add(new MediaInfo(R.string.media_info_fullPath, new File(mediaData.path).getParent()));
                            MediaInfoDialog dg = MediaInfoDialog.newInstance(null, mediaInfo);
                            dg.show(getFragmentManager(), "media_info");

                        }
                    }
                }

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // The CAB is removed: deselect all items and leave selection mode.
                isSelectAll = false;

                recyclerAdapterAlbum.clearSelection();
                recyclerAdapterAlbum.setSelectable(false);
                recyclerAdapterAlbum.notifyDataSetChanged();
            }
        };

        // The first build after loading applies the current filters and restores any saved
        // selection.
        if(current_view== FragmentMedia.VIEW_GRID) {
            changeToGridAdapter(_list, true,true);
        }else {
            changeToListAdapter(_list, true,true);
        }

        setSubTitle();

        // The action bar counts every album in the loaded list, before filtering.
        int listCount = _list.size();
        setActionBarTitle(listCount);
    }

    /**
     * Builds a grid adapter from the given list and installs it. checkPreviousSel reapplies
     * mSelection and reopens the contextual bar; changeAdapterView applies the current sort,
     * filters and search now, and callers that refilter later pass false. changeToListAdapter
     * repeats these steps for the list adapter, so a change to one usually belongs in both.
     */
    private void changeToGridAdapter(List<MediaStoreAlbum> _list,boolean changeAdapterView,boolean checkPreviousSel) {

        recyclerAdapterAlbum = new RecyclerAdapterAlbum(getActivity(), _list, listener, mSelectionActionMode, bitmapSize);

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
                    // Zero selected items also read "0 item".
                    mode.setTitle(nr + " item");
                }
            }
        });

        recview.setAdapter(recyclerAdapterAlbum);


        if(checkPreviousSel) {
            if(mSelection!=null && recyclerAdapterAlbum!=null) {
                recyclerAdapterAlbum.setSelectable(true);
                recyclerAdapterAlbum.setCurrentCheckedPosition(mSelection);
                recyclerAdapterAlbum.startActionMode();
            }
        }

        if(changeAdapterView) {
            recyclerAdapterAlbum.changeAdapterView(current_sort_col,current_sort_order,current_media_filter,current_storage_filter,current_search_text);
        }

        // Glide preloads thumbnails at bitmapSize square, five items ahead of the scroll position;
        // the grid adapter, cast to its concrete type, supplies the models to preload.
        FixedPreloadSizeProvider<MediaStoreAlbum> preloadSizeProvider = new FixedPreloadSizeProvider<MediaStoreAlbum>(bitmapSize, bitmapSize);

        RecyclerViewPreloader<MediaStoreAlbum> preloader = new RecyclerViewPreloader<MediaStoreAlbum>(Glide.with(getActivity())
                , (RecyclerAdapterAlbum)recyclerAdapterAlbum, preloadSizeProvider, 5);

        // Removes the previous preloader, which is tied to the replaced adapter, so only one
        // preloader follows the scroll.
        recview.clearOnScrollListeners();
        recview.addOnScrollListener(preloader);
    }

    /**
     * List-view counterpart of changeToGridAdapter, using RecyclerAdapterAlbumList as the adapter
     * and as the preload model provider.
     */
    private  void changeToListAdapter(List<MediaStoreAlbum> _list,boolean changeAdapterView,boolean checkPreviousSel) {

        recyclerAdapterAlbum = new RecyclerAdapterAlbumList(getActivity(), _list, listener, mSelectionActionMode, bitmapSize);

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

        if(checkPreviousSel) {
            if(mSelection!=null && recyclerAdapterAlbum!=null) {
                recyclerAdapterAlbum.setSelectable(true);
                recyclerAdapterAlbum.setCurrentCheckedPosition(mSelection);
                recyclerAdapterAlbum.startActionMode();
            }
        }

        if(changeAdapterView) {
            recyclerAdapterAlbum.changeAdapterView(current_sort_col,current_sort_order,current_media_filter,current_storage_filter,current_search_text);
        }

        FixedPreloadSizeProvider<MediaStoreAlbum> preloadSizeProvider = new FixedPreloadSizeProvider<MediaStoreAlbum>(bitmapSize, bitmapSize);

        RecyclerViewPreloader<MediaStoreAlbum> preloader = new RecyclerViewPreloader<MediaStoreAlbum>(Glide.with(getActivity())
                , (RecyclerAdapterAlbumList)recyclerAdapterAlbum, preloadSizeProvider, 5);

        recview.clearOnScrollListeners();
        recview.addOnScrollListener(preloader);
    }

    /**
     * Sets the title to the album title string followed by the count in brackets, for example
     * "(12)", and also stores it in the activity's mTitle. Without an activity nothing happens.
     */
    private void setActionBarTitle(int AlbumCount){

        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            ActionBar actionBar = act.getSupportActionBar();
            act.mTitle = getString(R.string.title_sel_album) +" ("+AlbumCount+")";
            actionBar.setTitle(act.mTitle);
        }
    }

    /**
     * Opens the name dialog only, prefilled with the album's current name; the folder is renamed
     * when the contextual-bar handler receives the dialog's positive button. Returns true when the
     * dialog is shown.
     */
    private boolean rename() {
        boolean result = false;
        if (recyclerAdapterAlbum == null) {
            return result;
        }
        if (recyclerAdapterAlbum.data == null) {
            return result;
        }

        int selcount = recyclerAdapterAlbum.getCurrentCheckedPosition().size();
        if (selcount != 1) {
            Toast.makeText(getActivity(), "Please select one album only.", Toast.LENGTH_SHORT).show();
        } else {

            MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(0));
            if (obj != null) {
                EditTextDialog dg = EditTextDialog.newInstance("", "Rename Album", false,obj.name);
                dg.show(getChildFragmentManager(), "rename_album");
                result = true;
            }
        }

        return result;
    }

    /**
     * Deletes every checked album in a background task. The checked positions are copied into
     * selInt first, so the task and its cleanup work on the selection as it was when delete was
     * confirmed.
     */
    private void deleteAlbum(){
        if (recyclerAdapterAlbum == null) {
            return;
        }
        if (recyclerAdapterAlbum.data == null) {
            return;
        }

        int selcount = recyclerAdapterAlbum.getCurrentCheckedPosition().size();

        List<Integer> selInt = new ArrayList<>();
        for (int i = 0; i < selcount; i++) {
            selInt.add(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(i));
        }

        new AsyncTask<Integer, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Reset for each task, so each delete run can show the SD card permission dialog
                // once.
                sdPermissionAsked = false;
                // Shown on the activity's fragment manager; onPostExecute dismisses it.
                progress = MyProgressDialog.show(getFragmentManager());
            }

            // Gathers every photo and video path in each selected bucket and deletes files before
            // folders; onPostExecute then removes the albums from both adapter lists.
            @Override
            protected Integer doInBackground(Integer... params) {
                if (params == null) {
                    return 0;
                }
                int row_pos;
                MediaStoreAlbum obj;

                List<String> list_data_photo_path = new ArrayList<>(),list_data_video_path = new ArrayList<>(),list_folder_path= new ArrayList<>();

                // For each checked album, every photo and video path the media store lists for its
                // bucket is gathered, and its folder is queued for deletion.
                for (int i = params.length - 1; i >= 0; i--) {
                    row_pos = params[i];
                    obj = recyclerAdapterAlbum.data.get(row_pos);
                    if (obj != null) {

                        list_data_photo_path.addAll(MediaStoreUtil.queryPhotoPath(getContext(),obj.bucketId));
                        list_data_video_path.addAll(MediaStoreUtil.queryVideoPath(getContext(),obj.bucketId));

                        String albumFolder = new File(obj.path).getParent();
                        if(albumFolder!=null){
                            list_folder_path.add(albumFolder);
                        }
                    }
                }

                // Files go first so a folder they emptied can be removed. A folder still holding
                // other files stays, because File.delete does not remove non-empty directories.
                deleteObject(list_data_photo_path,FragmentMedia.MEDIA_TYPE_PHOTO,true);
                deleteObject(list_data_video_path,FragmentMedia.MEDIA_TYPE_VIDEO,true);
                // Folders are neither counted by media type nor rescanned.
                deleteObject(list_folder_path,-1,false);

                // Returns the number of albums selected, not the number of files removed, so the
                // toast counts selected albums.
                return params.length;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                progress.dismiss();

                // The toast is only shown while the fragment is still attached to its activity.
                if (FragmentAlbum.this.isAdded()) {
                    Toast.makeText(getActivity(), result + " album(s) have been deleted", Toast.LENGTH_SHORT).show();
                }

                if(recyclerAdapterAlbum!=null) {

                    // selInt holds positions in ascending order, so walking it backwards removes
                    // the highest position first and lower positions stay valid for the later
                    // removals and notifyItemRemoved calls.
                    for (int i = selInt.size() - 1; i >= 0; i--) {
                        int row_pos = selInt.get(i);
                        MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(row_pos);
                        if (obj != null) {
                            // Removing from data_raw as well stops a later refilter or view switch
                            // from bringing the deleted album back.
                            recyclerAdapterAlbum.data_raw.remove(obj);
                            recyclerAdapterAlbum.data.remove(obj);
                            recyclerAdapterAlbum.notifyItemRemoved(row_pos);
                        }
                    }
                    recyclerAdapterAlbum.clearSelection();
                    setActionBarTitle(recyclerAdapterAlbum.getItemCount());

                    // Finishing the bar runs onDestroyActionMode, which clears the selection and
                    // leaves selectable mode.
                    if (recyclerAdapterAlbum.actionMode != null) {
                        recyclerAdapterAlbum.actionMode.finish();
                    }
                }

            }
        }.execute(selInt.toArray(new Integer[selInt.size()]));


    }

    /**
     * Deletes each path, from last to first, and returns how many deletions succeeded. Paths on
     * shared external storage go through File. Other paths go through the SD card tree URI when a
     * grant exists; without one they are skipped and the permission dialog is shown once per task.
     */
    private int deleteObject(List<String> params,int mediaType,boolean deleteMediaStore){
        if (params == null) {
            return 0;
        }

        int count =0;

        List<String> deletedPath = new ArrayList<>();
        int row_pos;
        int totalPath = params.size();
        for (int i = totalPath - 1; i >= 0; i--) {

            row_pos = i;
            String path = params.get(row_pos);

            if(path!=null){
                // Outside shared external storage, plain File access cannot delete, so SAF is
                // required. Without a granted tree, the permission dialog is shown, once a task,
                // and the path is skipped.
                if (!Utils.isSharedExternalStorage(path)) {

                    if(SDCardUtils.hasSDPermission(path,getContext())){

                        String dstPath = path;
                        String dstPath2 = null;
                        Uri SDtreeUri = null;

                        // Finds the SD root that starts the path and its granted tree URI; if
                        // several roots match, the last one wins. For a path made of root R plus
                        // "/DCIM/a.jpg", dstPath2 becomes "/DCIM/a.jpg".
                        for(String sdRoot:SDCardUtils.sdCardRoot){
                            if(dstPath.startsWith(sdRoot)) {
                                SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                                dstPath2 = dstPath.replace(sdRoot, "");
                            }
                        }
                        // A path equal to the root itself leaves an empty remainder and is
                        // skipped.
                        if(SDtreeUri!=null && dstPath2.length() >0) {
                            DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                            if(docRoot!=null){
                                DocumentFile dstDoc = null;
                                // The leading separator is dropped before splitting, so
                                // "/DCIM/a.jpg" yields the segments DCIM and a.jpg.
                                String[] dstPathSep = TextUtils.split(dstPath2.substring(1), File.separator);
                                if(dstPathSep.length>0) {
                                    for (String pathSep : dstPathSep) {
                                        // The first segment is looked up from the tree root, each
                                        // later one in the document the one before it found. A
                                        // missing segment leaves dstDoc null, so nothing is
                                        // deleted.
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
                                // The document is deleted only if it is both readable and
                                // writable, and the path is recorded only when the delete
                                // succeeds.
                                if(dstDoc!=null && dstDoc.canWrite() && dstDoc.canRead()){

                                    if(dstDoc.delete()) {
                                        deletedPath.add(dstPath);
                                        count++;
                                    }
                                }
                            }
                        }
                    }else if(!sdPermissionAsked){
                        sdPermissionAsked = true;
                        showSDCardPermissionDialog();
                    }
                } else {
                    // On shared storage the path is queued for a scan whether or not delete
                    // succeeds, so the media store checks it either way.
                    File object = new File(path);
                    deletedPath.add(path);
                    if(object!=null && object.delete()){
                        count++;
                    }
                }
            }
        }

        int delSize = deletedPath.size();
        if(deleteMediaStore && delSize>0){
            // Scanning the deleted paths makes the media store re-examine them and drop the
            // entries of files that are gone. Folder passes skip this.
            MediaScannerConnection.scanFile(getActivity(), deletedPath.toArray(new String[delSize]), null, null);
        }

        return count;
    }

    /**
     * Hides every checked album in a background task. Unlike delete there is no confirmation, and
     * albums leave the list one by one as each succeeds.
     */
    private void hideAlbums(){

        if (recyclerAdapterAlbum == null) {
            return;
        }

        if (recyclerAdapterAlbum.data == null) {
            return;
        }

        int selcount = recyclerAdapterAlbum.getCurrentCheckedPosition().size();

        List<Integer> selInt = new ArrayList<>();
        for (int i = 0; i < selcount; i++) {
            selInt.add(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(i));
        }

        new AsyncTask<Integer, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Reset for each task, so each hide run can show the SD card permission dialog
                // once.
                sdPermissionAsked = false;
                progress = MyProgressDialog.show(getFragmentManager());
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                if (params == null) {
                    return 0;
                }
                int count = 0;
                int row_pos;
                MediaStoreAlbum obj;
                int result;
                // Positions are visited from highest to lowest, so a removal posted to the UI
                // thread never shifts a position still to be read.
                for (int i = params.length - 1; i >= 0; i--) {
                    row_pos = params[i];
                    obj = recyclerAdapterAlbum.data.get(row_pos);
                    if (obj != null) {
                        result = hideAlbum(obj.path, obj.bucketId);
                        if (result == 1) {
                            final MediaStoreAlbum hidden = obj;
                            final int hidden_pos = row_pos;
                            // The adapter lists and notifications are only changed on the UI
                            // thread, while this loop keeps running in the background.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerAdapterAlbum.data_raw.remove(hidden);
                                    recyclerAdapterAlbum.data.remove(hidden);
                                    recyclerAdapterAlbum.notifyItemRemoved(hidden_pos);
                                }
                            });
                            count++;
                        }
                    }
                }
                // Only albums whose hideAlbum returned 1 are counted in the toast.
                return count;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                progress.dismiss();

                if (FragmentAlbum.this.isAdded()) {
                    Toast.makeText(getActivity(), result + " album(s) have been hidden", Toast.LENGTH_SHORT).show();
                }

                if(recyclerAdapterAlbum!=null) {


                    // The hidden albums have already been removed by the posted runnables; only
                    // the selection, the title and the bar are reset here.
                    recyclerAdapterAlbum.clearSelection();
                    setActionBarTitle(recyclerAdapterAlbum.getItemCount());

                    if (recyclerAdapterAlbum.actionMode != null) {
                        recyclerAdapterAlbum.actionMode.finish();
                    }
                }

            }
        }.execute(selInt.toArray(new Integer[selInt.size()]));


    }

    /**
     * Hides the folder that holds the file at path. It creates a .nomedia file there, gives the
     * folder a dot-prefixed name, requests a scan of the .nomedia path, then restores the original
     * name. Returns 1 when this sequence runs and 0 otherwise.
     */
    private int hideAlbum(String path, long bucketId) {
        if (path == null) {
            return 0;
        }

        int result = 0;
        if (path != null) {
            File fileFullPath = new File(path);
            String currentDir = fileFullPath.getParent();
            if (currentDir != null) {
                // Built from the original folder name, and this is the path that is scanned.
                String hiddenPath = currentDir + File.separator + ".nomedia";
                File fileCurrentDir = new File(currentDir);

                if (!Utils.isSharedExternalStorage(currentDir)) {

                    if(SDCardUtils.hasSDPermission(currentDir,getContext())){

                        String currentDir2 = null;
                        Uri SDtreeUri = null;

                        for(String sdRoot:SDCardUtils.sdCardRoot){
                            if(currentDir.startsWith(sdRoot)) {
                                SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                                currentDir2 = currentDir.replace(sdRoot, "");
                            }
                        }
                        // The SD branch first walks the tree to the folder; on success it needs a
                        // readable, writable directory there.
                        if(SDtreeUri!=null) {
                            DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                            if(docRoot!=null&& currentDir2.length() >0){
                                DocumentFile dstDoc = null;
                                String[] dstPathSep = TextUtils.split(currentDir2.substring(1), File.separator);
                                if(dstPathSep.length>0) {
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
                                if(dstDoc!=null && dstDoc.isDirectory() && dstDoc.canWrite()&& dstDoc.canRead()){

                                    // On the SD card an existing .nomedia leaves the result at 0,
                                    // while the shared-storage branch continues even when the file
                                    // is already there.
                                    DocumentFile NoMediaFile = dstDoc.findFile(".nomedia");
                                    if(NoMediaFile==null) {
                                        // DocumentFile.createFile takes a MIME type and a display
                                        // name; here the MIME type is empty and the name is
                                        // .nomedia.
                                        DocumentFile docHidden = dstDoc.createFile("", ".nomedia");
                                        if (docHidden != null) {
                                            String folderName = dstDoc.getName();
                                            // The results of both renames are not checked; the
                                            // result becomes 1 once the .nomedia document has been
                                            // created.
                                            dstDoc.renameTo("." + folderName);
                                            MediaScannerConnection.scanFile(getContext(), new String[]{hiddenPath}, null, null);
                                            dstDoc.renameTo(folderName);
                                            result = 1;
                                        }
                                    }
                                }
                            }
                        }

                    }else if(!sdPermissionAsked){
                        sdPermissionAsked = true;
                        showSDCardPermissionDialog();
                    }
                } else {

                    File hiddenFile = new File(hiddenPath);
                    if (!hiddenFile.exists()) {
                        try {
                            hiddenFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    //rename folder start with '.'
                    String orgName = fileCurrentDir.getName();
                    String newDir = fileCurrentDir.getParent() + File.separator + "." + orgName;
                    File fileNewDir = new File(newDir);
                    // Success depends only on the first rename; the result of renaming back is not
                    // checked.
                    if (fileCurrentDir.renameTo(fileNewDir)) {
                        MediaScannerConnection.scanFile(getContext(), new String[]{hiddenPath}, null, null);
                        fileNewDir.renameTo(fileCurrentDir);

                        result = 1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Renames the folder that holds the file at path to newName within the same parent. For a file
     * P/Camera/x.jpg and the name Trips, the folder P/Camera becomes P/Trips. Returns 1 on
     * success, -1 when the target already exists as a directory (on the SD card) or as any file
     * (on shared storage), and 0 otherwise.
     */
    private int renameDirectory(String path, String newName,long bucketId) {
        if (path == null) {
            return 0;
        }

        int result = 0;
        if (path != null) {
            File fileFullPath = new File(path);
            String currentDir = fileFullPath.getParent();
            if (currentDir == null) {
                return result;
            }
            // Cannot be null here, since currentDir was non-null; the grandparent can still be
            // null for a folder directly under the root.
            String parentDir = fileFullPath.getParentFile().getParent();
            if (parentDir == null) {
                return result;
            }

            String newDir = parentDir + File.separator + newName;


            String OrgPath="";
            String renamedPath="";

            if (!Utils.isSharedExternalStorage(currentDir)) {

                if(SDCardUtils.hasSDPermission(currentDir,getContext())){

                    String currentDir2 = null;
                    String newDir2 = null;
                    Uri SDtreeUri = null;

                    // The same SD root prefix is stripped from both the current and the target
                    // path, so both can be walked from the same tree root.
                    for(String sdRoot:SDCardUtils.sdCardRoot){
                        if(currentDir.startsWith(sdRoot)) {
                            SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                            currentDir2 = currentDir.replace(sdRoot, "");
                            newDir2 = newDir.replace(sdRoot, "");
                        }
                    }
                    if(SDtreeUri!=null) {
                        DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);

                        // target name already taken on the SD card
                        if(docRoot!=null&& newDir2.length() >0){
                            DocumentFile dstDoc = null;
                            String[] dstPathSep = TextUtils.split(newDir2.substring(1), File.separator);
                            if(dstPathSep.length>0) {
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
                            // A directory already at the target name ends the rename before
                            // anything changes.
                            if(dstDoc!=null && dstDoc.isDirectory() && dstDoc.exists()){
                                return -1;
                            }
                        }

                        if(docRoot!=null && currentDir2.length() >0){
                            DocumentFile dstDoc = null;
                            String[] dstPathSep = TextUtils.split(currentDir2.substring(1), File.separator);
                            if(dstPathSep.length>0) {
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
                            if(dstDoc!=null && dstDoc.isDirectory() ){
                                // DocumentFile.renameTo takes only the new display name, so the
                                // folder keeps its parent.
                                if(dstDoc.canWrite() && dstDoc.canRead() && dstDoc.renameTo(newName)) {
                                    OrgPath =currentDir;
                                    renamedPath=newDir;

                                    result = 1;
                                }
                            }
                        }

                    }

                }else{
                    // This prompt does not check sdPermissionAsked; each rename on the SD card
                    // without a grant shows it.
                    showSDCardPermissionDialog();
                }



            } else {
                File fileCurrentDir = new File(currentDir);
                File fileNewDir = new File(newDir);

                if (fileNewDir.exists()) {
                    return -1;
                }

                if (fileCurrentDir != null && fileCurrentDir.renameTo(fileNewDir)) {
                    OrgPath =currentDir;
                    renamedPath=newDir;

                    result = 1;
                }
            }

            // Both paths are set only after a successful rename; the media store's photo and video
            // rows for the bucket are then moved from the old folder path to the new one and given
            // the new name.
            if(!OrgPath.equals("") && !renamedPath.equals("")) {
                MediaStoreUtil.updatePhotoBucketMediaStore(getContext(),OrgPath,renamedPath,bucketId,newName);
                MediaStoreUtil.updateVideoBucketMediaStore(getContext(),OrgPath,renamedPath,bucketId,newName);
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the view settings on every pause, so onCreateView restores them next time. Any
     * exception, such as the media filter not being set up yet, is swallowed and nothing is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            //save user preference
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("PREF_ALBUM_FILTER_PHOTO",current_media_filter.contains(FragmentMedia.MEDIA_TYPE_PHOTO));
            editor.putBoolean("PREF_ALBUM_FILTER_VID",current_media_filter.contains(FragmentMedia.MEDIA_TYPE_VIDEO));
            editor.putBoolean("PREF_ALBUM_FILTER_GIF",current_media_filter.contains(FragmentMedia.MEDIA_TYPE_GIF));
            // The byte filter is widened to int here; onCreateView casts it back.
            editor.putInt("PREF_ALBUM_STORAGE_FILTER", current_storage_filter);
            editor.putInt("PREF_ALBUM_SORT", current_sort_col);
            editor.putInt("PREF_ALBUM_SORT_ORDER", current_sort_order);
            editor.putInt("PREF_ALBUM_GRID_SIZE", current_grid_size);
            editor.putInt("PREF_ALBUM_VIEW", current_view);
            editor.apply();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handler for dialogs opened from the options menu and for the SD card permission dialog; text
     * results such as rename are ignored here.
     */
    private void bindDialogListener(){
        dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
                switch (dialogId){
                    // Confirming the permission dialog opens the system folder picker, and
                    // onActivityResult checks what was picked.
                    case R.id.sd_permission_info:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                openDocumentTreeStorage();
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem,boolean isSD) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem,byte selectedStorage) {
                switch (dialogId){
                    case R.id.action_filter:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The filter dialog's list is used as the new filter directly,
                                // then the adapter is refiltered and the subtitle rebuilt.
                                current_media_filter = selectedItem;
                                current_storage_filter = selectedStorage;
                                recyclerAdapterAlbum.changeAdapterView(current_sort_col, current_sort_order, current_media_filter,current_storage_filter,current_search_text);

                                setSubTitle();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onItemSelect(int dialogId, Integer... selectedItem) {
                switch (dialogId){
                    case R.id.action_sort:
                        // The sort dialog must return exactly two values, column then order; any
                        // other result keeps the current sort.
                        if(selectedItem !=null && selectedItem.length==2) {
                            current_sort_col= selectedItem[0];
                            current_sort_order= selectedItem[1];

                            recyclerAdapterAlbum.changeAdapterView(current_sort_col, current_sort_order,current_media_filter, current_storage_filter,current_search_text);
                        }
                        break;
                    case R.id.action_grid_size:
                        if(selectedItem !=null) {
                            if(selectedItem.length >0) {
                                current_grid_size = selectedItem[0];
                            }
                        }
                        // The layout is recomputed even when the dialog returned no size, using
                        // the stored size.
                        updateLayoutManager(getGridThumbSize(-1));
                        break;
                }
            }
        };
    }

    /**
     * Options menu actions. Each dialog binds the options handler just before it is shown, so its
     * result goes to that handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        current_action_id = id;

        boolean result=true;

        if (id == R.id.action_filter) {

            // The adapter's hasSDCard flag is passed on, together with the current filters.
            AlbumFilterDialog dg = AlbumFilterDialog.newInstance(current_media_filter,current_storage_filter,recyclerAdapterAlbum.hasSDCard,"Filter");
            bindDialogListener();
            dg.show(getChildFragmentManager(), "media_filter");

        } else if(id == R.id.action_sort){

            AlbumSortDialog dg = AlbumSortDialog.newInstance(current_sort_col, current_sort_order, "Sort By");
            bindDialogListener();
            dg.show(getChildFragmentManager(), "media_sort");

        }else if(id == R.id.action_grid_size){

            GridSizeDialog dg = GridSizeDialog.newInstance(current_grid_size);
            bindDialogListener();
            dg.show(getChildFragmentManager(), "grid_size");

        } else if(id == R.id.action_grid_view){
            if(current_view !=FragmentMedia.VIEW_GRID) {
                current_view = FragmentMedia.VIEW_GRID;
                ((MainActivity) getActivity()).mCurrent_view = current_view;
                ((MainActivity) getActivity()).supportInvalidateOptionsMenu();
                // The new adapter is built from the full list, without refiltering or restoring
                // the selection; updateLayoutManager then applies the filters and the grid size.
                changeToGridAdapter(recyclerAdapterAlbum.data_raw,false,false);

                updateLayoutManager(getGridThumbSize(-1));
            }
        } else if(id == R.id.action_list_view){
            if(current_view !=FragmentMedia.VIEW_LIST) {
                current_view = FragmentMedia.VIEW_LIST;
                ((MainActivity) getActivity()).mCurrent_view = current_view;
                ((MainActivity) getActivity()).supportInvalidateOptionsMenu();
                changeToListAdapter(recyclerAdapterAlbum.data_raw,false,false);

                // List view uses one column; updateColCount also refilters and scrolls to the top.
                updateColCount(1);
            }
        }else if (id == R.id.action_selection) {
            // Puts the adapter into selectable mode and opens the contextual bar without a
            // selection.
            recyclerAdapterAlbum.setSelectable(true);
            recyclerAdapterAlbum.startActionMode();
        }else {
            result=super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The loader id and arguments are not used; every album load uses a MediaStoreAlbumLoader.
     */
    @Override
    public Loader<List<MediaStoreAlbum>> onCreateLoader(int i, Bundle bundle) {
        return new MediaStoreAlbumLoader(getActivity());
    }

    /**
     * Dismisses the progress dialog from onCreate, ignoring errors if it is gone, and rebuilds the
     * adapter from the delivered list.
     */
    @Override
    public void onLoadFinished(Loader<List<MediaStoreAlbum>> loader, List<MediaStoreAlbum> mediaStoreData) {
        try{
            if(progress!=null){
                progress.dismiss();
            }
        } catch (Exception ex){}
        bindGridView(mediaStoreData);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreAlbum>> loader) {
    }

    /**
     * Handles the folder picker result. A picked folder that hasPickedSDRoot rejects shows the
     * permission dialog again; cancelling does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK ) {
            switch (requestCode) {
                case FragmentAlbumPick.OPEN_DOCUMENT_TREE:
                    boolean result = SDCardUtils.hasPickedSDRoot(data.getData(),getContext());

                    if (!result) {
                        showSDCardPermissionDialog();
                    }
                    break;
            }
        }
    }

    private void showSDCardPermissionDialog(){
        // Tasks ask for it from their own thread; the dialog is shown on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set so that a recreated fragment binds the options handler, which answers this
                // dialog.
                current_action_id = R.id.sd_permission_info;
                SDCardPermissionDialog confirm = SDCardPermissionDialog.newInstance();
                // Binding the options handler here replaces the contextual-bar handler.
                bindDialogListener();
                confirm.show(FragmentAlbum.this.getChildFragmentManager(), "pick");
            }
        });
    }

    /**
     * Handler for delete confirmation and rename dialogs opened from the contextual bar; filter,
     * sort and grid results are ignored here.
     */
    private void bind_CAB_DialogListener(){
        dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem,byte selectedStorage) {

            }

            @Override
            public void onClick(int dialogId,DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
                switch (dialogId){
                    case R.id.action_delete:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteAlbum();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem,boolean isSD) {
                switch (dialogId){
                    case R.id.action_rename:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Uses the first checked position, the only one, since rename only
                                // opens its dialog for exactly one selection.
                                MediaStoreAlbum obj = recyclerAdapterAlbum.data.get(recyclerAdapterAlbum.getCurrentCheckedPosition().keyAt(0));

                                String newAlbumName = selectedItem;

                                // A missing or blank name leaves the folder unchanged and shows a
                                // toast.
                                if(newAlbumName!=null && !newAlbumName.trim().equals("") && obj!=null){
                                    // Every character other than a letter, digit, underscore,
                                    // hyphen, dot or whitespace becomes a hyphen, so "My/Trip:1"
                                    // becomes "My-Trip-1".
                                    newAlbumName = newAlbumName.replaceAll("[^a-zA-Z0-9_\\-\\.\\s]","-");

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
                                            } else if (params != null && params.length != 3) {
                                                return 0;
                                            }

                                            int result = renameDirectory(params[0], params[1],Long.valueOf(params[2]));

                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(Integer result) {
                                            super.onPostExecute(result);
                                            if(progress!=null) {
                                                progress.dismiss();
                                            }
                                            // Maps renameDirectory's result to a toast: 1 renamed,
                                            // -1 name taken, anything else failed.
                                            if (result == 1) {
                                                Toast.makeText(getActivity(), " album have been renamed", Toast.LENGTH_SHORT).show();
                                            } else if (result == -1) {
                                                Toast.makeText(getActivity(), " album name already exist", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity(), " Failed to rename", Toast.LENGTH_SHORT).show();
                                            }

                                            // Only the selection and the bar are reset; the
                                            // adapter's entry keeps the old name.
                                            recyclerAdapterAlbum.clearSelection();
                                            if (recyclerAdapterAlbum != null) {
                                                if (recyclerAdapterAlbum.actionMode != null) {
                                                    recyclerAdapterAlbum.actionMode.finish();
                                                }
                                            }

                                        }
                                    }.execute(new String[]{obj.path, newAlbumName,String.valueOf(obj.bucketId)});
                                }else{
                                    Toast.makeText(getActivity(), "Type albume name", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onItemSelect(int dialogId, Integer... selectedItem) {

            }
        };
    }

    /**
     * ACTION_OPEN_DOCUMENT_TREE exists from API 21 on; on older versions nothing happens. The
     * result arrives in onActivityResult.
     */
    private void openDocumentTreeStorage(){
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, FragmentAlbumPick.OPEN_DOCUMENT_TREE);
        }
    }

    /**
     * Saves the scroll state and the last action id. The selection is saved only while the adapter
     * is in selectable mode, wrapped in SparseBooleanArrayParcelable so it can go into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(STATE_LAYOUT_MANAGER, recview.getLayoutManager().onSaveInstanceState());

        outState.putInt(STATE_ACTION_ID, current_action_id);

        if(recyclerAdapterAlbum!=null && recyclerAdapterAlbum.isSelectable()) {
            outState.putParcelable(STATE_CAB_SELECTION, new SparseBooleanArrayParcelable(recyclerAdapterAlbum.getCurrentCheckedPosition()));
        }
    }

    /**
     * Adds the same offset on all four sides of each item, so neighbouring items are two offsets
     * apart and items at the edge one offset from it; with 4 px that is 8 px between cells.
     */
    class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private final int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Resolves the dimension resource to whole pixels before use.
         */
        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }

}
