/*
 * Shows each sort option as a radio button row, checking the row whose column and order pair match
 * currentSortCol and currentSortOrder, and reports a tap by row position to the listener. The two
 * current fields are read each time a row is drawn, so a change shows only after the list redraws.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

class ListAdapterSorting extends BaseAdapter {

    interface ItemClickListener {
        void onItemmClick(int ndx);
    }

    private CharSequence[] captions;
    /**
     * Not set in this class, so both start at 0 until code in the package assigns them.
     */
    int currentSortCol;
    int currentSortOrder;
    /**
     * Parallel to captions: index i of each array describes the same row, so both need at least
     * captions.length entries.
     */
    private int[] sortCol;
    private int[] sortOrder;
    private ItemClickListener listener;

    public ListAdapterSorting(Context context, CharSequence[] captions, int[] sortCol, int[] sortOrder, ItemClickListener listener) {
        this.captions = captions;
        this.sortCol = sortCol;
        this.sortOrder = sortOrder;
        this.listener = listener;

    }

    @Override
    public int getCount() {
        return captions.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        RadioButton v;
        if (view == null) {
            Context context = viewGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            v = (RadioButton) inflater.inflate(R.layout.item_textview, null);
        } else {
            v = (RadioButton) view;
        }

        // Both values must match: a row with the current column but the opposite order stays
        // unchecked.
        if (sortCol[position] == currentSortCol && sortOrder[position] == currentSortOrder) {
            v.setChecked(true);
        } else {
            v.setChecked(false);
        }
        v.setText(captions[position]);
        // Set on every bind so a recycled button reports its new position, not the one it was
        // first made for.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemmClick(position);
            }
        });
        return v;
    }
}
