/*
 * Shows a one-time hint dialog keyed by a preference name. newInstance stores the key, onCreate
 * picks the message for it, and the positive button writes the key as true in the default
 * SharedPreferences. Callers can check that flag through hasLearned before showing the dialog.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class InfoDialog extends DialogFragment {
    private CharSequence message = "";
    /**
     * The negative and neutral captions stay null, so only the positive button is added below.
     */
    private CharSequence posCaption = "Got it";
    private CharSequence negativeCaption = null;
    private CharSequence neutralCaption = null;

    private CharSequence title = "";
    private DialogInterface.OnClickListener listener;
    /**
     * This value is both the message selector and the SharedPreferences key that records the hint
     * as seen.
     */
    private String _DisplayTypePref = "";
    private static final String ARG_DISPLAY_TYPE = "ARG_DISPLAY_TYPE";
    public static final String PREF_USER_LEARNED_GRID_SEL = "PREF_USER_LEARNED_GRID_SEL";
    private static final String PREF_USER_LEARNED_SEL_ALBUM_LIST = "PREF_USER_LEARNED_SEL_ALBUM_LIST";
    public static final String PREF_USER_LEARNED_SEL_DOWN_ALBUM = "PREF_USER_LEARNED_SEL_DOWN_ALBUM";

    public static InfoDialog newInstance(String _DisplayTypePref) {
        InfoDialog fragment = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(ARG_DISPLAY_TYPE, _DisplayTypePref);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            // The empty-string default keeps the equals calls below from receiving null when the
            // key is absent.
            _DisplayTypePref = args.getString(ARG_DISPLAY_TYPE, "");
        }
        // A key that matches none of the three constants leaves the message empty.
        if (_DisplayTypePref.equals(PREF_USER_LEARNED_GRID_SEL)) {
            message = "Long press on item to start selection.";
        } else if(_DisplayTypePref.equals(PREF_USER_LEARNED_SEL_DOWN_ALBUM)){
            message = "Long press on item to start selection.";
        } else if (_DisplayTypePref.equals(PREF_USER_LEARNED_SEL_ALBUM_LIST)) {
            message = "Long press on item to start selection.";
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns the previous flag and marks it as learned in the same call. The first call returns
     * false and every later call returns true, so a hint guarded by this shows only once even if
     * the user never presses the button.
     */
    public boolean hasLearned(String DisplayTypePref, Context cxt) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cxt);
        boolean rtnVal = sp.getBoolean(DisplayTypePref, false);
        // commit writes synchronously, so the flag is saved before this method returns.
        sp.edit().putBoolean(DisplayTypePref, true).commit();
        return rtnVal;
    }

    /**
     * This takes effect only when called before onCreateDialog builds the dialog.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button records the hint as seen. Any other button just
                // dismisses the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(_DisplayTypePref, true).commit();

                }
                dismiss();
            }
        };
        builder.setMessage(message).setTitle(title).setPositiveButton(posCaption, listener).setNegativeButton(negativeCaption, listener);
        if (negativeCaption != null)
            builder.setNegativeButton(negativeCaption, listener);
        if (neutralCaption != null)
            builder.setNeutralButton(neutralCaption, listener);
        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
