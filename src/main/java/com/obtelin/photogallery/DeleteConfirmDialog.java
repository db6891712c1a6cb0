/*
 * Shows a confirmation dialog that the user cannot cancel, with a title, message and two button
 * captions. newInstance stores these values in the arguments bundle, and onCreate reads them back
 * into fields. onCreateDialog then builds the AlertDialog from those fields and takes its click
 * listener from the parent fragment. The positive button forwards the delete action to that
 * listener, and the negative button only dismisses. The fields are filled only in onCreate, so an
 * instance made with the plain constructor shows the default captions and an empty title and
 * message.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class DeleteConfirmDialog extends DialogFragment {

    /**
     * These keys are written by newInstance and read by onCreate, so the two methods must use the
     * same constants.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MSG = "ARG_MSG";
    private static final String ARG_POS_CAP = "ARG_POS_CAP";
    private static final String ARG_NEG_CAP = "ARG_NEG_CAP";

    /**
     * These defaults last only while no arguments bundle is set. With a bundle, a missing key
     * replaces the default with null from getString.
     */
    private String message = "";
    private String posCaption = "Yes";
    private String negativeCaption = "Cancel";
    private String title = "";
    /**
     * This listener is not stored in the arguments. It is found again from the parent fragment
     * each time the dialog is built, so it is restored after the fragment is recreated.
     */
    private FragmentMedia.DialogOnClickListener listener;

    /**
     * The framework recreates fragments through this constructor, so every setting has to travel
     * in the arguments bundle.
     */
    public DeleteConfirmDialog() {
        // Required empty public constructor
    }

    /**
     * Arguments set here are kept across recreation. For example, newInstance("Delete", "Remove 3
     * items?", "Yes", "No") shows those two captions on the buttons.
     */
    public static DeleteConfirmDialog newInstance(String title, String message, String posCaption, String negativeCaption) {
        DeleteConfirmDialog fragment = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MSG, message);
        args.putString(ARG_POS_CAP, posCaption);
        args.putString(ARG_NEG_CAP, negativeCaption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE);
            message = args.getString(ARG_MSG);
            posCaption = args.getString(ARG_POS_CAP);
            negativeCaption = args.getString(ARG_NEG_CAP);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Any exception thrown during the parent lookup is caught and ignored. The dialog is still
        // built, and the listener keeps whatever value it had.
        try {
            Fragment frg = this.getParentFragment();

            // The listener is looked up only when this dialog is a child fragment of one of these
            // four types; any other parent leaves it null.
            if (listener == null && frg instanceof FragmentMedia) {
                FragmentMedia parentFrg = (FragmentMedia) frg;
                if (parentFrg != null)
                    listener = parentFrg.dialogOnClicklistener;
            } else if (listener == null && frg instanceof FragmentAlbum) {
                FragmentAlbum parentFrg = (FragmentAlbum) frg;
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

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back or an outside touch cannot close it; a button press is the only
        // way out. The dialog fragment sets its own flag on the dialog, so it is cleared there too.
        setCancelable(false);
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(posCaption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // R.id.action_delete tells the shared listener which action was confirmed.
                        // No text goes with this action, so the fourth argument is null.
                        listener.onClick(R.id.action_delete, dialog, which, null);
                    }
                })
                .setNegativeButton(negativeCaption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing through the fragment removes the fragment from its manager
                        // together with the dialog.
                        DeleteConfirmDialog.this.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
