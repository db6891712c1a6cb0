/*
 * Lets the user choose a destination album for copying or moving a set of media files, then
 * carries out the transfer and updates the media store. Album rows come from a
 * MediaStoreAlbumLoader into a grid, a radio group filters that grid to internal or SD card
 * storage, and a button opens a dialog for a new album. Picking an album or naming a new one
 * starts fileCopyTask for shared storage or fileCopy_SD_Task for the SD card's granted document
 * tree. Names that already exist come back as conflicts, and CopyConflictDialog's answer starts
 * another run to rename, replace or skip them. After copying, moved sources are deleted and the
 * copies scanned; when the scan counters meet, updateMediaStore writes the saved date-taken values
 * and reports the count through fields that every task run shares.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The loader callbacks deliver the album list. Everything else runs from user clicks, from dialog
 * callbacks and from the two AsyncTask subclasses below, which read and write this fragment's
 * fields directly.
 */
public class FragmentAlbumPick extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaStoreAlbum>> {
    /**
     * Bundle keys shared by newInstance, which writes them, and onActivityCreated, which reads
     * them back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_FILE_ACTION = "file_action";
    /**
     * Values for file_action. With any other value, album clicks do nothing and the title is left
     * unchanged.
     */
    public static final int FILE_ACTION_MOVE = 1;
    public static final int FILE_ACTION_COPY = 2;
    private static final String ARG_FILE_PATH = "file_path";
    private static final String ARG_FILE_MIME = "file_mime";
    private static final String ARG_FILE_DATETAKEN = "file_datetaken";
    /**
     * Request code passed to startActivityForResult for the document-tree picker and matched in
     * onActivityResult.
     */
    public static final int OPEN_DOCUMENT_TREE = 7777;
    private static TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;
    private int file_action;
    /**
     * Parallel arrays taken from the arguments: src_file_mimetype[i] is the type of
     * src_file_path[i]. The tasks rely on this alignment when they look a type up by path.
     */
    private String[] src_file_path;
    private String[] src_file_mimetype;
    /**
     * Date-taken values keyed by source path. A source with no entry is still copied, but it gets
     * no media store date update.
     */
    private HashMap<String, Long> src_file_datetaken;
    /**
     * One field shared by both tasks. Each run's onPreExecute shows a new dialog into it, and
     * onPostExecute or updateMediaStore dismisses it.
     */
    private MyProgressDialog progress;
    /**
     * Running total of finished copies for the whole pick, earlier conflict rounds included. It is
     * written from a task's background thread and from onPostExecute, and updateMediaStore reads
     * it for the toast.
     */
    int successCount = 0;
    /**
     * True while the latest task run has left conflicts for the dialog. It stops the scan
     * callbacks from finishing the operation before those conflicts are resolved.
     */
    boolean hasExist;
    /**
     * Collectors for the media store update. They are reset at each album pick or new album and
     * cleared by updateMediaStore. copiedVidPath and dateTakenVid are parallel: entry i of one
     * matches entry i of the other.
     */
    private HashMap<String, Long> copiedPhotoPath = null;
    List<String> copiedVidPath = null;
    List<Long> dateTakenVid = null;
    /**
     * Scan counters that accumulate over every task run in this fragment. totalScan grows by each
     * batch's length and scannedCount by each scan callback; the operation finishes when the two
     * are equal.
     */
    int scannedCount = 0;
    int totalScan = 0;
    private RecyclerView recview;
    private RadioGroup rdoGroup;
    /**
     * Id of the dialog opened last, saved with the instance state so that onActivityCreated can
     * rebind the matching listener; -1 means no dialog.
     */
    private int current_action_id = -1;
    private RecyclerAdapterAlbum recyclerAdapterAlbum;
    private static final String STATE_LAYOUT_MANAGER = "STATE_LAYOUT_MANAGER";
    private static final String STATE_ACTION_ID = "STATE_ACTION_ID";
    /**
     * Pixel width of one grid column, handed to the adapter.
     */
    private int actualColSize;

    /**
     * Packs the selection into the argument bundle, which onActivityCreated reads. The arrays and
     * the map therefore come back with the arguments when the fragment is recreated.
     */
    public static FragmentAlbumPick newInstance(int sectionNumber, int file_action, String[] file_path, String[] file_mime, HashMap<String, Long> file_datetaken) {
        FragmentAlbumPick fragment = new FragmentAlbumPick();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt(ARG_FILE_ACTION, file_action);
        args.putStringArray(ARG_FILE_PATH, file_path);
        args.putStringArray(ARG_FILE_MIME, file_mime);
        args.putSerializable(ARG_FILE_DATETAKEN, file_datetaken);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentAlbumPick() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be MainActivity. Its window leaves fullscreen, and its action bar is
        // restored and shown before the title is set.
        MainActivity activity = (MainActivity) getActivity();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.restoreActionBar();
        activity.getSupportActionBar().show();

        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            Bundle args = getArguments();
            if (args != null) {
                // The arguments are read again on each activity creation, so the source lists are
                // available after recreation as well.
                file_action = args.getInt(ARG_FILE_ACTION);
                src_file_path = args.getStringArray(ARG_FILE_PATH);
                src_file_mimetype = args.getStringArray(ARG_FILE_MIME);
                src_file_datetaken = (HashMap<String, Long>) args.getSerializable(ARG_FILE_DATETAKEN);

                // Only copy and move set a title; any other action keeps the activity's current
                // mTitle.
                if (file_action == FILE_ACTION_COPY)
                    activity.mTitle = "Copy To";
                else if (file_action == FILE_ACTION_MOVE)
                    activity.mTitle = "Move To";
            }
            actionBar.setTitle(activity.mTitle);
        }
        activity.mCurrentSelectionType = 8;
        activity.supportInvalidateOptionsMenu();
        mTabbedContentListChangeListener = activity.mContentChangeListener;

        // onCreateView has already run by this point, so recview is normally set and the saved
        // layout state and dialog id can be applied.
        if (savedInstanceState != null) {
            if (recview != null) {
                current_action_id = savedInstanceState.getInt(STATE_ACTION_ID);
                // Restore state to recyclerview layout manager
                Parcelable listState = savedInstanceState.getParcelable(STATE_LAYOUT_MANAGER);
                if (listState != null) {
                    recview.getLayoutManager().onRestoreInstanceState(listState);
                }
                // The saved dialog id picks the listener. The new-album dialog gets
                // bind_CAB_DialogListener and the conflict dialog gets the conflict listener.
                // Every other id, including -1 and the SD permission dialog, gets
                // bindDialogListener.
                if (current_action_id == R.id.action_rename)
                    bind_CAB_DialogListener();
                else if (current_action_id == R.id.conflict_dialog)
                    bindConflictDialogListener();
                else
                    bindDialogListener();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader's result arrives in onLoadFinished, which builds the grid through
        // bindGridView.
        getLoaderManager().initLoader(R.id.loader_id_media_store_album, null, this);
    }

    /**
     * Returns the default display's width in pixels, which is used to work out the column count.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return width;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_pick, container, false);
        recview = (RecyclerView) rootView.findViewById(R.id.rvAlbum);
        rdoGroup = (RadioGroup) rootView.findViewById(R.id.rdoGroup);
        RadioButton chk_stoage_sd = (RadioButton) rootView.findViewById(R.id.chk_stoage_sd);
        Button btnAddAlbum = (Button) rootView.findViewById(R.id.btnAdd);

        // The SD card option shows only when Utils.getSDCardExternalStoragePath returns a
        // non-empty path. If that call throws, the radio button keeps the visibility it has in the
        // layout.
        try {
            if (!Utils.getSDCardExternalStoragePath(getActivity()).equals(""))
                chk_stoage_sd.setVisibility(View.VISIBLE);
            else
                chk_stoage_sd.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
        }

        rdoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Before the loader delivers there is no adapter, so the change is ignored.
                // bindGridView applies the checked button itself when it builds the adapter.
                if (recyclerAdapterAlbum != null) {
                    int sel = rdoGroup.getCheckedRadioButtonId();
                    if (sel == R.id.chk_stoage_internal) {
                        // STORAGE_INTERNAL shows internal albums and STORAGE_SD shows SD card
                        // albums, matching isFromSDCard == STORAGE_SD in the click handler.
                        recyclerAdapterAlbum.changeAdapterView(FragmentMedia.SORT_DATE_TAKEN, FragmentMedia.SORT_ORDER_DESC, null, FragmentAlbum.STORAGE_INTERNAL, null);
                    } else if (sel == R.id.chk_stoage_sd) {
                        recyclerAdapterAlbum.changeAdapterView(FragmentMedia.SORT_DATE_TAKEN, FragmentMedia.SORT_ORDER_DESC, null, FragmentAlbum.STORAGE_SD, null);
                    }
                }
            }
        });
        btnAddAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recording action_rename lets a restored fragment rebind the new-album listener
                // to the dialog.
                current_action_id = R.id.action_rename;
                // The checked storage sets the location caption and isSD that go to
                // EditTextDialog. With no button checked, the caption is empty and isSD is false.
                int sel = rdoGroup.getCheckedRadioButtonId();
                String locationInfo = "";
                boolean isSD = false;
                if (sel == R.id.chk_stoage_internal) {
                    locationInfo = "Storage: " + getResources().getString(R.string.title_storage_internal);
                } else if (sel == R.id.chk_stoage_sd) {
                    locationInfo = "Storage: " + getResources().getString(R.string.title_storage_SD);
                    isSD = true;
                }
                EditTextDialog dg = EditTextDialog.newInstance(locationInfo, "Add New Album", isSD, "");
                bind_CAB_DialogListener();
                dg.show(getChildFragmentManager(), "new_album");

            }
        });

        // The column count is the number of whole gv_album_col_size widths that fit, and the
        // leftover width is shared out among them. For example, a 1080 px screen with a 300 px
        // dimension gives 3 columns of 360 px each. The dimension must not exceed the screen
        // width; otherwise colCount is 0 and the next division throws.
        int colSize = getResources().getDimensionPixelSize(R.dimen.gv_album_col_size);
        int screenWidth = getScreenWidth();

        int colCount = screenWidth / colSize;
        actualColSize = screenWidth / colCount;

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), colCount);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recview.setLayoutManager(layoutManager);
        recview.setHasFixedSize(true);

        // Add the ItemDecoration
        FragmentAlbumPick.ItemOffsetDecoration itemDecoration = new FragmentAlbumPick.ItemOffsetDecoration(getActivity(), R.dimen.gv_album_padding);
        // The decoration pads each item by gv_album_padding on all four sides.
        recview.addItemDecoration(itemDecoration);

        return rootView;
    }

    /**
     * Recording sd_permission_info and binding the general listener routes the dialog's positive
     * button to the document-tree picker. The method is called from background threads too:
     * deleteFile runs inside the tasks' doInBackground.
     */
    private void showSDCardPermissionDialog() {
        // A task may ask for it from its own thread; the dialog is shown on the UI thread.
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
     * A move deletes its sources, so sources on the SD card need the tree grant before anything is
     * copied; without it the grant is asked for and false returned.
     */
    private boolean canDeleteSources() {
        // A copy leaves its sources in place, so it always passes. The loop stops at the first
        // source outside shared storage that lacks a grant, so the dialog opens only once.
        if (file_action == FILE_ACTION_MOVE) {
            for (String path : src_file_path) {
                if (!Utils.isSharedExternalStorage(path) && !SDCardUtils.hasSDPermission(path, getContext())) {
                    showSDCardPermissionDialog();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Listener for whichever of the fragment's plain dialogs was bound last. bindDialogListener
     * and bind_CAB_DialogListener each replace it.
     */
    FragmentMedia.DialogOnClickListener dialogOnClicklistener;

    /**
     * Handles only the SD permission dialog, whose positive button opens the tree picker. Every
     * other callback is empty.
     */
    private void bindDialogListener() {
        dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {
                switch (dialogId) {
                    case R.id.sd_permission_info:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                openDocumentTreeStorage();
                                break;
                        }
                }
            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem, boolean isSD) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage) {

            }

            @Override
            public void onItemSelect(int dialogId, Integer... pos) {

            }
        };
    }

    private void openDocumentTreeStorage() {
        // ACTION_OPEN_DOCUMENT_TREE exists from Lollipop on; on earlier versions the request does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, OPEN_DOCUMENT_TREE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker does nothing. If SDCardUtils.hasPickedSDRoot rejects the picked
        // folder, the permission dialog opens again. An accepted folder only shows a toast, so the
        // user has to pick the album again to start the transfer.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == OPEN_DOCUMENT_TREE) {
                if (!SDCardUtils.hasPickedSDRoot(data.getData(), getContext())) {
                    showSDCardPermissionDialog();
                } else {
                    Toast.makeText(getActivity(), "Access granted, please proceed.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void bindGridView(List<MediaStoreAlbum> _list) {

        // The loader may deliver after the fragment has left its activity, and the adapter needs a
        // context.
        if (_list == null || getActivity() == null)
            return;

        // specify an adapter
        RecyclerAdapterAlbumBase.OnItemClickListener listener = new RecyclerAdapterAlbumBase.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // The album's path names something inside its folder; both tasks copy into that
                // path's parent folder.
                MediaStoreAlbum album = recyclerAdapterAlbum.getItem(pos);
                if ((file_action == FILE_ACTION_COPY || file_action == FILE_ACTION_MOVE) && canDeleteSources()) {
                    // Each album pick starts fresh collectors. Albums with isFromSDCard == STORAGE_SD go
                    // through the SD card task, which needs the tree permission first.
                    copiedPhotoPath = new HashMap<>();
                    copiedVidPath = new ArrayList<>();
                    dateTakenVid = new ArrayList<>();
                    if (album.isFromSDCard == FragmentAlbum.STORAGE_SD) {
                        // The tree grant is checked against the album's own path. Without it the
                        // dialog opens and nothing is copied.
                        if (SDCardUtils.hasSDPermission(album.path, getContext())) {
                            fileCopy_SD_Task task = new fileCopy_SD_Task();
                            task.dstPath = album.path;
                            task.isNewFolder = false;
                            task.mimeType = src_file_mimetype;
                            task.srcDateTaken = src_file_datetaken;
                            // Only a move deletes the copied sources afterwards.
                            task.deleteOrgFile = file_action == FILE_ACTION_MOVE ? true : false;
                            task.execute(src_file_path);
                        } else
                            showSDCardPermissionDialog();
                    } else {
                        // Any album not marked STORAGE_SD is copied with plain file streams.
                        fileCopyTask task = new fileCopyTask();
                        task.dstPath = album.path;
                        task.isNewFolder = false;
                        task.mimeType = src_file_mimetype;
                        task.srcDateTaken = src_file_datetaken;
                        task.deleteOrgFile = file_action == FILE_ACTION_MOVE ? true : false;
                        task.execute(src_file_path);
                    }
                }
            }
        };

        // A new adapter is built on every load, so the storage filter is applied again below. With
        // neither button checked, no filter call is made.
        recyclerAdapterAlbum = new RecyclerAdapterAlbum(getActivity(), _list, listener, null, actualColSize);
        int sel = rdoGroup.getCheckedRadioButtonId();
        if (sel == R.id.chk_stoage_internal) {
            recyclerAdapterAlbum.changeAdapterView(FragmentMedia.SORT_DATE_TAKEN, FragmentMedia.SORT_ORDER_DESC, null, FragmentAlbum.STORAGE_INTERNAL, null);
        } else if (sel == R.id.chk_stoage_sd) {
            recyclerAdapterAlbum.changeAdapterView(FragmentMedia.SORT_DATE_TAKEN, FragmentMedia.SORT_ORDER_DESC, null, FragmentAlbum.STORAGE_SD, null);
        }
        recview.setAdapter(recyclerAdapterAlbum);
    }

    /**
     * One run copies the given source paths into a folder on shared storage. The caller sets the
     * fields before execute; for conflict retries they also hold the choice made in the dialog.
     */
    private class fileCopyTask extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Either the new folder's name (when isNewFolder is set) or a path whose parent folder
         * receives the copies.
         */
        String dstPath;
        boolean isNewFolder = false;
        boolean deleteOrgFile = false;
        /**
         * At most one of isReplace, isRename and isSkip is set, from the conflict dialog's button;
         * on a first run all three are false.
         */
        boolean isReplace = false;
        boolean isRename = false;
        boolean isSkip = false;
        String[] mimeType;
        HashMap<String, Long> srcDateTaken;
        /**
         * Copies finished in earlier rounds. This run adds its own count, so that result[0] stays
         * a running total.
         */
        int PrvSuccessCount = 0;
        /**
         * Conflicts still waiting from the previous dialog. When this list is non-empty it is
         * returned instead of any conflicts found in this run.
         */
        List<String> prvexistPath = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run shows its own progress dialog and stores it in the shared field, replacing
            // the reference to any earlier one.
            progress = MyProgressDialog.show(getFragmentManager());
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> rtnList = null;
            // A null params array gives a null result, which onPostExecute reports as a failure.
            if (params == null) {
                rtnList = null;
            } else {

                List<String> copiedPath = new ArrayList<>();
                List<String> sourcePath = new ArrayList<>();
                List<String> existPath = new ArrayList<>();
                int successCount = 0;

                // A skip copies nothing. The run only reports the count and the remaining
                // conflicts.
                if (isSkip) {
                    //nothing to do
                } else {
                    File dstFullFolder;
                    // For example, "Trip" becomes Pictures/Trip under the public external
                    // directory. If the folder is absent it is created with mkdir, which makes
                    // only that last folder.
                    if (isNewFolder) {
                        dstPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + dstPath;
                        File newDir = new File(dstPath);
                        if (!newDir.exists())
                            newDir.mkdir();
                        dstFullFolder = new File(dstPath);
                        // As an album's path, dstPath now names a file in the folder, so a conflict
                        // retry (not a new folder) copies into its parent.
                        dstPath = new File(dstFullFolder, newDir.getName()).getPath();
                    } else
                        dstFullFolder = new File(new File(dstPath).getParent());

                    // If the folder is missing, for example because mkdir failed, no file is
                    // copied and the run reports only the earlier successes.
                    if (dstFullFolder.exists()) {
                        for (int i = 0; i < params.length; i++) {
                            File src = new File(params[i]);
                            // Sources that no longer exist are skipped without being counted or
                            // reported.
                            if (src.exists()) {
                                String dstName = src.getName();
                                // For example, "IMG_1.jpg" gets a random UUID name ending in
                                // ".jpg", while a name without a dot gets no extension.
                                if (isRename) {
                                    int lastIndex = dstName.lastIndexOf(".");
                                    String extension = lastIndex >= 0 ? dstName.substring(lastIndex) : "";
                                    dstName = UUID.randomUUID().toString() + extension;
                                }
                                File dst = new File(dstFullFolder.getPath(), dstName);
                                // An existing target is a conflict unless replace was chosen.
                                // Conflicts are only listed here, never overwritten.
                                if (dst.exists() && !isReplace) {
                                    existPath.add(params[i]);
                                } else {
                                    String dstPath = dst.getAbsolutePath();
                                    // A source already at the target path, compared ignoring case,
                                    // counts as done without being copied. It is not queued for
                                    // deletion, so moving a file into the album it already sits in
                                    // keeps the file.
                                    if (!params[i].equalsIgnoreCase(dstPath)) {
                                        // A failed copy is neither counted, reported nor deleted.
                                        if (copyFile(src, dst)) {
                                            successCount++;
                                            copiedPath.add(dstPath);
                                            // mimeType lines up with the picked paths; a conflict
                                            // retry runs on some of them, so it is found by path.
                                            if (mimeType[Arrays.asList(src_file_path).indexOf(params[i])].startsWith("video/")) {
                                                // Videos go to the parallel path and date lists, and
                                                // every other type goes to the photo map.
                                                Long dateTaken = srcDateTaken.get(params[i]);
                                                if (dateTaken != null) {
                                                    copiedVidPath.add(dstPath);
                                                    dateTakenVid.add(dateTaken);
                                                }
                                            } else {
                                                Long dateTaken = srcDateTaken.get(params[i]);
                                                if (dateTaken != null) {
                                                    copiedPhotoPath.put(dstPath, dateTaken);
                                                }
                                            }
                                            // Only sources that were actually copied are queued
                                            // for deletion on a move.
                                            sourcePath.add(params[i]);
                                        }
                                    } else {
                                        successCount++;
                                    }
                                }
                            }
                        }
                    }
                }

                // Result layout: index 0 holds the running success count as text. Any later
                // entries are source paths still in conflict, and the first of them is the one
                // shown next.
                rtnList = new ArrayList<>();
                PrvSuccessCount += successCount;
                rtnList.add(String.valueOf(PrvSuccessCount));
                // The scan callbacks may come before onPostExecute, so the field is set here too.
                FragmentAlbumPick.this.successCount = PrvSuccessCount;
                // Set before scanning begins, so this batch's callbacks see whether this run left
                // conflicts.
                hasExist = false;

                // Conflicts carried over from the earlier dialog take precedence. This run's own
                // conflicts are returned only when none were carried over.
                if (prvexistPath != null && prvexistPath.size() > 0) {
                    rtnList.addAll(prvexistPath);
                    hasExist = true;
                } else if (existPath.size() > 0) {
                    rtnList.addAll(existPath);
                    hasExist = true;
                }

                if (!isSkip) {
                    int count = copiedPath.size();
                    if (count > 0) {
                        // Sources are deleted on this background thread before the scan starts.
                        if (deleteOrgFile) {
                            deleteFile(sourcePath.toArray(new String[sourcePath.size()]));
                        }
                        // The first copied path is appended once more, so the batch and totalScan
                        // count it twice. For example, three copies scan four paths and need four
                        // callbacks.
                        count += 1;
                        copiedPath.add(copiedPath.get(0));
                        // When FragmentMediaPlacement.moved_pos is not -1, its static fields
                        // receive the first copied path and the type of the first picked source.
                        if (FragmentMediaPlacement.moved_pos != -1) {
                            FragmentMediaPlacement.pathToAdd = copiedPath.get(0);
                            FragmentMediaPlacement.moved_mime = mimeType[0];
                        }
                        // totalScan is raised before scanFile, so this batch's callbacks compare
                        // against a total that already includes the batch.
                        totalScan += count;
                        MediaScannerConnection.scanFile(
                                getActivity(),
                                copiedPath.toArray(new String[count]),
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String s, Uri uri) {
                                        scannedCount += 1;
                                        // The two sides are equal exactly when every path scanned
                                        // so far in this fragment has reported back. While
                                        // conflicts are pending, finishing waits for a later
                                        // round.
                                        if ((totalScan - 1) == (scannedCount - 1) && !hasExist) {
                                            updateMediaStore();
                                        }
                                    }
                                });
                    }
                }
                // A skip that leaves no conflicts starts no scan, so no scan callback would call
                // updateMediaStore.
                if (isSkip && !hasExist && totalScan != 0) //total scan not 0 means originally exist and nothing to copy
                    updateMediaStore();
            }
            return rtnList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            if (result != null) {
                int rtnSize = result.size();
                // This assigns the fragment's successCount field: the task has no field of that
                // name, and the count in doInBackground was a local variable.
                successCount = 0;
                if (rtnSize > 0) {
                    successCount = Integer.parseInt(result.get(0));
                }
                // Every entry after index 0 is a conflict, so existSize is the number of
                // conflicts.
                int existSize = rtnSize - 1;
                String exist_file = "";
                if (existSize > 0) {
                    exist_file = result.get(1);
                    // The next conflict, if any, sits at index 2 of result, with the count at 0
                    // and the shown conflict at 1; -1 tells the dialog that none follows. For
                    // example, ["4", "/a.jpg", "/b.jpg"] shows /a.jpg with next index 2.
                    int i = existSize < 2 ? -1 : 2;
                    progress.dismiss();
                    CopyConflictDialog dg = CopyConflictDialog.newInstance(result, exist_file, dstPath, i, successCount, false);
                    current_action_id = R.id.conflict_dialog;
                    // The listener is bound once and reused for every later conflict round.
                    if (conflictDialogListener == null)
                        bindConflictDialogListener();
                    dg.show(getChildFragmentManager(), "media_conflict");

                } else if (successCount > 0 && totalScan == 0) {
                    progress.dismiss();
                    alertCopyMoveFinish(successCount);
                } else if (successCount <= 0) {
                    progress.dismiss();
                    getActivity().onBackPressed();
                }
            } else {
                //message failure
                progress.dismiss();
                Toast.makeText(getActivity(), "Failed to process.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * The source is copied through a buffer until its end. Any IOException, including one on
     * close, makes the result false.
     */
    private boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        boolean rtnVal = false;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            rtnVal = true;
        } catch (IOException e) {
            rtnVal = false;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                rtnVal = false;
            }
        }
        return rtnVal;
    }

    /**
     * Renames src to dst in a single step. Returns false when renameTo fails or throws.
     */
    public boolean moveFile(File src, File dst) {
        boolean rtnVal = false;

        try {
            rtnVal = src.renameTo(dst);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rtnVal;
    }

    /**
     * Listener for CopyConflictDialog. onPostExecute builds it when it is missing, and a restore
     * rebuilds it; the same listener serves every conflict round.
     */
    CopyConflictDialog.DialogOnClickListener conflictDialogListener;

    private void bindConflictDialogListener() {
        conflictDialogListener = new CopyConflictDialog.DialogOnClickListener() {
            @Override
            public void onClick(int which, boolean applyAll, String destPath, String sourcePath, int nextConflictIndex, ArrayList<String> conflict_source, int totalSuccess, boolean isSD) {
                if (!isSD) {
                    fileCopyTask task = new fileCopyTask();
                    task.dstPath = destPath;
                    task.isNewFolder = false;
                    task.deleteOrgFile = file_action == FILE_ACTION_MOVE;
                    task.PrvSuccessCount = totalSuccess;
                    task.mimeType = src_file_mimetype;
                    task.srcDateTaken = src_file_datetaken;
                    List<String> itemToProcess = new ArrayList<>();

                    // Entries of conflict_source from nextConflictIndex on are the conflicts not
                    // yet shown; -1 leaves the list empty.
                    if (nextConflictIndex != -1) {
                        int size = conflict_source.size();
                        for (int i = nextConflictIndex; i < size; i++) {
                            itemToProcess.add(conflict_source.get(i));
                        }
                    }

                    // Positive renames the copy, negative replaces the existing file and neutral
                    // skips it. Any other button runs a plain copy, which lists the file as a
                    // conflict again.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        task.isRename = true;
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        task.isReplace = true;
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        task.isSkip = true;
                    }

                    // Apply-all runs the shown file and all remaining ones with the same choice.
                    // Otherwise only the shown file runs, and the rest go through prvexistPath to
                    // become the next dialog's list. For example, with /a.jpg shown and [/b.jpg,
                    // /c.jpg] remaining, apply-all runs all three; otherwise /a.jpg runs and the
                    // next dialog shows /b.jpg with /c.jpg after it.
                    if (applyAll && nextConflictIndex != -1) {
                        itemToProcess.add(sourcePath);
                        task.execute(itemToProcess.toArray(new String[itemToProcess.size()]));
                    } else {
                        task.prvexistPath = new ArrayList<>();
                        task.prvexistPath.addAll(itemToProcess);
                        task.execute(new String[]{sourcePath});
                    }
                } else {
                    // The SD card branch builds the same retry with fileCopy_SD_Task.
                    fileCopy_SD_Task task = new fileCopy_SD_Task();
                    task.dstPath = destPath;
                    task.isNewFolder = false;
                    task.mimeType = src_file_mimetype;
                    task.srcDateTaken = src_file_datetaken;
                    task.deleteOrgFile = file_action == FILE_ACTION_MOVE;
                    task.PrvSuccessCount = totalSuccess;
                    List<String> itemToProcess = new ArrayList<>();
                    if (nextConflictIndex != -1) {
                        int size = conflict_source.size();
                        for (int i = nextConflictIndex; i < size; i++) {
                            itemToProcess.add(conflict_source.get(i));
                        }
                    }

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        task.isRename = true;
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        task.isReplace = true;
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        task.isSkip = true;
                    }

                    if (applyAll && nextConflictIndex != -1) {
                        itemToProcess.add(sourcePath);
                        task.execute(itemToProcess.toArray(new String[itemToProcess.size()]));
                    } else {
                        task.prvexistPath = new ArrayList<>();
                        task.prvexistPath.addAll(itemToProcess);
                        task.execute(new String[]{sourcePath});
                    }
                }
            }
        };
    }

    /**
     * Writes the saved date-taken values for copied photos and videos and clears the collectors,
     * so a second call has nothing left to write. It then dismisses the progress dialog and
     * reports on the UI thread. It runs on whichever thread calls it, either a scan callback or a
     * task's background thread.
     */
    private void updateMediaStore() {
        if (copiedPhotoPath != null && copiedPhotoPath.size() > 0) {
            MediaStoreUtil.updatePhotoDateTakenMediaStoreBatch(getContext(), copiedPhotoPath);
            copiedPhotoPath.clear();
        }

        if (copiedVidPath != null && copiedVidPath.size() > 0) {
            MediaStoreUtil.updateVideoDateTakenMediaStoreBatch(getContext(), copiedVidPath, dateTakenVid);
            copiedVidPath.clear();
            dateTakenVid.clear();
        }
        // Once the fragment is detached there is no activity to post to, so no toast appears.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null)
                        progress.dismiss();
                    // successCount is the field the task sets, not its local count.
                    alertCopyMoveFinish(successCount);
                }
            });
        }
    }

    /**
     * For example, a count of 3 on a move shows Utils.getPluralCaption(3, "file") followed by
     * "have been moved.". The method then calls the activity's onBackPressed.
     */
    private void alertCopyMoveFinish(int count) {
        Toast.makeText(getActivity(), String.format("%s have been %s.", Utils.getPluralCaption(count, "file"), file_action == FILE_ACTION_MOVE ? "moved" : "copied"), Toast.LENGTH_SHORT).show();
        getActivity().onBackPressed();
    }

    /**
     * Follows fileCopyTask's flow and result layout. The difference is that the target folder is
     * reached through the document tree granted for the SD card, and the copies go through
     * DocumentFile and the content resolver.
     */
    private class fileCopy_SD_Task extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Either the new folder's name or an album path whose parent folder receives the copies.
         * For a new folder it is rewritten to a path inside that folder, for use in later rounds.
         */
        String dstPath;
        boolean isNewFolder = false;
        boolean deleteOrgFile = false;
        boolean isReplace = false;
        boolean isRename = false;
        boolean isSkip = false;
        String[] mimeType;
        HashMap<String, Long> srcDateTaken;
        int PrvSuccessCount = 0;
        List<String> prvexistPath = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = MyProgressDialog.show(getFragmentManager());
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> rtnList = null;
            if (params == null) {
                rtnList = null;
            } else {
                List<String> copiedPath = new ArrayList<>();

                List<String> sourcePath = new ArrayList<>();
                List<String> existPath = new ArrayList<>();

                int successCount = 0;

                if (isSkip) {
                    //nothing to do
                } else {

                    // A local relative folder that shadows the field: either the new folder's
                    // name, or the parent's path with the card root removed.
                    String dstPath = null;

                    Uri SDtreeUri = null;
                    if (isNewFolder) {
                        // Each pass overwrites SDtreeUri, so the new folder goes under the tree of
                        // the last root in SDCardUtils.sdCardRoot.
                        for (String sdRoot : SDCardUtils.sdCardRoot) {
                            SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                        }
                        dstPath = this.dstPath;
                    } else {
                        String dstPathParent = new File(this.dstPath).getParent();
                        // The last root that prefixes the parent wins. For example, root
                        // "/storage/sd" and parent "/storage/sd/DCIM/Camera" give the relative
                        // path "/DCIM/Camera". If no root matches, SDtreeUri stays null and
                        // nothing is copied.
                        for (String sdRoot : SDCardUtils.sdCardRoot) {
                            if (dstPathParent.startsWith(sdRoot)) {
                                SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                                dstPath = dstPathParent.replace(sdRoot, "");
                            }
                        }
                    }

                    // An empty relative path, which occurs when the parent is the root itself,
                    // also copies nothing.
                    if (SDtreeUri != null && dstPath.length() > 0) {
                        DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                        if (docRoot != null) {
                            DocumentFile dstParent = null;
                            if (isNewFolder) {
                                // Only a folder that does not exist yet is created; an existing
                                // one is copied into, as on shared storage.
                                DocumentFile dfNew = docRoot.findFile(dstPath);
                                // If an entry with that name exists but is not a folder, dstParent
                                // stays null and no file is copied.
                                if (dfNew == null) {
                                    //create folder
                                    dstParent = docRoot.createDirectory(dstPath);
                                } else if (dfNew.isDirectory()) {
                                    dstParent = dfNew;
                                }
                                // As in an album's branch, the folder is relative to the root with a
                                // leading "/"; as an album's path, this.dstPath names a file in it,
                                // so a conflict retry (not a new folder) copies into the folder.
                                dstPath = File.separator + dstPath;
                                // For example, if FileUtils.getFullPathFromTreeUri gives
                                // "/storage/sd" for the tree, "Trip" makes the local dstPath
                                // "/Trip" and this.dstPath "/storage/sd/Trip/Trip".
                                this.dstPath = FileUtils.getFullPathFromTreeUri(SDtreeUri, getActivity()) + dstPath + dstPath;
                            } else {
                                // The leading separator is dropped and the remainder is walked one
                                // folder at a time from the tree root; a missing folder leaves
                                // dstParent null. An empty relative path means the root itself.
                                String[] dstPathSep = TextUtils.split(dstPath.substring(1), File.separator);
                                if (dstPathSep.length == 0) {
                                    dstParent = docRoot;
                                } else {
                                    for (String pathSep : dstPathSep) {
                                        if (dstParent == null) {
                                            dstParent = docRoot.findFile(pathSep);
                                        } else {
                                            dstParent = dstParent.findFile(pathSep);
                                        }
                                        if (dstParent == null) {
                                            break;
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < params.length; i++) {
                                File src = new File(params[i]);
                                // Without a target folder, or with a source that has vanished, the
                                // file is skipped and not counted.
                                if (dstParent != null && src.exists()) {
                                    String dstName = src.getName();
                                    String dstNameWithoutExt = "";
                                    // For example, "IMG_1.jpg" becomes a random UUID plus ".jpg";
                                    // a name without a dot gets no extension.
                                    if (isRename) {
                                        int lastIndex = dstName.lastIndexOf(".");
                                        String extension = "";
                                        if (lastIndex >= 0 && lastIndex < dstName.length())
                                            extension = dstName.substring(lastIndex);
                                        dstNameWithoutExt = UUID.randomUUID().toString();
                                        dstName = dstNameWithoutExt + extension;
                                    }
                                    // The lookup uses the final name, so after a rename it checks
                                    // the random name.
                                    DocumentFile dstExist = dstParent.findFile(dstName);
                                    // mimeType lines up with the picked paths; a conflict retry
                                    // runs on some of them, so it is found by path.
                                    String mime = mimeType[Arrays.asList(src_file_path).indexOf(params[i])];
                                    // As on shared storage, an existing target is only listed as a
                                    // conflict unless replace was chosen.
                                    if (!isReplace && dstExist != null) {
                                        existPath.add(params[i]);
                                    } else {
                                        // A renamed copy is created, scanned and counted as a
                                        // new file under its random name.
                                        {
                                            // Replacing writes into the existing document. Its
                                            // scan path starts with what
                                            // FileUtils.getFullPathFromTreeUri gives for the
                                            // document, followed by the relative folder and the
                                            // name. A source equal to that path, ignoring case,
                                            // counts as done without being copied.
                                            if (dstExist != null) {
                                                String dstPath_temp = FileUtils.getFullPathFromTreeUri(dstExist.getUri(), getActivity());
                                                dstPath_temp += dstPath;
                                                dstPath_temp += File.separator + dstExist.getName();
                                                if (!params[i].equalsIgnoreCase(dstPath_temp)) {
                                                    if (copyFileSD(src, dstExist)) {
                                                        copiedPath.add(dstPath_temp);
                                                        successCount++;
                                                        if (mime.startsWith("video/")) {
                                                            Long dateTaken = srcDateTaken.get(params[i]);
                                                            if (dateTaken != null) {
                                                                copiedVidPath.add(dstPath_temp);
                                                                dateTakenVid.add(dateTaken);
                                                            }
                                                        } else {
                                                            Long dateTaken = srcDateTaken.get(params[i]);
                                                            if (dateTaken != null)
                                                                copiedPhotoPath.put(dstPath_temp, dateTaken);
                                                        }
                                                        sourcePath.add(params[i]);
                                                    }
                                                } else
                                                    successCount++;
                                            } else {
                                                // The extension is removed before createFile,
                                                // because the type is passed as mime.
                                                int lastIndex = dstName.lastIndexOf(".");
                                                if (lastIndex >= 0 && lastIndex < dstName.length()) {
                                                    // For example, "IMG_1.jpg" with type image/jpeg is
                                                    // created from the name "IMG_1". replace removes
                                                    // every occurrence of the extension text, not only
                                                    // the last one.
                                                    String extension = dstName.substring(lastIndex);
                                                    dstName = dstName.replace(extension, "");
                                                }
                                                // The scan path below uses the created document's
                                                // own name rather than dstName.
                                                DocumentFile dstDocFile = dstParent.createFile(mime, dstName);
                                                if (copyFileSD(src, dstDocFile)) {
                                                    String copyPath = FileUtils.getFullPathFromTreeUri(dstDocFile.getUri(), getActivity());
                                                    copyPath += dstPath;
                                                    copyPath += File.separator + dstDocFile.getName();
                                                    copiedPath.add(copyPath);
                                                    successCount++;
                                                    if (mime.startsWith("video/")) {
                                                        Long dateTaken = srcDateTaken.get(params[i]);
                                                        if (dateTaken != null) {
                                                            copiedVidPath.add(copyPath);
                                                            dateTakenVid.add(dateTaken);
                                                        }
                                                    } else {
                                                        Long dateTaken = srcDateTaken.get(params[i]);
                                                        if (dateTaken != null)
                                                            copiedPhotoPath.put(copyPath, dateTaken);
                                                    }
                                                    sourcePath.add(params[i]);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                rtnList = new ArrayList<>();
                // The result, conflicts, deletion and scanning follow fileCopyTask's rules: index
                // 0 holds the running count, carried-over conflicts win over new ones, and the
                // first copied path is scanned twice.
                PrvSuccessCount += successCount;
                rtnList.add(String.valueOf(PrvSuccessCount));
                // The scan callbacks may come before onPostExecute, so the field is set here too.
                FragmentAlbumPick.this.successCount = PrvSuccessCount;
                hasExist = false;
                if (prvexistPath != null && prvexistPath.size() > 0) {
                    rtnList.addAll(prvexistPath);
                    hasExist = true;
                } else if (existPath.size() > 0) {
                    rtnList.addAll(existPath);
                    hasExist = true;
                }
                if (!isSkip) {
                    int count = copiedPath.size();
                    if (count > 0) {
                        if (deleteOrgFile) {
                            deleteFile(sourcePath.toArray(new String[sourcePath.size()]));
                        }
                        if (FragmentMediaPlacement.moved_pos != -1) {
                            FragmentMediaPlacement.pathToAdd = copiedPath.get(0);
                            FragmentMediaPlacement.moved_mime = mimeType[0];
                        }
                        count += 1;
                        copiedPath.add(copiedPath.get(0));
                        totalScan += count;
                        MediaScannerConnection.scanFile(
                                getActivity(),
                                copiedPath.toArray(new String[count]),
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String s, Uri uri) {

                                        scannedCount += 1;
                                        if (((totalScan - 1) == (scannedCount - 1)) && !hasExist) {
                                            updateMediaStore();
                                        }
                                    }
                                });
                    }
                }
                if (isSkip && !hasExist && totalScan != 0) //total scan not 0 means originally exist and nothing to copy
                    updateMediaStore();
            }
            return rtnList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            if (result != null) {
                int rtnSize = result.size();
                successCount = 0;
                if (rtnSize > 0) {
                    successCount = Integer.parseInt(result.get(0));
                }
                int existSize = rtnSize - 1;
                String exist_file = "";
                if (existSize > 0) {
                    exist_file = result.get(1);
                    int i = existSize < 2 ? -1 : 2;
                    progress.dismiss();
                    // The last argument marks these conflicts as SD card ones, where fileCopyTask
                    // passes false.
                    CopyConflictDialog dg = CopyConflictDialog.newInstance(result, exist_file, dstPath, i, successCount, true);
                    current_action_id = R.id.conflict_dialog;
                    if (conflictDialogListener == null)
                        bindConflictDialogListener();
                    dg.show(getChildFragmentManager(), "media_conflictSD");

                } else if (successCount > 0 && totalScan == 0) {
                    progress.dismiss();
                    alertCopyMoveFinish(successCount);
                } else if (successCount <= 0) {
                    progress.dismiss();
                    getActivity().onBackPressed();
                }
            } else {
                //message failure
                Toast.makeText(getActivity(), "Failed to process.", Toast.LENGTH_SHORT).show();
                // After a failed SD run, the activity's onBackPressed runs right after the toast.
                getActivity().onBackPressed();
            }

        }
    }

    /**
     * Copies the same way as copyFile, but writes through an output stream the content resolver
     * opens for the document's URI. Any IOException, including one on close, gives false.
     */
    private boolean copyFileSD(File src, DocumentFile dst) {
        InputStream in = null;
        OutputStream out = null;
        boolean rtnVal = false;
        try {
            in = new FileInputStream(src);
            out = getActivity().getContentResolver().openOutputStream(dst.getUri());
            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            rtnVal = true;
        } catch (IOException e) {
            rtnVal = false;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                rtnVal = false;
            }
        }
        return rtnVal;
    }

    /**
     * Deletes moved sources and then rescans them. Shared-storage files go through File.delete; SD
     * card files are found by walking the granted tree down to their document. At most one
     * permission dialog is requested per call, however many SD paths lack a grant.
     */
    private void deleteFile(String[] params) {
        ArrayList<String> deletedPath = new ArrayList<>();
        boolean asked = false;
        for (int i = 0; i < params.length; i++) {
            String filepath = params[i];

            if (Utils.isSharedExternalStorage(filepath)) {
                File object = new File(filepath);
                // Shared-storage paths are listed for the rescan whether or not the delete
                // succeeds.
                deletedPath.add(filepath);
                if (object != null)
                    object.delete();
            } else { //SD Card
                if (SDCardUtils.hasSDPermission(filepath, getContext())) {
                    String dstPath = filepath;
                    String prvPath = null;

                    Uri SDtreeUri = null;
                    // As in the SD task, the last matching root supplies the tree and the relative
                    // path. For example, "/storage/sd/DCIM/a.jpg" under root "/storage/sd" becomes
                    // "/DCIM/a.jpg", which is walked as "DCIM" and then "a.jpg".
                    for (String sdRoot : SDCardUtils.sdCardRoot) {
                        if (dstPath.startsWith(sdRoot)) {
                            SDtreeUri = SDCardUtils.SDFile_TreeURI.get(sdRoot);
                            prvPath = dstPath.replace(sdRoot, "");
                        }
                    }

                    if (SDtreeUri != null && prvPath.length() > 0) {
                        DocumentFile docRoot = DocumentFile.fromTreeUri(getActivity(), SDtreeUri);
                        if (docRoot != null) {
                            DocumentFile dstDoc = null;

                            String[] dstPathSep = TextUtils.split(prvPath.substring(1), File.separator);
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

                            // A document is deleted only if it was found and is readable and
                            // writable, and only a successful delete is rescanned.
                            if (dstDoc != null && dstDoc.canWrite() && dstDoc.canRead()) {
                                if (dstDoc.delete())
                                    deletedPath.add(dstPath);
                            }
                        }
                    }
                } else if (!asked) {
                    asked = true;
                    showSDCardPermissionDialog();
                }
            }
        }
        if (deletedPath.size() > 0) {
            Utils.scanFile(getActivity(), deletedPath.toArray(new String[deletedPath.size()]));
        }
    }

    /**
     * Handles the new-album dialog: a positive answer with a name starts a copy into a new folder.
     * Every other callback is empty.
     */
    private void bind_CAB_DialogListener() {
        dialogOnClicklistener = new FragmentMedia.DialogOnClickListener() {
            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, ArrayList<Integer> selectedItem, byte selectedStorage) {

            }

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which, String selectedItem, boolean isSD) {
                switch (dialogId) {
                    case R.id.action_rename:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String newAlbumName = selectedItem;
                                // A blank name shows a toast and starts nothing.
                                if (newAlbumName == null || newAlbumName.trim().equals("")) {
                                    Toast.makeText(getActivity(), "Type new albume name", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A move first needs the SD grant for its sources; without it the
                                // permission dialog opens and nothing is copied.
                                if (!canDeleteSources()) {
                                    return;
                                }

                                // Every character other than letters, digits, underscore, hyphen,
                                // dot and whitespace becomes a hyphen, so "My/Trip!" becomes
                                // "My-Trip-".
                                newAlbumName = newAlbumName.replaceAll("[^a-zA-Z0-9_\\-\\.\\s]", "-");

                                copiedPhotoPath = new HashMap<>();
                                copiedVidPath = new ArrayList<>();
                                dateTakenVid = new ArrayList<>();
                                if (isSD) { //SD Card
                                    // Here the SD grant is checked without a path.
                                    if (SDCardUtils.hasSDPermission(null, getContext())) {
                                        fileCopy_SD_Task task = new fileCopy_SD_Task();
                                        task.dstPath = newAlbumName;
                                        // isNewFolder makes the task create or reuse the named
                                        // folder instead of taking the parent of an album path.
                                        task.isNewFolder = true;
                                        task.mimeType = src_file_mimetype;
                                        task.srcDateTaken = src_file_datetaken;
                                        task.deleteOrgFile = file_action == FILE_ACTION_MOVE ? true : false;
                                        task.execute(src_file_path);
                                    } else
                                        showSDCardPermissionDialog();
                                } else {
                                    fileCopyTask task = new fileCopyTask();
                                    task.dstPath = newAlbumName;
                                    task.isNewFolder = true;
                                    task.mimeType = src_file_mimetype;
                                    task.srcDateTaken = src_file_datetaken;
                                    task.deleteOrgFile = file_action == FILE_ACTION_MOVE ? true : false;
                                    task.execute(src_file_path);
                                }

                        }
                }
            }

            @Override
            public void onItemSelect(int dialogId, Integer... pos) {

            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public Loader<List<MediaStoreAlbum>> onCreateLoader(int id, Bundle args) {
        // Each load builds a fresh MediaStoreAlbumLoader for the activity.
        return new MediaStoreAlbumLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MediaStoreAlbum>> loader, List<MediaStoreAlbum> mediaStoreData) {
        // Every delivery rebuilds the adapter and applies the storage filter again.
        bindGridView(mediaStoreData);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreAlbum>> loader) {

    }

    /**
     * Saves the grid's scroll state and the open dialog's id for onActivityCreated. It reads
     * recview, so the view must already have been created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save currently selected layout manager.
        Parcelable listState = recview.getLayoutManager().onSaveInstanceState();
        outState.putParcelable(STATE_LAYOUT_MANAGER, listState);
        outState.putInt(STATE_ACTION_ID, current_action_id);
    }

    /**
     * Gives every item the same pixel offset on all four sides, so adjacent items sit two offsets
     * apart and the grid's edge one offset in.
     */
    class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            // The dimension resource is converted to whole pixels once, when the decoration is
            // constructed.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
