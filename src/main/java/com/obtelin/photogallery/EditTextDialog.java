/*
 * Shows a dialog with a text field filled with the given text, and optionally a line of location
 * text. On Ok it hands R.id.action_rename, the dialog, the button, the entered text and the SD
 * flag to a listener taken from the parent fragment. Values flow from newInstance through the
 * arguments bundle to onCreate, which sets the fields, and then to onCreateDialog, which builds
 * the views. txtName exists only after onCreateDialog, so getText works only from the buttons of
 * the built dialog.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class EditTextDialog extends DialogFragment {

    private static final String ARG_LOC_INFO = "ARG_LOC_INFO";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_IS_SD= "ARG_IS_SD";
    private static final String ARG_TEXT= "ARG_TEXT";
    private EditText txtName;
    private TextView txtLocation;
    private FragmentMedia.DialogOnClickListener listener;
    /**
     * When this is null, this code never makes txtLocation visible and never looks it up.
     */
    private String locationInfo = null;
    private String title = "";
    private String text = "";
    /**
     * This flag is not used by the dialog itself. It is passed back unchanged to the listener on
     * Ok.
     */
    private boolean isSD = false;

    public EditTextDialog() {
        // Required empty public constructor
    }

    public static EditTextDialog newInstance(String locationInfo, String title, boolean isSD, String text) {
        EditTextDialog fragment = new EditTextDialog();
        Bundle args = new Bundle();
        args.putString(ARG_LOC_INFO, locationInfo);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_IS_SD, isSD);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            locationInfo = args.getString(ARG_LOC_INFO);
            title = args.getString(ARG_TITLE);
            isSD = args.getBoolean(ARG_IS_SD);
            text = args.getString(ARG_TEXT);
        }
    }

    /**
     * This reads the field at the moment Ok is pressed, so it returns the text as the user left it
     * rather than the initial text.
     */
    private String getText() {
        return txtName.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // The root is null because the AlertDialog provides the parent of this view through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.edittext_dialog,null);
        txtName = (EditText) view.findViewById(R.id.txtName);
        txtName.setText(text);
        // txtLocation is looked up only in this branch, so it stays null when no location was
        // given.
        if(locationInfo != null) {
            txtLocation = (TextView) view.findViewById(R.id.txtLocation);
            txtLocation.setVisibility(View.VISIBLE);
            txtLocation.setText(locationInfo);
        }

        try {
            // Resolved only for these five parent types; any other parent, or a failed lookup,
            // leaves the listener null and Ok does nothing.
            Fragment frg = this.getParentFragment();

            if (listener == null && frg instanceof FragmentMedia) {
                FragmentMedia parentFrg = (FragmentMedia) frg;
                if (parentFrg != null)
                    listener = parentFrg.dialogOnClicklistener;
            } else if (listener == null && frg instanceof FragmentAlbum) {
                FragmentAlbum parentFrg = (FragmentAlbum) frg;
                if (parentFrg != null)
                    listener = parentFrg.dialogOnClicklistener;
            } else if (listener == null && frg instanceof FragmentAlbumPick) {
                FragmentAlbumPick parentFrg = (FragmentAlbumPick) frg;
                if (parentFrg != null)
                    listener = parentFrg.dialogOnClicklistener;
            } else if (listener == null && frg instanceof FragmentMediaPlacement) {
                FragmentMediaPlacement parentFrg = (FragmentMediaPlacement) frg;
                if (parentFrg != null)
                    listener = parentFrg.dialogOnClicklistener;
            } else if (listener == null && frg instanceof FragmentHiddenAlbum) {
                FragmentHiddenAlbum parentFrg = (FragmentHiddenAlbum) frg;
                if (parentFrg != null)
                    listener = parentFrg.dialogOnClicklistener;
            }
        } catch (Exception e) {
        }

        // R.style.NewDialog2 styles this dialog, unlike the unstyled builder in
        // DeleteConfirmDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.NewDialog2);
        builder.setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null)
                            listener.onClick(R.id.action_rename,dialog,which,getText(),isSD);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // BUTTON_NEGATIVE is the only value this listener receives.
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                            EditTextDialog.this.dismiss();
                    }
                });

        // The title is set last. If the bundle held no title key, getString returned null and the
        // dialog shows no title text.
        return builder.setTitle(title).create();
    }
}
