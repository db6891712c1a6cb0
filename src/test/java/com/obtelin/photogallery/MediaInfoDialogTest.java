package com.obtelin.photogallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoDialogTest {

    private static RecyclerView show(MainActivity activity, ArrayList<MediaInfo> rows) {
        MediaInfoDialog dialog = MediaInfoDialog.newInstance(null, rows);
        dialog.show(activity.getSupportFragmentManager(), "info");
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.getDialog().isShowing());
        RecyclerView list = dialog.getDialog().findViewById(R.id.rvAlbum);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    @Test
    public void detailsDialogListsTheRowsItIsGiven() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = show(activity, new ArrayList<>(Arrays.asList(
                new MediaInfo(R.string.media_info_name, "red.jpg"),
                new MediaInfo(R.string.media_info_filesize, "2 KB"))));
        assertEquals(2, list.getChildCount());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(((TextView) row.findViewById(R.id.txtCaption)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.txtValue)).getText()).append(';');
        }
        assertEquals("Name=red.jpg;File size=2 KB;", shown.toString());

        assertEquals(0, show(activity, null).getAdapter().getItemCount());
    }
}
