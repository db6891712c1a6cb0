/*
 * Holds the shared state and logic for album grids: a raw album list, a filtered and sorted view
 * of it, and a selection set keyed by position. changeAdapterView rebuilds data from data_raw. It
 * applies the media-type, search and storage filters, recomputes each album's count, size and
 * cover, then sorts the result. It must run before the adapter is queried, because data stays null
 * until then. Subclass click handlers call startSelection, which toggles an entry in mSelection
 * and reports it to the selection listener once an action mode exists.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecyclerAdapterAlbumBase extends RecyclerView.Adapter<RecyclerAdapterAlbumBase.ListViewHolder> {
    /**
     * Square cell size that subclasses pass to Glide's override, so thumbnails decode at colSize
     * by colSize.
     */
    int colSize;
    /**
     * changeAdapterView sets this to true when any scanned album has isFromSDCard equal to
     * STORAGE_SD, even if a filter then drops that album; it is only ever set to true here.
     */
    public boolean hasSDCard = false;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnItemSelectionListener {
        /**
         * Receives the action mode, the toggled position, that position's stable id (the album
         * bucketId) and the new checked state.
         */
        void OnItemSelection(ActionMode mode, int position, long rowId, boolean isChecked);
    }

    Activity mContext;
    OnItemClickListener listener;
    ActionMode.Callback actionModeCallBack;
    /**
     * Set when an action mode is started; startSelection notifies the selection listener only
     * while this is non-null.
     */
    ActionMode actionMode;
    /**
     * data is the filtered, sorted list the adapter shows and is null until changeAdapterView
     * runs; data_raw is the unfiltered source it is rebuilt from.
     */
    public List<MediaStoreAlbum> data;
    public List<MediaStoreAlbum> data_raw;
    /**
     * Checked state keyed by adapter position, not by album; a position is either absent or stored
     * as true, since unchecking deletes its key.
     */
    SparseBooleanArray mSelection = new SparseBooleanArray();
    /**
     * True while taps toggle selection instead of opening an item.
     */
    boolean mIsSelectable = false;
    /**
     * Read when holders are created: only holders built while this is true get a long-click
     * listener.
     */
    boolean mAllowSelection = false;
    /**
     * Size of data after the last changeAdapterView, used by the preload providers to bound
     * positions.
     */
    int itemSize = 0;
    private RecyclerAdapterAlbumBase.OnItemSelectionListener itemSelectionListener;

    /**
     * Used by subclasses that assign the fields themselves.
     */
    RecyclerAdapterAlbumBase() {
    }

    RecyclerAdapterAlbumBase(Activity context, List<MediaStoreAlbum> data, OnItemClickListener listener, ActionMode.Callback actionModeCallBack, int colSize) {
        this.data_raw = data;
        this.listener = listener;
        this.actionModeCallBack = actionModeCallBack;
        mContext = context;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged by getItemId, which
        // here is the album bucketId.
        setHasStableIds(true);
        this.colSize = colSize;
    }

    public void setOnItemSelectionListener(OnItemSelectionListener itemSelectionListener) {
        this.itemSelectionListener = itemSelectionListener;
    }

    /**
     * Toggles the checked state of the holder's current adapter position and updates its checkmark
     * at once, without a rebind. Unchecking deletes the key, so mSelection.size() stays equal to
     * the number of checked items, which startActionMode uses for its title.
     */
    void startSelection(ListViewHolder mViewHolder) {
        boolean isChecked = false;
        int pos = mViewHolder.getAdapterPosition();
        if (mSelection.get(pos)) {
            mViewHolder.imagePick.setVisibility(View.INVISIBLE);
            removeSelection(pos);
        } else {
            mViewHolder.imagePick.setVisibility(View.VISIBLE);
            setNewSelection(mViewHolder.getAdapterPosition(), true);
            isChecked = true;
        }

        // The listener is told about changes only while an action mode exists, since the callback
        // receives that mode.
        if (itemSelectionListener != null && actionMode != null) {
            itemSelectionListener.OnItemSelection(actionMode, pos, getItemId(pos), isChecked);
        }
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return null;
    }

    @Override
    public void onBindViewHolder(ListViewHolder viewHolder, int i) {
    }

    /**
     * Indexes the filtered data list, so a position outside it throws IndexOutOfBoundsException.
     */
    public MediaStoreAlbum getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int i) {
        return data.get(i).bucketId;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * All albums share one layout, so there is a single view type, 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
    }

    public SparseBooleanArray getCurrentCheckedPosition() {
        return mSelection;
    }

    /**
     * Stores the given array itself, not a copy, so the caller and the adapter see each other's
     * later changes.
     */
    public void setCurrentCheckedPosition(SparseBooleanArray mSelection) {
        this.mSelection = mSelection;
    }

    /**
     * Starts the support action mode on the host activity, which must be a MainActivity or the
     * cast throws. The title comes from the selection count: 3 checked gives "3 items", 1 gives "1
     * item", 0 gives "Select item". With no callback nothing happens and actionMode keeps its
     * previous value.
     */
    public void startActionMode() {
        if (actionModeCallBack != null) {
            MainActivity mainActivity = (MainActivity) mContext;
            actionMode = mainActivity.startSupportActionMode(actionModeCallBack);
            int nr = mSelection.size();
            if (nr > 1)
                actionMode.setTitle(nr + " items");
            else if (nr == 1)
                actionMode.setTitle(nr + " item");
            else
                actionMode.setTitle("Select item");
        }
    }

    boolean isPositionChecked(int position) {
        return mSelection.get(position);
    }

    private void removeSelection(int position) {
        mSelection.delete(position);
    }

    /**
     * Clears only the stored states; visible checkmarks change on the next bind.
     */
    public void clearSelection() {
        mSelection.clear();
    }

    public void setSelectable(boolean value) {
        this.mIsSelectable = value;
    }

    public boolean isSelectable() {
        return mIsSelectable;
    }

    public void setAllowSelection(boolean value) {
        this.mAllowSelection = value;
    }

    public boolean isAllowSelection() {
        return mAllowSelection;
    }

    /**
     * With a media filter, an album is kept only when the search text matches and the chosen types
     * give a non-zero count. Without one, the search text is ignored and only the storage filter
     * applies. The result is sorted, its size saved in itemSize, and the whole list rebound.
     */
    public void changeAdapterView(int SortField, int SortDirection, ArrayList<Integer> mediaFilter, byte storageFilter, String searchText) {
        int raw_size = data_raw.size();
        data = new ArrayList<>();
        if (mediaFilter != null) {
            for (int i = 0; i < raw_size; i++) {
                MediaStoreAlbum tmp = data_raw.get(i);
                // A null or blank search matches every album; otherwise the lower-cased name must
                // contain the lower-cased text, e.g. "cam" matches "Camera Roll".
                if (searchText == null || searchText.trim().equals("")
                        || tmp.name.toLowerCase().contains(searchText.toLowerCase())) {
                    // One slot per type, in photo, video, GIF order; a type left out of the filter
                    // keeps date 0 and a null path, so any included type with a later date beats
                    // it for the cover.
                    long[] tmpCoverDate = {0, 0, 0};
                    String[] tmpCoverPath = {null, null, null};
                    // These fields are written on the album objects shared with data_raw, so each
                    // call resets them and recomputes from the per-type counts and sizes rather
                    // than adding to the last result.
                    tmp.count = 0;
                    tmp.sizeStr = "";
                    tmp.size = 0;
                    // Each selected type adds its own count and size; e.g. with photoCount 12 and
                    // vidCount 3, photos only gives count 12, while photos plus video gives 15.
                    if (mediaFilter.contains(FragmentMedia.MEDIA_TYPE_PHOTO)) {
                        tmp.count += tmp.photoCount;
                        tmp.size += tmp.sizeDetail[FragmentAlbum.FILE_SIZE_PHOTO_POS];
                        tmpCoverDate[0] = tmp.coverDate[0];
                        tmpCoverPath[FragmentAlbum.COVER_PATH_PHOTO_POS] = tmp.coverPath[FragmentAlbum.COVER_PATH_PHOTO_POS];
                    }
                    if (mediaFilter.contains(FragmentMedia.MEDIA_TYPE_VIDEO)) {
                        tmp.count += tmp.vidCount;
                        tmp.size += tmp.sizeDetail[FragmentAlbum.FILE_SIZE_VID_POS];
                        tmpCoverDate[1] = tmp.coverDate[1];
                        tmpCoverPath[FragmentAlbum.COVER_PATH_VID_POS] = tmp.coverPath[FragmentAlbum.COVER_PATH_VID_POS];
                    }
                    if (mediaFilter.contains(FragmentMedia.MEDIA_TYPE_GIF)) {
                        tmp.count += tmp.gifCount;
                        tmp.size += tmp.sizeDetail[FragmentAlbum.FILE_SIZE_GIF_POS];
                        tmpCoverDate[2] = tmp.coverDate[2];
                        tmpCoverPath[FragmentAlbum.COVER_PATH_GIF_POS] = tmp.coverPath[FragmentAlbum.COVER_PATH_GIF_POS];
                    }
                    // Albums with none of the selected types are dropped, though they still count
                    // toward hasSDCard below.
                    if (tmp.count > 0) {
                        // use the cover of the most recent media type as album cover
                        long tmpCoverDateNum = tmpCoverDate[0];
                        int tmpCoverDateIndex = 0;
                        // Picks the latest cover date; the strict > keeps the lower index on ties,
                        // so dates {100, 250, 0} choose index 1 (video) and {100, 100, 0} choose
                        // photo.
                        for (int a = 1; a < tmpCoverDate.length; a++) {
                            if (tmpCoverDate[a] > tmpCoverDateNum) {
                                tmpCoverDateIndex = a;
                                tmpCoverDateNum = tmpCoverDate[a];
                            }
                        }
                        for (int a = 0; a < tmpCoverPath.length; a++) {
                        }
                        // If the winning type has no cover path, the album keeps its previous
                        // path.
                        if (tmpCoverPath[tmpCoverDateIndex] != null)
                            tmp.path = tmpCoverPath[tmpCoverDateIndex];

                        // sizeStr is rebuilt from the filtered size total, so the label matches
                        // the selected types.
                        tmp.sizeStr=Utils.readableFileSize(tmp.size);
                        // STORAGE_ALL keeps every album; any other value keeps only albums whose
                        // isFromSDCard equals it.
                        if (storageFilter == FragmentAlbum.STORAGE_ALL)
                            data.add(tmp);
                        else if (tmp.isFromSDCard == storageFilter)
                            data.add(tmp);

                    }
                    if (tmp.isFromSDCard == FragmentAlbum.STORAGE_SD)
                        hasSDCard = true;
                }
            }
        } else {
            // Without a media filter, the stored count, size, path and sizeStr are used as they
            // are.
            for (int i = 0; i < raw_size; i++) {
                MediaStoreAlbum tmp = data_raw.get(i);
                if (storageFilter == FragmentAlbum.STORAGE_ALL)
                    data.add(tmp);
                else if (tmp.isFromSDCard == storageFilter)
                    data.add(tmp);

                if (tmp.isFromSDCard == FragmentAlbum.STORAGE_SD)
                    hasSDCard = true;
            }
        }
        // Unknown sort fields or directions leave data in data_raw order. Name sorting ignores
        // case, and the DESC comparators swap their arguments to reverse the order.
        // Collections.sort is stable, so equal keys keep their filtered order.
        switch (SortField) {
            case FragmentMedia.SORT_NAME:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(data, new Comparator<MediaStoreAlbum>() {
                        @Override
                        public int compare(MediaStoreAlbum mediaStoreData, MediaStoreAlbum mediaStoreData2) {
                            return mediaStoreData2.name.compareToIgnoreCase(mediaStoreData.name);
                        }
                    });
                } else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(data, new Comparator<MediaStoreAlbum>() {
                        @Override
                        public int compare(MediaStoreAlbum mediaStoreData, MediaStoreAlbum mediaStoreData2) {
                            return mediaStoreData.name.compareToIgnoreCase(mediaStoreData2.name);
                        }
                    });
                }
                break;
            case FragmentMedia.SORT_DATE_TAKEN:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(data, new Comparator<MediaStoreAlbum>() {
                        @Override
                        public int compare(MediaStoreAlbum mediaStoreData, MediaStoreAlbum mediaStoreData2) {
                            return Long.valueOf(mediaStoreData2.dateTaken).compareTo(mediaStoreData.dateTaken);
                        }
                    });
                } else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(data, new Comparator<MediaStoreAlbum>() {
                        @Override
                        public int compare(MediaStoreAlbum mediaStoreData, MediaStoreAlbum mediaStoreData2) {
                            return Long.valueOf(mediaStoreData.dateTaken).compareTo(mediaStoreData2.dateTaken);
                        }
                    });
                }
                break;
            case FragmentMedia.SORT_FILE_SIZE:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(data, new Comparator<MediaStoreAlbum>() {
                        @Override
                        public int compare(MediaStoreAlbum mediaStoreData, MediaStoreAlbum mediaStoreData2) {
                            return Long.valueOf(mediaStoreData2.size).compareTo(mediaStoreData.size);
                        }
                    });
                } else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(data, new Comparator<MediaStoreAlbum>() {
                        @Override
                        public int compare(MediaStoreAlbum mediaStoreData, MediaStoreAlbum mediaStoreData2) {
                            return Long.valueOf(mediaStoreData.size).compareTo(mediaStoreData2.size);
                        }
                    });
                }
                break;
        }
        // itemSize must track data, since the preload providers bound positions by it.
        itemSize = data.size();
        notifyDataSetChanged();
    }

    /**
     * Caches an album cell's views by id; imagePick is the selection checkmark that startSelection
     * and the binders show or hide.
     */
    static final class ListViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView imgSDCard;
        final TextView text;
        final TextView lblcount;
        final TextView lblsize;
        ImageView imagePick;

        ListViewHolder(View itemView, int colSize) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            imgSDCard = itemView.findViewById(R.id.imgSDCard);
            text = itemView.findViewById(R.id.text);
            lblcount = itemView.findViewById(R.id.lblcount);
            lblsize = itemView.findViewById(R.id.lblsize);
            imagePick = itemView.findViewById(R.id.imagePick);
        }


    }

}
