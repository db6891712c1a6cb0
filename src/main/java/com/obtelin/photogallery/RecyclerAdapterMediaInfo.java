/*
 * Fills the details dialog's list with one row per MediaInfo, showing the caption above the value.
 * The caption is stored as a string resource id and resolved through the context given to the
 * constructor. A null list counts as empty.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the details dialog: a caption from the row's string resource above its value. A null
 * list shows no rows.
 */
public class RecyclerAdapterMediaInfo extends RecyclerView.Adapter<RecyclerAdapterMediaInfo.ViewHolder> {
    private final Context mContext;
    private final List<MediaInfo> data;

    RecyclerAdapterMediaInfo(Context context, List<MediaInfo> data) {
        mContext = context;
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_media_info, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaInfo info = data.get(position);
        // title is a resource id, so getString resolves it in the current locale; the value is
        // shown as given.
        holder.txtCaption.setText(mContext.getString(info.title));
        holder.txtValue.setText(info.value);
    }

    @Override
    public int getItemCount() {
        // Because a null list reports zero items, onBindViewHolder is never called to read from
        // it.
        return data == null ? 0 : data.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtCaption;
        final TextView txtValue;

        ViewHolder(View itemView) {
            super(itemView);
            txtCaption = itemView.findViewById(R.id.txtCaption);
            txtValue = itemView.findViewById(R.id.txtValue);
        }
    }
}
