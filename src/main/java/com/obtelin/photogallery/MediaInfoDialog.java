/*
 * Shows a "Details" dialog listing label and value rows about one media file. Callers pass either
 * ready-made rows or a MediaStoreData item. For an item, onCreateDialog starts mediaInfoTask,
 * which reads the file's dimensions from MediaStore, or from EXIF when the item is hidden. It
 * builds the rows off the main thread, and onPostExecute hands them to the RecyclerView adapter.
 * onCreate unpacks the arguments into mediaData, data and isHidden before onCreateDialog reads
 * them, and the task later replaces data with its own list.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaInfoDialog extends DialogFragment {
    /**
     * Bundle keys shared by both factories and onCreate, so renaming one means changing every
     * side.
     */
    private static final String ARG_MEDIAINFO = "ARG_MEDIAINFO";
    private static final String ARG_MEDIA_DATA = "ARG_MEDIA_DATA";
    private static final String ARG_IS_HIDDEN = "ARG_IS_HIDDEN";
    private RecyclerView recview;
    /**
     * Rows shown in the list; replaced from the arguments in onCreate and again by mediaInfoTask
     * when it runs.
     */
    private List<MediaInfo> data = new ArrayList<>();
    private MediaStoreData mediaData = null;
    /**
     * When true, dimensions, date taken and orientation come from EXIF instead of MediaStore, and
     * the duration row is dropped.
     */
    boolean isHidden = false;

    /**
     * Empty constructor so the framework can recreate the fragment; all state arrives through the
     * newInstance arguments.
     */
    public MediaInfoDialog() {

    }
    /**
     * Null values are not stored, so onCreate reads them back as null; no hidden flag is written
     * here, so onCreate's default of false applies.
     */
    public static MediaInfoDialog newInstance(MediaStoreData mediaData, ArrayList<MediaInfo> data) {
        MediaInfoDialog fragment = new MediaInfoDialog();
        Bundle args = new Bundle();
        if (mediaData != null)
            args.putParcelable(ARG_MEDIA_DATA, mediaData);
        if (data != null)
            args.putParcelableArrayList(ARG_MEDIAINFO, data);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Same as the other factory but also records the hidden flag, which switches mediaInfoTask to
     * reading EXIF.
     */
    public static MediaInfoDialog newInstance(MediaStoreData mediaData, ArrayList<MediaInfo> data, boolean isHidden) {
        MediaInfoDialog fragment = new MediaInfoDialog();
        Bundle args = new Bundle();
        if (mediaData != null)
            args.putParcelable(ARG_MEDIA_DATA, mediaData);
        if (data != null)
            args.putParcelableArrayList(ARG_MEDIAINFO, data);
        args.putBoolean(ARG_IS_HIDDEN, isHidden);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Arguments survive fragment recreation, so the fields are rebuilt from them on every
        // create.
        final Bundle args = getArguments();
        if (args != null) {
            mediaData = args.getParcelable(ARG_MEDIA_DATA);
            data = args.getParcelableArrayList(ARG_MEDIAINFO);
            isHidden = args.getBoolean(ARG_IS_HIDDEN, false);
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Inflated with no parent because the AlertDialog built below becomes its container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.media_info_dialog, null);
        recview = (RecyclerView)view.findViewById(R.id.rvAlbum);
        // A single span in vertical orientation gives a one-column list.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recview.setLayoutManager(layoutManager);
        recview.setHasFixedSize(true);
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.gv_album_padding);
        recview.addItemDecoration(itemDecoration);

        // With a media item the rows are computed in the background and attached in onPostExecute;
        // otherwise the rows from the arguments are shown at once, and they are null if the caller
        // passed none.
        if (mediaData != null) {
            mediaInfoTask task = new mediaInfoTask();
            task.execute();
        } else {
            RecyclerAdapterMediaInfo recyclerAdapter = new RecyclerAdapterMediaInfo(getActivity(), data);
            recview.setAdapter(recyclerAdapter);
        }

        AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
        builder.setView(view).
                setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a negative button is set, so this matches the OK button.
                                if (which == Dialog.BUTTON_NEGATIVE) {
                                    dismiss();
                                }
                            }});
        return builder.setTitle("Details").create();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Left, top and right get the offset and the bottom gets twice it; with an 8px offset
            // the rect is (8, 8, 8, 16), so adjacent rows sit 24px apart.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset*2);
        }
    }

    /**
     * Reads mediaData and isHidden from the dialog, builds the rows in doInBackground, replaces
     * the dialog's data list and installs the result on the main thread.
     */
    private class mediaInfoTask extends AsyncTask<Uri, Void, List<MediaInfo>> {
        // Taken when the dialog builds the task, so a dismissal before the queries leaves it set.
        private final Context context = getContext().getApplicationContext();

        @Override
        protected List<MediaInfo> doInBackground(Uri... params) {
            // A fresh list each run, assigned to the dialog field, so the field and the returned
            // value are the same list.
            data = new ArrayList<>();
            if (mediaData == null) {
                return data;
            }
            File file = new File(mediaData.path);
            // A missing file yields a single "not found" row with an empty value and no other
            // rows.
            if (!file.exists()) {
                data.add(new MediaInfo(R.string.media_info_notfound, ""));
                return data;
            }
            // Width and height stay 0 when no source supplies them, giving a "0x0 (0MP)" row; -1
            // means the resolution row is left out.
            int imgWidth = 0;
            int imgHeight = 0;
            // Starts from the stored orientation; only the hidden JPEG branch may replace it from
            // EXIF.
            int orientation = mediaData.orientation;
            String exifDateTaken = null;
            if (!isHidden) {
                // Videos and images use different MediaStore tables, but both queries select the
                // row whose _ID equals the item's rowId.
                if (mediaData.mediatype == FragmentMedia.MEDIA_TYPE_VIDEO) {
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    String selection = android.provider.MediaStore.Video.VideoColumns._ID + "=?";
                    Cursor cursor = context.getContentResolver().query(uri,
                            new String[]{android.provider.MediaStore.Video.VideoColumns.WIDTH,
                                    android.provider.MediaStore.Video.VideoColumns.HEIGHT},
                            selection,
                            new String[]{String.valueOf(mediaData.rowId)},
                            null);
                    try {
                        // If several rows matched, the last one's values win; with none, width and
                        // height stay 0.
                        while (cursor.moveToNext()) {
                            int widthColumnNum = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.VideoColumns.WIDTH);
                            int heightColumnNum = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.VideoColumns.HEIGHT);
                            imgWidth = cursor.getInt(widthColumnNum);
                            imgHeight = cursor.getInt(heightColumnNum);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even when a column lookup
                        // throws.
                        cursor.close();
                    }
                } else {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String selection = MediaStore.Images.ImageColumns._ID + "=?";
                    Cursor cursor = context.getContentResolver().query(uri,
                            new String[]{android.provider.MediaStore.Images.ImageColumns.WIDTH,
                                    android.provider.MediaStore.Images.ImageColumns.HEIGHT},
                            selection,
                            new String[]{String.valueOf(mediaData.rowId)},
                            null);
                    try {
                        while (cursor.moveToNext()) {
                            int widthColumnNum = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.WIDTH);
                            int heightColumnNum = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.HEIGHT);
                            imgWidth = cursor.getInt(widthColumnNum);
                            imgHeight = cursor.getInt(heightColumnNum);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                // Hidden files are read directly, and only JPEGs are parsed; lowercasing lets
                // "IMAGE/JPEG" match too.
                if (mediaData.mimeType.toLowerCase().equals("image/jpeg")) {
                    try {
                        ExifInterface exif = new ExifInterface(mediaData.path);
                        if (exif != null) {
                            // Missing tags default to 0, which still produces a resolution row.
                            imgWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                            imgHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                            exifDateTaken = exif.getAttribute((ExifInterface.TAG_DATETIME));
                            // Only the four plain rotation codes map to degrees; any other value,
                            // such as a mirrored one, keeps the stored orientation.
                            int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            switch (exifRotation) {
                                case ExifInterface.ORIENTATION_NORMAL:
                                    orientation = 0;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    orientation = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    orientation = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    orientation = 270;
                                    break;
                            }
                        }
                    } catch (IOException e) {
                        // An unreadable file is only logged, and the rows are built from whatever
                        // values were set before the failure.
                        e.printStackTrace();
                    }
                } else {
                    // Hidden non-JPEG files have no dimension source, so -1 suppresses the
                    // resolution row.
                    imgWidth = -1;
                }
            }
            // Day/month/year with a 12-hour clock and AM/PM marker, formatted for the device
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault());
            try {
                String size;
                if (imgWidth == -1) {
                    size = "";
                } else {
                    // Pixel count divided by 1,024,000 with one decimal: 4000x3000 gives
                    // 12,000,000 / 1,024,000 = 11.71875, shown as "4000x3000 (11.7MP)".
                    size = imgWidth + "x" + imgHeight + " (" + new DecimalFormat("##.#").format((float) (imgWidth * imgHeight) / 1.024E06) + "MP)";
                }
                data.add(new MediaInfo(R.string.media_info_name, mediaData.name));
                data.add(new MediaInfo(R.string.media_info_mimetype, mediaData.mimeType));
                // Duration comes from the stored MediaStore values, so it appears only for
                // non-hidden videos.
                if (mediaData.mediatype == FragmentMedia.MEDIA_TYPE_VIDEO && !isHidden) {
                    data.add(new MediaInfo(R.string.media_info_duration, mediaData.vidLength));
                }
                if (!size.equals("")) {
                    data.add(new MediaInfo(R.string.media_info_resolution, size));
                }
                // Utils decides whether the path is on shared external storage; any other location
                // is labelled SD.
                data.add(new MediaInfo(R.string.media_info_storage, Utils.isSharedExternalStorage(mediaData.path) ?
                        context.getResources().getString(R.string.title_storage_internal) : context.getResources().getString(R.string.title_storage_SD)));
                // Shows the folder containing the file, not the file's own path.
                data.add(new MediaInfo(R.string.media_info_fullPath, file.getParent()));
                if (mediaData.mimeType.toLowerCase().equals("image/jpeg"))
                    data.add(new MediaInfo(R.string.media_info_orientation, String.valueOf(orientation) + "\u00B0"));
                // Hidden items show the raw EXIF date string only when the tag exists; others
                // format the stored dateTaken as epoch milliseconds.
                if (isHidden) {
                    if (exifDateTaken != null)
                        data.add(new MediaInfo(R.string.media_info_datetaken, exifDateTaken));
                } else {
                    data.add(new MediaInfo(R.string.media_info_datetaken, dateFormat.format(new Date(mediaData.dateTaken))));
                }
                data.add(new MediaInfo(R.string.media_info_datemodified, dateFormat.format(new Date(mediaData.dateModified))));
                data.add(new MediaInfo(R.string.media_info_filesize, Utils.readableFileSize(mediaData.size)));
            } catch (Exception e) {
            }
            // If building a row threw, the rows added before it are still returned.
            return data;
        }

        @Override
        protected void onPostExecute(List<MediaInfo> result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground, replacing any adapter the list had.
            RecyclerAdapterMediaInfo recyclerAdapter = new RecyclerAdapterMediaInfo(getActivity(), result);
            recview.setAdapter(recyclerAdapter);
        }
    }
}
