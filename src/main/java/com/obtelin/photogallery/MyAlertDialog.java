/*
 * A DialogFragment that builds an AlertDialog from fields holding a title, a message and button
 * captions. onCreateDialog reads these fields when the dialog is created, so setTitle must be
 * called before then. The constructor sets the defaults: empty title and message, an "OK" positive
 * button, and no negative or neutral caption.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MyAlertDialog extends DialogFragment {
    private CharSequence message;
    private CharSequence title;
    private CharSequence posCaption;
    private CharSequence negativeCaption;
    private CharSequence neutralCaption;

    private DialogInterface.OnClickListener listener;

    public MyAlertDialog(){
        super();
        message = "";
        posCaption = "OK";
        negativeCaption = null;
        neutralCaption = null;
        title = "";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setTitle(CharSequence s) {
        title = s;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        // With setCancelable(false), a back press or an outside touch does not close the dialog,
        // so the user has to press a button.
        builder.setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton(posCaption, listener)
                .setNegativeButton(negativeCaption, listener);

        if (negativeCaption != null)
            builder.setNegativeButton(negativeCaption, listener);
        if (neutralCaption != null)
            builder.setNeutralButton(neutralCaption, listener);

        return builder.create();
    }


}
