/*
 * Checks MediaInfoDialog, the dialog fragment that lists caption and value rows in a RecyclerView.
 * show adds the dialog under the tag "info" and idles the main looper so it appears. It then lays
 * out the list at a width of 480 so the rows exist as child views. rows joins each child as
 * caption=value;. One test passes ready-made MediaInfo rows, and also null, which gives an empty
 * list. The other passes a MediaStoreData from an indexed album and waits until the rows are
 * filled in from the store.
 */
package com.obtelin.photogallery;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MediaInfoDialogTest extends GalleryTestBase {

    private static RecyclerView show(MainActivity activity, MediaInfoDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), "info");
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.getDialog().isShowing());
        RecyclerView list = dialog.getDialog().findViewById(R.id.rvAlbum);
        // The height is AT_MOST 800, so the list takes the height its rows need, up to that bound;
        // layout then uses the measured height. Rows only become children after this pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    private static String rows(RecyclerView list) {
        StringBuilder shown = new StringBuilder();
        // Only laid-out children are read, so any row below the 800-pixel bound would be left out
        // of the string.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(((TextView) row.findViewById(R.id.txtCaption)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.txtValue)).getText()).append(';');
        }
        return shown.toString();
    }

    @Test
    public void detailsDialogListsTheRowsItIsGiven() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = show(activity, MediaInfoDialog.newInstance(null, new ArrayList<>(Arrays.asList(
                new MediaInfo(R.string.media_info_name, "red.jpg"),
                new MediaInfo(R.string.media_info_filesize, "2 KB")))));
        assertEquals("Name=red.jpg;File size=2 KB;", rows(list));

        // A null row list still gives a working adapter, with zero items.
        assertEquals(0, show(activity, MediaInfoDialog.newInstance(null, null)).getAdapter().getItemCount());
    }

    @Test
    public void detailsOfOneItemReadItsResolutionFromTheStore() throws Exception {
        File trip = folder("Pictures/Trip");
        image(trip, "a.jpg", Color.RED);
        index(trip);
        start();
        clickItem(0);
        // After clickItem(0) opens the album, index 0 of the adapter's filtered data is the only
        // image, a.jpg.
        MediaStoreData item = ((RecyclerAdapterMediaBase) list().getAdapter()).dataFilter.get(0);
        RecyclerView list = show(activity, MediaInfoDialog.newInstance(item, null));
        // The rows are filled in after background work. The loop settles and re-shows the same
        // tagged fragment to lay it out again, up to 50 times. If the rows never arrive, the
        // assertion fails with the rows string as its message.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() == 0; i++) {
            settle();
            list = show(activity, (MediaInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("info"));
        }
        // A 40x30 image has 1200 pixels, which reads as 0MP in the resolution row.
        assertTrue(rows(list), rows(list).startsWith("Name=a.jpg;Type=image/jpeg;Resolution=40x30 (0MP);Storage=Internal Storage;Path=" + trip + ";"));
    }
}
