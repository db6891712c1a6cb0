/*
 * Shows a password prompt from the password_dialog layout and checks the typed text against the
 * password passed to newInstance, using Utils.isPassword. newInstance stores the title and
 * password in the arguments bundle and onCreate reads them back. onCreateDialog finds the
 * listener, from a parent FragmentSetting or else from MainActivity, and sends both buttons to
 * report, which shows a toast on a mismatch and forwards the result.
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
import android.widget.Toast;

/**
 * Asks for the current password and reports "1" when it matches, "0" when it does not or the
 * dialog is cancelled, under R.id.action_security_pwd.
 */
public class GalleryLockDialog extends DialogFragment {

    /**
     * Keys into the arguments bundle; newInstance writes them and onCreate reads them, so the
     * values survive the framework re-creating the fragment.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_PASSWORD = "ARG_PASSWORD";
    /**
     * Stay empty when the fragment has no arguments bundle.
     */
    private String title = "";
    private String password = "";
    private EditText txtpwd;
    /**
     * Found in onCreateDialog; when neither host matches it stays null and a wrong entry only
     * shows the toast.
     */
    private FragmentMedia.DialogOnClickListener listener;

    public static GalleryLockDialog newInstance(String title, String password) {
        GalleryLockDialog fragment = new GalleryLockDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates the fragment through this constructor, so state must travel through
     * the arguments.
     */
    public GalleryLockDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE);
            password = args.getString(ARG_PASSWORD);
        }
    }

    /**
     * Both buttons end here, so Cancel counts as a wrong password and shows the toast as well; the
     * trailing false fills the listener's boolean parameter.
     */
    private void report(DialogInterface dialog, int which, boolean correct) {
        if (!correct)
            Toast.makeText(getActivity(), "Incorrect password", Toast.LENGTH_SHORT).show();
        if (listener != null)
            listener.onClick(R.id.action_security_pwd, dialog, which, correct ? "1" : "0", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        View view = getActivity().getLayoutInflater().inflate(R.layout.password_dialog, null);
        txtpwd = (EditText) view;

        // Settings asks from its own screen; MainActivity asks before it opens the hidden albums.
        Fragment frg = getParentFragment();
        // The null checks keep a listener found on an earlier call. MainActivity is used only when
        // there is no parent fragment, as when selectItem shows the dialog through the activity's
        // own fragment manager.
        if (listener == null && frg instanceof FragmentSetting) {
            listener = ((FragmentSetting) frg).dialogOnClicklistener;
        } else if (listener == null && frg == null && getActivity() instanceof MainActivity) {
            listener = ((MainActivity) getActivity()).dialogOnClicklistener;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NewDialog2);
        builder.setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text goes to Utils.isPassword untrimmed, together with the
                        // stored password.
                        report(dialog, which, Utils.isPassword(txtpwd.getText().toString(), password));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(dialog, which, false);
                    }
                });
        // Back and outside taps cannot close the dialog, so it ends only through one of the two
        // buttons, and each of them reports.
        setCancelable(false);
        return builder.setTitle(title).create();
    }
}
