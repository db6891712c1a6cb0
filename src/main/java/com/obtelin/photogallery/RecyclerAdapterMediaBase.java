/*
 * Turns a raw media list into the rows a RecyclerView grid shows, and tracks which rows the user
 * has picked. changeAdapterView filters data_raw by media type into dataFilter, sorts it by one of
 * six columns, then copies it into data, inserting text header rows when grouping is on. The
 * methods that read rows by position use data, so it must run before the list is shown. Item
 * objects are shared by all three lists, and each rebuild rewrites their pos field. Taps either
 * report an item's pos to the OnItemClickListener or, in selection mode, toggle the row in
 * mSelection and drive the action mode started from the MainActivity held in mContext.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecyclerAdapterMediaBase extends RecyclerView.Adapter<RecyclerAdapterMediaBase.ListViewHolder> {

    /**
     * Called for taps outside selection mode; position is the tapped row's pos, an index into
     * dataFilter, not the adapter position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }

    /**
     * Called after each toggle in selection mode with the running action mode and the toggled
     * adapter position; it is skipped while actionMode is null.
     */
    public interface OnItemSelectionListener {
        public void OnItemSelection(ActionMode actionMode, int position);
    }

    OnItemClickListener listener = null;
    /**
     * Rows on screen, media items plus header rows, replaced on every changeAdapterView call.
     */
    public List<MediaStoreData> data;
    /**
     * Filtered and sorted items without headers; after a rebuild each item's pos indexes this
     * list.
     */
    public ArrayList<MediaStoreData> dataFilter;
    /**
     * Unfiltered source list; it must be set before changeAdapterView runs, since that reads its
     * size first.
     */
    public List<MediaStoreData> data_raw;
    private OnItemSelectionListener itemSelectionListener;

    /**
     * Keys are adapter positions in data, headers included, so a selection only matches the build
     * of data it was made on.
     */
    private SparseBooleanArray mSelection = new SparseBooleanArrayParcelable();
    Activity mContext;
    private boolean mIsSelectable = false;
    int colSize;
    /**
     * Mirrors data.size() after each rebuild.
     */
    int itemSize = 0;
    /**
     * Set by startActionMode or the first long press; while null, title updates and selection
     * callbacks do nothing.
     */
    ActionMode actionMode;
    ActionMode.Callback actionModeCallBack;

    class ListViewHolder extends RecyclerView.ViewHolder {

        /**
         * Pick marker shown or hidden by startSelection; it must be assigned when the holder is
         * built before any toggle runs.
         */
        ImageView imagePick;

        ListViewHolder(View itemView) {
            super(itemView);
        }

    }

    RecyclerAdapterMediaBase() {
        listener = null;
    }

    public void setOnItemSelectionListener(OnItemSelectionListener listener) {
        itemSelectionListener = listener;
    }

    public void changeColSize(int n) {
        colSize = n;
    }

    /**
     * sortCol picks both the comparator and the header scheme; a SortDirection other than ASC or
     * DESC keeps the filtered order, groupBy only matters for the two date sorts, and isGroupBy
     * false builds data with no header rows.
     */
    public void changeAdapterView(int sortCol, int SortDirection, ArrayList<Integer> mediaFilter, int groupBy, boolean isGroupBy) {

        int raw_size = data_raw.size();
        data = new ArrayList<>();
        dataFilter = new ArrayList<>();

        int i;
        MediaStoreData tmp;

        // A filter list with fewer than three types keeps only matching items; null or three or
        // more keeps everything, e.g. a list holding just the image type drops all videos.
        if(mediaFilter!=null&&mediaFilter.size()<3) {
            for(i=0;i<raw_size;i++) {
                tmp = data_raw.get(i);
                if(mediaFilter.contains(tmp.mediatype)) {
                    // pos here is the raw index, but the copy into data below overwrites it with
                    // the dataFilter index.
                    tmp.pos=i;
                    dataFilter.add(tmp);
                }
            }
        } else {
            for(i=0;i<raw_size;i++){
                tmp = data_raw.get(i);
                tmp.pos=i;
                dataFilter.add(tmp);
            }
        }

        int size = dataFilter.size();

        // Collections.sort is stable, so items with equal keys keep their raw order. Each DESC
        // comparator just swaps the arguments of its ASC twin.
        switch (sortCol) {
            case FragmentMedia.SORT_DATE_TAKEN:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            // Long.compareTo is used rather than subtracting the two values, which
                            // could overflow and flip the sign for large gaps.
                            return Long.valueOf(mediaStoreData2.dateTaken).compareTo(Long.valueOf(mediaStoreData.dateTaken));
                        }
                    });
                }
                else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return Long.valueOf(mediaStoreData.dateTaken).compareTo(Long.valueOf(mediaStoreData2.dateTaken));
                        }
                    });
                }
                break;
            case FragmentMedia.SORT_DATE_MODIFIED:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return Long.valueOf(mediaStoreData2.dateModified).compareTo(Long.valueOf(mediaStoreData.dateModified));
                        }
                    });
                }
                else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return Long.valueOf(mediaStoreData.dateModified).compareTo(Long.valueOf(mediaStoreData2.dateModified));
                        }
                    });
                }
                break;
            case FragmentMedia.SORT_NAME:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            // Names are compared ignoring case, and name must be non-null or the
                            // comparison throws.
                            return mediaStoreData2.name.compareToIgnoreCase(mediaStoreData.name);
                        }
                    });
                }
                else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return mediaStoreData.name.compareToIgnoreCase(mediaStoreData2.name);
                        }
                    });
                }
                break;
            case FragmentMedia.SORT_FILE_SIZE:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return Long.valueOf(mediaStoreData2.size).compareTo(Long.valueOf(mediaStoreData.size));
                        }
                    });
                }
                else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return Long.valueOf(mediaStoreData.size).compareTo(Long.valueOf(mediaStoreData2.size));
                        }
                    });
                }
                break;
            case FragmentMedia.SORT_PATH:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            // Same rule as for names: path must be non-null.
                            return mediaStoreData2.path.compareToIgnoreCase(mediaStoreData.path);
                        }
                    });
                }
                else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return mediaStoreData.path.compareToIgnoreCase(mediaStoreData2.path);
                        }
                    });
                }
                break;
            case FragmentMedia.SORT_MEDIA_TYPE:
                if (SortDirection == FragmentMedia.SORT_ORDER_DESC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return Integer.valueOf(mediaStoreData2.mediatype).compareTo(Integer.valueOf(mediaStoreData.mediatype));
                        }
                    });
                }
                else if (SortDirection == FragmentMedia.SORT_ORDER_ASC) {
                    Collections.sort(dataFilter, new Comparator<MediaStoreData>() {
                        public int compare(MediaStoreData mediaStoreData, MediaStoreData mediaStoreData2) {
                            return Integer.valueOf(mediaStoreData.mediatype).compareTo(Integer.valueOf(mediaStoreData2.mediatype));
                        }
                    });
                }
                break;
        }

        // sortCol 1 to 4 copy items into data, under group headers when grouping is on. Any other
        // value, such as path (5) or media type (6), copies them with no headers.
        switch (sortCol) {
            case FragmentMedia.SORT_DATE_TAKEN:
            case FragmentMedia.SORT_DATE_MODIFIED:

                Date dt;
                String display;
                // Today's and yesterday's fields are read before cal is reused for each item
                // below.
                Calendar cal = Calendar.getInstance();
                int currentYear = cal.get(Calendar.YEAR);
                int currentMonth = cal.get(Calendar.MONTH);
                int currentDay = cal.get(Calendar.DATE);
                // Adding minus one day rolls the month and year back as needed, so on the first of
                // a month yesterday falls on the last day of the previous month.
                cal.add(Calendar.DATE,-1);
                int yestDay = cal.get(Calendar.DATE);
                int yestMonth = cal.get(Calendar.MONTH);
                int yestYear = cal.get(Calendar.YEAR);
                // Every group key built below is nonzero, so starting at 0 makes the first item
                // always get a header.
                long prv = 0;
                long group_name;

                if (groupBy == FragmentMedia.GROUP_MONTH) {

                    for (i = 0; i < size; i++) {
                        tmp = dataFilter.get(i);

                        if (isGroupBy) {

                            if(sortCol==FragmentMedia.SORT_DATE_TAKEN) dt = new Date(tmp.dateTaken);
                            else dt = new Date(tmp.dateModified);

                            cal.setTime(dt);

                            // The key joins the month index and year as digits, e.g. month index 3
                            // and year Y give the number written as 3 followed by Y's digits; a
                            // new header starts whenever it differs from the previous item's key.
                            group_name = Long.valueOf("" + cal.get(Calendar.MONTH) + cal.get(Calendar.YEAR));

                            if (prv != group_name) {
                                display = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR);
                                // Header rows carry MEDIA_TYPE_TEXT so getItemViewType gives them
                                // their own view type; their pos is i, the dataFilter index of the
                                // first item under them.
                                data.add(new MediaStoreData(0, null, null, 0, 0, 0, null, FragmentMedia.MEDIA_TYPE_TEXT, display, 0, i, ""));
                            }

                            prv = group_name;
                        }

                        tmp.pos=i;
                        data.add(tmp);
                    }

                } else if (groupBy == FragmentMedia.GROUP_DATE) {

                    for (i = 0; i < size; i++) {
                        tmp = dataFilter.get(i);

                        if (isGroupBy) {

                            if(sortCol==FragmentMedia.SORT_DATE_TAKEN) dt = new Date(tmp.dateTaken);
                            else dt = new Date(tmp.dateModified);

                            cal.setTime(dt);

                            // unique key per calendar day
                            group_name = cal.get(Calendar.YEAR) * 10000L + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DATE);

                            // For example month index 4 and day 17 add 417 to year times 10000;
                            // month stays below 12 and day below 100, so the parts never overlap.
                            if (prv != group_name) {

                                // All three fields must match, so the same day and month of an
                                // earlier year is not called Today.
                                if (cal.get(Calendar.YEAR) == currentYear && cal.get(Calendar.MONTH) == currentMonth && cal.get(Calendar.DATE) == currentDay) {
                                    display = "Today";
                                } else if (cal.get(Calendar.YEAR) == yestYear && cal.get(Calendar.MONTH) == yestMonth && cal.get(Calendar.DATE) == yestDay) {
                                    display = "Yesterday";
                                } else {
                                    // Dates in the current year omit the year in their label.
                                    if (cal.get(Calendar.YEAR) == currentYear) {
                                        display = cal.get(Calendar.DATE) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                                    } else {
                                        display = cal.get(Calendar.DATE) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR);
                                    }
                                }
                                data.add(new MediaStoreData(0, null, null, 0, 0, 0, null, FragmentMedia.MEDIA_TYPE_TEXT, display, 0, i, ""));
                            }

                            prv = group_name;
                        }

                        tmp.pos = i;
                        data.add(tmp);
                    }
                } else if (groupBy == FragmentMedia.GROUP_YEAR) {

                    for (i = 0; i < size; i++) {
                        tmp = dataFilter.get(i);

                        if (isGroupBy) {

                            if(sortCol==FragmentMedia.SORT_DATE_TAKEN) dt = new Date(tmp.dateTaken);
                            else dt = new Date(tmp.dateModified);
                            cal.setTime(dt);

                            group_name = cal.get(Calendar.YEAR);

                            if (prv != group_name) {
                                display =""+ cal.get(Calendar.YEAR);
                                data.add(new MediaStoreData(0, null, null, 0, 0, 0, null, FragmentMedia.MEDIA_TYPE_TEXT, display, 0, i, ""));
                            }

                            prv = group_name;
                        }

                        tmp.pos = i;
                        data.add(tmp);
                    }
                }
                break;
            case FragmentMedia.SORT_NAME:
                // An empty previous label never equals a real label, so the first item always gets
                // a header.
                String prvHeader="";
                String ZeroToNine="0-9";
                String AtoH="A-H";
                String ItoP="I-P";
                String QtoZ="Q-Z";
                String Others="Others";
                String header;
                int firstChar;

                for (i = 0; i < size; i++) {
                    tmp = dataFilter.get(i);
                    if (isGroupBy) {
                        // Works on the upper-cased first character, so the name must be non-empty.
                        // Codes 48 to 57 are digits, 65 to 90 letters, e.g. a name starting with m
                        // becomes M, code 77, giving I-P; accented letters and symbols fall to
                        // Others.
                        firstChar=tmp.name.toUpperCase().charAt(0);
                        if(firstChar>=48&&firstChar<=57) header=ZeroToNine;
                        else if(firstChar>=65&&firstChar<=72) header=AtoH;
                        else if(firstChar>=73&&firstChar<=80) header=ItoP;
                        else if(firstChar>=81&&firstChar<=90) header=QtoZ;
                        else header=Others;

                        // A header is added whenever the label changes from the previous item, so
                        // a label shows again if the sort order splits its bucket.
                        if (!header.equals(prvHeader)) {
                            // The header copies the item's dateTaken into its fourth constructor
                            // argument, unlike the date headers, which pass 0.
                            data.add(new MediaStoreData(0, null, null, tmp.dateTaken, 0, 0, null, FragmentMedia.MEDIA_TYPE_TEXT, header,0, i, ""));
                        }
                        prvHeader=header;
                    }
                    tmp.pos = i;
                    data.add(tmp);
                }
                break;
            case FragmentMedia.SORT_FILE_SIZE:
                prvHeader="";

                String LabelLargerThan100MB = "Larger than 100 MB";
                String Label10_100MB ="10 - 100 MB";
                String Label1_10MB ="1 - 10 MB";
                String Label100KB_1MB ="100 KB - 1 MB";
                String Label10_100KB ="10 - 100 KB";
                String Label0_10KB ="0 - 10 KB";

                for (i = 0; i < size; i++) {
                    tmp = dataFilter.get(i);

                    if (isGroupBy) {
                        // Only the top bound is strict: exactly 100 MB lands in 10 - 100 MB, and
                        // 5,000,000 bytes is at least 1,048,576 but under 10,485,760, so it gets 1
                        // - 10 MB.
                        if(tmp.size>100*1024*1024) header=LabelLargerThan100MB;
                        else if(tmp.size>=10*1024*1024) header=Label10_100MB;
                        else if(tmp.size>=1024*1024) header=Label1_10MB;
                        else if(tmp.size>=100*1024) header=Label100KB_1MB;
                        else if(tmp.size>=10*1024) header=Label10_100KB;
                        else header=Label0_10KB;

                        if (!header.equals(prvHeader)) {
                            data.add(new MediaStoreData(0, null, null, tmp.dateTaken, 0, 0, null, FragmentMedia.MEDIA_TYPE_TEXT, header,0, i, ""));
                        }
                        prvHeader=header;
                    }
                    tmp.pos = i;
                    data.add(tmp);
                }
                break;
            default:
                // Path, media type and any unknown sort column copy items in order with no
                // headers, even when isGroupBy is true.
                for (i = 0; i < size; i++) {
                    tmp = dataFilter.get(i);
                    tmp.pos = i;
                    data.add(tmp);
                }
                break;
        }

        itemSize = data.size();
        // The whole list is replaced, so a full refresh is used rather than per-item
        // notifications.
        notifyDataSetChanged();
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {

    }

    @Override
    public long getItemId(int pos) {
        // Header rows also reach this and return whatever rowId their constructor set.
        return data.get(pos).rowId;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's media type, so header rows and media rows can use different layouts.
        return data.get(position).mediatype;
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
    }

    public SparseBooleanArray getCurrentCheckedPosition() {
        // Returns the live array itself, so changes the caller makes show up in the adapter's
        // selection.
        return mSelection;
    }

    public void setCurrentCheckedPosition(SparseBooleanArray checkedpos) {
        // Replaces the array, so later toggles write into the one passed in.
        this.mSelection = checkedpos;
    }

    public void startActionMode() {
        // Nothing starts without a callback; mContext must be a MainActivity or the cast throws.
        if(actionModeCallBack!=null) {
            MainActivity activity = (MainActivity) mContext;
            actionMode = activity.startSupportActionMode(actionModeCallBack);
        }
    }

    public void resetActionModeTitle() {
        if(actionMode!=null) {
            // size() counts every key, so an entry put with false through setNewSelection is
            // counted too; startSelection deletes keys instead of storing false to keep this count
            // correct. Three selected rows give the title 3 items.
            int nr = mSelection.size();
            if (nr > 1) {
                actionMode.setTitle(nr + " items");
            } else if (nr == 1) {
                actionMode.setTitle(nr + " item");
            } else {
                actionMode.setTitle("Select item");
            }
        }
    }

    boolean isPositionChecked(int position) {
        // SparseBooleanArray.get returns false for positions never stored.
        return mSelection.get(position);
    }

    private void removeSelection(int position) {
        mSelection.delete(position);
    }

    public void clearSelection() {
        mSelection.clear();
    }

    public void setSelectable(boolean selectable) {
        mIsSelectable = selectable;
    }

    public boolean isSelectable() {
        return mIsSelectable;
    }

    public MediaStoreData getItem(int position) {
        return data.get(position);
    }

    void setViewClickListener(View view, final ListViewHolder mViewHolder) {

        View.OnClickListener viewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap toggles the row; otherwise the adapter position is
                // mapped through data to the item's pos before the listener sees it.
                if (mIsSelectable) {
                    startSelection(mViewHolder);
                } else {
                    // A tapped header reports the pos of the item that follows it.
                    if(listener != null) listener.onItemClick(v, data.get(mViewHolder.getAdapterPosition()).pos);
                }
            }
        };

        view.setOnClickListener(viewClickListener);

    }

    void setViewLongClickListener(View view, final ListViewHolder mViewHolder) {

        view.setLongClickable(true);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the first long press enters selection mode, clearing any old selection;
                // once selectable, long presses are consumed without toggling.
                if (!mIsSelectable) {
                    mIsSelectable = true;
                    mSelection.clear();
                    if(actionModeCallBack!=null) {
                        MainActivity activity = (MainActivity) mContext;
                        actionMode = activity.startSupportActionMode(actionModeCallBack);
                    }
                    startSelection(mViewHolder);
                }
                // Returning true consumes the event, so the click listener does not also toggle
                // the same row.
                return true;
            }
        });

    }

    private void startSelection(ListViewHolder mViewHolder) {
        // The selection is keyed by the current adapter position, the same key setNewSelection and
        // removeSelection use.
        int pos = mViewHolder.getAdapterPosition();
        if (mSelection.get(pos)) {
            mViewHolder.imagePick.setVisibility(View.INVISIBLE);
            removeSelection(pos);
        } else {
            mViewHolder.imagePick.setVisibility(View.VISIBLE);
            setNewSelection(pos, true);
        }
        // The callback fires only when an action mode is running, e.g. not after
        // setSelectable(true) alone with no startActionMode call.
        if (itemSelectionListener != null && actionMode != null)
            itemSelectionListener.OnItemSelection(actionMode, pos);
    }
}
