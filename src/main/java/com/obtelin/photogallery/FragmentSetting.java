/*
 * Shows the gallery settings as a RecyclerView list, loads the stored values into fields each time
 * the view is built, and writes all of them back to the default SharedPreferences when the
 * fragment pauses. Each row opens a dialog, flips a checkbox or is a category header. A click
 * either changes a field directly or opens a child dialog, whose result comes back through the
 * listener built in bindDialogListener and updates the same fields. The password row and the two
 * lock rows share state: clearing a lock needs the current password once one exists, and setting a
 * password turns the gallery lock on. Choices live only in memory until savePreferences runs.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the list of gallery settings.
 */
public class FragmentSetting extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Keys under which getPreferences and savePreferences read and write each setting in the
     * default SharedPreferences.
     */
    public static final String PREF_ALBUM_SORT = "PREF_ALBUM_SORT";
    public static final String PREF_ALBUM_SORT_ORDER = "PREF_ALBUM_SORT_ORDER";
    public static final String PREF_ALBUM_FILTER_PHOTO = "PREF_ALBUM_FILTER_PHOTO";
    public static final String PREF_ALBUM_FILTER_VID = "PREF_ALBUM_FILTER_VID";
    public static final String PREF_FAVOURITES = "PREF_FAVOURITES";
    public static final String PREF_FAVOURITES_VID = "PREF_FAVOURITES_VID";
    public static final String PREF_ALBUM_FILTER_GIF = "PREF_ALBUM_FILTER_GIF";
    public static final String PREF_ALBUM_GRID_SIZE = "PREF_ALBUM_GRID_SIZE";
    public static final String PREF_MEDIA_GRID_SIZE = "PREF_MEDIA_GRID_SIZE";
    public static final String PREF_ALBUM_VIEW = "PREF_ALBUM_VIEW";
    public static final String PREF_MEDIA_VIEW = "PREF_MEDIA_VIEW";
    public static final String PREF_MEDIA_SORT = "PREF_MEDIA_SORT";
    public static final String PREF_MEDIA_SORT_ORDER = "PREF_MEDIA_SORT_ORDER";
    public static final String PREF_MEDIA_GROUP_BY = "PREF_MEDIA_GROUP_BY";
    public static final String PREF_ALBUM_STORAGE_FILTER = "PREF_ALBUM_STORAGE_FILTER";
    public static final String PREF_SLIDE_TRAN_SPEED = "PREF_SLIDE_TRAN_SPEED";
    public static final String PREF_SLIDE_DURATION = "PREF_SLIDE_DURATION";
    public static final String PREF_GIF_PLAY_THUMB = "PREF_GIF_PLAY_THUMB";
    /**
     * The stored key is the string value, not the constant's name, so changing the string would
     * lose saved lock state while renaming the constant would not.
     */
    public static final String PREF_HAS_GALLY_LOCK = "PREF_HAS_GALLERY_LOCK";
    public static final String PREF_HAS_HIDDEN_LOCK = "PREF_HAS_HIDDEN_LOCK";
    public static final String PREF_SECURITY_PASSWORD = "PREF_SECURITY_PASSWORD";

    /**
     * Identifiers for each row kind; onCreateView maps a list position to one of these through its
     * setting array, so the values do not have to match row positions.
     */
    private static final int SETTING_ALBUM_SORTING = 1;
    private static final int SETTING_MEDIA_FILTER = 2;
    private static final int SETTING_MEDIA_SORTING = 3;
    private static final int SETTING_SLIDESHOW = 4;
    private static final int SETTING_GIF = 5;
    private static final int SETTING_CAT_SECURITY = 6;
    private static final int SETTING_SET_PWD = 7;
    private static final int SETTING_PROTECT_GALLERY = 8;
    private static final int SETTING_PROTECT_HIDDEN_ALBUM = 9;



    /**
     * Row kinds stored in each Setting entry built in onCreateView.
     */
    public static final int SETTING_TYPE_CHECKBOX = 2;
    public static final int SETTING_TYPE_CATEGORY = 3;
    private static final int SETTING_TYPE_DIALOG = 1;

    /**
     * Kept as a field so the click and dialog callbacks can tick or untick rows after the view is
     * built.
     */
    RecyclerAdapterSetting adapterSetting;
    /**
     * Set by bindDialogListener in onCreateView; its callbacks copy dialog choices into the fields
     * below.
     */
    FragmentMedia.DialogOnClickListener dialogOnClicklistener;
    // Current settings
    private int current_sort_col = 1,current_sort_order = 2;
    /**
     * Held as a byte but stored in preferences as an int and narrowed back on load.
     */
    private byte current_storage_filter = 1;
    /**
     * Null until getPreferences runs; if savePreferences ran first, contains would throw and the
     * catch would skip the whole save.
     */
    private ArrayList<Integer> current_media_filter = null;
    private int current_sort_col_media = 1,current_sort_order_media = 2;
    private int slideTranSpeed = 2;
    private int slideDuration = 2000;
    private boolean play_gif_thumb = false;
    /**
     * Holds the value from Utils.hashPassword, or empty when no password is set; every password
     * branch below tests for the empty string.
     */
    private String security_password="";
    private boolean has_gallery_lock=false;
    private boolean has_hidden_lock = false;


    /**
     * Setting id of the last clicked row; the dialog callbacks read it because all three password
     * prompts share one dialog type and one result id, so this is the only way to know which row
     * asked.
     */
    private int selectedSetting = -1;


    /**
     * Stores the section number in the arguments so it survives fragment recreation.
     */
    public static FragmentSetting newInstance(int sectionNumber) {
        FragmentSetting fragment = new FragmentSetting();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentSetting() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // Leaves fullscreen mode while settings are shown.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        if(activity!=null){
            // Marks settings as the current section and sets the title before invalidating the
            // options menu, so the menu is rebuilt for this section.
            activity.mCurrentSelectionType = MainActivity.SECTION_SETTING;
            activity.onSectionAttached(MainActivity.SECTION_SETTING);
            ActionBar actionBar = activity.getSupportActionBar();
            activity.mTitle =  getString(R.string.title_sel_setting);
            actionBar.setTitle(activity.mTitle);
            setHasOptionsMenu(true);
            activity.supportInvalidateOptionsMenu();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * Reloads every field; missing keys fall back to FragmentMedia or FragmentAlbum constants, or
     * to the field's current value. Called from each onCreateView, so returning to the screen
     * shows the saved values.
     */
    private void getPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Get current settings
        current_sort_col = sp.getInt(PREF_ALBUM_SORT,FragmentMedia.SORT_DATE_TAKEN);
        current_sort_order = sp.getInt(PREF_ALBUM_SORT_ORDER,FragmentMedia.SORT_ORDER_DESC);
        // Rebuilt from three flags that each default to true, so with nothing saved all three
        // media types are in the filter.
        current_media_filter = new ArrayList<>();
        if(sp.getBoolean(PREF_ALBUM_FILTER_PHOTO,true))current_media_filter.add(FragmentMedia.MEDIA_TYPE_PHOTO);
        if(sp.getBoolean(PREF_ALBUM_FILTER_VID,true))current_media_filter.add(FragmentMedia.MEDIA_TYPE_VIDEO);
        if(sp.getBoolean(PREF_ALBUM_FILTER_GIF,true))current_media_filter.add(FragmentMedia.MEDIA_TYPE_GIF);
        current_storage_filter =(byte)sp.getInt(PREF_ALBUM_STORAGE_FILTER,FragmentAlbum.STORAGE_ALL);
        current_sort_col_media = sp.getInt(PREF_MEDIA_SORT,FragmentMedia.SORT_DATE_TAKEN);
        current_sort_order_media = sp.getInt(PREF_MEDIA_SORT_ORDER,FragmentMedia.SORT_ORDER_DESC);
        slideTranSpeed = sp.getInt(PREF_SLIDE_TRAN_SPEED,slideTranSpeed);
        slideDuration = sp.getInt(PREF_SLIDE_DURATION,slideDuration);
        play_gif_thumb = sp.getBoolean(PREF_GIF_PLAY_THUMB,play_gif_thumb);
        security_password  = sp.getString(PREF_SECURITY_PASSWORD,security_password);
        has_gallery_lock = sp.getBoolean(PREF_HAS_GALLY_LOCK,has_gallery_lock);
        has_hidden_lock = sp.getBoolean(PREF_HAS_HIDDEN_LOCK,has_hidden_lock);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // The layout's root is itself the RecyclerView, cast below.
        View view = inflater.inflate(R.layout.fragment_setting_item_list, container, false);
        // Get current settings

        getPreferences();
        // Set the adapter
        final int setting[] = {SETTING_MEDIA_FILTER,SETTING_ALBUM_SORTING,SETTING_MEDIA_SORTING,SETTING_SLIDESHOW,SETTING_GIF,SETTING_CAT_SECURITY,SETTING_SET_PWD,SETTING_PROTECT_GALLERY,SETTING_PROTECT_HIDDEN_ALBUM};
        // The three arrays are parallel: index i of setting, captions and settingType describes
        // row i. Captions must have at most nine entries or the loop throws. Row 5 is the
        // category, and rows 7 and 8 are the gallery and hidden-album locks; the hard-coded
        // indexes in bindDialogListener and the divider rely on this order.
        String[] captions = getResources().getStringArray(R.array.title_setting_fragment);
        int settingType[] = {SETTING_TYPE_DIALOG,SETTING_TYPE_DIALOG,SETTING_TYPE_DIALOG,SETTING_TYPE_DIALOG,SETTING_TYPE_CHECKBOX,SETTING_TYPE_CATEGORY,SETTING_TYPE_DIALOG,SETTING_TYPE_CHECKBOX,SETTING_TYPE_CHECKBOX};
        List<Setting> data = new ArrayList<>();
        for(int i=0;i<captions.length;i++){
            int stype = settingType[i];
            // Only the three checkbox rows take a stored state, as 1 or 0; every other row gets 0.
            byte checked = 0;
            if(setting[i]==SETTING_GIF){
                if(play_gif_thumb)checked = 1;
                else checked = 0;
            }else if(setting[i]==SETTING_PROTECT_GALLERY){
                if(has_gallery_lock)checked = 1;
                else checked = 0;
            }else if(setting[i]==SETTING_PROTECT_HIDDEN_ALBUM){
                if(has_hidden_lock)checked = 1;
                else checked = 0;
            }
            data.add(new Setting(captions[i],stype,checked));
        }
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        String extPath = Utils.getSDCardExternalStoragePath(getActivity());
        // True when Utils returns a non-empty path; the filter dialog receives it.
        final boolean hasSDCard = !extPath.equals("") ;
        // Built before any click, so the listener exists before any dialog can be opened.
        bindDialogListener();
        final RecyclerAdapterSetting.ItemClickListener listener = new RecyclerAdapterSetting.ItemClickListener() {

            @Override
            public void onItemClick(int pos,boolean checked) {
                // Translates the clicked position into a setting id through the parallel array.
                selectedSetting = setting[pos];
                if(selectedSetting == SETTING_MEDIA_FILTER){
                    // Filter
                    AlbumFilterDialog dg = AlbumFilterDialog.newInstance(current_media_filter,current_storage_filter,hasSDCard,"Media Filter");
                    dg.show(getChildFragmentManager(), "media_filter");
                }else if(selectedSetting == SETTING_ALBUM_SORTING){
                    // Sort
                    AlbumSortDialog dg = AlbumSortDialog.newInstance(current_sort_col,current_sort_order,"Album Sort By");
                    dg.show(getChildFragmentManager(), "album_sort");

                }else if(selectedSetting == SETTING_MEDIA_SORTING){
                    MediaSortDialog2 dg = MediaSortDialog2.newInstance(current_sort_col_media,current_sort_order_media,"Media Sort By");
                    dg.show(getChildFragmentManager(), "media_sort");
                }else if(selectedSetting == SETTING_SLIDESHOW){
                    SlideShowOptionsDialog dg = SlideShowOptionsDialog.newInstance(new int[]{slideTranSpeed,slideDuration},"OK");
                    dg.show(getChildFragmentManager(), "slideshow_option");
                }else if(selectedSetting == SETTING_GIF){
                    // The GIF checkbox updates the field directly; it is saved on pause.
                    play_gif_thumb = checked;
                }else if(selectedSetting == SETTING_SET_PWD){
                    // When a password exists, the current one is asked for first; the
                    // action_security_pwd branch of bindDialogListener then opens the set-password
                    // dialog, using selectedSetting to know this row asked.
                    if(!security_password.equals("")) {
                        GalleryLockDialog dg = GalleryLockDialog.newInstance("Enter Current Password", security_password);
                        dg.show(getChildFragmentManager(), "password_dg");
                    }else {
                        showSetPasswordDialog();
                    }
                }else if(selectedSetting == SETTING_PROTECT_GALLERY){
                    // With a password, turning a lock on only sets the field, while turning it off
                    // asks for the password. Example: lock on, user unticks, dialog opens; a "1"
                    // result clears the lock, any other result sets it back and re-ticks row 7.
                    if(!security_password.equals("")) {
                        if(has_gallery_lock) {
                            GalleryLockDialog dg = GalleryLockDialog.newInstance("Enter Current Password", security_password);
                            dg.show(getChildFragmentManager(), "password_dg");
                        }else{
                            has_gallery_lock = checked;
                        }
                    }
                }else if(selectedSetting == SETTING_PROTECT_HIDDEN_ALBUM){
                    if(!security_password.equals("")) {
                        if(has_hidden_lock) {
                            GalleryLockDialog dg = GalleryLockDialog.newInstance("Enter Current Password", security_password);
                            dg.show(getChildFragmentManager(), "password_dg");
                        }else{
                            has_hidden_lock = checked;
                        }

                    }
                }
                // Without a password the lock boxes change nothing, so a ticked one is cleared again.
                if(checked && security_password.equals("") && selectedSetting >= SETTING_PROTECT_GALLERY){
                    adapterSetting.data.get(pos).checked = 0;
                    adapterSetting.notifyItemChanged(pos);
                }
            }

        };
        // The listener reads adapterSetting only when clicked, so creating the adapter after the
        // listener is fine.
        adapterSetting = new RecyclerAdapterSetting(data,listener);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        recyclerView.setAdapter(adapterSetting);

        return view;
    }

    private void showSetPasswordDialog() {
        // Shared by the password row with no password yet and the action_security_pwd callback.
        GallerySetLockDialog dg = GallerySetLockDialog.newInstance("Set Password",0);
        dg.show(getChildFragmentManager(), "set_pwd_dg");
    }

    private void bindDialogListener() {
        // Each onClick overload handles one kind of dialog result and switches on dialogId; ids it
        // does not list are ignored.
        dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
                switch(dialogId){
                    case R.id.action_slideshow:
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Expects [transition speed, duration]; a list shorter than two
                                // leaves both old values in place.
                                if((selectedItem!=null)&&(selectedItem.size()>=2)){
                                    slideTranSpeed = selectedItem.get(0);
                                    slideDuration = selectedItem.get(1);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //Do nothing
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage) {
                switch(dialogId){
                    case R.id.action_filter:
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Replaces the list reference; savePreferences later reduces it to
                                // three booleans with contains.
                                current_media_filter = selectedItem;
                                current_storage_filter = selectedStorage;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //Do nothing
                                break;
                        }
                        break;
                }

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem, boolean isSD) {
                switch (dialogId){
                    case R.id.action_set_pwd:
                        // Empty input is ignored. Otherwise only the hash is kept, and setting a
                        // password also turns the gallery lock on and ticks row 7, the
                        // SETTING_PROTECT_GALLERY position.
                        if(!selectedItem.equals("")){
                            security_password = Utils.hashPassword(selectedItem);
                            if(!has_gallery_lock){
                                has_gallery_lock = true;
                                adapterSetting.data.get(7).checked = 1;
                                adapterSetting.notifyDataSetChanged();
                            }
                        }
                        break;
                    case R.id.action_security_pwd:
                        // A "1" result continues the pending action: the password row opens the
                        // set-password dialog and a lock row clears its lock. Any other result
                        // puts the lock back on and re-ticks the row the user had unticked.
                        if(selectedItem.equals("1")){
                            if(selectedSetting == SETTING_SET_PWD){
                                showSetPasswordDialog();
                            }else if(selectedSetting == SETTING_PROTECT_GALLERY){
                                has_gallery_lock = false;
                            }else if(selectedSetting == SETTING_PROTECT_HIDDEN_ALBUM){
                                has_hidden_lock = false;
                            }
                        }else{
                            if(selectedSetting == SETTING_PROTECT_GALLERY){
                                has_gallery_lock = true;
                                adapterSetting.data.get(7).checked = 1;
                                adapterSetting.notifyDataSetChanged();
                            }else if(selectedSetting == SETTING_PROTECT_HIDDEN_ALBUM){
                                has_hidden_lock = true;
                                adapterSetting.data.get(8).checked = 1;
                                adapterSetting.notifyDataSetChanged();
                            }
                        }

                        break;
                }

            }
            @Override
            public void onItemSelect(int dialogId, Integer... pos) {
                switch (dialogId){
                    case R.id.action_sort:
                        // Expects exactly [sort column, sort order]; any other length keeps the
                        // current sort.
                        if((pos!=null)&&(pos.length==2)) {
                            current_sort_col = pos[0];
                            current_sort_order = pos[1];
                        }
                    break;
                    case R.id.action_sort_media:
                        if((pos!=null)&&(pos.length==2)) {
                            current_sort_col_media = pos[0];
                            current_sort_order_media = pos[1];
                        }
                        break;
                }
            }
         };
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the choices when the user leaves the screen.
        savePreferences();
    }

    /**
     * Also called by MainActivity before it opens the hidden albums, so a lock set here counts at once.
     */
    void savePreferences() {
        // Every value is put before the single apply, so an exception anywhere leaves nothing
        // written.
        try {
            //Save preferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREF_ALBUM_FILTER_PHOTO,current_media_filter.contains(FragmentMedia.MEDIA_TYPE_PHOTO));
            editor.putBoolean(PREF_ALBUM_FILTER_VID,current_media_filter.contains(FragmentMedia.MEDIA_TYPE_VIDEO));
            editor.putBoolean(PREF_ALBUM_FILTER_GIF,current_media_filter.contains(FragmentMedia.MEDIA_TYPE_GIF));
            editor.putInt(PREF_ALBUM_STORAGE_FILTER,(int)current_storage_filter);
            editor.putInt(PREF_ALBUM_SORT,current_sort_col);
            editor.putInt(PREF_ALBUM_SORT_ORDER,current_sort_order);
            editor.putInt(PREF_MEDIA_SORT,current_sort_col_media);
            editor.putInt(PREF_MEDIA_SORT_ORDER, current_sort_order_media);
            editor.putInt(PREF_SLIDE_TRAN_SPEED,slideTranSpeed);
            editor.putInt(PREF_SLIDE_DURATION,slideDuration);
            editor.putBoolean(PREF_GIF_PLAY_THUMB, play_gif_thumb);
            editor.putString(PREF_SECURITY_PASSWORD, security_password);
            editor.putBoolean(PREF_HAS_GALLY_LOCK, has_gallery_lock);
            editor.putBoolean(PREF_HAS_HIDDEN_LOCK, has_hidden_lock);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }catch(Exception ex){

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Draws a line under each visible row except the last one and the row at adapter position 5.
     */
    public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Stops before the last child so no line is drawn below the final visible row.
            for (int i = 0; i < childCount-1; i++) {
                // no divider below the sixth row
                if(parent.getChildAdapterPosition(parent.getChildAt(i))!=5) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider sits just below the row's bottom margin and is as tall as the
                    // drawable's intrinsic height.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + mDivider.getIntrinsicHeight();
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);
                }
            }
        }
    }


}
