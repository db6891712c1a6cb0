/*
 * Shows three check boxes, ticks them from the type list passed to newInstance, and on Ok rebuilds
 * the list from the boxes and hands it to the listener of the parent FragmentMedia. The list
 * travels through the arguments bundle, so onCreate must run before onCreateDialog reads
 * selectedType. Cancel reports nothing.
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

/**
 * Lets the user pick the media types shown (1 photo, 2 video, 3 gif); the result goes to the
 * parent FragmentMedia's listener.
 */
public class MediaFilterDialog extends DialogFragment {

    private static final String ARG_SEL_TYPE = "ARG_SEL_TYPE";

    /**
     * Null when there are no arguments or a null list was passed; the boxes then keep the state
     * from the layout.
     */
    private ArrayList<Integer> selectedType;
    private CheckBox chk_filter_photo, chk_filter_video, chk_filter_gif;
    private FragmentMedia.DialogOnClickListener listener;

    /**
     * The list is put into the bundle as given, including null.
     */
    public static MediaFilterDialog newInstance(ArrayList<Integer> selectedType) {
        MediaFilterDialog fragment = new MediaFilterDialog();
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_SEL_TYPE, selectedType);
        fragment.setArguments(args);
        return fragment;
    }

    public MediaFilterDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            selectedType = args.getIntegerArrayList(ARG_SEL_TYPE);
        }
    }

    /**
     * If nothing is ticked the list is empty rather than null.
     */
    private ArrayList<Integer> getSelectedType() {
        // The result follows the box order photo, video, gif, whatever order they were ticked in;
        // for example, ticking gif then photo gives [MEDIA_TYPE_PHOTO, MEDIA_TYPE_GIF].
        ArrayList<Integer> _list = new ArrayList<>();
        if (chk_filter_photo.isChecked())
            _list.add(FragmentMedia.MEDIA_TYPE_PHOTO);
        if (chk_filter_video.isChecked())
            _list.add(FragmentMedia.MEDIA_TYPE_VIDEO);
        if (chk_filter_gif.isChecked())
            _list.add(FragmentMedia.MEDIA_TYPE_GIF);
        return _list;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // The album filter's layout; its storage boxes stay hidden.
        View view = getActivity().getLayoutInflater().inflate(R.layout.album_filter_dialog, null);
        chk_filter_photo = view.findViewById(R.id.chk_filter_photo);
        chk_filter_video = view.findViewById(R.id.chk_filter_video);
        chk_filter_gif = view.findViewById(R.id.chk_filter_gif);
        // A list holding MEDIA_TYPE_PHOTO and MEDIA_TYPE_GIF ticks the first and third boxes and
        // clears the video box.
        if (selectedType != null) {
            chk_filter_photo.setChecked(selectedType.contains(FragmentMedia.MEDIA_TYPE_PHOTO));
            chk_filter_video.setChecked(selectedType.contains(FragmentMedia.MEDIA_TYPE_VIDEO));
            chk_filter_gif.setChecked(selectedType.contains(FragmentMedia.MEDIA_TYPE_GIF));
        }

        Fragment frg = getParentFragment();
        // Only a FragmentMedia parent supplies the listener; with any other parent Ok just closes
        // the dialog.
        if (listener == null && frg instanceof FragmentMedia) {
            listener = ((FragmentMedia) frg).dialogOnClicklistener;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NewDialog2);
        builder.setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The four-argument onClick carries the type list under
                        // R.id.action_filter.
                        if (listener != null)
                            listener.onClick(R.id.action_filter, dialog, which, getSelectedType());
                        // Closes the dialog after the listener has run.
                        dismiss();
                    }
                }).setNegativeButton("Cancel", null);

        // Cancel has no listener, so it closes the dialog without reporting.
        return builder.setTitle("Filter").create();
    }
}
