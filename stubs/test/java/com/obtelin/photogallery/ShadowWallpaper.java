/*
 * Stand-in for the device's wallpaper service, installed as a Robolectric shadow in
 * src/test/resources/robolectric.properties in place of Robolectric's own, which keeps a bitmap
 * only when exactly one of the system and lock wallpapers is set, while
 * WallpaperManager.setBitmap(Bitmap) sets both at once. This one keeps the bitmap for each
 * wallpaper named.
 */
package com.obtelin.photogallery;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaper {
    private Bitmap systemWallpaper;
    private Bitmap lockWallpaper;

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) systemWallpaper = fullImage;
        if ((which & WallpaperManager.FLAG_LOCK) != 0) lockWallpaper = fullImage;
        // Always 1 here; the platform returns the new wallpaper's id.
        return 1;
    }

    Bitmap getBitmap(int which) {
        return which == WallpaperManager.FLAG_LOCK ? lockWallpaper : systemWallpaper;
    }
}
