/*
 * Offers four fixed sort choices (name or date taken, ascending or descending) in a list dialog
 * and reports the chosen column and order to a listener taken from the parent fragment.
 * newInstance packs the current column, order and title into arguments, and onCreate reads them
 * back. onCreateDialog builds a ListAdapterSorting and passes it the current choice. Row taps are
 * handled by the adapter's own ItemClickListener, which stores the new choice, notifies the
 * listener with the action_sort id and dismisses.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class AlbumSortDialog extends DialogFragment {

    private static final String ARG_SORT_COL = "ARG_SORT_COL";
    private static final String ARG_SORT_ORDER = "ARG_SORT_ORDER";
    private static final String ARG_TITLE = "ARG_TITLE";

    /**
     * Start from the arguments and are overwritten when a row is tapped.
     */
    private int currentSortCol;
    private int currentSortOrder;
    private String title;
    private FragmentMedia.DialogOnClickListener listener;

    public AlbumSortDialog() {
        // Required empty public constructor
    }

    /**
     * Stores the values in the arguments so onCreate can restore them after the fragment is
     * recreated.
     */
    public static AlbumSortDialog newInstance(int currentSortCol, int currentSortOrder, String title) {
        AlbumSortDialog fragment = new AlbumSortDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_SORT_COL, currentSortCol);
        args.putInt(ARG_SORT_ORDER, currentSortOrder);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            currentSortCol = args.getInt(ARG_SORT_COL);
            currentSortOrder = args.getInt(ARG_SORT_ORDER);
            title = args.getString(ARG_TITLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        try {

            // Takes the listener from a FragmentAlbum, FragmentSetting or FragmentHiddenAlbum
            // parent; any exception is caught and ignored, leaving the listener null, and then a
            // tap only dismisses.
            Fragment frg = getParentFragment();
            if (listener == null && frg instanceof FragmentAlbum) {
                FragmentAlbum parentFrg = (FragmentAlbum) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            } else if (listener == null && frg instanceof FragmentSetting) {
                FragmentSetting parentFrg = (FragmentSetting) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            } else if (listener == null && frg instanceof FragmentHiddenAlbum) {
                FragmentHiddenAlbum parentFrg = (FragmentHiddenAlbum) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            }

        } catch (Exception ex) {
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NewDialog2);
        // The three arrays are parallel and indexed by row position; for example, tapping row 3,
        // "Date (Desc)", gives sortCol[3] = SORT_DATE_TAKEN and sortOrder[3] = SORT_ORDER_DESC. A
        // new choice must be added at the same index in all three.
        final CharSequence[] cs = {"Name (Asc)", "Name (Desc)", "Date (Asc)", "Date (Desc)"};
        final int[] sortCol = {FragmentMedia.SORT_NAME, FragmentMedia.SORT_NAME, FragmentMedia.SORT_DATE_TAKEN, FragmentMedia.SORT_DATE_TAKEN};
        final int[] sortOrder = {FragmentMedia.SORT_ORDER_ASC, FragmentMedia.SORT_ORDER_DESC, FragmentMedia.SORT_ORDER_ASC, FragmentMedia.SORT_ORDER_DESC};
        ListAdapterSorting.ItemClickListener listListener = new ListAdapterSorting.ItemClickListener() {
            @Override
            public void onItemmClick(int pos) {
                // pos must be 0 to 3 to index the arrays.
                currentSortCol = sortCol[pos];
                currentSortOrder = sortOrder[pos];
                if (listener != null)
                    listener.onItemSelect(R.id.action_sort, currentSortCol, currentSortOrder);
                dismiss();
            }
        };

        ListAdapterSorting adapterSorting = new ListAdapterSorting(getActivity(), cs, sortCol, sortOrder, listListener);
        // The adapter gets the current column and order after construction, through its public
        // fields.
        adapterSorting.currentSortCol = currentSortCol;
        adapterSorting.currentSortOrder = currentSortOrder;

        // Row taps are handled by listListener inside the adapter, so the builder's own item
        // callback does nothing.
        builder.setAdapter(adapterSorting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // DO NOTHING
            }
        });
        return builder.setTitle(title).create();
    }


}
