/*
 * A DialogFragment that shows a spinning ProgressBar inside a titled AlertDialog. Callers use the
 * static show methods. These create the fragment, set its title, make it non-cancelable and add it
 * to the given FragmentManager under the tag "progress_dg".
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ProgressBar;

public class MyProgressDialog extends DialogFragment {
    private CharSequence title;
    CharSequence message;

    public MyProgressDialog() {
        super();
        title = "";
        message = "";
    }

    private void setTitle(CharSequence title) {
        this.title = title;
    }

    public static MyProgressDialog show(FragmentManager fm) {
        return show(fm, "", "", false);
    }

    public static MyProgressDialog show(FragmentManager fm,
                                        CharSequence title, CharSequence message) {
        return show(fm, title, message, false);

    }

    private static MyProgressDialog show(FragmentManager fm,
                                 CharSequence title, CharSequence message,
                                 boolean cancelable) {
        MyProgressDialog dialog = new MyProgressDialog();
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        // Showing commits the fragment through the FragmentManager. The dialog itself is built
        // later in onCreateDialog, which reads the title set just above.
        dialog.show(fm, "progress_dg");
        return  dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NewDialog2);
        // A ProgressBar created without a style is the indeterminate circular spinner, so no
        // progress value has to be updated.
        ProgressBar progressBar = new ProgressBar(getActivity());
        builder.setView(progressBar);
        return builder.setTitle(title)
                        .create();
    }
}
