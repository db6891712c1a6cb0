package com.obtelin.photogallery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the listener through which the screens ask MainActivity for the next screen.
 */
public class TabbedContentFragment {

    /**
     * The three overloads differ only in their parameter lists; within each, type picks the
     * screen, so a type must be sent through its own overload.
     */
    public interface TabbedContentListChangeListener {
        /**
         * 4 opens an album, 14 a hidden album (bucket -999 and its folder).
         */
        void onTabbedContentListChangeListener(int type, String bucketId, String title, int[] mediaCounts, int flag, String parentPath);

        /**
         * 5 opens the full-screen viewer at pos.
         */
        void onTabbedContentListChangeListener(int type, ArrayList<MediaStoreData> data, int pos, String title, long bucketId);

        /**
         * 8 opens the album picker; fileAction 2 copies, 1 moves.
         */
        void onTabbedContentListChangeListener(int type, String[] paths, String[] mimeTypes, int fileAction, HashMap<String, Long> pathToDateTaken);
    }
}
