/*
 * Fills the rows of a list from two parallel arrays: the text labels and the icon resource ids at
 * the same index. Each call to getView inflates drawer_row_item and sets its text and image for
 * that position.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class DrawerAdapter extends ArrayAdapter<String> {
    /**
     * This array is indexed by the same position as TextValue, so it needs at least as many
     * entries as there are labels. For example, 5 labels with 4 icons throw
     * ArrayIndexOutOfBoundsException on the fifth row.
     */
    private int[] icDrawable = new int[0];
    private String[] TextValue;
    private Context context;

    public DrawerAdapter(Context context, String[] TextValue, int[] icDrawable) {
        // The label array is passed to the superclass, so the row count is TextValue.length.
        super(context, R.layout.drawer_row_item, TextValue);
        this.context = context;
        this.TextValue = TextValue;
        this.icDrawable = icDrawable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        View rowView = inflater.inflate(R.layout.drawer_row_item, parent, false);
        TextView text = (TextView) rowView.findViewById(R.id.text);
        ImageView img = (ImageView) rowView.findViewById(R.id.image);
        img.setImageResource(icDrawable[position]);
        text.setText(TextValue[position]);
        return rowView;
    }
}
