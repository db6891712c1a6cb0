package com.obtelin.photogallery;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths of removable volumes and of the storage access framework's tree URIs.
 */
public class FileUtils {

    /**
     * Roots of the removable volumes, e.g. /storage/1234-5678; empty when there is no card.
     */
    static List<String> getExtSdCardPaths(Context context) {
        List<String> paths = new ArrayList<>();
        // One app folder per mounted volume, e.g. /storage/1234-5678/Android/media/<package>.
        for (File dir : context.getExternalMediaDirs()) {
            // getExternalMediaDirs can hold null for a volume that is not available, so such
            // entries are skipped.
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int index = path.lastIndexOf("/Android/media");
            // index > 0 skips paths without the marker. The volume root must also be removable, so
            // the primary storage never counts as a card.
            if (index > 0 && Environment.isExternalStorageRemovable(new File(path.substring(0, index)))) {
                paths.add(path.substring(0, index));
            }
        }
        return paths;
    }

    /**
     * The file system path of the tree a URI belongs to: the volume root plus the tree's folder,
     * with no trailing "/".
     */
    static String getFullPathFromTreeUri(Uri treeUri, Context context) {
        // Tree ids look like "primary:DCIM/Camera" or "1234-5678:Pictures". The limit of 2 keeps
        // any later colons in the folder part.
        String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String volumePath = null;
        if ("primary".equalsIgnoreCase(split[0])) {
            volumePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            for (String root : getExtSdCardPaths(context)) {
                // A card's volume id is the last part of its root, e.g. 1234-5678 in
                // /storage/1234-5678.
                if (new File(root).getName().equals(split[0])) {
                    volumePath = root;
                }
            }
        }
        // If the volume is neither primary nor a mounted removable card, the result is
        // File.separator.
        if (volumePath == null) return File.separator;
        String documentPath = split.length > 1 ? split[1] : "";
        // Only one trailing separator is removed. For example, "1234-5678:Pictures/" gives
        // /storage/1234-5678/Pictures, and "primary:" gives just the volume root.
        if (documentPath.endsWith(File.separator)) {
            documentPath = documentPath.substring(0, documentPath.length() - 1);
        }
        return documentPath.isEmpty() ? volumePath : volumePath + File.separator + documentPath;
    }
}
