/*
 * Asks the user how to resolve one file-name clash during a copy into an album: Rename, Skip or
 * Replace, with an optional apply-to-all box. newInstance packs the whole copy state into
 * arguments: every conflicting source, the current source, the destination, the next conflict's
 * index, the success count and the SD flag. onCreate unpacks them. onCreateDialog names the
 * clashing file, shows the apply-all box only when another conflict follows and takes the listener
 * from a FragmentAlbumPick parent. Each button passes its own which code and the unchanged state
 * back to that listener, then dismisses.
 */
package com.obtelin.photogallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class CopyConflictDialog extends DialogFragment {

    private static final String ARG_CONFLICT_SOURCE = "ARG_CONFLICT_SOURCE";
    private static final String ARG_CUR_CONFLICT_SOURCE = "ARG_CUR_CONFLICT_SOURCE";
    private static final String ARG_DEST = "ARG_DEST";
    private static final String ARG_NEXT_CONFLICT_SOURCE = "ARG_NEXT_CONFLICT_SOURCE";
    private static final String ARG_TOTAL_SUCCESS = "ARG_TOTAL_SUCCESS";
    private static final String ARG_SDCARD = "ARG_SDCARD";

    /**
     * These defaults hold only when no arguments were set; otherwise onCreate replaces each field
     * with its Bundle value.
     */
    private ArrayList<String> conflict_source = null;
    private String source = "", dest = "";
    /**
     * -1 means no further conflict follows; it hides the apply-all box and forces applyAll to
     * false in every callback.
     */
    private int nextConflictIndex = -1;
    private int totalSuccess = 0;
    private Boolean isSD = false;
    private CheckBox chkapply_all;
    private TextView txttitle;
    private DialogOnClickListener listener;

    /**
     * Stores the whole copy state in the arguments, so the dialog can be rebuilt from them alone
     * after recreation.
     */
    public static CopyConflictDialog newInstance(ArrayList<String> conflict_source, String source, String dest,
                                                 int nextConflictIndex, int totalSuccess, boolean isSD) {
        CopyConflictDialog fragment = new CopyConflictDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_CONFLICT_SOURCE, conflict_source);
        args.putString(ARG_CUR_CONFLICT_SOURCE, source);
        args.putString(ARG_DEST, dest);
        args.putInt(ARG_NEXT_CONFLICT_SOURCE, nextConflictIndex);
        args.putInt(ARG_TOTAL_SUCCESS, totalSuccess);
        args.putBoolean(ARG_SDCARD, isSD);
        fragment.setArguments(args);
        return fragment;
    }

    public CopyConflictDialog() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            conflict_source = args.getStringArrayList(ARG_CONFLICT_SOURCE);
            source = args.getString(ARG_CUR_CONFLICT_SOURCE);
            dest = args.getString(ARG_DEST);
            nextConflictIndex = args.getInt(ARG_NEXT_CONFLICT_SOURCE);
            totalSuccess = args.getInt(ARG_TOTAL_SUCCESS);
            isSD = args.getBoolean(ARG_SDCARD);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        View view = getActivity().getLayoutInflater().inflate(R.layout.copy_conflict_dialog, null);
        chkapply_all = (CheckBox) view.findViewById(R.id.chk_applyall);
        txttitle = (TextView) view.findViewById(R.id.txttitle);

        // An empty source leaves the layout's title text as it is; otherwise only the last path
        // part is shown, for example "/a/b/IMG_1.jpg" gives "IMG_1.jpg is already exist in
        // destination album."
        if (!source.equals("")) {
            txttitle.setText(new File(source).getName() + " is already exist in destination album.");
        }
        // Applying a choice to all makes sense only if later conflicts exist, so the box is shown
        // only when a next index is set.
        if (nextConflictIndex != -1) {
            chkapply_all.setVisibility(View.VISIBLE);
        } else {
            chkapply_all.setVisibility(View.GONE);
        }


        try {

            // Only a FragmentAlbumPick parent supplies a listener; with any other parent, or an
            // exception here, the listener stays null and each button only dismisses.
            Fragment frg = getParentFragment();
            if (listener == null && frg instanceof FragmentAlbumPick) {
                FragmentAlbumPick parentFrg = (FragmentAlbumPick) frg;
                if (parentFrg != null) {
                    listener = parentFrg.conflictDialogListener;
                }
            }


        } catch (Exception ex) {
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NewDialog2);
        // The three buttons differ only in the which value they pass, so the listener must tell
        // Rename (BUTTON_POSITIVE), Skip (BUTTON_NEUTRAL) and Replace (BUTTON_NEGATIVE) apart by
        // that code.
        builder.setView(view)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // applyAll is true only when the box is ticked and another conflict
                        // follows; for example, a ticked box with nextConflictIndex -1 still gives
                        // false.
                        if (listener != null)
                            listener.onClick(which,
                                    chkapply_all.isChecked() && nextConflictIndex != -1,
                                    dest, source, nextConflictIndex, conflict_source, totalSuccess, isSD);

                        dismiss();
                    }
                }).setNeutralButton("Skip", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onClick(which,
                                    chkapply_all.isChecked() && nextConflictIndex != -1,
                                    dest, source, nextConflictIndex, conflict_source, totalSuccess, isSD);
                        dismiss();
                    }
                })
                .setNegativeButton("Replace", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onClick(which,
                                    chkapply_all.isChecked() && nextConflictIndex != -1,
                                    dest, source, nextConflictIndex, conflict_source, totalSuccess, isSD);
                        dismiss();
                    }
                });
        return builder.setTitle("File Conflict").create();
    }


    /**
     * Gets the chosen button code plus the same copy state the dialog was created with, so the
     * receiver holds everything the dialog held.
     */
    interface DialogOnClickListener {
        void onClick(int which, boolean applyAll, String dest, String source,
                     int nextConflictIndex, ArrayList<String> conflict_source, int totalSuccess, boolean isSD);
    }

}
