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
        File[] dirs = context.getExternalFilesDirs("external");
        // The first entry is the primary shared storage.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            String path = dirs[i].getAbsolutePath();
            int index = path.lastIndexOf("/Android/data");
            if (index > 0) {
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
        String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String volumePath = null;
        if ("primary".equalsIgnoreCase(split[0])) {
            volumePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            for (String root : getExtSdCardPaths(context)) {
                if (new File(root).getName().equals(split[0])) {
                    volumePath = root;
                }
            }
        }
        if (volumePath == null) return File.separator;
        String documentPath = split.length > 1 ? split[1] : "";
        if (documentPath.endsWith(File.separator)) {
            documentPath = documentPath.substring(0, documentPath.length() - 1);
        }
        return documentPath.isEmpty() ? volumePath : volumePath + File.separator + documentPath;
    }
}
