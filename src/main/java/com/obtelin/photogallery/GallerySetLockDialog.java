/*
 * Prompts for a new password in the password_dialog layout and, on Ok, passes the trimmed text to
 * the listener of a parent FragmentSetting. The title arrives through the arguments bundle. The
 * listener is only looked up when the parent is a FragmentSetting, so anywhere else Ok just closes
 * the dialog.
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

/**
 * Asks for a new password and reports it under R.id.action_set_pwd; "" means nothing was set.
 */
public class GallerySetLockDialog extends DialogFragment {

    /**
     * Keys into the arguments bundle that newInstance fills and onCreate reads.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MODE = "ARG_MODE";
    private String title = "";
    private EditText txtpwd;
    private FragmentMedia.DialogOnClickListener listener;

    public static GallerySetLockDialog newInstance(String title, int mode) {
        GallerySetLockDialog fragment = new GallerySetLockDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public GallerySetLockDialog() {
        // Required empty public constructor
    }

    /**
     * Only the title is taken from the arguments; with no bundle it stays empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        View view = getActivity().getLayoutInflater().inflate(R.layout.password_dialog, null);
        txtpwd = (EditText) view;

        // The null check keeps a listener that an earlier call already found.
        Fragment frg = getParentFragment();
        if (listener == null && frg instanceof FragmentSetting) {
            listener = ((FragmentSetting) frg).dialogOnClicklistener;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NewDialog2);
        // Cancel has no listener, so it only closes the dialog and reports nothing. Unlike
        // GalleryLockDialog, this dialog stays cancelable with Back.
        builder.setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming turns input of spaces only into "", which the receiver treats
                        // as no password set.
                        if (listener != null)
                            listener.onClick(R.id.action_set_pwd, dialog, which, txtpwd.getText().toString().trim(), false);
                    }
                })
                .setNegativeButton("Cancel", null);
        return builder.setTitle(title).create();
    }
}
