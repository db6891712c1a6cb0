/*
 * Adapter that shows each caption as a radio button and checks only the row at currentPos. It
 * forwards row taps to ItemClickListener with the row position. The owner must update currentPos
 * and call notifyDataSetChanged for the check to move.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

class ListAdapterRadio extends BaseAdapter {
    private CharSequence[] captions;

    private ItemClickListener listener;
    /**
     * The owning dialog sets this field directly, both before the first bind and after each tap.
     */
    int currentPos;

    public ListAdapterRadio(Context c, CharSequence[] captions, ItemClickListener listener) {
        this.captions = captions;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return captions.length;
    }

    @Override
    public Object getItem(int position) {
        // The item and id are never used for lookup, because clicks reach the owner through
        // ItemClickListener instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RadioButton chkView;
        if (convertView == null) {
            // The layout's root view must be a RadioButton, or this cast fails.
            chkView = (RadioButton) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_textview, null);
        } else {
            chkView = (RadioButton) convertView;
        }

        // Both branches are needed, because a recycled view keeps the checked state of the row it
        // last showed.
        if (position == currentPos) {
            chkView.setChecked(true);
        } else {
            chkView.setChecked(false);
        }

        chkView.setText(captions[position]);

        // The click listener is set again on every bind, so a recycled button reports its current
        // position and not its old one.
        chkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemmClick(position);
            }
        });

        return chkView;
    }

    interface ItemClickListener {
        void onItemmClick(int pos);
    }
}
