/*
 * Shows a dialog that cannot be cancelled, titled "SD Card Permission", with the
 * sd_card_permission_dialog layout. When the dialog is created, it takes its listener from the
 * parent fragment's dialogOnClicklistener if the parent is one of five known fragment classes. OK
 * passes R.id.sd_permission_info and the dialog to that listener; Cancel only dismisses. The OK
 * handler uses whatever listener that lookup found.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

public class SDCardPermissionDialog extends DialogFragment {

    private FragmentMedia.DialogOnClickListener listener;

    public SDCardPermissionDialog() {
        //empty constructor required
    }

    public static SDCardPermissionDialog newInstance() {
        return new SDCardPermissionDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        super.onCreateDialog(savedInstanceState);
        // Inflated with no parent, because the AlertDialog supplies the container when setView
        // adds it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.sd_card_permission_dialog, null);

        try {
            // Each branch runs only while listener is still null, so a listener already set on
            // this instance is kept. instanceof is false for a null parent, so with no parent
            // fragment no branch runs.
            Fragment frg = getParentFragment();
            if (listener == null && frg instanceof FragmentMedia) {
                FragmentMedia parentFrg = (FragmentMedia) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            }else if (listener == null && frg instanceof FragmentAlbum) {
                FragmentAlbum parentFrg = (FragmentAlbum) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            }else if (listener == null && frg instanceof FragmentAlbumPick) {
                FragmentAlbumPick parentFrg = (FragmentAlbumPick) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            }else if (listener == null && frg instanceof FragmentMediaPlacement) {
                FragmentMediaPlacement parentFrg = (FragmentMediaPlacement) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            }else if (listener == null && frg instanceof FragmentHiddenAlbum) {
                FragmentHiddenAlbum parentFrg = (FragmentHiddenAlbum) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            }
        }catch (Exception e) {

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle("SD Card Permission")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The view id tells the shared listener which dialog fired; there is no
                        // extra data, so the last argument is null.
                        listener.onClick(R.id.sd_permission_info, dialog, which, null);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        return builder.create();
    }
}
