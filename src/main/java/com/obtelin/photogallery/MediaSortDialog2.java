/*
 * Offers sort choices by name, date taken and file size, each ascending then descending, in an
 * AlertDialog backed by ListAdapterSorting. The current column, order and title arrive as fragment
 * arguments and are read back in onCreate. onCreateDialog borrows the click listener of a
 * FragmentMedia or FragmentSetting parent. A tap stores the chosen pair, reports it with
 * R.id.action_sort_media and dismisses.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class MediaSortDialog2 extends DialogFragment {
    private static final String ARG_SORT_COL = "ARG_SORT_COL";
    private static final String ARG_SORT_ORDER = "ARG_SORT_ORDER";

    /**
     * Callback into the parent fragment; left null if the parent is neither FragmentMedia nor
     * FragmentSetting.
     */
    private FragmentMedia.DialogOnClickListener listener;
    /**
     * Hold the choice from the arguments until a tap replaces it; the getters return whichever is
     * current.
     */
    private int currentSortCol;
    private int currentSortOrder;
    private static final String ARG_TITLE = "ARG_TITLE";
    private String title;
    public MediaSortDialog2() {

    }
    public static MediaSortDialog2 newInstance(int currentSortCol, int currentSortOrder, String title) {
        MediaSortDialog2 fragment = new MediaSortDialog2();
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

    public int getSelectedSortCol() {
        return currentSortCol;
    }
    public int getSelectedSortOrder() {
        return currentSortOrder;
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        try {
            Fragment frg = getParentFragment();
            // Resolved only while still null, reusing the parent's own dialogOnClicklistener so
            // the choice reaches that fragment.
            if (listener == null && frg instanceof FragmentMedia) {
                FragmentMedia parentFrg = (FragmentMedia) frg;
                if (parentFrg != null)
                    listener = parentFrg.dialogOnClicklistener;
            } else if (listener == null && frg instanceof FragmentSetting) {
                FragmentSetting parentFrg = (FragmentSetting) frg;
                if (parentFrg != null)
                    listener = parentFrg.dialogOnClicklistener;
            }
        } catch (Exception e) {}

        AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity(), R.style.NewDialog2);
        CharSequence[] captions = getResources().getStringArray(R.array.title_sort_media);
        // sort column and sort order codes, one pair per caption
        final int[] sortCol = new int[] {FragmentMedia.SORT_NAME, FragmentMedia.SORT_NAME, FragmentMedia.SORT_DATE_TAKEN, FragmentMedia.SORT_DATE_TAKEN, FragmentMedia.SORT_FILE_SIZE, FragmentMedia.SORT_FILE_SIZE};
        // Index i of both arrays forms one choice, e.g. position 3 is SORT_DATE_TAKEN descending,
        // so the captions must follow the same order.
        final int[] sortOrder = new int[]{FragmentMedia.SORT_ORDER_ASC, FragmentMedia.SORT_ORDER_DESC, FragmentMedia.SORT_ORDER_ASC, FragmentMedia.SORT_ORDER_DESC, FragmentMedia.SORT_ORDER_ASC, FragmentMedia.SORT_ORDER_DESC};
        ListAdapterSorting.ItemClickListener listListener = new ListAdapterSorting.ItemClickListener() {
            @Override
            public void onItemmClick(int pos) {
                currentSortCol = sortCol[pos];
                currentSortOrder = sortOrder[pos];
                // Without a listener the tap still updates the stored choice and closes the
                // dialog.
                if (listener != null)
                    listener.onItemSelect(R.id.action_sort_media, currentSortCol, currentSortOrder);
                dismiss();
            }
        };
        ListAdapterSorting adapterSorting = new ListAdapterSorting(getActivity(), captions, sortCol, sortOrder, listListener);
        // The current choice from the arguments is set on the adapter's fields rather than passed
        // through its constructor.
        adapterSorting.currentSortCol = currentSortCol;
        adapterSorting.currentSortOrder = currentSortOrder;
        // This builder listener is empty; taps go through listListener, which the adapter was
        // given.
        builder.setAdapter(adapterSorting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // The title comes from the arguments, so callers can reuse the dialog under different
        // headings.
        return builder.setTitle(title).create();
    }

}
