/*
 * The start: launches the gallery in Robolectric as a user would and shows what the screen holds.
 * Run it with: mvn -q test -Dtest=GalleryStart [-Dgallery.media=DIR]
 * Each sub-folder of DIR becomes an album: its pictures and videos are copied to the emulated
 * storage's Pictures/<name>, indexed by the media scanner stand-in, and the albums the media store
 * then holds are printed with their file counts. LoginActivity opens MainActivity; the action bar
 * title, the drawer entries and the albums on the screen are printed and a screenshot is written to
 * target/gallery-start.png.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryStart {

    @Test
    public void start() throws Exception {
        String media = System.getProperty("gallery.media");
        if (media != null) index(new File(media));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The album loader and the thumbnails are loaded in the background.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            TextView text = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.text);
            System.out.println("Drawer: " + text.getText());
        }
        RecyclerView albums = activity.findViewById(R.id.rvAlbum);
        for (int i = 0; albums != null && i < albums.getChildCount(); i++) {
            View item = albums.getChildAt(i);
            System.out.println("Album: " + ((TextView) item.findViewById(R.id.text)).getText()
                    + " (" + ((TextView) item.findViewById(R.id.lblcount)).getText() + ")");
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/gallery-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/gallery-start.png");
    }

    /** Copies the pictures and videos of each sub-folder of dir into an album and indexes them. */
    private static void index(File dir) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        List<String> paths = new ArrayList<>();
        File[] folders = dir.listFiles();
        if (folders == null) throw new IllegalArgumentException("gallery.media is not a folder: " + dir);
        for (File folder : folders) {
            File[] files = folder.isDirectory() ? folder.listFiles() : null;
            if (files == null) continue;
            for (File file : files) {
                String name = file.getName();
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
                if (!file.isFile() || mime == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) continue;
                File copy = new File(new File(pictures, folder.getName()), name);
                copy.getParentFile().mkdirs();
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                paths.add(copy.getPath());
            }
        }
        MediaScannerConnection.scanFile(app, paths.toArray(new String[0]), null, null);
        ShadowLooper.idleMainLooper();

        Map<String, Integer> albums = new TreeMap<>();
        for (Uri uri : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor cursor = app.getContentResolver().query(uri, new String[]{"bucket_display_name"}, null, null, null)) {
                while (cursor.moveToNext()) albums.merge(cursor.getString(0), 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> album : albums.entrySet()) {
            System.out.println("Indexed: " + album.getKey() + " (" + Utils.getPluralCaption(album.getValue(), "file") + ")");
        }
    }
}
