/*
 * Shows a single-choice dialog of grid thumbnail sizes as a radio list and reports each pick to a
 * listener taken from the hosting fragment. newInstance puts the starting row in the fragment
 * arguments, and onCreate reads it back. Each tap updates currentPos and refreshes the adapter so
 * that only the tapped row is checked. The tap also calls onItemSelect with the action_grid_size
 * id straight away, so a choice takes effect before OK is pressed, and OK only closes the dialog.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class GridSizeDialog extends DialogFragment {
    /**
     * This listener is filled lazily from the parent fragment. It stays null when the parent is
     * none of the three known fragment types, and then taps only move the radio check.
     */
    private FragmentMedia.DialogOnClickListener listener;

    private ListAdapterRadio adapterSorting;
    /**
     * Index into the title_grid_thumb_size array. It holds the initial choice and then the last
     * row tapped, which getcurrentPos reports.
     */
    private int currentPos;

    private static final String ARG_CURRENT_POS = "ARG_CURRENT_POS";

    public static GridSizeDialog newInstance(int currentPos) {
        GridSizeDialog fragment = new GridSizeDialog();
        Bundle args = new Bundle();
        // Storing the position in the arguments lets it be read back in onCreate.
        args.putInt(ARG_CURRENT_POS, currentPos);
        fragment.setArguments(args);
        return fragment;
    }

    public GridSizeDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            // A missing key yields 0, so the first row becomes selected.
            currentPos = args.getInt(ARG_CURRENT_POS);
        }
    }

    public int getcurrentPos() {
        return currentPos;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Any exception here is swallowed, and the dialog still opens with no listener.
        try {
            Fragment frg = getParentFragment();
            FragmentMedia parentFrg = null;
            FragmentAlbum frgAlbum;
            // instanceof is false for a null parent, so a dialog with no parent fragment gets no
            // listener.
            if (frg instanceof FragmentMedia) {
                parentFrg = (FragmentMedia) frg;
                // A listener that is already set is kept rather than replaced.
                if (parentFrg != null)
                    if (listener == null)
                        listener = parentFrg.dialogOnClicklistener;
            } else if (frg instanceof FragmentAlbum) {
                frgAlbum = (FragmentAlbum) frg;
                if(frgAlbum != null)
                    if(listener==null)
                        listener = frgAlbum.dialogOnClicklistener;
            } else if (frg instanceof FragmentHiddenAlbum) {
                FragmentHiddenAlbum frgHiddenAlbum = (FragmentHiddenAlbum) frg;
                if(frgHiddenAlbum != null)
                    if(listener==null)
                        listener = frgHiddenAlbum.dialogOnClicklistener;
            }
        } catch (Exception e) { }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NewDialog2);
        // The string array sets both the number of rows and their labels, and its order gives the
        // positions that are passed to onItemSelect.
        CharSequence[] captions = getResources().getStringArray(R.array.title_grid_thumb_size);
        ListAdapterRadio.ItemClickListener listListener = new ListAdapterRadio.ItemClickListener() {
            @Override
            public void onItemmClick(int pos) {
                currentPos = pos;
                if (adapterSorting != null) {
                    // The adapter draws its checks from its own currentPos, so that value must be
                    // updated before notifyDataSetChanged for the new row to appear checked.
                    adapterSorting.currentPos = currentPos;
                    adapterSorting.notifyDataSetChanged();
                }
                if (listener != null)
                    listener.onItemSelect(R.id.action_grid_size, pos);
            }
        };
        adapterSorting = new ListAdapterRadio(getActivity(), captions, listListener);
        adapterSorting.currentPos = currentPos;
        // The builder's item callback does nothing, because each row's RadioButton takes the click
        // itself and forwards it through listListener.
        builder.setAdapter(adapterSorting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // OK only dismisses, since every selection was already delivered when it was tapped.
        return builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        }).setTitle(R.string.action_grid_size).create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
