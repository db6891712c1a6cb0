/*
 * Installs the device stand-ins for every test and the start: named as the application in
 * src/test/resources/robolectric.properties, it puts the public folders (Pictures, DCIM...) under
 * the emulated storage's root and reports that storage mounted, as on a device, and registers
 * MediaStoreProvider for the authority "media" and SdCardDocumentsProvider for the SD card's
 * documents (ShadowMediaScanner and ShadowWallpaper are listed there as shadows).
 */
package com.obtelin.photogallery;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class TestGalleryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
        ProviderInfo documents = new ProviderInfo();
        documents.authority = SdCardDocumentsProvider.AUTHORITY;
        Robolectric.buildContentProvider(SdCardDocumentsProvider.class).create(documents);
    }
}
