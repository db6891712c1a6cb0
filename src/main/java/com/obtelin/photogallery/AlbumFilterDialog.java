/*
 * Shows media-type checkboxes and, optionally, storage checkboxes in an alert dialog, then reports
 * the user's choice to a listener. newInstance packs the starting selection into the fragment's
 * arguments, and onCreate unpacks them. onCreateDialog inflates the layout, ticks boxes to match
 * that selection, takes the click listener from the parent fragment and builds the dialog. On Ok,
 * getSelectedType and getSelectedStorage read the boxes back into a type list and a storage byte,
 * which go to the listener under the action_filter id; Cancel only dismisses. The checkbox fields
 * are set only in onCreateDialog, so both readers must run after it.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

public class AlbumFilterDialog extends DialogFragment {

    /**
     * Bundle keys shared by newInstance and onCreate; the values live in the arguments so the
     * framework can restore them when it recreates the fragment.
     */
    private static final String ARG_SEL_TYPE = "ARG_SEL_TYPE";
    private static final String ARG_SEL_STORAGE = "ARG_SEL_STORAGE";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_SHOW_STORAGE = "ARG_SHOW_STORAGE";

    /**
     * Media-type ids that start ticked; null when no arguments were set, and then no type box is
     * ticked by this code.
     */
    private ArrayList<Integer> selectedType;
    private CheckBox chk_filter_photo, chk_filter_video, chk_filter_gif;
    /**
     * Looked up only when showStorageFilter is true, so they stay null otherwise.
     */
    private CheckBox chk_stoage_internal, chk_stoage_sd;
    private byte selectedStorage;
    private String title;
    private boolean showStorageFilter = false;
    /**
     * Found on the parent fragment in onCreateDialog; if the parent is none of the three known
     * types, it stays null and Ok just dismisses.
     */
    private FragmentMedia.DialogOnClickListener listener;

    /**
     * Every value goes into the argument Bundle rather than a field, so onCreate can read it back
     * after the fragment is recreated.
     */
    public static AlbumFilterDialog newInstance(ArrayList<Integer> selectedType, byte selectedStorage, boolean showStorageFilter, String title) {
        AlbumFilterDialog fragment = new AlbumFilterDialog();
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_SEL_TYPE, selectedType);
        args.putByte(ARG_SEL_STORAGE, selectedStorage);
        args.putBoolean(ARG_SHOW_STORAGE, showStorageFilter);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumFilterDialog() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: a null type list, storage 0, storage
        // filter hidden and a null title.
        Bundle args = getArguments();
        if (args != null) {
            selectedType = args.getIntegerArrayList(ARG_SEL_TYPE);
            selectedStorage = args.getByte(ARG_SEL_STORAGE);
            showStorageFilter = args.getBoolean(ARG_SHOW_STORAGE);
            title = args.getString(ARG_TITLE);
        }
    }


    /**
     * Builds a new list in the fixed order photo, video, gif, adding the id of each ticked box; if
     * nothing is ticked, the list is empty, not null.
     */
    private ArrayList<Integer> getSelectedType() {
        ArrayList<Integer> _list = new ArrayList<>();
        if (chk_filter_photo.isChecked())
            _list.add(FragmentMedia.MEDIA_TYPE_PHOTO);
        if (chk_filter_video.isChecked())
            _list.add(FragmentMedia.MEDIA_TYPE_VIDEO);
        if (chk_filter_gif.isChecked())
            _list.add(FragmentMedia.MEDIA_TYPE_GIF);
        return _list;
    }

    /**
     * Maps two boxes to one value: both ticked or neither ticked gives STORAGE_ALL, only internal
     * gives STORAGE_INTERNAL, and only SD gives STORAGE_SD. The boxes are read only when the
     * storage filter is shown, because they are null otherwise.
     */
    private byte getSelectedStorage() {
        byte _storage = FragmentAlbum.STORAGE_ALL; // both
        if (showStorageFilter) {
            if (chk_stoage_internal.isChecked() && chk_stoage_sd.isChecked()) {
                _storage = FragmentAlbum.STORAGE_ALL;
            } else if (chk_stoage_internal.isChecked()) {
                _storage = FragmentAlbum.STORAGE_INTERNAL;
            } else if (chk_stoage_sd.isChecked()) {
                _storage = FragmentAlbum.STORAGE_SD;
            }
        }

        return _storage;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // The parent is null because the alert dialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.album_filter_dialog, null);
        chk_filter_photo = view.findViewById(R.id.chk_filter_photo);
        chk_filter_video = view.findViewById(R.id.chk_filter_video);
        chk_filter_gif = view.findViewById(R.id.chk_filter_gif);

        // Each box mirrors membership in the list; for example, a list holding only
        // MEDIA_TYPE_VIDEO ticks video and leaves photo and gif unticked.
        if (selectedType != null) {
            chk_filter_photo.setChecked(selectedType.contains(FragmentMedia.MEDIA_TYPE_PHOTO));
            chk_filter_video.setChecked(selectedType.contains(FragmentMedia.MEDIA_TYPE_VIDEO));
            chk_filter_gif.setChecked(selectedType.contains(FragmentMedia.MEDIA_TYPE_GIF));
        }

        // The storage boxes are looked up and made visible only on request; STORAGE_ALL ticks
        // both, and any other value ticks at most the one box whose constant it equals.
        if (showStorageFilter) {
            chk_stoage_internal = view.findViewById(R.id.chk_stoage_internal);
            chk_stoage_sd = view.findViewById(R.id.chk_stoage_sd);
            chk_stoage_internal.setVisibility(View.VISIBLE);
            chk_stoage_sd.setVisibility(View.VISIBLE);
            if (selectedStorage == FragmentAlbum.STORAGE_ALL) {
                chk_stoage_internal.setChecked(true);
                chk_stoage_sd.setChecked(true);
            } else {
                chk_stoage_internal.setChecked(selectedStorage == FragmentAlbum.STORAGE_INTERNAL);
                chk_stoage_sd.setChecked(selectedStorage == FragmentAlbum.STORAGE_SD);
            }
        }


        try {

            // Takes the listener from whichever of FragmentAlbum, FragmentSetting or
            // FragmentHiddenAlbum hosts this dialog as a child fragment; the null check keeps a
            // listener already found, and any exception during the lookup is caught and ignored,
            // leaving the listener null.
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
        builder.setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection is read from the boxes at click time, so it carries the
                        // user's edits, not the starting arguments.
                        if (listener != null)
                            listener.onClick(R.id.action_filter, dialog, which, getSelectedType(), getSelectedStorage());
                        dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acts only on the negative button id, the one this listener is attached to.
                if (Dialog.BUTTON_NEGATIVE == which) {
                    dismiss();
                }
            }
        });

        return builder.setTitle(title).create();
    }

}
