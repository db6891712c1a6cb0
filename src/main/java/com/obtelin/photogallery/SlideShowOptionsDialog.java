/*
 * Shows a dialog with two spinners for the slideshow transition speed and slide duration.
 * newInstance puts the current values, as an array [speed, duration], and the positive button
 * caption into the fragment arguments. onCreate reads them back, and onCreateDialog uses them to
 * preselect the spinners. The listener comes from a FragmentMediaPlacement or FragmentSetting
 * parent. The positive button maps the spinner positions back to values and sends them as a
 * two-item list, tagged with R.id.action_slideshow.
 */
package com.obtelin.photogallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

public class SlideShowOptionsDialog extends DialogFragment {

    private static final String ARG_SEL_TYPE = "ARG_SEL_TYPE";
    private static final String ARG_POS_CAPTION = "ARG_POS_CAPTION";
    private FragmentMedia.DialogOnClickListener listener;
    private Spinner spin_transition_speed;
    private Spinner spin_slide_duration;

    /**
     * Defaults used when no arguments were set: no preselection and an empty button caption.
     */
    private int[] selectedOptions = {};
    private String pos_captoin = "";

    public SlideShowOptionsDialog() {
        //empty constructor required
    }

    public static SlideShowOptionsDialog newInstance(int[] selectedOptions, String pos_captoin) {
        SlideShowOptionsDialog fragment = new SlideShowOptionsDialog();
        Bundle args = new Bundle();
        args.putIntArray(ARG_SEL_TYPE, selectedOptions);
        args.putString(ARG_POS_CAPTION, pos_captoin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Either value can come back null if its key is missing; the length check below guards
            // the array.
            selectedOptions = args.getIntArray(ARG_SEL_TYPE);
            pos_captoin = args.getString(ARG_POS_CAPTION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);
        View view = getActivity().getLayoutInflater().inflate(R.layout.slideshow_options_dialog, null);

        spin_transition_speed = view.findViewById(R.id.spin_transition_speed);
        spin_slide_duration = view.findViewById(R.id.spin_slide_duration);

        // Spinner entries come from resource arrays. Their positions index tranSpeed and
        // slideDuration, so the entries are read as matching those tables one to one.
        ArrayAdapter<CharSequence> adapterTranSpeed = ArrayAdapter.createFromResource(getActivity(),
                R.array.slideshow_tran_speed, R.layout.simple_spinner_item);
        adapterTranSpeed.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spin_transition_speed.setAdapter(adapterTranSpeed);

        ArrayAdapter<CharSequence> adapterSlideDuration = ArrayAdapter.createFromResource(getActivity(),
                R.array.slideshow_slide_duration, R.layout.simple_spinner_item);
        adapterSlideDuration.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spin_slide_duration.setAdapter(adapterSlideDuration);

        // Lookup tables between spinner positions and option values, used both to preselect and to
        // read the result.
        final Integer[] tranSpeed = {1, 2, 4};
        final Integer[] slideDuration = {2000, 4000, 6000, 8000, 10000, 12000, 14000};


        if (selectedOptions != null && selectedOptions.length >= 2) {
            // Finds each stored value's position in its table. Example: {4, 6000} selects speed
            // position 2 and duration position 2. Arrays.asList on the Integer arrays lets indexOf
            // compare the boxed values.
            spin_transition_speed.setSelection(Arrays.asList(tranSpeed).indexOf(selectedOptions[0]));
            spin_slide_duration.setSelection(Arrays.asList(slideDuration).indexOf(selectedOptions[1]));
        }

        try {
            Fragment frg = getParentFragment();

            // Looked up only while listener is null; any exception in the lookup is ignored below.
            if (listener == null && frg instanceof FragmentMediaPlacement) {
                FragmentMediaPlacement parentFrg = (FragmentMediaPlacement) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            } else if (listener == null && frg instanceof FragmentSetting) {
                FragmentSetting parentFrg = (FragmentSetting) frg;
                if (parentFrg != null) {
                    listener = parentFrg.dialogOnClicklistener;
                }
            }
        } catch (Exception e) {

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.NewDialog2);
        builder.setView(view)
                .setPositiveButton(pos_captoin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Example: speed position 0 and duration position 3 give the list [1,
                        // 8000].
                        ArrayList<Integer> _list = new ArrayList<>();
                        _list.add(tranSpeed[spin_transition_speed.getSelectedItemPosition()]);
                        _list.add(slideDuration[spin_slide_duration.getSelectedItemPosition()]);

                        // With no listener, the choice is dropped, but the dialog still closes.
                        if (listener != null)
                            listener.onClick(R.id.action_slideshow, dialogInterface, i, _list);

                        dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // BUTTON_NEGATIVE is the only button this handler is attached to.
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                            dismiss();
                    }
                });

        return builder.setTitle("Slideshow").create();
    }
}
