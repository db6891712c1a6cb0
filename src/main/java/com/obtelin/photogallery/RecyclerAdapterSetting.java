/*
 * Shows a list of Setting rows in a RecyclerView, choosing a layout from each row's setting_type:
 * a plain row that can be tapped, a checkbox row or a category row. Taps go to one
 * ItemClickListener as the row's current adapter position plus a checked flag. Plain rows always
 * report false. Checkbox rows toggle, write the new state back into the Setting, then report it,
 * so a later rebind shows the saved state.
 */
package com.obtelin.photogallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

public class RecyclerAdapterSetting extends RecyclerView.Adapter<RecyclerAdapterSetting.ListViewHolderBase> {
    List<Setting> data;
    /**
     * May be null; every click handler checks it before use.
     */
    private ItemClickListener listener;

    RecyclerAdapterSetting(final List<Setting> data, ItemClickListener listener) {
        this.data = data;
        this.listener = listener;
        // getItemId returns the position itself, so an item's id changes if rows are inserted or
        // removed ahead of it.
        setHasStableIds(true);
    }

    @Override
    public ListViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view;
        ListViewHolderBase mViewHolder;
        // Type 1 and the fallback branch build the same plain, tappable row.
        if (viewType == 1) {
            view = inflater.inflate(R.layout.fragment_setting, viewGroup, false);
            mViewHolder = new ListViewHolder(view);

            final ListViewHolderBase base = mViewHolder;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read when the tap happens, so it reflects the row the
                        // holder shows now, not the one it was created for.
                        listener.onItemClick(base.getAdapterPosition(),false);
                    }
                }
            });
        } else if (viewType == FragmentSetting.SETTING_TYPE_CHECKBOX) {
            view = inflater.inflate(R.layout.fragment_setting_checkbox, viewGroup, false);
            mViewHolder = new ListViewHolderCheck(view);
        } else if (viewType == FragmentSetting.SETTING_TYPE_CATEGORY) {
            view = inflater.inflate(R.layout.fragment_setting_cat, viewGroup, false);
            mViewHolder = new ListViewHolderCat(view);
        } else {
            view = inflater.inflate(R.layout.fragment_setting, viewGroup, false);
            mViewHolder = new ListViewHolder(view);

            final ListViewHolderBase base = mViewHolder;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(base.getAdapterPosition(),false);
                    }
                }
            });
        }
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final ListViewHolderBase viewHolder, int position) {
        Setting current = data.get(position);
        // The three holder classes all extend ListViewHolderBase directly, so the order of these
        // instanceof checks does not matter.
        if (viewHolder instanceof ListViewHolder){
            ((ListViewHolder) viewHolder).textData.setText(current.header);
        } else if (viewHolder instanceof ListViewHolderCat) {
            ((ListViewHolderCat) viewHolder).textData.setText(current.header);
        } else if (viewHolder instanceof ListViewHolderCheck){
            final ListViewHolderCheck vh = (ListViewHolderCheck) viewHolder;
            vh.textData.setChecked(current.checked == 1);
            vh.textData.setText(current.header);
            // Setting the listener on each bind replaces the one from the row this holder showed
            // before. With no listener, a tap does nothing, not even toggle the box.
            vh.textData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        vh.textData.toggle();
                        // Example: tapping an unchecked row toggles it to checked, stores 1 in the
                        // model, then calls onItemClick(position, true).
                        data.get(vh.getAdapterPosition()).checked = (byte) (vh.textData.isChecked() ? 1 : 0);
                        listener.onItemClick(vh.getAdapterPosition(), vh.textData.isChecked());
                    }
                }
            });

        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's setting_type doubles as the view type passed to onCreateViewHolder.
        return data.get(position).setting_type;
    }

    /**
     * Common parent so the adapter can hold any of the three row holders.
     */
    class ListViewHolderBase extends RecyclerView.ViewHolder{

        ListViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    class ListViewHolderCat extends ListViewHolderBase {
        TextView textData;
        ListViewHolderCat(View itemView) {
            super(itemView);
            textData = itemView.findViewById(R.id.textData);
        }
    }

    class ListViewHolderCheck extends ListViewHolderBase {
        CheckedTextView textData;
        ListViewHolderCheck(View itemView) {
            super(itemView);
            textData = itemView.findViewById(R.id.textData);
        }
    }

    class ListViewHolder extends ListViewHolderBase {
        TextView textData;
        ListViewHolder(View itemView) {
            super(itemView);
            textData = itemView.findViewById(R.id.textData);
        }
    }

    interface ItemClickListener {
        void onItemClick(int position,boolean checked);
    }

}
