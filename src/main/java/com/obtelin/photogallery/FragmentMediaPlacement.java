/*
 * Shows a list of media items full screen in a swipeable pager and runs the detail menu's actions
 * on the item being shown. The list arrives in the fragment arguments, and each page change picks
 * the menu from the item's type and the two favourite sets, which are loaded from preferences in
 * onCreateView and written back in onPause. Menu actions either act at once or open a dialog, and
 * current_action_id together with the listener built in bind_CAB_DialogListener routes the
 * dialog's answer to delete, rename, slideshow or the SD card permission flow. Files on the
 * removable card are written through a document tree, and a rotation that stalls for lack of
 * access is stored and replayed in onActivityResult once a card root is picked. Copy and move
 * leave their pending state in static fields, and onResume reconciles that state against the files
 * on disk when the fragment is shown again.
 */
package com.obtelin.photogallery;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Instance fields belong to one pager. The static fields are shared by every instance and outlive
 * this one, so a copy or move started by one instance can be reconciled after the fragment is
 * rebuilt.
 */
public class FragmentMediaPlacement extends Fragment {

    /**
     * Set from the activity in onActivityCreated. Copy and move give it the current file's path,
     * MIME type and date taken; nothing is copied here.
     */
    private TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;
    private static final String ARG_TITLE = "title";
    /**
     * Key for the album's bucket id. query and queryVideo filter on it unless it is -1, and it
     * marks the hidden album when it equals FragmentMedia.BUCKET_HIDDEN_ALBUM.
     */
    private static final String ARG_BUCKEDID = "ARG_BUCKEDID";
    private static final String ARG_MEDIA_DATA = "media_data";
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Key for the index of the page to open first. onViewCreated treats -1, or a missing value, as
     * no starting page.
     */
    private static final String EXTRA_IMAGE = "extra_image";
    // Keys to identify the state information stored between Activity rotations
    private static final String STATE_ACTION_ID = "STATE_ACTION_ID";
    private static final String STATE_MOVED_POS ="STATE_MOVED_POS";
    /**
     * Menu id of the action in progress, or -1 for none. It decides what selectMenuItem does, and
     * it is saved across rotation so a dialog still on screen gets its listener back.
     */
    private int current_action_id = -1;
    /**
     * Rotation action to replay after the user grants SD card access, or -1 when nothing is
     * waiting.
     */
    private int post_SDPermission_action_id = -1;
    /**
     * Index of the item handed to copy or move, or -1 when no such action is pending. Being
     * static, it is shared by all instances and survives the fragment being rebuilt; onResume
     * resets it after reconciling.
     */
    static int moved_pos = -1;
    static String moved_mime = null;
    /**
     * Path of a file to append to the list on the next onResume, used together with moved_mime.
     * This fragment only reads it and resets it to null.
     */
    static String pathToAdd = null;
    /**
     * Set true whenever a favourite is added or actually removed. This class never sets it back to
     * false.
     */
    static boolean favChanged = false;
    private long buckedId;
    private MyProgressDialog progress;
    // The ImagePagerAdapter used to show the full-screen images
    private ImagePagerAdapter mAdapter;
    // The ViewPager used to show the full-screen images
    private ViewPager mPager;
    static FragmentMediaDetail.PagerImageViewListener mPagerImageViewListener;
    private Handler handler = new Handler();
    private Runnable runnable;
    FragmentMedia.DialogOnClickListener dialogOnClicklistener;
    /**
     * Slide speed in hundredths: the largest fake drag step per frame is slideTranDuration times
     * this value divided by 100.
     */
    private int slideTranSpeed = 2;
    /**
     * Length of each slide animation in milliseconds. Unlike the speed and the delay, it is
     * neither read from nor written to preferences.
     */
    private int slideTranDuration = 3000;
    /**
     * Delay in milliseconds before each slide animation, both at the start of the show and between
     * pages.
     */
    private int slideDuration = 2000;
    private boolean isSlideShow = false;
    /**
     * Index of the page the slideshow has reached; stopSlideShow returns the pager to it.
     */
    private int current_position;
    private ObjectAnimator objectAnimator;
    private String mTitle = "";
    /**
     * Set by onResume when the moved item's file is gone, so the adapter is refreshed once after
     * the reconciliation.
     */
    private boolean dataSetChange = false;
    /**
     * Row ids, as strings, of favourite photos and GIFs; favourite_Vid_set holds the ids of
     * videos. Both are this fragment's own copies of the stored sets.
     */
    private Set<String> favourite_set = null;
    private Set<String> favourite_Vid_set = null;
    /**
     * Packs the list, the start index, the title and the bucket into the arguments, so the
     * framework can recreate the fragment with the same data after a configuration change.
     */
    public static FragmentMediaPlacement newInstance(int sectionNumber,
                                                     ArrayList<MediaStoreData> data,
                                                     int pos, String title, long buckedId) {
        FragmentMediaPlacement fragment = new FragmentMediaPlacement();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_BUCKEDID,buckedId);
        args.putInt(EXTRA_IMAGE, pos);
        args.putParcelableArrayList(ARG_MEDIA_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Sets the title to the album name followed by the item count and then the one-based page
     * number, so 12 items on the third page give "Trips(12/3)". With no adapter, list or pager,
     * only the name is shown.
     */
    private void setActionBarTitle()
    {
        MainActivity act = (MainActivity) getActivity();
        if(act != null)
        {
            ActionBar actionBar = act.getSupportActionBar();
            if(mAdapter != null && mAdapter.data != null && mPager != null) {
                int total = mAdapter.data.size();
                act.mTitle = mTitle + "(" + total + "/" + (mPager.getCurrentItem() + 1) + ")";
            }
            else
            {
                act.mTitle = mTitle;
            }
            actionBar.setTitle(act.mTitle);
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Puts the window in full screen and has the activity rebuild its menu for the detail view. On
     * recreation it restores the saved action id and, if an action was under way, rebinds the
     * dialog listener, since the old listener belonged to the destroyed instance. onCreateView has
     * already run by this point, so mPager is set whenever the view was created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared before full screen
        // is requested.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setHasOptionsMenu(true);
        MainActivity activity = (MainActivity) getActivity();
        // Records the detail view's selection type on the activity before asking it to rebuild its
        // options menu.
        activity.mCurrentSelectionType = 5;
        activity.supportInvalidateOptionsMenu();
        // The listener lets copy and move reach the activity's content switcher.
        mTabbedContentListChangeListener = activity.mContentChangeListener;
        // Restore the current action id and rebind the dialog listener
        if(savedInstanceState != null && mPager != null)
        {
            current_action_id = savedInstanceState.getInt(STATE_ACTION_ID);
            if(current_action_id != -1)
            {
                bind_CAB_DialogListener();
            }
        }
    }
    private void alertSlideShowEnded()
    {
        Toast.makeText(getActivity(),"Slide show ended",Toast.LENGTH_SHORT).show();
    }
    /**
     * Ends the show on a touch or at the last page. The flag is cleared first, so a queued step
     * that still runs builds no new animation. The animator and the queued step are then dropped,
     * and the pager returns to the page the show reached with the action bar visible again.
     */
    private void stopSlideShow()
    {
        isSlideShow = false;
        alertSlideShowEnded();
        if (objectAnimator != null)
        {
            objectAnimator.cancel();
        }
        if(handler != null && runnable != null)
        {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        if(mPager != null)
        {
            mPager.setCurrentItem(current_position,true);
            mPager.setKeepScreenOn(false);
            getActionBar().show();
        }
    }
    /**
     * Reads the slide settings and both favourite sets before any page is shown, so the menu
     * choice in onViewCreated can use them. Missing preferences keep the field defaults and empty
     * sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        slideTranSpeed = sp.getInt("PREF_SLIDE_TRAN_SPEED", slideTranSpeed);
        slideDuration = sp.getInt("PREF_SLIDE_DURATION", slideDuration);
        // Copies: a set returned by SharedPreferences must not be changed in place, or the
        // changed set equals the stored one and is never written.
        favourite_set = new HashSet<String>(sp.getStringSet("PREF_FAVOURITES", new HashSet<String>()));
        favourite_Vid_set = new HashSet<String>(sp.getStringSet("PREF_FAVOURITES_VID", new HashSet<String>()));
        // The pager is only looked up here; onViewCreated sets it up once the arguments are read.
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        return rootView;
    }
    /**
     * Builds the adapter from the list in the arguments, opens the requested page and picks its
     * menu, then installs the touch listener, the page change listener and the page transformer.
     * Without arguments none of this happens and the pager stays empty.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set up ViewPager and backing adapter
        final Bundle args = getArguments();
        if (args != null) {
            final ArrayList<MediaStoreData> tmp = args.getParcelableArrayList(ARG_MEDIA_DATA);
            mTitle = args.getString(ARG_TITLE);
            buckedId = args.getLong(ARG_BUCKEDID);
            // Restore the position of the item being copied or moved
            if(savedInstanceState != null)
            {
                // The static field is overwritten with the saved copy, so a copy or move started
                // before recreation is still reconciled in onResume.
                moved_pos = savedInstanceState.getInt(STATE_MOVED_POS);
            }
            mAdapter = new ImagePagerAdapter(getChildFragmentManager(), tmp);
            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources()
                    .getDimension(R.dimen.horizontal_page_margin));
            // Keeps up to three pages on each side of the current one alive, instead of destroying
            // them and building them again on each swipe.
            mPager.setOffscreenPageLimit(3);
            final int extraCurrentItem = args.getInt(EXTRA_IMAGE, -1);
            // The start page is applied only when no copy or move is pending. Otherwise the pager
            // is not moved here and no menu is chosen.
            if (extraCurrentItem != -1 && moved_pos == -1) {
                mPager.setCurrentItem(extraCurrentItem);
                MediaStoreData obj = mAdapter.data.get(extraCurrentItem);
                if(obj != null)
                {
                    MainActivity activity = (MainActivity) getActivity();
                    String rowid = String.valueOf(obj.rowId);
                    // The checks run in order. The hidden album always gets its own menu; an item
                    // in either favourite set gets a remove-favourite menu; anything else gets the
                    // plain menu. Photos use the photo menus and every other type uses the gif
                    // menus.
                    if(buckedId == FragmentMedia.BUCKET_HIDDEN_ALBUM)
                    {
                        activity.mCurrentDetailMenu = R.menu.media_details_hidden_menu;
                    }
                    // As in onPageSelected, video (2) and GIF (3) get the gif menus.
                    else if(favourite_set != null && favourite_set.contains(rowid))
                    {
                        activity.mCurrentDetailMenu = obj.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO ? R.menu.media_details_rmfav_menu : R.menu.media_details_gif_rmfav_menu;
                    }
                    else if(favourite_Vid_set != null && favourite_Vid_set.contains(rowid))
                    {
                        activity.mCurrentDetailMenu = obj.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO ? R.menu.media_details_rmfav_menu : R.menu.media_details_gif_rmfav_menu;
                    }
                    else
                    {
                        activity.mCurrentDetailMenu = obj.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO ? R.menu.media_details_menu : R.menu.media_details_gif_menu;
                    }
                    activity.supportInvalidateOptionsMenu();
                }
            }
            setActionBarTitle();
            // A touch on any page during a slideshow stops it, and the listener returns false in
            // every case. It is a static field, so each new instance replaces it.
            mPagerImageViewListener = new FragmentMediaDetail.PagerImageViewListener() {
                @Override
                public boolean onTouch() {
                    if(isSlideShow)
                    {
                        stopSlideShow();
                    }
                    return false;
                }
            };
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
                @Override
                public void onPageSelected(int arg0) {
                    // In the hidden album none of this runs, so the menu chosen for the first page
                    // stays on every page and the title is not refreshed on swipes.
                    if(buckedId != FragmentMedia.BUCKET_HIDDEN_ALBUM)
                    {
                        MediaStoreData obj = mAdapter.data.get(arg0);
                        if(obj != null)
                        {
                            MainActivity activity = (MainActivity) getActivity();
                            String rowid = String.valueOf(obj.rowId);
                            boolean isFav = false;
                            if(favourite_set != null && favourite_set.contains(rowid))
                            {
                                isFav = true;
                            }
                            else if(favourite_Vid_set != null && favourite_Vid_set.contains(rowid))
                            {
                                isFav = true;
                            }
                            if(obj.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO)
                            {
                                if(isFav)
                                {
                                   activity.mCurrentDetailMenu = R.menu.media_details_rmfav_menu;
                                }
                                else
                                {
                                    activity.mCurrentDetailMenu = R.menu.media_details_menu;
                                }
                            }
                            else {
                                if(isFav)
                                {
                                    activity.mCurrentDetailMenu = R.menu.media_details_gif_rmfav_menu;
                                }
                                else
                                {
                                    activity.mCurrentDetailMenu = R.menu.media_details_gif_menu;
                                }
                            }
                            activity.supportInvalidateOptionsMenu();
                            setActionBarTitle();
                        }
                    }
                }
            });
            mPager.setPageTransformer(true, new ViewPager.PageTransformer() {
                private static final float MIN_SCALE = 0.85f;
                private static final float MIN_ALPHA = 0.5f;
                public void transformPage(View view, float position) {
                    int pageWidth = view.getWidth();
                    int pageHeight = view.getHeight();
                    if (position < -1)
                    { // [-Infinity,-1)
                        // This page is way off-screen to the left.
                        view.setAlpha(0);
                    }
                    else if (position <= 1)
                    { // [-1,1]
                        // Modify the default slide transition to shrink the page as well
                        float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                        // At position 0.1 the scale is max(0.85, 0.9) = 0.9, so each margin is 5%
                        // of the page's size and alpha is 0.5 + (0.9 - 0.85) / 0.15 * 0.5, about
                        // 0.67. At 0.15 or farther from the centre the scale stays at MIN_SCALE
                        // and alpha at MIN_ALPHA.
                        float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                        float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                        // A page left of centre is pushed right, and a page right of centre is
                        // pushed left, by the horizontal margin less half the vertical one. This
                        // pulls the shrunken neighbours toward the middle.
                        if (position < 0)
                        {
                            view.setTranslationX(horzMargin - vertMargin / 2);
                        }
                        else
                        {
                            view.setTranslationX(-horzMargin + vertMargin / 2);
                        }
                        // Scale the page down (between MIN_SCALE and 1)
                        view.setScaleX(scaleFactor);
                        view.setScaleY(scaleFactor);
                        // Fade the page relative to its size.
                        view.setAlpha(MIN_ALPHA +
                                (scaleFactor - MIN_SCALE) /
                                        (1 - MIN_SCALE) * (1 - MIN_ALPHA));
                    }
                    else
                    { // (1,+Infinity]
                        // This page is way off-screen to the right.
                        view.setAlpha(0);
                    }
                }
            });
        }
    }
    /**
     * Restarts a slideshow that onPause interrupted: the step removed in onPause is posted again
     * with the full delay, and a paused animation continues. Then, if a copy or move was started,
     * the item is checked against the disk. It is dropped when its file no longer exists, and a
     * new item is appended when pathToAdd names another existing file with a known MIME type.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(runnable != null)
        {
            handler.postDelayed(runnable, slideDuration);
        }
        if (objectAnimator != null)
        {
            objectAnimator.resume();
        }
        // Needs the adapter, which exists only after onViewCreated has run with arguments.
        if(moved_pos != -1 && mAdapter != null)
        {
            dataSetChange = false;
            // The index is the one recorded when the action started, so it assumes the list has
            // not changed since then.
            MediaStoreData moved_data = mAdapter.data.get(moved_pos);
            if(moved_data != null)
            {
                File file = new File(moved_data.path);
                if(!file.exists()) // file is gone, drop it from the list
                {
                    mAdapter.data.remove(moved_data);
                    dataSetChange = true;
                }
            }
            // The new file is added only if its path differs from the source path (ignoring case),
            // it still exists on disk and a MIME type is known. A MIME type starting with "image"
            // is looked up as an image, and anything else as a video.
            if(pathToAdd != null && !moved_data.path.equalsIgnoreCase(pathToAdd) && (new File(pathToAdd)).exists() && moved_mime != null)
            {
                if(moved_mime.toLowerCase().startsWith("image"))
                {
                    final String[] IMAGE_PROJECTION = {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.DATE_MODIFIED,
                            MediaStore.Images.Media.ORIENTATION,
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.SIZE
                    };
                    MediaStoreData newData = query(moved_mime, pathToAdd, IMAGE_PROJECTION, MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATE_TAKEN,MediaStore.Images.Media.DATE_MODIFIED,
                            MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.SIZE);
                    // A null result means the media store has no row for that path in this bucket,
                    // so nothing is added.
                    if(newData != null)
                    {
                        mAdapter.data.add(newData);
                        mAdapter.notifyDataSetChanged();
                        setActionBarTitle();
                    }
                }
                else // Video
                {
                    final String[] VIDEO_PROJECTION = {
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.DATE_TAKEN,
                            MediaStore.Video.Media.DATE_MODIFIED,
                            MediaStore.Video.Media.DISPLAY_NAME,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.DURATION
                    };
                    MediaStoreData newData = queryVideo(moved_mime, pathToAdd, VIDEO_PROJECTION, MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.DATE_TAKEN,MediaStore.Video.Media.DATE_MODIFIED,
                            MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.DURATION);
                    if(newData != null)
                    {
                        mAdapter.data.add(newData);
                        mAdapter.notifyDataSetChanged();
                        setActionBarTitle();
                    }
                }
            }
            // The pending state is cleared whether or not anything changed, so the next resume
            // does not reconcile a second time.
            moved_pos = -1;
            pathToAdd = null;
            moved_mime = null;
            // This refresh covers the removal; an addition already refreshed the adapter above.
            if(dataSetChange)
            {
                mAdapter.notifyDataSetChanged();
                setActionBarTitle();
            }
        }
    }
    /**
     * Looks up one image by its file path, and also by the album's bucket unless buckedId is -1,
     * and builds a MediaStoreData from the row. With several matching rows the last one wins; with
     * no row, or a null cursor, it returns null. The media type comes from the MIME type argument,
     * not from the row.
     */
    private MediaStoreData query(String mimeType, String path, String[] projection, String idCol, String dateTakenCol
            , String dateModifiedCol, String orientationCol, String displayNameColumn, String sizeColumn) {
        MediaStoreData data = null;
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] filter = new String[]{path};
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A bucket id of -1 means no bucket filter, so the query matches the path alone.
        if(buckedId != -1) {
            selection = MediaStore.Images.Media.BUCKET_ID + "=? AND " + MediaStore.Images.Media.DATA + "=?";
            filter = new String[]{String.valueOf(buckedId),path};
        }
        // The selection arguments fill the question marks in order, so the bucket id comes before
        // the path in the filter.
        Cursor cursor = getContext().getContentResolver().query(uri, projection, selection, filter, null);
        if (cursor != null) {
            try {
                final int idColNum = cursor.getColumnIndexOrThrow(idCol);
                final int dateTakenColNum = cursor.getColumnIndexOrThrow(dateTakenCol);
                final int dateModifiedColNum = cursor.getColumnIndexOrThrow(dateModifiedCol);
                // The orientation column is the only one looked up without a throwing lookup.
                final int orientationColNum = cursor.getColumnIndex(orientationCol);
                final int displayNameColumnNum = cursor.getColumnIndexOrThrow(displayNameColumn);
                final int sizeColumnNum = cursor.getColumnIndexOrThrow(sizeColumn);
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(idColNum);
                    final long dateTaken = cursor.getLong(dateTakenColNum);
                    // The store keeps the modification time in seconds while date taken is already
                    // in milliseconds, so only this value is scaled: 1500000000 becomes
                    // 1500000000000.
                    final long dateModified = cursor.getLong(dateModifiedColNum) * 1000;
                    final int orientation = cursor.getInt(orientationColNum);
                    final String displayName = cursor.getString(displayNameColumnNum);
                    final long size = cursor.getLong(sizeColumnNum);
                    // 1 = photo, 3 = GIF
                    int mediaType = FragmentMedia.MEDIA_TYPE_PHOTO;
                    if(mimeType.equals("image/gif"))
                    {
                        mediaType = FragmentMedia.MEDIA_TYPE_GIF;
                    }
                    // The item's uri is the images table uri with the row id appended as its last
                    // path segment.
                    data = new MediaStoreData(id, Uri.withAppendedPath(uri,Long.toString(id)),
                            mimeType, dateTaken, dateModified, orientation, path,
                            mediaType,displayName, size, 0, "");
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }
    /**
     * Video counterpart of query, with the same path and bucket filter: the last row wins, and the
     * result is null when nothing matches. Orientation is always 0, the media type is always
     * video, and the duration column is turned into display text with Utils.millisToTimeFormat.
     */
    private MediaStoreData queryVideo(String mimeType, String path, String[] projection, String idCol, String dateTakenCol
            , String dateModifiedCol, String displayNameColumn, String sizeColumn,String lengthColumn) {
        MediaStoreData data = null;
        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] filter = new String[]{path};
        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if(buckedId != -1) {
            selection = MediaStore.Video.Media.BUCKET_ID + "=? AND " + MediaStore.Video.Media.DATA + "=?";
            filter = new String[]{String.valueOf(buckedId),path};
        }
        Cursor cursor = getContext().getContentResolver().query(uri, projection, selection, filter, null);
        if (cursor != null) {
            try {
                final int idColNum = cursor.getColumnIndexOrThrow(idCol);
                final int dateTakenColNum = cursor.getColumnIndexOrThrow(dateTakenCol);
                final int dateModifiedColNum = cursor.getColumnIndexOrThrow(dateModifiedCol);
                final int displayNameColumnNum = cursor.getColumnIndexOrThrow(displayNameColumn);
                final int sizeColumnNum = cursor.getColumnIndexOrThrow(sizeColumn);
                final int lengthColNum = cursor.getColumnIndexOrThrow(lengthColumn);
                int total = 0;
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(idColNum);
                    final long dateTaken = cursor.getLong(dateTakenColNum);
                    final long dateModified = cursor.getLong(dateModifiedColNum) * 1000;
                    final String displayName = cursor.getString(displayNameColumnNum);
                    final long size = cursor.getLong(sizeColumnNum);
                    final long length = cursor.getLong(lengthColNum);
                    ++total;
                    // media type 2 = video
                    data = new MediaStoreData(id, Uri.withAppendedPath(uri,Long.toString(id)),
                            mimeType, dateTaken, dateModified, 0, path,
                            FragmentMedia.MEDIA_TYPE_VIDEO,displayName, size, 0,Utils.millisToTimeFormat(length));
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }
    /**
     * Preferences are written here so slide settings and favourites survive the fragment. The
     * favourite sets are the copies taken in onCreateView.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Removes the queued step so no slide advances while the fragment is hidden; onResume
        // posts it again.
        if(handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (objectAnimator != null)
        {
            objectAnimator.pause();
        }
        // The sets are copied again before they are stored. Any exception while writing is caught
        // and ignored, which leaves the previously stored values in place.
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("PREF_SLIDE_TRAN_SPEED", slideTranSpeed);
            editor.putInt("PREF_SLIDE_DURATION",slideDuration);
            if(favourite_set != null)
            {
                Set<String> favSet = new HashSet<String>(favourite_set);
                editor.putStringSet("PREF_FAVOURITES",favSet);
            }
            if(favourite_Vid_set != null)
            {
                Set<String> favVidSet = new HashSet<String>(favourite_Vid_set);
                editor.putStringSet("PREF_FAVOURITES_VID",favVidSet);
            }
            editor.apply();
        }
        catch (Exception e)
        {

        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (objectAnimator != null)
        {
            // The listeners are removed before cancel because cancelling calls onAnimationEnd,
            // which would otherwise end the fake drag and advance or stop the show on a fragment
            // being destroyed.
            objectAnimator.removeAllListeners();
            objectAnimator.cancel();
        }
    }
    /**
     * Copies src into dst byte for byte, creating or truncating dst. An IOException during the
     * transfer ends it without any report, and both streams are still closed in the finally block.
     * Nothing is returned, so the caller cannot tell success from failure.
     */
    public void copy(File src, File dst)
    {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which stops the loop.
            while((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        }
        catch(IOException e)
        {}
        finally{
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Assumes the hosting activity is an AppCompatActivity; the slideshow hides and shows the
     * action bar returned here.
     */
    private ActionBar getActionBar()
    {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }
    /**
     * Replaces dialogOnClicklistener with a new listener that sends each dialog's answer to this
     * instance, keyed by the dialog id. It is rebound before each dialog is shown and again after
     * recreation. The onClick variant that takes a storage byte and onItemSelect do nothing.
     */
    private void bind_CAB_DialogListener() {
        dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which,
                                ArrayList<Integer> selectedItem, byte selectedStorage) {
            }
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which,
                                ArrayList<Integer> selectedItem) {
                switch (dialogId) {
                    case R.id.sd_permission_info:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                openDocumentTreeStorage();
                                break;
                        }
                        break;
                    case R.id.action_delete:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteFile();
                                break;
                        }
                        break;
                    case R.id.action_slideshow:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The options dialog returns the speed first and the delay second.
                                // With fewer than two values, nothing starts.
                                if (selectedItem != null && selectedItem.size() >= 2) {
                                    slideTranSpeed = selectedItem.get(0);
                                    slideDuration = selectedItem.get(1);
                                    Toast.makeText(getActivity(),"Slide show started",Toast.LENGTH_SHORT).show();
                                    startSlideShow();
                                }
                                break;
                        }
                        break;
                }
            }
            // Text answer, used by the rename dialog. The typed name keeps the current extension,
            // and the rename runs on a background task behind a progress dialog.
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which,
                             String selectedItem, boolean isSD) {
                switch (dialogId) {
                    case R.id.action_rename:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                int pos = mPager.getCurrentItem();
                                MediaStoreData obj = mAdapter.data.get(pos);
                                if(selectedItem != null && !selectedItem.trim().equals("") && obj != null)
                                {
                                    // The extension starts at the last dot after the first
                                    // character, so "IMG_01.jpg" keeps ".jpg", while a name whose
                                    // only dot is its first character keeps no extension.
                                    String sExt = "";
                                    int ext = obj.name.lastIndexOf('.');
                                    if(ext > 0)
                                    {
                                        sExt = obj.name.substring(ext);
                                    }
                                    // Every character that is not a letter, digit, underscore,
                                    // hyphen, dot or whitespace becomes a hyphen: "my pic!" with
                                    // ".jpg" gives "my pic-.jpg".
                                    selectedItem = selectedItem.replaceAll("[^a-zA-Z0-9_\\-\\.\\s]","-");
                                    final String newName = selectedItem + sExt;
                                    // The task takes the old path and the new name and passes
                                    // renameFile's code to onPostExecute: 1 means renamed, -1
                                    // means the name is taken, and anything else is a failure.
                                    new AsyncTask<String,Void,Integer>(){
                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            progress = MyProgressDialog.show(getFragmentManager());
                                        }
                                        @Override
                                        protected Integer doInBackground(String... params) {
                                            // Anything other than exactly two arguments fails with
                                            // 0 before renameFile runs.
                                            if(params == null)
                                            {
                                                return 0;
                                            }
                                            if(params != null && params.length != 2)
                                            {
                                                return 0;
                                            }
                                            return renameFile(params[0],params[1]);
                                        }
                                        @Override
                                        protected void onPostExecute(Integer result) {
                                            super.onPostExecute(result);
                                            if(progress != null) {
                                                progress.dismiss();
                                            }
                                            // Only success changes the list item; on -1 or 0 it
                                            // keeps its old path and name.
                                            if(result == 1)
                                            {
                                                // The shown item follows the file, so later actions find it.
                                                obj.path = new File(new File(obj.path).getParent(), newName).getPath();
                                                obj.name = newName;
                                                Toast.makeText(getActivity(),
                                                        " File have been renamed", Toast.LENGTH_SHORT).show();
                                            }
                                            else if(result == -1)
                                            {
                                                Toast.makeText(getActivity(),
                                                        " File name already exist", Toast.LENGTH_SHORT).show();

                                            }
                                            else
                                            {
                                                Toast.makeText(getActivity(),
                                                        " Failed to rename", Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    }
                                            .execute(new String[]{obj.path,newName});
                                }
                                else
                                {
                                    Toast.makeText(getActivity(),
                                            "Type file name", Toast.LENGTH_SHORT).show();
                                }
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
     * Runs the rotation named by current_action_id on the current page, and only for photos, so
     * GIFs and videos are left alone. A JPEG is turned by writing its EXIF tag and rescanning. Any
     * other photo, or a JPEG whose tag could not be saved, is decoded by Glide, and a background
     * task writes the turned pixels back, through the document tree when the file is not on shared
     * external storage. onActivityResult also calls this to replay a rotation that stalled for
     * lack of SD access.
     */
    private void selectMenuItem()
    {
        if (current_action_id == R.id.action_rotate_right)
        {
            // The page index is captured now because the bitmap arrives later, when the user may
            // have swiped.
            final int pos = mPager.getCurrentItem();
            final MediaStoreData obj = mAdapter.data.get(pos);
            if (obj != null && obj.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO) {
                boolean clockwise = true;
                if (update_JPEG_EXIF_Rotation(obj, clockwise)) {
                    update_MediaStore_Rotation(obj, clockwise);
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    // The rotate task dismisses this progress dialog, or it is dismissed below
                    // when SD access is missing.
                    progress = MyProgressDialog.show(getChildFragmentManager());
                    GlideApp.with(getActivity().getApplicationContext())
                            .asBitmap()
                            // The file as it is now, not a cached decode of an earlier state.
                            .apply(RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                            .load(Uri.fromFile(new File(obj.path)))
                            .into(new SimpleTarget<Bitmap>() {
                                      @Override
                                      public void onResourceReady(@NonNull Bitmap resource,
                                                                  @Nullable Transition<? super Bitmap> transition) {
                                          if (!Utils.isSharedExternalStorage(obj.path)) {
                                              if (SDCardUtils.hasSDPermission(obj.path, getContext())) {
                                                  BitmapRotateTaskSD _task =
                                                          new BitmapRotateTaskSD();
                                                  _task.pos = pos;
                                                  _task.mimeType = obj.mimeType;
                                                  _task.rotation =
                                                          getRotation(obj.orientation, true);
                                                  _task.clockwise = true;
                                                  _task.bmpToTransform = resource;
                                                  _task.execute(obj.path);
                                              }
                                              else
                                              {
                                                  if (progress != null) {
                                                      progress.dismiss();
                                                  }
                                                  // Remembering the action lets onActivityResult run
                                                  // it again once a card root is granted.
                                                  post_SDPermission_action_id = current_action_id;
                                                  showSDCardPermissionDialog();
                                              }
                                          } else {
                                              BitmapRotateTask _task = new BitmapRotateTask();
                                              _task.pos = pos;
                                              _task.mimeType = obj.mimeType;
                                              _task.rotation = getRotation(obj.orientation,
                                                      true);
                                              _task.clockwise = true;
                                              _task.bmpToTransform = resource;
                                              _task.execute(obj.path);
                                          }
                                      }
                                  });
                }
            }
        }
        else if(current_action_id == R.id.action_rotate_left)
        {
            // Same flow as the right turn with clockwise false, so both the EXIF tag and the
            // pixels turn by -90 degrees.
            final int pos = mPager.getCurrentItem();
            final MediaStoreData obj = mAdapter.data.get(pos);
            if (obj != null && obj.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO) {
                boolean clockwise = false;
                if (update_JPEG_EXIF_Rotation(obj, clockwise)) {
                    update_MediaStore_Rotation(obj, clockwise);
                    mAdapter.notifyDataSetChanged();
                } else {
                    progress = MyProgressDialog.show(getChildFragmentManager());
                    GlideApp.with(getActivity().getApplicationContext())
                            .asBitmap()
                            .apply(RequestOptions.skipMemoryCacheOf(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                            .load(Uri.fromFile(new File(obj.path)))
                            .into(new SimpleTarget<Bitmap>() {
                                      @Override
                                      public void onResourceReady(@NonNull Bitmap resource,
                                                                  @Nullable Transition<? super Bitmap> transition) {
                                          if (!Utils.isSharedExternalStorage(obj.path)) {
                                              if (SDCardUtils.hasSDPermission(obj.path, getContext())) {
                                                  BitmapRotateTaskSD _task =
                                                          new BitmapRotateTaskSD();
                                                  _task.pos = pos;
                                                  _task.mimeType = obj.mimeType;
                                                  _task.rotation = getRotation(obj.orientation,
                                                          false);
                                                  _task.clockwise = false;
                                                  _task.bmpToTransform = resource;
                                                  _task.execute(obj.path);
                                              }
                                              else
                                              {
                                                  if (progress != null) {
                                                      progress.dismiss();
                                                  }
                                                  post_SDPermission_action_id = current_action_id;
                                                  showSDCardPermissionDialog();
                                              }
                                          } else {
                                              BitmapRotateTask _task = new BitmapRotateTask();
                                              _task.pos = pos;
                                              _task.mimeType = obj.mimeType;
                                              _task.rotation = getRotation(obj.orientation,
                                                      false);
                                              _task.clockwise = false;
                                              _task.bmpToTransform = resource;
                                              _task.execute(obj.path);
                                          }
                                      }
                                  });
                }
            }
        }
    }
    /**
     * current_action_id is set to the item id before any branch, so the dialogs opened below and a
     * later recreation know which action an answer belongs to. The method returns true for every
     * id it handles and defers to the superclass for the rest.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the menu item id
        int id = item.getItemId();
        // Retrieve the action id
        current_action_id = id;
        // Check for the correct id
        if (id == R.id.action_delete) {
                // The dialog's positive button reaches deleteFile through the listener bound next.
                DeleteConfirmDialog confirm = DeleteConfirmDialog.newInstance("",
                        getResources().getString(R.string.confirm_delete), "Yes", "Cancel");
                bind_CAB_DialogListener();
                confirm.show(getChildFragmentManager(), "delete");

        } else if (id == R.id.action_copy) {
            // moved_pos marks the item so that onResume can reconcile the list when the fragment
            // is shown again.
            int pos = mPager.getCurrentItem();
            MediaStoreData obj = mAdapter.data.get(pos);
            if (obj != null) {
                moved_pos = pos;
                HashMap<String, Long> selDateTaken = new HashMap<String, Long>(1);
                selDateTaken.put(obj.path, obj.dateTaken);
                if (mTabbedContentListChangeListener != null) {
                    // 8 = show folder
                    mTabbedContentListChangeListener.onTabbedContentListChangeListener(8, new String[]{obj.path}
                            , new String[]{obj.mimeType}, FragmentAlbumPick.FILE_ACTION_COPY, selDateTaken);
                }
            }
        } else if (id == R.id.action_move) {

                // Move works like copy but passes FILE_ACTION_MOVE; onResume drops the item if its
                // file no longer exists.
                int pos = mPager.getCurrentItem();
                MediaStoreData obj = mAdapter.data.get(pos);
                if (obj != null) {
                    moved_pos = pos;
                    HashMap<String, Long> selDateTaken = new HashMap<String, Long>(1);
                    selDateTaken.put(obj.path, obj.dateTaken);
                    // 8 = show folder
                    mTabbedContentListChangeListener.onTabbedContentListChangeListener(8, new String[]{obj.path}
                            , new String[]{obj.mimeType}, FragmentAlbumPick.FILE_ACTION_MOVE, selDateTaken);
                }

        } else if (id == R.id.action_rename) {
            // The new name comes back later through the listener's text onClick.
            rename();
            bind_CAB_DialogListener();
        } else if (id == R.id.action_slideshow) {

                displaySlideShowOptions();
                bind_CAB_DialogListener();

        } else if (id == R.id.action_pick) {

            // Returns the current file to the app that started this activity for a pick, as both
            // the data uri and EXTRA_OUTPUT, then closes the activity. A null or empty path
            // returns nothing and keeps the activity open.
            if (mAdapter.data == null || mPager == null)
                return true;
            int pos = mPager.getCurrentItem();
            MediaStoreData obj = mAdapter.data.get(pos);
            if (obj != null) {
                MainActivity act = (MainActivity) getActivity();
                if (obj.path != null && obj.path.equals("") == false) {
                    File fileSrc = new File(obj.path);
                    Intent data = new Intent();
                    data.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileSrc));
                    data.setData(Uri.fromFile(fileSrc));
                    act.setResult(Activity.RESULT_OK, data);
                    act.finish();
                }
            }
            else
            {
                return super.onOptionsItemSelected(item);
            }
        }
        else if(id == R.id.action_share)
        {
            if(mAdapter.data == null || mPager == null)
                return true;
            int pos = mPager.getCurrentItem();
            MediaStoreData obj = mAdapter.data.get(pos);
            if(obj != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType(obj.mediatype == FragmentMedia.MEDIA_TYPE_VIDEO ? "video/*" : "image/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                // Shared through the FileProvider authority, as edit does.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),
                        "com.obtelin.photogallery.provider", new File(obj.path)));
                startActivity(Intent.createChooser(shareIntent, "Share image using"));
            }
        }
        else if(id == R.id.action_edit)
        {
            if(mAdapter.data == null || mPager == null)
                return true;
            int pos = mPager.getCurrentItem();
            MediaStoreData obj = mAdapter.data.get(pos);
            if(obj != null) {
                String title = "";
                Intent shareIntent = new Intent(Intent.ACTION_EDIT);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Each media type gets its own chooser title and MIME type. A type not listed
                // leaves the intent without data and the title empty.
                switch (obj.mediatype)
                {
                    case FragmentMedia.MEDIA_TYPE_PHOTO:
                        title = "Edit image using";
                        shareIntent.setDataAndType(
                                FileProvider.getUriForFile(getContext(),
                                        "com.obtelin.photogallery.provider",
                                        new File(obj.path))
                                , "image/*");
                        break;
                    case FragmentMedia.MEDIA_TYPE_VIDEO:
                        title = "Edit video using";
                        shareIntent.setDataAndType(
                                FileProvider.getUriForFile(getContext(),
                                        "com.obtelin.photogallery.provider",
                                        new File(obj.path))
                                , "video/*");
                        break;
                    case FragmentMedia.MEDIA_TYPE_GIF:
                        title = "Edit GIF using";
                        shareIntent.setDataAndType(
                                FileProvider.getUriForFile(getContext(),
                                        "com.obtelin.photogallery.provider",
                                        new File(obj.path))
                                , "image/gif");
                        break;
                }

                startActivity(Intent.createChooser(shareIntent, title));
            }
        }
        else if(id == R.id.action_detail)
        {
                int pos = mPager.getCurrentItem();
                MediaStoreData obj = mAdapter.data.get(pos);
                if (obj != null) {
                    // The info dialog is told whether the item belongs to the hidden album.
                    MediaInfoDialog dg = MediaInfoDialog.newInstance(obj, null,
                            buckedId == FragmentMedia.BUCKET_HIDDEN_ALBUM);
                    dg.show(getFragmentManager(), "media_info");
                }
        }
        else if(id == R.id.action_rotate_right)
        {
            selectMenuItem();
        }
        else if(id == R.id.action_rotate_left)
        {
            selectMenuItem();
        }
        else if(id == R.id.action_add_fav)
        {
            // Video row ids go into the video set, and all other types into the photo set. Adding
            // an id that is already present changes nothing and shows no message.
            int pos = mPager.getCurrentItem();
            MediaStoreData obj = mAdapter.data.get(pos);
            if(obj != null)
            {
                int added = 0;
                if(favourite_set == null)
                {
                    favourite_set = new HashSet<String>();
                }
                if(favourite_Vid_set == null)
                {
                    favourite_Vid_set = new HashSet<String>();
                }
                String rowId = String.valueOf(obj.rowId);
                if(obj.mediatype == FragmentMedia.MEDIA_TYPE_VIDEO)
                {
                    if(!favourite_Vid_set.contains(rowId))
                    {
                        favourite_Vid_set.add(rowId);
                        ++added;
                    }
                }
                else
                {
                    if(!favourite_set.contains(rowId))
                    {
                        favourite_set.add(rowId);
                        ++added;
                    }
                }
                // The menu switches to its remove-favourite form: the photo form for photos, and
                // the gif form for GIFs and videos.
                if(added > 0)
                {
                    favChanged = true;
                    Toast.makeText(getActivity(),"Added to favourite list.", Toast.LENGTH_SHORT).show();
                    MainActivity activity = (MainActivity)getActivity();
                    if(obj.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO)
                    {
                        activity.mCurrentDetailMenu = R.menu.media_details_rmfav_menu;
                    }
                    else
                    {
                        activity.mCurrentDetailMenu = R.menu.media_details_gif_rmfav_menu;
                    }
                    activity.supportInvalidateOptionsMenu();
                }
            }
        }
        else if(id == R.id.action_remove_fav)
        {
            // favChanged is set only when the id was actually in its set, but the message and the
            // menu switch happen in every case.
            int pos = mPager.getCurrentItem();
            MediaStoreData obj = mAdapter.data.get(pos);
            if(obj != null)
            {
                String rowId = String.valueOf(obj.rowId);
                if(obj.mediatype == FragmentMedia.MEDIA_TYPE_VIDEO && favourite_Vid_set != null)
                {
                    if(favourite_Vid_set.contains(rowId))
                    {
                        favourite_Vid_set.remove(rowId);
                        favChanged = true;
                    }
                }
                else if(favourite_set != null)
                {
                    if(favourite_set.contains(rowId))
                    {
                        favourite_set.remove(rowId);
                        favChanged = true;
                    }
                }
                Toast.makeText(getActivity(),"Removed from favourite list.", Toast.LENGTH_SHORT).show();
                MainActivity activity = (MainActivity)getActivity();
                if(obj.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO)
                {
                    activity.mCurrentDetailMenu = R.menu.media_details_menu;
                }
                else
                {
                    activity.mCurrentDetailMenu = R.menu.media_details_gif_menu;
                }
                activity.supportInvalidateOptionsMenu();
            }
        }
        else if(id == R.id.action_setaswallpaper)
        {
            // Glide decodes the current file at the display's pixel size. The bitmap goes to
            // WallpaperManager.setBitmap on a background task, off the UI thread, and the progress
            // dialog stays up until that task ends.
            int pos = mPager.getCurrentItem();
            final MediaStoreData mData = mAdapter.data.get(pos);
            if (mData != null) {
                final WallpaperManager myWallpaperManager =
                        WallpaperManager.getInstance(getActivity().getApplicationContext());
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                progress = MyProgressDialog.show(getChildFragmentManager());
                GlideApp.with(getActivity().getApplicationContext())
                        .asBitmap()
                        .load(Uri.fromFile(new File(mData.path)))
                        .into(new SimpleTarget<Bitmap>(displayMetrics.widthPixels,displayMetrics.heightPixels) {
                                  @Override
                                  public void onResourceReady(@NonNull Bitmap resource,
                                                              @Nullable Transition<? super Bitmap> transition) {
                                      new AsyncTask<Bitmap,Void,Boolean>()
                                      {
                                          @Override
                                          protected Boolean doInBackground(Bitmap... bitmaps) {
                                              try
                                              {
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
                                              if(progress != null)
                                              {
                                                  progress.dismiss();
                                              }
                                              Toast.makeText(getActivity().getApplicationContext(),
                                                      done ? "Done" : "Unable to proceed.", Toast.LENGTH_SHORT).show();
                                          }
                                      }.execute(resource);
                                  }
                              });
            }
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * This returns true when the EXIF tag was written, so the caller only updates the media store
     * record. It returns false for a non-JPEG file or on an I/O failure, and then the caller
     * re-encodes the pixels instead.
     */
    private boolean update_JPEG_EXIF_Rotation(MediaStoreData mediaData, boolean clockwise)
    {
        ExifInterface exif = null;
        if(mediaData != null) {
            // From API 30 saveAttributes also writes PNG and WebP, whose EXIF orientation Glide and
            // most viewers ignore.
            if(!"image/jpeg".equalsIgnoreCase(mediaData.mimeType))
            {
                return false;
            }
            // The rotation is the item's orientation after the turn, not the step itself: a photo
            // at 90 turned clockwise gets 180.
            int rotation = getRotation(mediaData.orientation, clockwise);
            try {
                exif = new ExifInterface(mediaData.path);
                if (exif == null)
                {
                    return true;
                }
                // An orientation of 0 leaves the tag at 1, the EXIF value for no rotation; 90, 180
                // and 270 map to their EXIF rotate constants.
                int exifRotation = 1;
                switch (rotation)
                {
                    case 90:
                        exifRotation = ExifInterface.ORIENTATION_ROTATE_90;
                        break;
                    case 180:
                        exifRotation = ExifInterface.ORIENTATION_ROTATE_180;
                        break;
                    case 270:
                        exifRotation = ExifInterface.ORIENTATION_ROTATE_270;
                        break;
                }
                exif.setAttribute(ExifInterface.TAG_ORIENTATION,String.valueOf(exifRotation));
                try {
                    exif.saveAttributes();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }
    /**
     * Steps an orientation in degrees by 90 and keeps it between 0 and 270. For example, 270
     * turned clockwise gives 0, 0 turned counter-clockwise gives 270, and 90 turned
     * counter-clockwise gives 0. An input that is not a multiple of 90 is stepped the same way, so
     * 45 turned clockwise gives 135.
     */
    private int getRotation(int currentRotation, boolean clockwise)
    {
        int rotation = currentRotation;
        if(clockwise)
        {
            rotation += 90;
            if(rotation == 360)
            {
                rotation = 0;
            }
        }
        else
        {
            if(rotation == 0)
            {
                rotation = 360;
            }
            rotation -= 90;

        }
        if(rotation == 360)
        {
            rotation = 0;
        }
        return rotation;
    }
    /**
     * The hidden view (-999) skips the rescan because its files are not in the media store, but
     * still advances the orientation that the next turn and the page's reload start from.
     */
    private void update_MediaStore_Rotation(MediaStoreData mediaData, boolean clockwise)
    {
        if(mediaData != null) {
            mediaData.orientation = getRotation(mediaData.orientation,clockwise);
            if(buckedId != FragmentMedia.BUCKET_HIDDEN_ALBUM)
            {
                Utils.scanFile(getActivity(),new String[]{mediaData.path});
            }
        }
    }
    /**
     * Starts the show from the current page: it hides the action bar, keeps the screen on and
     * posts the first step after slideDuration. Each step fake-drags the pager toward the next
     * page with an animator. When the animation ends, the page advances and the next step is
     * posted, until the last page. The item count is taken once here, so list changes during the
     * show do not move the stop point.
     */
    private boolean startSlideShow() {
        if (mAdapter.data == null || mPager == null)
            return true;
        current_position = mPager.getCurrentItem();
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        mPager.setKeepScreenOn(true);
        isSlideShow = true;
        final int length = mAdapter.data.size();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        runnable = new Runnable() {
            @Override
            public void run() {
                if(isSlideShow) {
                    // The animator drives PagerHintMovement.setProgress from -1 to 0 on an
                    // accelerating curve, and each frame drags by goal times progress. With the
                    // defaults the goal is 3000 * 2 / 100 = 60 pixels, so the first frames drag by
                    // close to 60 and later frames by less.
                    objectAnimator = ObjectAnimator.ofFloat(new PagerHintMovement
                                    (slideTranDuration * (slideTranSpeed / 100f), displayMetrics.widthPixels),
                            "progress", -1f, 0f);
                    objectAnimator.setInterpolator(new AccelerateInterpolator());
                    objectAnimator.setDuration(slideTranDuration);
                    objectAnimator.setRepeatCount(0);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The fake drag must be started before fakeDragBy is accepted;
                            // setProgress checks isFakeDragging for this reason.
                            mPager.beginFakeDrag();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // endFakeDrag throws when no fake drag is active, so the exception is
                            // caught and the show still moves on.
                            try {
                                mPager.endFakeDrag();
                            } catch (Exception ex) {
                            }
                            // current_position starts at the page shown when the show began and
                            // only ever grows by one, so the show stops once the last page has had
                            // its turn. For example, with 5 items starting at page 2, it advances
                            // to 3 and 4, and stops when the check sees 4, the last page.
                            if (current_position >= length - 1) {
                                stopSlideShow();
                            } else {
                                ++current_position;
                                mPager.setCurrentItem(current_position, true);
                                // The next step waits slideDuration again before its animation
                                // starts.
                                handler.postDelayed(runnable, slideDuration);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            if (animation.getInterpolator() instanceof AccelerateInterpolator) {
                                animation.setInterpolator(new DecelerateInterpolator());
                            } else {
                                animation.setInterpolator(new AccelerateInterpolator());
                            }
                        }
                    });
                    objectAnimator.start();
                }
            }
        };
        handler.postDelayed(runnable, slideDuration);
        return true;
    }
    /**
     * Opens the options dialog preset with the current speed and delay. Its answer arrives through
     * the listener's list onClick, which starts the show.
     */
    private boolean displaySlideShowOptions()
    {
        if(mAdapter.data == null || mPager == null)
            return false;
        SlideShowOptionsDialog dg = SlideShowOptionsDialog.newInstance(
        new int[]{slideTranSpeed,slideDuration},"Start");
        dg.show(getChildFragmentManager(), "slideshow_option");
        return true;
    }
    /**
     * Opens the rename dialog prefilled with the name before its last dot, so "IMG_01.jpg" shows
     * "IMG_01". A name with no dot after its first character shows an empty field. Returns false
     * when there is no list, pager or item.
     */
    private boolean rename() {
        if (mAdapter.data == null || mPager == null)
            return false;
        int pos = mPager.getCurrentItem();
        MediaStoreData obj = mAdapter.data.get(pos);
        if (obj != null) {
            String title = "";
            int ext = obj.name.lastIndexOf('.');
            if (ext > 0) {
                title = obj.name.substring(0, ext);
            }
            EditTextDialog dg = EditTextDialog.newInstance("", "Rename File", false ,title);
            dg.show(getChildFragmentManager(), "rename_file");

        } else {
            return false;
        }
        return true;
    }
    // Returns 1 on success, -1 if the new name already exists, 0 otherwise
    private int renameFile(String path,String newName)
    {
        // Renames the file at path to newName in the same folder and, on success, points the photo
        // and video media store records from the old path to the new one. A file on the removable
        // card is reached through the saved document tree for the card root that starts its path;
        // any other file is renamed with File.renameTo. Without SD permission, the permission
        // dialog is shown and 0 is returned. This runs on the rename task's background thread.
        if(path == null)
        {
            return 0;
        }
        else
        {
            int i = 0;
            String renamedPath = "";
            String OrgPath = "";
            if(path != null)
            {
                File fileFullPath = new File(path);
                String currentPath =  fileFullPath.getAbsolutePath();
                if(currentPath == null)
                {
                    return i;
                }
                String parentPath = fileFullPath.getParent();
                if(parentPath == null)
                {
                    return i;
                }
                // For "/storage/CARD/DCIM/a.jpg" and "b.jpg" the new path is
                // "/storage/CARD/DCIM/b.jpg".
                String newPath = parentPath + File.separator + newName;
                if(!Utils.isSharedExternalStorage(currentPath)) // Second Device
                {
                    if(SDCardUtils.hasSDPermission(currentPath,getContext()))
                    {
                        String currentPath2 = null;
                        String newPath2 = null;
                        Uri SDtreeUri = null;
                        // For each card root that starts the path, the tree uri is fetched and the
                        // root is cut off, so "/storage/CARD/DCIM/a.jpg" under the root
                        // "/storage/CARD" becomes "/DCIM/a.jpg". If several roots match, the last
                        // one wins.
                        for(String sdRoot : SDCardUtils.sdCardRoot)
                        {
                            if(currentPath.startsWith(sdRoot))
                            {
                                SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                                currentPath2 = currentPath.replace(sdRoot,"");
                                newPath2 = newPath.replace(sdRoot,"");
                            }
                        }
                        if(SDtreeUri != null)
                        {
                            // Check Same Name, If Exist Return With Warning Message
                            DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                            if (docRoot != null && newPath2.length() > 0)
                            {
                                DocumentFile dstDoc = null;
                                // The leading separator is dropped before splitting, so
                                // "/DCIM/b.jpg" is walked as "DCIM" and then "b.jpg" from the tree
                                // root with findFile. A segment that is not found leaves null, and
                                // the next segment is then searched from the root again.
                                String[] dstPathSep = TextUtils.split(newPath2.substring(1), File.separator);
                                if (dstPathSep.length > 0)
                                {
                                    for (String pathSep : dstPathSep)
                                    {
                                        if (dstDoc == null)
                                        {
                                            dstDoc = docRoot.findFile(pathSep);
                                        }
                                        else
                                        {
                                            if (dstDoc.isDirectory())
                                            {
                                                dstDoc = dstDoc.findFile(pathSep);
                                            }
                                        }
                                    }
                                }
                                if (dstDoc != null)
                                {
                                    // An existing file with the new name stops the rename with -1
                                    // before anything is changed.
                                    if(dstDoc.isFile() && dstDoc.exists())
                                    {
                                        return -1;
                                    }
                                }
                            }
                            if (docRoot != null && currentPath2.length() > 0)
                            {
                                DocumentFile dstDoc = null;
                                String[] dstPathSep = TextUtils.split(currentPath2.substring(1), File.separator);
                                if (dstPathSep.length > 0)
                                {
                                    for (String pathSep : dstPathSep)
                                    {
                                        if (dstDoc == null)
                                        {
                                            dstDoc = docRoot.findFile(pathSep);
                                        }
                                        else {
                                            // While walking to the current file, the walk only
                                            // descends into a folder when the folder's name
                                            // differs from the segment being looked up.
                                            if (dstDoc.isDirectory() && dstDoc.getName().equalsIgnoreCase(pathSep) == false)
                                            {
                                                dstDoc = dstDoc.findFile(pathSep);
                                            }
                                        }
                                    }
                                }
                                if (dstDoc != null)
                                {
                                    if(dstDoc.isFile() && dstDoc.canWrite() && dstDoc.canRead())
                                    {
                                        // DocumentFile.renameTo takes only the display name, which
                                        // is why newName is passed here instead of the full new
                                        // path.
                                        if(dstDoc.renameTo(newName))
                                        {
                                            OrgPath = currentPath;
                                            renamedPath = newPath;
                                            i = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        showSDCardPermissionDialog();
                    }
                }
                else // First Device
                {
                    File fileCurrentDir = new File(currentPath);
                    File fileNewDir = new File(newPath);
                    // Returns -1 when any file or folder already exists at the new path.
                    if(fileNewDir.exists())
                    {
                        return -1;
                    }
                    if (fileCurrentDir != null && fileCurrentDir.renameTo(fileNewDir))
                    {
                        OrgPath = currentPath;
                        renamedPath = newPath;
                        i = 1;
                    }
                }
            }
            // Both paths are set only after a successful rename, so the media store is touched
            // only then; both the photo and the video records are asked to update.
            if(OrgPath.equals("") == false && renamedPath.equals("") == false)
            {
                MediaStoreUtil.updatePhotoMediaStore(getContext(),
                        OrgPath,renamedPath,newName);
                MediaStoreUtil.updateVideoMediaStore(getContext(),
                        OrgPath,renamedPath,newName);
            }
            return i;
        }
    }
    /**
     * Deletes the current page's file, through the document tree for a file on the removable card
     * and with File.delete otherwise, and removes the item from the list only when the delete
     * succeeded. Without SD permission, the permission dialog is shown and nothing is removed. In
     * every case the path is rescanned afterwards.
     */
    private void deleteFile() {
        if (mAdapter.data == null || mPager == null)
            return;
        int pos = mPager.getCurrentItem();
        MediaStoreData obj = mAdapter.data.get(pos);
        if (obj != null) {
            boolean isDeleted = false;
            if(!Utils.isSharedExternalStorage(obj.path)) // Second Device
            {
                if(SDCardUtils.hasSDPermission(obj.path,getContext()))
                {
                    String dstPath = obj.path;
                    String dstPath2 = null;
                    Uri SDtreeUri = null;
                    for(String sdRoot : SDCardUtils.sdCardRoot)
                    {
                        if(dstPath.startsWith(sdRoot))
                        {
                            SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                            dstPath2 = dstPath.replace(sdRoot,"");
                        }
                    }
                    // A path under no known card root leaves the tree uri null, and nothing is
                    // deleted.
                    if(SDtreeUri != null && dstPath2.length() > 0)
                    {
                        DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(),SDtreeUri);
                        if(docRoot != null)
                        {
                            DocumentFile dstDoc = null;
                            String[] dstPathSep =  TextUtils.split(dstPath2.substring(1),File.separator);
                            if(dstPathSep.length > 0)
                            {
                                for(String pathSep : dstPathSep)
                                {
                                    if(dstDoc == null)
                                    {
                                        dstDoc = docRoot.findFile(pathSep);
                                    }
                                    else {
                                        if(dstDoc.isDirectory())
                                        {
                                            dstDoc = dstDoc.findFile(pathSep);
                                        }
                                    }
                                }
                            }
                            // Only a document that was found and is both readable and writable is
                            // deleted.
                            if(dstDoc != null && dstDoc.canWrite() && dstDoc.canRead())
                            {
                                if(dstDoc.delete())
                                {
                                    isDeleted = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    showSDCardPermissionDialog();
                }
            }
            else
            {
                File file = new File(obj.path);
                if(file != null && file.delete())
                {
                    isDeleted = true;
                }
            }
            if(isDeleted) {
                Toast.makeText(getActivity(),
                        "File has been deleted", Toast.LENGTH_SHORT).show();
                mAdapter.data.remove(obj);
                mAdapter.notifyDataSetChanged();
                setActionBarTitle();
            }
            // Scanning a path whose file is gone lets the media store drop its record; the scan
            // result itself is not used.
            MediaScannerConnection.scanFile(getActivity(), new String[]{obj.path},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
    }
    /**
     * The action id is switched so the dialog's positive button opens the tree picker through the
     * bound listener. Rename asks from its background task, so the dialog is shown on the UI
     * thread.
     */
    private void showSDCardPermissionDialog()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                current_action_id = R.id.sd_permission_info;
                // Show the SDCard Permission dialog
                SDCardPermissionDialog confirm = SDCardPermissionDialog
                        .newInstance();
                bind_CAB_DialogListener();
                confirm.show(getChildFragmentManager(), "pick");
            }
        });
    }
    /**
     * The tree picker exists from Lollipop on. On older systems this does nothing, and the
     * permission flow goes no further.
     */
    private void openDocumentTreeStorage()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, FragmentAlbumPick.OPEN_DOCUMENT_TREE);
        }
    }
    /**
     * Handles the tree picker's answer. A tree that is not a card root brings the permission
     * dialog back. An accepted root replays a rotation left pending for lack of access, or
     * otherwise tells the user to go ahead. A cancelled picker changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Call the super method
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == FragmentAlbumPick.OPEN_DOCUMENT_TREE)
            {
                if (SDCardUtils.hasPickedSDRoot(data.getData(),getContext()) == false)
                {
                    // show alert
                    showSDCardPermissionDialog();
                }
                else
                {
                    // The stored id goes back into current_action_id because selectMenuItem reads
                    // it, and the pending id is cleared afterwards so the rotation is not replayed
                    // twice.
                    if(post_SDPermission_action_id != -1)
                    {
                        current_action_id = post_SDPermission_action_id;
                        selectMenuItem();
                        post_SDPermission_action_id = -1;
                    }
                    else
                    {
                        Toast.makeText(getActivity()
                                , "Access granted, please proceed.", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * onActivityCreated and onViewCreated read both values back when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call the super method
        super.onSaveInstanceState(outState);
        // Store the current action id and the moved position
        outState.putInt(STATE_ACTION_ID, current_action_id);
        outState.putInt(STATE_MOVED_POS, moved_pos);
    }
    /**
     * Writes a turned photo back to a file on shared external storage. The caller fills the fields
     * before execute and passes the file path. The result is that path on success and an empty
     * string on every failure path, and onPostExecute reports which one it got.
     */
    private class BitmapRotateTask extends AsyncTask<String,Void,String>
    {
        int pos,rotation;
        boolean clockwise;
        Bitmap bmpToTransform;
        String mimeType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            String dstPath = "";
            if(params == null)
                return dstPath;
            try {
                dstPath = params[0];
                // createBitmap with the matrix makes a new, turned bitmap and leaves the decoded
                // one as it was; the filter flag smooths the resampling.
                Matrix matrix = new Matrix();
                // The file is decoded as it is now, so the pixels turn by a single 90° step; a PNG
                // keeps no orientation to turn from.
                matrix.postRotate(clockwise ? 90 : -90);
                Bitmap bmpToSave = Bitmap.createBitmap(
                         bmpToTransform, 0, 0, bmpToTransform.getWidth(),
                        bmpToTransform.getHeight(), matrix, true);
                // Nothing is written unless external storage is mounted for writing.
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
                {
                    return "";
                }
                // Only JPEG and PNG get re-encoded. Any other type is reported as a failure before
                // the stream is opened, since opening it empties the file.
                if(!mimeType.equalsIgnoreCase("image/jpeg") && !mimeType.equalsIgnoreCase("image/png"))
                {
                    return "";
                }
                File compressedPictureFile = new File(dstPath);
                FileOutputStream fOut = new FileOutputStream(compressedPictureFile);
                boolean compressed = false;
                if(mimeType.equalsIgnoreCase("image/jpeg")) {
                    // Quality 100 applies to JPEG; PNG is lossless and ignores it.
                    compressed = bmpToSave.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                }
                else if(mimeType.equalsIgnoreCase("image/png")) {
                    compressed = bmpToSave.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                }
                try {
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                // Only the turned copy is recycled here, once it has been written.
                bmpToSave.recycle();
                // A successful write advances the item's stored orientation and rescans the file,
                // so the next turn starts from the new angle.
                if(compressed)
                {
                    update_MediaStore_Rotation(mAdapter.data.get(pos),clockwise);
                }
                else
                {
                    return "";
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            return dstPath;
        }
        /**
         * Runs on the UI thread, where the progress dialog is dismissed and the pager is redrawn
         * on success.
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            if(progress != null)
            {
                progress.dismiss();
            }
            if(result.equals(""))
            {
                String strMessage = "Unable to proceed.";
                Toast.makeText(getActivity(),
                        strMessage,Toast.LENGTH_SHORT).show();
            }
            else
            {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Same as BitmapRotateTask, but for a file on the removable card. The card root that starts
     * the path is matched to its saved tree uri, the file is found by walking the relative path,
     * and the bytes go through the content resolver to the document's uri.
     */
    private class BitmapRotateTaskSD extends AsyncTask<String,Void,String>
    {
        int pos,rotation;
        boolean clockwise;
        Bitmap bmpToTransform;
        String mimeType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            String dstPath = "";
            if(params == null)
                return dstPath;
            try {
                dstPath = params[0];
                Matrix matrix = new Matrix();
                matrix.postRotate(clockwise ? 90 : -90);
                Bitmap bmpToSave = Bitmap.createBitmap(
                        bmpToTransform, 0, 0, bmpToTransform.getWidth(),
                        bmpToTransform.getHeight(), matrix, true);
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
                {
                    return "";
                }
                String dstPath2 = null;
                Uri SDtreeUri = null;
                for(String sdRoot : SDCardUtils.sdCardRoot)
                {
                    if(dstPath.startsWith(sdRoot))
                    {
                        SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                        dstPath2 = dstPath.replace(sdRoot,"");
                    }
                }
                // The walk needs both a tree uri for the card and a non-empty relative path; if
                // either is missing, the task fails.
                if(SDtreeUri != null && dstPath2.length() > 0)
                {
                    DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(),SDtreeUri);
                    if(docRoot != null)
                    {
                        DocumentFile dstDoc = null;
                        String[] dstPathSep =  TextUtils.split(dstPath2.substring(1),File.separator);
                        if(dstPathSep.length > 0)
                        {
                            for(String pathSep : dstPathSep)
                            {
                                if(dstDoc == null)
                                {
                                    dstDoc = docRoot.findFile(pathSep);
                                }
                                else {
                                    if(dstDoc.isDirectory())
                                    {
                                        dstDoc = dstDoc.findFile(pathSep);
                                    }
                                }
                            }
                        }
                        // The document must be found, readable and writable, and the MIME type
                        // must be JPEG or PNG, before its stream is opened.
                        if(dstDoc != null && dstDoc.canWrite() && dstDoc.canRead())
                        {
                            if(!mimeType.equalsIgnoreCase("image/jpeg") && !mimeType.equalsIgnoreCase("image/png"))
                            {
                                return "";
                            }
                            File compressedPictureFile = new File(dstPath);
                            OutputStream fOut = getActivity().getContentResolver().openOutputStream(dstDoc.getUri());
                            boolean compressed = false;
                            if(mimeType.equalsIgnoreCase("image/jpeg")) {
                                compressed = bmpToSave.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            }
                            else if(mimeType.equalsIgnoreCase("image/png")) {
                                compressed = bmpToSave.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            }
                            try {
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }
                            bmpToSave.recycle();
                            if(compressed)
                            {
                                update_MediaStore_Rotation(mAdapter.data.get(pos),clockwise);
                            }
                            else
                            {
                                return "";
                            }
                        }
                        else
                        {
                            return "";
                        }
                    }
                    else
                    {
                        return "";
                    }
                }
                else
                {
                    return "";
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            return dstPath;
        }
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            if(progress != null)
            {
                progress.dismiss();
            }
            if(result.equals(""))
            {
                String strMessage = "Unable to proceed.";
                Toast.makeText(getActivity(),
                        strMessage,Toast.LENGTH_SHORT).show();
            }
            else
            {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * A Glide transformation that turns a bitmap by a fixed angle in degrees; createBitmap with
     * the matrix also swaps width and height for 90 and 270.
     */
    class RotateTransformation extends BitmapTransformation
    {
        private float rotateRotationAngle = 0f;

        public RotateTransformation(Context context, float rotateRotationAngle) {
            this.rotateRotationAngle = rotateRotationAngle;

        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Matrix matrix = new Matrix();

            matrix.postRotate(rotateRotationAngle);

            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        }

        /**
         * The angle is part of the cache key, so bitmaps turned by different angles are cached
         * separately: 90 degrees gives the key text "rotate90.0".
         */
        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(("rotate" + rotateRotationAngle).getBytes());
        }
    }
    /**
     * Animation target for the slideshow. ObjectAnimator finds getProgress and setProgress by the
     * property name "progress", so renaming them stops the animation from driving the pager. Each
     * progress value becomes one fake drag step.
     */
    class PagerHintMovement {

        /**
         * goal is the largest step per frame, screenWidth is the distance after which dragging
         * stops, and total is the distance dragged so far in this animation.
         */
        float progress,goal,screenWidth,total;

        PagerHintMovement(float goal,float screenWidth)
        {
            this.goal = goal;
            this.screenWidth = screenWidth;
            total = 0;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
            if (mPager != null && mPager.isFakeDragging()) {
                // Once the steps add up to a screen width, the drag stops and the animation is
                // cancelled, which runs onAnimationEnd and moves the show on. For example, on a
                // 1080 pixel screen with full 60 pixel steps this happens after 18 frames.
                if(Math.abs(total) >= screenWidth)
                {
                    total = 0;
                    objectAnimator.cancel();
                }
                else {
                    try {
                        // Progress is negative, so each step is a negative offset, which moves the
                        // pager toward the next page. If fakeDragBy throws, the count is reset and
                        // the animation is cancelled.
                        mPager.fakeDragBy(goal * progress);
                    }
                    catch (Exception ex)
                    {
                        total  = 0;
                        objectAnimator.cancel();
                    }
                    total += goal * progress;
                }
            }
        }
    }
}
