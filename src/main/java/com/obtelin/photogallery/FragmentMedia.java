/*
 * Shows the photos, videos and GIFs of one album in a RecyclerView grid or list, and runs the
 * selection actions on them. onCreate starts a loader with the bucket id and parent path.
 * onLoadFinished hands the list to bindGridView, which builds a grid or list adapter and asks it
 * to sort, filter and group through changeAdapterView. Sort, filter, grouping, grid size and view
 * mode are read from the default SharedPreferences in onCreateView and written back in onPause,
 * together with the favourite row-id sets. Dialog answers come back through the
 * dialogOnClicklistener field, whose implementation bindDialogListener or bind_CAB_DialogListener
 * swaps in before each dialog is shown.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.util.FixedPreloadSizeProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentMedia extends Fragment  implements LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    /**
     * Argument keys written by newInstance and read back in onCreate and onCreateView.
     * ARG_BUCKETID and ARG_PARENT_PATH are also copied into the loader bundle that onCreateLoader
     * reads.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MEDIA_COUNT = "media_count";
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_BUCKETID = "bucket_id";
    private static final String ARG_PARENT_PATH = "ARG_PARENT_PATH";

    public static final int BUCKET_HIDDEN_ALBUM = -999;

    /**
     * View modes kept in current_view and mirrored into MainActivity.mCurrent_view. VIEW_LIST
     * always forces a single column in updateColSize.
     */
    public static final int VIEW_GRID = 1;
    public static final int VIEW_LIST = 2;

    /**
     * Sort column codes, stored under PREF_MEDIA_SORT. Only SORT_DATE_TAKEN enables the group-by
     * toggle, both in changeGroupByTitle and in the click handler of imgCalNext.
     */
    public static final int SORT_DATE_TAKEN = 1;
    public static final int SORT_DATE_MODIFIED = 2;

    public static final int SORT_NAME = 3;
    public static final int SORT_FILE_SIZE = 4;
    public static final int SORT_PATH = 5;
    public static final int SORT_MEDIA_TYPE = 6;

    public static final int SORT_ORDER_ASC = 1;
    public static final int SORT_ORDER_DESC = 2;

    /**
     * Grouping levels, cycled in this order by imgCalNext. GROUP_YEAR wraps back to GROUP_DATE.
     */
    public static final int GROUP_DATE = 1;
    public static final int GROUP_MONTH = 2;
    public static final int GROUP_YEAR = 3;
    /**
     * Grid size codes that getGridThumbSize maps to the column width factors 0.7, 0.8 and 1.0.
     */
    public static final int GRID_THUMB_SIZE_SMALL = 0;

    public static final int GRID_THUMB_SIZE_MEDIUM = 1;
    public static final int GRID_THUMB_SIZE_LARGE = 2;
    /**
     * Media type codes compared with MediaStoreData.mediatype and stored in current_media_filter.
     * setSubTitle reads mediaCount in the same order: photo, video, GIF.
     */
    public static final int MEDIA_TYPE_PHOTO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public static final int MEDIA_TYPE_GIF = 3;
    /**
     * Row type of the group header rows. The span lookup gives these rows the full width, and
     * select all, delete and the scroll title all treat them apart from media rows.
     */
    public static final int MEDIA_TYPE_TEXT = 4;
    /**
     * Bundle keys for the last action id and the checked positions, both saved in
     * onSaveInstanceState.
     */
    private static final String STATE_ACTION_ID = "STATE_ACTION_ID";
    private static final String STATE_CAB_SELECTION="STATE_CAB_SELECTION";

    private String mTitle;
    /**
     * Photo, video and GIF counts. They come first from the arguments and are replaced by
     * MediaStoreDataLoader.mediaCount on each load. They are lowered in place when favourites are
     * removed.
     */
    private int[] mediaCount;
    private String mSubTitle ="";
    /**
     * Section id taken from the arguments. MainActivity.SECTION_FAVOURITE and the value 14 switch
     * the menus, the grouping and the media-store updates throughout this class.
     */
    private int sectionNumber;

    private int current_sort_col=SORT_DATE_TAKEN;
    private int current_sort_order=SORT_ORDER_DESC;
    private int current_group_by =GROUP_MONTH;
    /**
     * Passed to every changeAdapterView call. onCreateView sets it, and it is false only for
     * section 14.
     */
    boolean isGroupBy=true;
    private int current_grid_size=GRID_THUMB_SIZE_LARGE;
    private int current_view=VIEW_GRID;
    private boolean play_gif_thumb=false;
    /**
     * Menu id of the last action. It is saved with the state so onActivityCreated can rebind the
     * matching dialog listener. The value -1 means no action has run yet.
     */
    private int current_action_id=-1;

    /**
     * Media types currently shown. onCreateView builds the list from three preferences, and the
     * filter dialog's selection replaces it.
     */
    private ArrayList<Integer> current_media_filter =null;
    /**
     * Favourite row ids stored as strings: photos and GIFs go in favourite_set, videos in
     * favourite_Vid_set. The action mode edits them in memory, and onPause persists them.
     */
    private Set<String> favourite_set=null;
    private Set<String> favourite_Vid_set=null;
    private String parentPath = "";

    private RecyclerAdapterMediaBase recyclerAdapter;

    private RecyclerView recview;
    /**
     * Square pixel size used for thumbnails and Glide preloading, computed once in
     * setLayoutManager.
     */
    private int bitmapSize;
    private GridLayoutManager layoutManager;
    private long bucketId;
    private TextView lblTitle,imgCalNext;
    /**
     * Span count of layoutManager, which is also the span given to a header row.
     */
    private int colCount;
    private ActionMode.Callback mSelectionActionMode;

    private RecyclerAdapterMediaBase.OnItemClickListener listener;
    private TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener=null;

    /**
     * Progress dialog shared by the loader, delete, rename and wallpaper paths. Each path stores a
     * newly shown dialog here and dismisses whatever this field holds when it finishes.
     */
    private MyProgressDialog progress;
    /**
     * Checked positions restored from the saved state. The next adapter built with
     * checkPreviousSel true consumes them and clears this field.
     */
    private SparseBooleanArray mSelection=null;
    /**
     * Glide preloader currently attached to recview, kept so the next adapter swap can detach it.
     */
    private RecyclerViewPreloader<MediaStoreData> preloader;
    DialogOnClickListener dialogOnClicklistener;

    /**
     * Packs the album's identity into the arguments so the framework can recreate the fragment.
     * mediaCounts must hold exactly three entries (photo, video, GIF) for setSubTitle to use them.
     */
    public static FragmentMedia newInstance(int sectionNumber,long bucketID,String buketTitle, int[] mediaCounts,String parentPath) {
        FragmentMedia fragment = new FragmentMedia();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putLong(ARG_BUCKETID, bucketID);
        args.putString(ARG_TITLE, buketTitle);
        args.putIntArray(ARG_MEDIA_COUNT, mediaCounts);
        args.putString(ARG_PARENT_PATH,parentPath);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Runs after onCreateView, so recview is set whenever the view was built. It leaves
     * fullscreen, restores the action bar, and tells MainActivity the section and view mode so its
     * options menu is rebuilt to match. On recreation the dialog listener is rebound from the
     * saved action id: rename and delete answers need the CAB listener, and any other id gets the
     * general one. The saved selection is held in mSelection until the loader's data rebuilds the
     * adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity)getActivity();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        activity.restoreActionBar();

        activity.getSupportActionBar().show();
        setHasOptionsMenu(true);
        activity.mCurrentSelectionType = sectionNumber;
        activity.mCurrent_view = current_view;

        activity.supportInvalidateOptionsMenu();
        // Item clicks and copy/move hand their data to MainActivity through this listener, which
        // stays null until this point.
        mTabbedContentListChangeListener= activity.mContentChangeListener;
        if(savedInstanceState != null && recview != null) {
            current_action_id= savedInstanceState.getInt(STATE_ACTION_ID);
            if (current_action_id == R.id.action_rename || current_action_id == R.id.action_delete) {
                bind_CAB_DialogListener();
            } else {
                bindDialogListener();
            }
            mSelection = savedInstanceState.getParcelable(STATE_CAB_SELECTION);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Reads the arguments and starts the loader before any view exists. A fresh bundle carries
     * only the bucket id and parent path to onCreateLoader. Without arguments no loader starts and
     * no data ever arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTitle=args.getString(ARG_TITLE);
            mediaCount=args.getIntArray(ARG_MEDIA_COUNT);
            sectionNumber = args.getInt(ARG_SECTION_NUMBER);
            bucketId = args.getLong(ARG_BUCKETID);
            parentPath=args.getString(ARG_PARENT_PATH);
            Bundle args2 = new Bundle();
            args2.putLong(ARG_BUCKETID, bucketId);
            args2.putString(ARG_PARENT_PATH,parentPath);
            // Any failure to show the progress dialog is ignored so the load still starts.
            // onLoadFinished dismisses the dialog only when one exists.
            try {
                progress=MyProgressDialog.show(getChildFragmentManager());
            }catch (Exception ex)
            {}
            // initLoader reuses an existing loader with this id across configuration changes, so
            // its last result is delivered again instead of reloading.
            getLoaderManager().initLoader(R.id.loader_id_media_store_data, args2, this);
        }
    }

    /**
     * Width in pixels of the default display, used for the column count and the thumbnail size.
     */
    private int getScreenWidth()
    {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Builds the text above the list. An empty adapter gives a no-media message, worded by
     * section, and hides the group toggle. Otherwise, with three counts and a filter, each allowed
     * type that has at least one item is listed, in singular form for one. For counts {5,1,0} and
     * filter [photo, video] this gives "5 Photos,1 Video", then the prefix "Filtered: " because
     * two types are fewer than three. If every allowed count is zero, zero entries are listed
     * instead. In any other case the previous mSubTitle is shown again.
     */
    private void setSubTitle(){
        if(recyclerAdapter!=null && recyclerAdapter.getItemCount()==0){
            if(sectionNumber==MainActivity.SECTION_FAVOURITE) mSubTitle="No favourite media found.";
            else mSubTitle="Filtered: No media found.";
            imgCalNext.setVisibility(View.INVISIBLE);
        }
        else if(mediaCount != null && mediaCount.length==3  && current_media_filter!=null){
            int photoCount=mediaCount[0];
            int vidCount=mediaCount[1];
            int gifCount=mediaCount[2];
            List<String> subTitle=new ArrayList<>();
            if(current_media_filter.contains(MEDIA_TYPE_PHOTO) ){
                if(photoCount>1) subTitle.add(photoCount + " Photos");
                else if(photoCount==1) subTitle.add(photoCount + " Photo");
            }
            if(current_media_filter.contains(MEDIA_TYPE_VIDEO)){
                if(vidCount>1) subTitle.add(vidCount + " Videos");
                else if(vidCount==1) subTitle.add(vidCount + " Video");
            }
            if(current_media_filter.contains(MEDIA_TYPE_GIF) && gifCount>=1 ) subTitle.add(gifCount + " GIF");
            if(subTitle.size()==0){
                if(current_media_filter.contains(MEDIA_TYPE_PHOTO) ) subTitle.add("0 Photo");
                if(current_media_filter.contains(MEDIA_TYPE_VIDEO)) subTitle.add("0 Video");
                if(current_media_filter.contains(MEDIA_TYPE_GIF)) subTitle.add("0 GIF");
            }
            mSubTitle= TextUtils.join(",",subTitle) ;
            // The filter counts as partial whenever it holds fewer entries than there are counts,
            // which is three.
            if(current_media_filter.size()<mediaCount.length) mSubTitle = "Filtered: " + mSubTitle;
        }
        lblTitle.setText(mSubTitle);
    }

    /**
     * In grid view the column count is the screen width divided by the base column size scaled by
     * colSizePercentage, rounded down. For example, a 1080 px screen with a 120 px base at 0.7
     * gives 84 px columns, so 12 of them. List view always gets one column. This method only sets
     * colCount, so the caller must push it to layoutManager.
     */
    private void updateColSize(float colSizePercentage) {
        if(current_view==VIEW_GRID) {
            int colSize = (int) (getResources().getDimensionPixelSize(R.dimen.gv_col_size) * colSizePercentage);
            int screenWidth = getScreenWidth();
            colCount = (screenWidth / colSize);
        }
        else colCount=1;
    }

    /**
     * Sets a fixed span count, used for list view, then reapplies sort, filter and grouping and
     * scrolls to the top because the rows are rebuilt. The scroll step calls layoutManager without
     * a null check, so setLayoutManager must already have run whenever an adapter exists.
     */
    private void updateColCount(int colCount) {
        this.colCount=colCount;
        if (layoutManager != null) {
            layoutManager.setSpanCount(this.colCount);
        }
        if (recyclerAdapter != null) {
            recyclerAdapter.changeAdapterView(current_sort_col, current_sort_order,current_media_filter, current_group_by,isGroupBy);
            int pos = 0;
            if (recyclerAdapter.getItemCount() > pos) layoutManager.scrollToPosition(pos);
            lblTitle.setText(mSubTitle);
        }

    }

    /**
     * Works like updateColCount, but derives the span count from the grid size factor through
     * updateColSize. It is called after a grid size, view or grouping change.
     */
    private void updateLayoutManager(float colSizePercentage) {
        updateColSize(colSizePercentage);
        if (layoutManager != null) {
            layoutManager.setSpanCount(colCount);
        }
        if (recyclerAdapter != null) {
            recyclerAdapter.changeAdapterView(current_sort_col, current_sort_order,current_media_filter, current_group_by,isGroupBy);
            int pos = 0;
            if (recyclerAdapter.getItemCount() > pos) layoutManager.scrollToPosition(pos);
            lblTitle.setText(mSubTitle);
        }
    }

    /**
     * Builds the grid layout manager and the header listeners, so it must run after recview,
     * lblTitle and imgCalNext are found. bitmapSize splits the width into as many whole thumbnails
     * as fit: a 1080 px screen with a 250 px thumb gives 1080/4 = 270 px. Thumbnails are therefore
     * never smaller than the base size.
     */
    private void setLayoutManager(){
        int thumbSize=(getResources().getDimensionPixelSize(R.dimen.gv_thumb_size));
        int screenWidth=getScreenWidth();
        bitmapSize=screenWidth/(screenWidth/thumbSize);
        updateColSize(getGridThumbSize(-1));
        layoutManager = new GridLayoutManager(getActivity(), colCount);
        // Header rows take the whole row so each group starts on its own line. The adapter is read
        // at layout time, so this lookup follows whichever adapter is current.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (recyclerAdapter.getItemViewType(position)){
                    case MEDIA_TYPE_TEXT:
                        return colCount;
                    default:
                        return 1;
                }
            }
        });
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recview.setLayoutManager(layoutManager);
        recview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While scrolling, the label shows the group header just before the first visible
                // row, naming the group on screen. At the very top, or when the list is empty, it
                // falls back to the subtitle. When the row before is a media row, the label stays
                // as it was.
                int pos=layoutManager.findFirstVisibleItemPosition();
                if(pos>0) {
                    MediaStoreData _itm = recyclerAdapter.getItem(pos - 1);
                    if (_itm != null && _itm.mediatype == MEDIA_TYPE_TEXT)
                        lblTitle.setText(_itm.name);
                }
                else lblTitle.setText(mSubTitle);
            }
        });

        // Tapping the group label cycles Days, Months, Years and back to Days. It does nothing
        // unless the sort is by date taken, and the new level takes effect through a full rebuild
        // in updateLayoutManager.
        imgCalNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(current_sort_col==SORT_DATE_TAKEN){
                    if(current_group_by ==GROUP_YEAR) current_group_by =GROUP_DATE;
                    else current_group_by ++;
                    changeGroupByTitle();
                    updateLayoutManager(getGridThumbSize(-1));
                }
            }
        });
    }

    /**
     * Finds the views, loads the saved view settings, then builds the layout manager; the adapter
     * comes later from onLoadFinished. Preferences are read here rather than in onCreate, so each
     * new view picks up the values onPause saved.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_media, container, false);

        recview = (RecyclerView) rootView.findViewById(R.id.rvAlbum);
        lblTitle=(TextView)rootView.findViewById(R.id.lblTitle);
        imgCalNext=(TextView)rootView.findViewById(R.id.imgCalNext);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        current_sort_col = sp.getInt("PREF_MEDIA_SORT", SORT_DATE_TAKEN);
        current_sort_order = sp.getInt("PREF_MEDIA_SORT_ORDER", SORT_ORDER_DESC);
        current_grid_size =sp.getInt("PREF_MEDIA_GRID_SIZE", GRID_THUMB_SIZE_LARGE);
        current_view = sp.getInt("PREF_MEDIA_VIEW", VIEW_GRID);
        current_group_by=sp.getInt("PREF_MEDIA_GROUP_BY", GROUP_MONTH);
        play_gif_thumb=sp.getBoolean("PREF_GIF_PLAY_THUMB", play_gif_thumb);
        // The favourite sets are copied: a set returned by SharedPreferences must not be changed in
        // place, or onPause finds it equal to the stored one and nothing is saved.
        favourite_set=new HashSet<String>(sp.getStringSet("PREF_FAVOURITES",new HashSet<String>()));
        favourite_Vid_set=new HashSet<String>(sp.getStringSet("PREF_FAVOURITES_VID",new HashSet<String>()));
        // Each type is shown unless its preference was saved as false. onPause writes the same
        // three keys back.
        current_media_filter=new ArrayList<>();
        if(sp.getBoolean("PREF_ALBUM_FILTER_PHOTO",true)) current_media_filter.add(MEDIA_TYPE_PHOTO);
        if(sp.getBoolean("PREF_ALBUM_FILTER_VID",true)) current_media_filter.add(MEDIA_TYPE_VIDEO);
        if(sp.getBoolean("PREF_ALBUM_FILTER_GIF",true)) current_media_filter.add(MEDIA_TYPE_GIF);
        // Section 14 is never grouped. changeGroupByTitle and the action menu also branch on this
        // value.
        isGroupBy= (sectionNumber != 14);

        Bundle args = getArguments();
        if (args != null) {
            mTitle=args.getString(ARG_TITLE);
            mediaCount=args.getIntArray(ARG_MEDIA_COUNT);
            // Shows the counts from the arguments before loading finishes. While no adapter exists
            // the empty-list branch is skipped, so these counts appear during the load.
            if(mediaCount!=null)setSubTitle();
        }

        setLayoutManager();


        // Fixed size lets RecyclerView skip relayout of itself when items change. The offset
        // decoration pads each cell by gv_item_padding on every side.
        recview.setHasFixedSize(true);
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.gv_item_padding);
        recview.addItemDecoration(itemDecoration);

        return rootView;
    }

    /**
     * Labels the group toggle with the current level and shows it only for date-taken sorting
     * outside section 14. It is called after sorts, filter changes, loads and the end of action
     * mode, so it also restores the toggle that action mode hides.
     */
    private void changeGroupByTitle(){
        if(sectionNumber!=14){
            if(current_sort_col==SORT_DATE_TAKEN){
                if(current_group_by ==GROUP_DATE) imgCalNext.setText("Days");
                else if(current_group_by ==GROUP_MONTH) imgCalNext.setText("Months");
                else if(current_group_by ==GROUP_YEAR) imgCalNext.setText("Years");
                imgCalNext.setVisibility(View.VISIBLE);
            }else
                imgCalNext.setVisibility(View.INVISIBLE);
        }else imgCalNext.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the rename dialog for the single checked item and returns whether the dialog opened.
     * The field is prefilled with the name before its last dot: "photo.jpg" gives "photo". A name
     * with no dot, or with only a leading dot such as ".nomedia", gives an empty field. The typed
     * name comes back through bind_CAB_DialogListener, which keeps the original extension.
     */
    private boolean rename(){
        boolean isValid=false;
        if(recyclerAdapter!=null && recyclerAdapter.data!=null){
            int size=recyclerAdapter.getCurrentCheckedPosition().size();
            if(size!=1){
                Toast.makeText(getActivity(),"Please select one file only.",Toast.LENGTH_SHORT).show();
            }
            else{
                MediaStoreData obj=recyclerAdapter.data.get(recyclerAdapter.getCurrentCheckedPosition().keyAt(0));
                if(obj!=null){
                    String title="";
                    int ext=obj.name.lastIndexOf('.');
                    if(ext >0 ) title=obj.name.substring(0,ext);
                    EditTextDialog dg= EditTextDialog.newInstance("","Rename File",false,title);
                    dg.show(getChildFragmentManager(),"rename_file");
                    isValid=true;
                }
            }
        }
        return isValid;
    }

    /**
     * Renames the file at path to newName in the same folder. It returns 1 on success, -1 when the
     * target already exists, and 0 otherwise, and it runs on the rename task's background thread.
     * Shared external storage uses File.renameTo. Other paths go through the storage access tree
     * granted for their SD card root; without that grant, the permission dialog is posted to the
     * UI thread and 0 is returned.
     */
    private int renameFile(String path,String newName) {
        if(path==null) return 0;
        String renamedPath="";
        String OrgPath="";
        int result=0;
        if (path != null) {
            File fileFullPath = new File(path);
            String currentPath = fileFullPath.getAbsolutePath();
            if(currentPath==null) return result;
            String parentPath=fileFullPath.getParent();
            if(parentPath==null) return result;
            String newPath=parentPath+File.separator+newName;
            if (Utils.isSharedExternalStorage(currentPath)) {

                File fileCurrentDir = new File(currentPath);
                File fileNewDir = new File(newPath);
                if (fileNewDir.exists()) return -1;
                if (fileCurrentDir != null) {
                    if (fileCurrentDir.renameTo(fileNewDir)) {
                        OrgPath = currentPath;
                        renamedPath = newPath;
                        result = 1;
                    }
                }

            } else {
                    if (SDCardUtils.hasSDPermission(currentPath, getContext())) {
                        String currentPath2=null;
                        String newPath2=null;
                        Uri SDtreeUri=null;
                        // Strips the SD root that the path starts with: for root "/storage/sd" and
                        // path "/storage/sd/DCIM/a.jpg", the relative path is "/DCIM/a.jpg". If
                        // several roots match, the last one wins. If none match, SDtreeUri stays
                        // null and the rename returns 0.
                        for(String sdRoot:SDCardUtils.sdCardRoot) {
                            if (currentPath.startsWith(sdRoot)) {
                                SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                                currentPath2 = currentPath.replace(sdRoot, "");
                                newPath2=newPath.replace(sdRoot, "");
                            }
                        }
                        if (SDtreeUri != null) {
                            DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                            if (docRoot != null && newPath2.length() > 0) {
                                DocumentFile dstDoc = null;
                                // The leading separator is dropped before splitting, so
                                // "/DCIM/b.jpg" becomes DCIM and b.jpg, walked one findFile call
                                // at a time from the tree root. A segment that is not found resets
                                // dstDoc to null, so the next segment is searched at the tree root
                                // again. Only an existing file at the end makes the method return
                                // -1.
                                String[] dstPathSep = TextUtils.split(newPath2.substring(1), File.separator);
                                if (dstPathSep.length > 0) {
                                    for (String pathSep : dstPathSep) {
                                        if (dstDoc == null) dstDoc = docRoot.findFile(pathSep);
                                        else if (dstDoc.isDirectory()) dstDoc = dstDoc.findFile(pathSep);
                                    }
                                }
                                if (dstDoc != null && dstDoc.isFile() && dstDoc.exists()) {
                                    return -1;
                                }
                            }
                            if (docRoot != null && currentPath2.length() > 0) {
                                DocumentFile dstDoc = null;
                                // The second walk locates the source document the same way. The
                                // difference is that it does not descend when the current
                                // directory already has the segment's name, compared without
                                // regard to case.
                                String[] dstPathSep = TextUtils.split(currentPath2.substring(1), File.separator);
                                if (dstPathSep.length > 0) {
                                    for (String pathSep : dstPathSep) {
                                        if (dstDoc == null) dstDoc = docRoot.findFile(pathSep);
                                        else if (dstDoc.isDirectory() && !dstDoc.getName().equalsIgnoreCase(pathSep))
                                            dstDoc = dstDoc.findFile(pathSep);
                                    }
                                }
                                // Only a file that is both readable and writable is renamed.
                                // DocumentFile.renameTo takes the bare new name, not a path.
                                if (dstDoc != null && dstDoc.isFile() && dstDoc.canWrite() && dstDoc.canRead()) {
                                    if (dstDoc.renameTo(newName)) {
                                        OrgPath = currentPath;
                                        renamedPath = newPath;
                                        result = 1;
                                    }
                                }
                            }
                        }

                } else showSDCardPermissionDialog();
            }

            // After a successful rename, the media store rows for the old path are updated to the
            // new path and name. Both the photo table and the video table are updated, since the
            // type is not checked here. Section 14 skips this step.
            if (!OrgPath.equals("") && !renamedPath.equals("") && sectionNumber!=14) {
                MediaStoreUtil.updatePhotoMediaStore(getContext(), OrgPath, renamedPath,newName);
                MediaStoreUtil.updateVideoMediaStore(getContext(), OrgPath, renamedPath,newName);
            }
        }
        return result;
    }

    /**
     * Deletes the items at the given positions of recyclerAdapter.data off the UI thread and
     * returns how many were removed. It reads the adapter's list from the background thread, so
     * that list must not change while the task runs. The progress dialog shown first stays up
     * until onPostExecute.
     */
    private class deleteObjectTask extends AsyncTask<Integer,Void,Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress=MyProgressDialog.show(getFragmentManager());
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if(params==null) return 0;
            int count=0;
            ArrayList<String> deletedPathPhoto = null;
            ArrayList<String> deletedPathVid = null;
            // Positions are walked from the end. Header rows and null entries are skipped, and a
            // failure on one file is ignored so the remaining files are still processed.
            for(int i=params.length-1;i>=0;i--){
                int key= params[i];
                MediaStoreData obj=recyclerAdapter.data.get(key);
                boolean isDeleted=false;
                if(obj!=null && obj.mediatype!=MEDIA_TYPE_TEXT) {
                    // On shared storage the count rises only when delete() returns true. A file
                    // that is already gone still counts as deleted for the media scan.
                    if (Utils.isSharedExternalStorage(obj.path)) {
                        try {
                            File object = new File(obj.path);
                            if (object != null) {
                                if(object.delete()) count++;
                            }
                            if(!object.exists()) isDeleted=true;
                        } catch (Exception ex) {

                        }
                     } else {
                            // SD card files are found by the same relative-path walk as in
                            // renameFile. Without a tree grant for the root, the permission dialog
                            // is posted and the file is left in place.
                            if (SDCardUtils.hasSDPermission(obj.path, getContext())) {
                                String dstPath = obj.path;
                                String dstPath2=null;
                                Uri SDtreeUri=null;
                                for(String sdRoot:SDCardUtils.sdCardRoot) {
                                    if (dstPath.startsWith(sdRoot)) {
                                        SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                                        dstPath2 = dstPath.replace(sdRoot, "");
                                    }
                                }

                                if (SDtreeUri != null && dstPath2.length()>0 ) {
                                    DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                                    if (docRoot != null) {
                                        DocumentFile dstDoc = null;
                                        String[] dstPathSep = TextUtils.split(dstPath2.substring(1), File.separator);
                                        if (dstPathSep.length > 0) {
                                            for (String pathSep : dstPathSep) {
                                                if (dstDoc == null) dstDoc = docRoot.findFile(pathSep);
                                                else if (dstDoc.isDirectory()) dstDoc = dstDoc.findFile(pathSep);
                                            }
                                        }
                                        if (dstDoc != null && dstDoc.canWrite() && dstDoc.canRead()) {
                                            if(dstDoc.delete()) {
                                                isDeleted=true;
                                                count++;
                                            }
                                        }

                                    }
                                }
                            } else showSDCardPermissionDialog();
                    }

                    // Deleted paths are split by type, with videos in one list and everything else
                    // in the other, so each batch is rescanned.
                    if(isDeleted) {
                        if (deletedPathVid == null) deletedPathVid = new ArrayList<String>();
                        if(deletedPathPhoto==null)deletedPathPhoto=new ArrayList<String>();
                        if(obj.mediatype==MEDIA_TYPE_VIDEO) deletedPathVid.add(obj.path);
                        else deletedPathPhoto.add(obj.path);
                    }
                }
            }
            // Scanning the removed paths asks the media scanner to update its rows for them.
            if(deletedPathPhoto!=null && deletedPathPhoto.size()>0)
                MediaScannerConnection.scanFile(getActivity(), deletedPathPhoto.toArray(new String[deletedPathPhoto.size()]),null,null);
            if(deletedPathVid!=null && deletedPathVid.size()>0)
                MediaScannerConnection.scanFile(getActivity(), deletedPathVid.toArray(new String[deletedPathVid.size()]),null,null );

            return count;
        }


        /**
         * Runs back on the UI thread. Ending action mode clears the selection, then the subtitle
         * and a toast report the result.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(progress!=null) progress.dismiss();
            finishActionMode();
            setSubTitle();
            Toast.makeText(getActivity(),Utils.getPluralCaption(result,"file") + " have been deleted",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects the checked positions in ascending key order from the adapter's SparseBooleanArray
     * and passes them to the task, which walks them backwards. Any exception while starting the
     * task is dropped, leaving the selection as it was.
     */
    private void deleteObject(){
        if(recyclerAdapter!=null && recyclerAdapter.data!=null){
           try {
               deleteObjectTask _task = new deleteObjectTask();
               int size = recyclerAdapter.getCurrentCheckedPosition().size();
               List<Integer> selInt=new ArrayList<>();
               for (int i = 0; i < size; i++) {
                   selInt.add(recyclerAdapter.getCurrentCheckedPosition().keyAt(i));
               }
               _task.execute(selInt.toArray(new Integer[selInt.size()]));
           }catch (Exception ex){}
        }
    }

    /**
     * Ending the action mode runs onDestroyActionMode, which clears the selection and restores the
     * group toggle.
     */
    private void finishActionMode(){
        if(recyclerAdapter!=null && recyclerAdapter.actionMode!=null)
            recyclerAdapter.actionMode.finish();
    }

    /**
     * Called once per load result, and ignores a null list or a detached fragment. The listeners
     * are built once and reused by every later adapter. The new adapter is asked to restore any
     * saved selection.
     */
    private void bindGridView(List<MediaStoreData> _list) {
        if(_list!=null && getActivity()!=null) {
            if (listener == null || mSelectionActionMode == null) {
                bindGirdListener();
            }
            if (current_view == VIEW_GRID) changeToGridAdapter(_list, true, true);
            else changeToListAdapter(_list, true, true);
            changeGroupByTitle();
        }
    }

    /**
     * Both helpers return true, after a toast, when the action must stop: alertSelect for an empty
     * selection, and alertSelectOneOnly for anything other than exactly one item.
     */
    private boolean alertSelect(int size){
        boolean isAbort=false;
        if(size<=0){
            Toast.makeText(getActivity(),"Please select",Toast.LENGTH_SHORT).show();
            isAbort=true;
        }
        return isAbort;
    }
    private boolean alertSelectOneOnly(int size){
        boolean isAbort=false;
        if(size!=1){
            Toast.makeText(getActivity(),"Please select one item only",Toast.LENGTH_SHORT).show();
            isAbort=true;
        }
        return isAbort;
    }

    /**
     * Builds the item click listener and the action mode callback shared by the grid and list
     * adapters. Both read recyclerAdapter at call time, so they act on whichever adapter is
     * current.
     */
    private void bindGirdListener() {
        listener = new RecyclerAdapterMediaBase.OnItemClickListener() {
            // pos indexes the adapter's dataFilter list. A video opens in an external player
            // through a FileProvider content URI with read permission granted. Any other item goes
            // to MainActivity with code 5, together with the whole filtered list and the position.
            // Nothing happens before onActivityCreated sets the change listener.
            @Override
            public void onItemClick(View v, int pos) {
                if (mTabbedContentListChangeListener != null) {
                    MediaStoreData _mdata = recyclerAdapter.dataFilter.get(pos);
                    if (_mdata.mediatype == MEDIA_TYPE_VIDEO) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.obtelin.photogallery.provider", new File(_mdata.path)), "video/*");
                        startActivity(intent);
                    } else {
                        mTabbedContentListChangeListener.onTabbedContentListChangeListener(5, recyclerAdapter.dataFilter, pos, mTitle, bucketId);
                    }
                }
            }
        };
        // The callback keeps its select-all state in its own field, separate from the adapter's
        // checks.
        mSelectionActionMode = new ActionMode.Callback() {
            private boolean isSelectAll = false;

            // Chooses the context menu by section: favourites, section 14, or the general media
            // menu. The group toggle is hidden while selecting, and onDestroyActionMode shows it
            // again.
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Inflate a menu resource providing context menu items
                if(sectionNumber==MainActivity.SECTION_FAVOURITE){ //fav picture album
                    getActivity().getMenuInflater().inflate(R.menu.media_fav_menu_context, menu);
                }else if(sectionNumber==14){
                    getActivity().getMenuInflater().inflate(R.menu.hidden_media_menu_context, menu);
                }else {
                    getActivity().getMenuInflater().inflate(R.menu.media_menu_context, menu);
                }
                imgCalNext.setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            // Every branch returns true so the menu item counts as handled, even when the
            // selection check aborts. The id is stored first so that, after recreation, the right
            // dialog listener is rebound for any dialog still on screen.
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // Respond to clicks on the actions in the CAB
                int id = menuItem.getItemId();
                current_action_id = id;
                if (id == R.id.action_delete) {
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelect(size)) return true;
                    DeleteConfirmDialog confirm = DeleteConfirmDialog.newInstance("",getResources().getString(R.string.confirm_delete_list), "Yes","Cancel");
                    bind_CAB_DialogListener();
                    confirm.show(getChildFragmentManager(), "delete");

                } else if (id == R.id.action_selall) {
                    // Select all is a toggle. The first press checks every non-header row of data;
                    // the next press leaves the selection cleared. The flag resets when action
                    // mode ends.
                    isSelectAll = !isSelectAll;
                    recyclerAdapter.clearSelection();
                    if (isSelectAll) {
                        int size = recyclerAdapter.data.size();
                        for (int index = 0; index < size; index++) {
                            if(recyclerAdapter.getItemViewType(index)!= MEDIA_TYPE_TEXT)
                                recyclerAdapter.setNewSelection(index, true);
                        }
                    }
                    recyclerAdapter.resetActionModeTitle();
                    recyclerAdapter.notifyDataSetChanged();

                } else if (id == R.id.action_add_fav) {
                    // Adds the row ids of the checked items to the favourite sets, keeping videos
                    // apart from other media, and counts only ids that were not already there. The
                    // sets are saved in onPause, not here.
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelect(size)) return true;
                    int added =0;
                        if (favourite_set == null) favourite_set = new HashSet<String>();
                        if(favourite_Vid_set==null) favourite_Vid_set = new HashSet<String>();

                        for (int index = 0; index < size; index++) {
                            MediaStoreData _data = recyclerAdapter.getItem(recyclerAdapter.getCurrentCheckedPosition().keyAt(index));
                            // Favourites are keyed by rowId as text, not by path.
                            String rowId = String.valueOf(_data.rowId);
                            if (_data.mediatype == MEDIA_TYPE_VIDEO) {
                                if (!favourite_Vid_set.contains(rowId)) {
                                    favourite_Vid_set.add(rowId);
                                    added++;
                                }
                            }
                            else {
                                if (!favourite_set.contains(rowId)) {
                                    favourite_set.add(rowId);
                                    added++;
                                }
                            }
                        }
                    Toast.makeText(getActivity(), added + " item(s) added to favourite list.", Toast.LENGTH_SHORT).show();

                    actionMode.finish();
                } else if (id == R.id.action_remove_fav) {
                    // Removes the checked items from the favourite sets, then from all three
                    // adapter lists so they disappear from this view. An item whose id is not in
                    // its set stays shown and is not counted.
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelect(size)) return true;
                    List<Integer>dataToDelete=new ArrayList<>();

                        for (int index = 0; index < size; index++) {
                            int data_index = recyclerAdapter.getCurrentCheckedPosition().keyAt(index);
                            MediaStoreData _data = recyclerAdapter.getItem(data_index);
                            String rowId = String.valueOf(_data.rowId);
                            if (_data.mediatype == MEDIA_TYPE_VIDEO && favourite_Vid_set!=null ) {
                                if (favourite_Vid_set.contains(rowId)) {
                                    favourite_Vid_set.remove(rowId);
                                    dataToDelete.add(data_index);
                                }
                            }
                            else {
                                if (favourite_set != null && favourite_set.contains(rowId)) {
                                    favourite_set.remove(rowId);
                                    dataToDelete.add(data_index);
                                }
                            }

                        }
                        int DelphotoCount=0;
                        int DelvidCount=0;
                        int DelgifCount=0;
                    // Items are removed by object from data, data_raw and dataFilter. Each removed
                    // type lowers mediaCount in place: removing two photos and one video from
                    // {10,4,1} leaves {8,3,1} for setSubTitle.
                    for (int index = dataToDelete.size()-1; index >= 0; index--) {
                        int idx=dataToDelete.get(index);
                        MediaStoreData _data = recyclerAdapter.getItem(idx);
                        if(_data.mediatype==MEDIA_TYPE_PHOTO) DelphotoCount++;
                        else if(_data.mediatype==MEDIA_TYPE_VIDEO)DelvidCount++;
                        else if(_data.mediatype==MEDIA_TYPE_GIF) DelgifCount++;
                        recyclerAdapter.data.remove(_data);
                        recyclerAdapter.data_raw.remove(_data);
                        recyclerAdapter.dataFilter.remove(_data);
                    }
                    recyclerAdapter.changeAdapterView(current_sort_col, current_sort_order,current_media_filter, current_group_by,isGroupBy);
                    Toast.makeText(getActivity(), dataToDelete.size() + " item(s) have been removed from favourite list.", Toast.LENGTH_SHORT).show();

                    if(mediaCount!=null && mediaCount.length==3){
                        mediaCount[0]=mediaCount[0]-DelphotoCount;
                        mediaCount[1]=mediaCount[1]-DelvidCount;
                        mediaCount[2]=mediaCount[2]-DelgifCount;
                    }
                    setSubTitle();
                    actionMode.finish();
                } else if (id == R.id.action_copy) {
                    // Gathers the path, MIME type and date taken of each checked item before
                    // finishing action mode, because finishing clears the selection. MainActivity
                    // then receives code 8 with FILE_ACTION_COPY. Paths and MIME types travel as
                    // parallel arrays, and date taken is keyed by path.
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelect(size)) return true;
                    List<String> selPath = new ArrayList<String>();
                    List<String> selMimeType = new ArrayList<String>();
                    HashMap<String,Long> selDateTaken=new HashMap<String,Long>(size);
                    for (int index = 0; index < size; index++) {
                        MediaStoreData _data=recyclerAdapter.getItem(recyclerAdapter.getCurrentCheckedPosition().keyAt(index));
                        selPath.add(_data.path);
                        selMimeType.add(_data.mimeType);
                        selDateTaken.put(_data.path,_data.dateTaken);
                    }
                    actionMode.finish();
                    mTabbedContentListChangeListener.onTabbedContentListChangeListener(8,selPath.toArray(new String[selPath.size()]),selMimeType.toArray(new String[selMimeType.size()]),FragmentAlbumPick.FILE_ACTION_COPY,selDateTaken);
                } else if (id == R.id.action_move) {
                    // Same as copy, but passes FILE_ACTION_MOVE.
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelect(size)) return true;
                    List<String> selPath = new ArrayList<String>();
                    List<String> selMimeType = new ArrayList<String>();
                    HashMap<String,Long> selDateTaken=new HashMap<String,Long>(size);
                    for (int index = 0; index < size; index++) {
                        MediaStoreData _data=recyclerAdapter.getItem(recyclerAdapter.getCurrentCheckedPosition().keyAt(index));
                        selPath.add(_data.path);
                        selMimeType.add(_data.mimeType);
                        selDateTaken.put(_data.path,_data.dateTaken);
                    }
                    actionMode.finish();
                    mTabbedContentListChangeListener.onTabbedContentListChangeListener(8,selPath.toArray(new String[selPath.size()]),selMimeType.toArray(new String[selMimeType.size()]),FragmentAlbumPick.FILE_ACTION_MOVE,selDateTaken);
                } else if (id == R.id.action_setaswallpaper) {
                    // Loads the single checked item as a bitmap sized to the display's pixel size,
                    // then sets it as the wallpaper on a background task because
                    // WallpaperManager.setBitmap can block. The progress dialog stays up from the
                    // request until the result toast.
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelectOneOnly(size)) return true;
                    final WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getActivity().getApplicationContext());
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    MediaStoreData mData=recyclerAdapter.getItem(recyclerAdapter.getCurrentCheckedPosition().keyAt(0));
                    progress=MyProgressDialog.show(getFragmentManager());
                    GlideApp.with(getActivity().getApplicationContext())
                            .asBitmap()
                            .load(Uri.fromFile(new File(mData.path)))
                            .into(new SimpleTarget<Bitmap>(displayMetrics.widthPixels, displayMetrics.heightPixels) {

                                @Override
                                public void onStart() {
                                    super.onStart();
                                }

                                @Override
                                public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    new AsyncTask<Bitmap, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Bitmap... bitmaps) {
                                            try {
                                                // An IOException reports failure, which the toast
                                                // shows as "Unable to proceed.".
                                                myWallpaperManager.setBitmap(bitmaps[0]);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                return false;
                                            }
                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean done) {
                                            super.onPostExecute(done);
                                            if (progress != null) {
                                                progress.dismiss();
                                            }
                                            Toast.makeText(getActivity().getApplicationContext(), done ? "Done" : "Unable to proceed.", Toast.LENGTH_SHORT).show();
                                        }
                                    }.execute(resource);
                                }
                            });

                } else if (id == R.id.action_detail) {
                    // For several items a summary is shown: the count, the summed size, and the
                    // storage of the first checked item; section 4 also shows that item's folder.
                    // A single item opens the full detail dialog, flagged for section 14.
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelect(size)) return true;
                    if (size > 1) {
                        Long totalFileSize=0L;
                        String path="";
                        path=recyclerAdapter.getItem(recyclerAdapter.getCurrentCheckedPosition().keyAt(0)).path;
                        for (int index = size-1; index >= 0; index--) {
                            int key=recyclerAdapter.getCurrentCheckedPosition().keyAt(index);
                            MediaStoreData obj=recyclerAdapter.data.get(key);
                            totalFileSize+= obj.size;
                        }
                        ArrayList<MediaInfo> mediaInfo=new ArrayList<MediaInfo>();
                        mediaInfo.add(new MediaInfo(R.string.media_info_select,String.valueOf(size)));
                        mediaInfo.add(new MediaInfo(R.string.media_info_total_filesize,Utils.readableFileSize(totalFileSize)));
                        mediaInfo.add(new MediaInfo(R.string.media_info_storage,Utils.isSharedExternalStorage(path)?getResources().getString(R.string.title_storage_internal): getResources().getString(R.string.title_storage_SD)));
                        if(sectionNumber == 4) mediaInfo.add(new MediaInfo(R.string.media_info_fullPath,new File(path).getParent()));
                        MediaInfoDialog dg= MediaInfoDialog.newInstance(null,mediaInfo);
                        dg.show(getFragmentManager(),"media_info");
                    }else if (size == 1){
                        MediaStoreData mData=recyclerAdapter.getItem(recyclerAdapter.getCurrentCheckedPosition().keyAt(0));
                        MediaInfoDialog dg= MediaInfoDialog.newInstance(mData,null,sectionNumber == 14);
                        dg.show(getFragmentManager(),"media_info");
                    }

                } else if (id == R.id.action_edit) {
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelectOneOnly(size)) return true;
                    MediaStoreData obj=recyclerAdapter.getItem(recyclerAdapter.getCurrentCheckedPosition().keyAt(0));
                    if(obj!=null){
                        String title="";
                        Intent shareIntent = new Intent(Intent.ACTION_EDIT);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        switch (obj.mediatype){
                            case MEDIA_TYPE_PHOTO:
                                title="Edit image using";
                                shareIntent.setDataAndType(FileProvider.getUriForFile(getContext(),"com.obtelin.photogallery.provider",new File(obj.path)),"image/*");
                                break;
                            case MEDIA_TYPE_VIDEO:
                                title="Edit video using";
                                shareIntent.setDataAndType(FileProvider.getUriForFile(getContext(),"com.obtelin.photogallery.provider",new File(obj.path)),"video/*");
                                break;
                            case MEDIA_TYPE_GIF:
                                title="Edit GIF using";
                                shareIntent.setDataAndType(FileProvider.getUriForFile(getContext(),"com.obtelin.photogallery.provider",new File(obj.path)),"image/gif");
                                break;
                        }
                        startActivity(Intent.createChooser(shareIntent, title));
                    }

                } else if (id == R.id.action_share) {
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelect(size)) return true;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                    ArrayList<Uri> files = new ArrayList<Uri>();
                    for (int index = 0; index < size; index++) {
                        MediaStoreData _data=recyclerAdapter.getItem(recyclerAdapter.getCurrentCheckedPosition().keyAt(index));
                        Uri uri = FileProvider.getUriForFile(getContext(),"com.obtelin.photogallery.provider",new File(_data.path));
                        files.add(uri);
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    startActivity(Intent.createChooser(shareIntent, "Share image using"));

                } else if (id == R.id.action_rename) {
                    // rename shows the name dialog, and the CAB listener is bound so its answer
                    // reaches renameFile. The one-item check runs here and again inside rename.
                    int size = recyclerAdapter.getCurrentCheckedPosition().size();
                    if(alertSelectOneOnly(size)) return true;
                    rename();
                    bind_CAB_DialogListener();

                }
                return true;
            }

            // Leaves selection mode and clears the checks, redrawing only if anything was checked.
            // It runs whenever action mode ends, whether through finish() or by the user.
            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                isSelectAll = false;
                if(recyclerAdapter!=null) {
                    recyclerAdapter.setSelectable(false);
                    if(recyclerAdapter.getCurrentCheckedPosition().size()>0){
                        recyclerAdapter.clearSelection();
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                changeGroupByTitle();
            }
        };
    }

    /**
     * Replaces the adapter with a grid adapter over _list. If the old adapter was in selection
     * mode, the new one re-enters it. Otherwise, when checkPreviousSel is set, the selection saved
     * across recreation is applied once and then cleared. The Glide preloader fetches thumbnails
     * up to 20 items ahead at bitmapSize, and the old preloader is detached first so only one
     * listens to scrolling.
     */
    private void changeToGridAdapter(List<MediaStoreData> _list,boolean changeAdapterView, boolean checkPreviousSel){
        boolean prvSeletable;
        if(recyclerAdapter!=null)prvSeletable=recyclerAdapter.isSelectable();
        else prvSeletable=false;
        recyclerAdapter = new RecyclerAdapterMedia(getActivity(),
                _list, listener, mSelectionActionMode,bitmapSize,play_gif_thumb);

        recyclerAdapter.setOnItemSelectionListener(new RecyclerAdapterMediaBase.OnItemSelectionListener() {
            @Override
            public void OnItemSelection(ActionMode mode, int position) {
                recyclerAdapter.resetActionModeTitle();
            }
        });
        recview.setAdapter(recyclerAdapter);

        if(prvSeletable) {
            recyclerAdapter.setSelectable(prvSeletable);
            recyclerAdapter.startActionMode();
            recyclerAdapter.resetActionModeTitle();
        }
        else if(checkPreviousSel && mSelection!=null && recyclerAdapter!=null ) {
            recyclerAdapter.setSelectable(true);
            recyclerAdapter.setCurrentCheckedPosition(mSelection);
            mSelection=null;
            recyclerAdapter.startActionMode();
            recyclerAdapter.resetActionModeTitle();
        }
        // changeAdapterView applies the current sort, filter and grouping. Callers that pass false
        // follow up with updateLayoutManager or updateColCount, which apply it anyway.
        if(changeAdapterView)recyclerAdapter.changeAdapterView(current_sort_col, current_sort_order,current_media_filter, current_group_by,isGroupBy);
        /**
         Put in regular recyclerview
         */
        FixedPreloadSizeProvider<MediaStoreData> preloadSizeProvider =
                new FixedPreloadSizeProvider<MediaStoreData>(this.bitmapSize,this.bitmapSize);
        // The adapter is cast to its concrete type so it can serve as the preloader's model
        // provider.
        RecyclerViewPreloader<MediaStoreData> preloader =
                new RecyclerViewPreloader<MediaStoreData>(Glide.with(getActivity()),
                        (RecyclerAdapterMedia) recyclerAdapter, preloadSizeProvider, 20);
        if(this.preloader!=null) recview.removeOnScrollListener(this.preloader);
        this.preloader=preloader;
        recview.addOnScrollListener(preloader);
    }

    /**
     * List counterpart of changeToGridAdapter, built on RecyclerAdapterMediaList, with the same
     * selection handling and preloading.
     */
    private void changeToListAdapter(List<MediaStoreData> _list,boolean changeAdapterView, boolean checkPreviousSel){
        boolean prvSeletable;
        if(recyclerAdapter!=null)prvSeletable=recyclerAdapter.isSelectable();
        else prvSeletable=false;

        recyclerAdapter = new RecyclerAdapterMediaList(getActivity(),
                _list, listener, mSelectionActionMode,bitmapSize,play_gif_thumb);
        recyclerAdapter.setOnItemSelectionListener(new RecyclerAdapterMediaBase.OnItemSelectionListener() {
            @Override
            public void OnItemSelection(ActionMode mode, int position) {
                recyclerAdapter.resetActionModeTitle();
            }
        });
        recview.setAdapter(recyclerAdapter);
        if(prvSeletable) {
            recyclerAdapter.setSelectable(prvSeletable);
            recyclerAdapter.startActionMode();
            recyclerAdapter.resetActionModeTitle();
        }
        else if(checkPreviousSel && mSelection!=null && recyclerAdapter!=null ) {
            recyclerAdapter.setSelectable(true);
            recyclerAdapter.setCurrentCheckedPosition(mSelection);
            mSelection=null;
            recyclerAdapter.startActionMode();
            recyclerAdapter.resetActionModeTitle();
        }

        if(changeAdapterView)recyclerAdapter.changeAdapterView(current_sort_col, current_sort_order,current_media_filter, current_group_by,isGroupBy);
        /**
         Put in regular recyclerview
         */
        FixedPreloadSizeProvider<MediaStoreData> preloadSizeProvider =
                new FixedPreloadSizeProvider<MediaStoreData>(this.bitmapSize,this.bitmapSize);
        RecyclerViewPreloader<MediaStoreData> preloader =
                new RecyclerViewPreloader<MediaStoreData>(Glide.with(getActivity()),
                        (RecyclerAdapterMediaList) recyclerAdapter, preloadSizeProvider, 20);
        if(this.preloader!=null) recview.removeOnScrollListener(this.preloader);
        this.preloader=preloader;
        recview.addOnScrollListener(preloader);
    }

    /**
     * Maps the grid size to a column width factor. Passing -1 keeps the current size; any other
     * value is stored first. SMALL gives 0.7, so columns are 70% of the base width and more of
     * them fit. An unknown size gives 1.
     */
    private float getGridThumbSize(int size){
        if(size!=-1) current_grid_size=size;
        float colPercent=1;
        switch (current_grid_size){
            case GRID_THUMB_SIZE_SMALL:
                colPercent=0.7f;
                break;
            case GRID_THUMB_SIZE_MEDIUM:
                colPercent=0.8f;
                break;
            case GRID_THUMB_SIZE_LARGE:
                colPercent=1f;
                break;
        }
        return colPercent;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the view settings and favourites each time the fragment pauses, so they survive even
     * if it is destroyed. apply() writes asynchronously. Any exception is swallowed, including the
     * one a null filter list raises before onCreateView.
     */
    @Override
    public void onPause() {
        super.onPause();
        try{
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("PREF_ALBUM_FILTER_PHOTO", current_media_filter.contains(MEDIA_TYPE_PHOTO));
            editor.putBoolean("PREF_ALBUM_FILTER_VID", current_media_filter.contains(MEDIA_TYPE_VIDEO));
            editor.putBoolean("PREF_ALBUM_FILTER_GIF", current_media_filter.contains(MEDIA_TYPE_GIF));
            editor.putInt("PREF_MEDIA_SORT", current_sort_col);
            editor.putInt("PREF_MEDIA_SORT_ORDER", current_sort_order);
            editor.putInt("PREF_MEDIA_GRID_SIZE", current_grid_size);
            editor.putInt("PREF_MEDIA_GROUP_BY", current_group_by);
            editor.putInt("PREF_MEDIA_VIEW", current_view);
                    if(favourite_set!=null) {
                        // The fragment's own sets, copied when read, are written as new copies.
                        Set<String> favSet=new HashSet<String>(favourite_set);
                        editor.putStringSet("PREF_FAVOURITES", favSet);
                    }
                    if(favourite_Vid_set!=null){
                        Set<String> favVidSet=new HashSet<String>(favourite_Vid_set);
                        editor.putStringSet("PREF_FAVOURITES_VID", favVidSet);
                    }
            editor.apply();
        }catch (Exception ex){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Callbacks that the dialogs deliver through the dialogOnClicklistener field, keyed by a
     * dialog id that matches the menu action. The overloads carry a list of choices, a list with a
     * storage byte, a text answer with an SD flag, or picked positions.
     */
    interface DialogOnClickListener {
        void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem);
        void onClick(int dialogId,DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage);
        void onClick(int dialogId,DialogInterface dialog, int which, String  selectedItem,boolean isSD);
        void onItemSelect(int dialogId,Integer... pos);
    }

    /**
     * Installs the listener for the filter, sort, grid size and SD permission dialogs. The
     * list-with-storage and text overloads do nothing here.
     */
    private void bindDialogListener() {
        dialogOnClicklistener= new DialogOnClickListener() {
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem, boolean isSD) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
                switch (dialogId){
                    case R.id.action_filter:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog's list becomes the filter as is, so the subtitle and
                                // onPause see exactly the chosen types.
                                current_media_filter=selectedItem;
                                recyclerAdapter.changeAdapterView(current_sort_col, current_sort_order,current_media_filter, current_group_by,isGroupBy);
                                changeGroupByTitle();
                                setSubTitle();
                                break;
                        }
                        break;
                    // The SD permission dialog's positive answer opens the tree picker, whose
                    // result arrives in onActivityResult.
                    case R.id.sd_permission_info:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                openDocumentTreeStorage();
                                break;
                        }
                        break;
                }
            }

            // A sort answer arrives as two positions, column then order; any other length keeps
            // the old sort but still rebuilds. A grid size answer sets current_grid_size and
            // rebuilds the columns.
            @Override
            public void onItemSelect(int dialogId, Integer... pos) {
                switch (dialogId) {
                    case R.id.action_sort_media:
                        if (pos != null && pos.length == 2) {
                            current_sort_col = pos[0];
                            current_sort_order = pos[1];
                        }
                        recyclerAdapter.changeAdapterView(current_sort_col, current_sort_order, current_media_filter, current_group_by, isGroupBy);
                        changeGroupByTitle();
                        break;
                    case R.id.action_grid_size:
                        if (pos != null && pos.length > 0) current_grid_size = pos[0];
                        updateLayoutManager(getGridThumbSize(-1));
                        break;
                }
            }
        };
    }

    /**
     * Installs the listener for the dialogs opened from action mode, delete confirmation and
     * rename. It replaces the general listener, so only one set of answers is handled at a time.
     */
    private void bind_CAB_DialogListener() {
        dialogOnClicklistener= new DialogOnClickListener() {
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
                switch (dialogId){
                    // A confirmed delete runs deleteObject on the current selection.
                    case R.id.action_delete:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteObject();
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
                            // The checked item is looked up again when the answer arrives, so the
                            // selection must still be intact. An empty or blank name only shows a
                            // toast.
                            MediaStoreData obj = recyclerAdapter.data.get(recyclerAdapter.getCurrentCheckedPosition().keyAt(0));
                            if (selectedItem != null && !selectedItem.trim().equals("") && obj != null) {
                                String sExt = "";
                                int ext = obj.name.lastIndexOf('.');
                                if (ext > 0) sExt = obj.name.substring(ext);

                                // Characters other than letters, digits, underscore, hyphen, dot
                                // and whitespace become hyphens, so "my/pic*1" turns into
                                // "my-pic-1". The original extension is then appended, so renaming
                                // "a.jpg" to "b" yields "b.jpg".
                                final String s = selectedItem.replaceAll("[^a-zA-Z0-9_\\-\\.\\s]", "-");
                                new AsyncTask<String, Void, Integer>() {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progress=MyProgressDialog.show(getFragmentManager());
                                    }

                                    @Override
                                    protected Integer doInBackground(String... params) {
                                        // Returns 0 unless exactly two parameters (path and new
                                        // name) arrive; otherwise it returns renameFile's 1, -1 or
                                        // 0.
                                        return params == null ? 0 : (params != null && params.length != 2) ? 0 : renameFile(params[0], params[1]);
                                    }

                                    @Override
                                    protected void onPostExecute(Integer result) {
                                        super.onPostExecute(result);
                                        // Any result other than 1 or -1 is reported as a failure.
                                        // The checks are cleared before action mode ends.
                                        if(progress!=null) progress.dismiss();
                                        if(result==1) Toast.makeText(getActivity()," File have been renamed",Toast.LENGTH_SHORT).show();
                                        else if (result==-1) Toast.makeText(getActivity()," File name already exist",Toast.LENGTH_SHORT).show();
                                        else Toast.makeText(getActivity()," Failed to rename",Toast.LENGTH_SHORT).show();
                                        recyclerAdapter.clearSelection();
                                        if(recyclerAdapter!=null && recyclerAdapter.actionMode!=null) {
                                            recyclerAdapter.actionMode.finish();
                                        }
                                    }
                                }.execute(obj.path, s + sExt);

                            } else
                                Toast.makeText(getActivity(), "Type file name", Toast.LENGTH_SHORT).show();
                            break;


                    }



                    break;
                }

            }

            @Override
            public void onItemSelect(int dialogId, Integer... pos) {

            }
        };

    }

    /**
     * Handles the toolbar actions and returns whether the id was consumed. Dialog actions bind the
     * general listener before showing, so their answers route to bindDialogListener. View switches
     * rebuild the adapter from data_raw, the unfiltered list, and update MainActivity so its menu
     * matches.
     */
    private boolean onOptionsItemSelectAction(int id){
        current_action_id=id;
        if (id == R.id.action_filter) {
            MediaFilterDialog dg = MediaFilterDialog.newInstance(current_media_filter);
            bindDialogListener();
            dg.show(getChildFragmentManager(), "media_filter");
            return true;
        } else if (id == R.id.action_sort_media) {
            MediaSortDialog2 dg=MediaSortDialog2.newInstance(current_sort_col,current_sort_order,"Sort By");
            bindDialogListener();
            dg.show(getChildFragmentManager(), "media_sort");
            return true;
        }else if (id == R.id.action_grid_size) {
            GridSizeDialog dg = GridSizeDialog.newInstance(current_grid_size);
            bindDialogListener();
            dg.show(getChildFragmentManager(), "grid_size");
            return true;
        } else if (id == R.id.action_grid_view) {
            if (current_view != VIEW_GRID) {
                current_view = VIEW_GRID;
                ((MainActivity)getActivity()).mCurrent_view=current_view;
                ((MainActivity)getActivity()).supportInvalidateOptionsMenu();
                // No selection is restored here. updateLayoutManager recomputes the grid columns
                // and reapplies sort, filter and grouping.
                changeToGridAdapter(recyclerAdapter.data_raw,false,false);
                updateLayoutManager(getGridThumbSize(-1));
            }
            return true;
        }else if (id == R.id.action_list_view) {
            if (current_view != VIEW_LIST) {
                current_view = VIEW_LIST;
                ((MainActivity)getActivity()).mCurrent_view=current_view;
                ((MainActivity)getActivity()).supportInvalidateOptionsMenu();
                changeToListAdapter(recyclerAdapter.data_raw,false,false);
                // List view always uses one column.
                updateColCount(1);
            }
            return true;
        } else if (id == R.id.action_selection) {
            // Enters selection mode with nothing checked. Each later selection change resets the
            // action mode title through the listener set on the adapter.
            recyclerAdapter.setSelectable(true);
            recyclerAdapter.startActionMode();
            recyclerAdapter.resetActionModeTitle();
            return true;
        }
        else if(id == R.id.action_empty_fav){
            if(recyclerAdapter.data.size()<=0){
                Toast.makeText(getActivity(), "No favourite media found.", Toast.LENGTH_SHORT).show();
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Remove all favourite items?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A confirmed emptying clears both favourite sets, which onPause then
                        // saves empty, and all three adapter lists, so the subtitle switches to
                        // the no-favourites text.
                        if( favourite_set!=null) favourite_set.clear();
                        if(favourite_Vid_set!=null) favourite_Vid_set.clear();
                        recyclerAdapter.data.clear();
                        recyclerAdapter.data_raw.clear();
                        recyclerAdapter.dataFilter.clear();
                        recyclerAdapter.changeAdapterView(current_sort_col, current_sort_order,current_media_filter, current_group_by,isGroupBy);
                        recyclerAdapter.notifyDataSetChanged();
                        setSubTitle();
                        Toast.makeText(getActivity(), "Favourite list is empty now.", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to the superclass for ids this fragment does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean rtn=onOptionsItemSelectAction(id);
        if(!rtn) rtn= super.onOptionsItemSelected(item);
        return rtn;
    }

    /**
     * Defaults to bucket 0 and an empty parent path when no bundle is given.
     */
    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int loaderId, Bundle bundle) {
        long  bucketId=0;
        String parentPath="";
        if (null != bundle) {
            bucketId = bundle.getLong(ARG_BUCKETID);
            parentPath=bundle.getString(ARG_PARENT_PATH);
        }
        return new MediaStoreDataLoader(getActivity(),bucketId,parentPath);
    }

    /**
     * Dismisses the progress dialog and builds the adapter and group label. It then reads the
     * counts from MediaStoreDataLoader's static mediaCount field and sets the action bar title
     * from the arguments.
     */
    @Override
    public void onLoadFinished(Loader<List<MediaStoreData>> loader, List<MediaStoreData> mediaStoreData) {
        try{
            if(progress!=null) progress.dismiss();
        }catch (Exception ex){}
        bindGridView(mediaStoreData);

        mediaCount = MediaStoreDataLoader.mediaCount;
        setSubTitle();

        MainActivity act=(MainActivity)getActivity();
        if(act!=null) {
            ActionBar actionBar = act.getSupportActionBar();
            act.mTitle=mTitle;
            actionBar.setTitle(act.mTitle);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreData>> loader) {

    }

    /**
     * Handles the answer from the document tree picker. If SDCardUtils finds the chosen tree is
     * not an SD card root, the permission dialog is shown again; otherwise the user is told to
     * retry the action. A cancelled picker does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FragmentAlbumPick.OPEN_DOCUMENT_TREE) {
                if(!SDCardUtils.hasPickedSDRoot(data.getData(),getContext()))
                    showSDCardPermissionDialog();
                else {
                    Toast.makeText(getActivity(), "Access granted, please proceed.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Rename and delete ask from their background tasks, so the dialog is shown on the UI thread.
    private void showSDCardPermissionDialog(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The action id is set so recreation rebinds the general listener, whose positive
                // answer opens the tree picker.
                current_action_id=R.id.sd_permission_info;
                SDCardPermissionDialog confirm = SDCardPermissionDialog.newInstance();
                bindDialogListener();
                confirm.show(getChildFragmentManager(), "pick");
            }
        });
    }

    /**
     * Asks the user to pick a document tree. The picker exists only from Lollipop on, so older
     * versions do nothing.
     */
    private void openDocumentTreeStorage(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, FragmentAlbumPick.OPEN_DOCUMENT_TREE);
            }
    }

    /**
     * The action id is always saved. Checked positions are saved only while in selection mode,
     * wrapped so a SparseBooleanArray can be stored as a Parcelable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ACTION_ID, current_action_id);
        if(recyclerAdapter!=null && recyclerAdapter.isSelectable())
            outState.putParcelable(STATE_CAB_SELECTION,new SparseBooleanArrayParcelable(recyclerAdapter.getCurrentCheckedPosition()));
    }

    /**
     * Gives every cell the same offset on all four sides, so neighbouring cells sit two offsets
     * apart and the grid's outer edge sits one offset in.
     */
    class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Resolves a dimension resource to whole pixels before use.
         */
        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
           super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset,mItemOffset,mItemOffset,mItemOffset);
        }
    }

}
