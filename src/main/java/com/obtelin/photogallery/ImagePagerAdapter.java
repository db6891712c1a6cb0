package com.obtelin.photogallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Full-screen pages of the viewer, one FragmentMediaDetail per item. Every page is rebuilt on
 * notifyDataSetChanged, so removed items disappear and rotated ones reload.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    final List<MediaStoreData> data;

    public ImagePagerAdapter(FragmentManager fm, List<MediaStoreData> data) {
        super(fm);
        // The list is shared, not copied. Changes show only after notifyDataSetChanged.
        this.data = data;
    }

    @Override
    public Fragment getItem(int position) {
        MediaStoreData item = data.get(position);
        return FragmentMediaDetail.newInstance(item.path, item.mediatype, item.mimeType, item.dateModified, item.orientation);
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager, so getItem is never reached with it.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is recreated on each notifyDataSetChanged, including the visible ones.
        return POSITION_NONE;
    }
}
