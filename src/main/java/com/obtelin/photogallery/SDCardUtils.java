/*
 * Checks whether the app holds a persisted read and write tree-Uri grant for an SD card root.
 * Matched roots and their tree Uris are cached in the static map SDFile_TreeURI. hasSDPermission
 * fills sdCardRoot from FileUtils the first time it runs. hasPickedSDRoot loops over sdCardRoot
 * without loading it, so it depends on an earlier hasSDPermission call. It also takes the
 * persistable grant, which later hasSDPermission calls find.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;

class SDCardUtils {

    /**
     * Static state shared by every caller in the process; this class never clears either field.
     */
    public static List<String> sdCardRoot;
    public static HashMap<String, Uri> SDFile_TreeURI = new HashMap<>(3);

    public static boolean hasSDPermission(String dstPath,Context context) {

        boolean pickedRoot = false; // whether writtable or not

        if(sdCardRoot == null)
            sdCardRoot = FileUtils.getExtSdCardPaths(context);

        String sdRootPath = null;
        // With a null path, the loop leaves the last root in the list. Otherwise it keeps the last
        // root that dstPath starts with. For example, with roots [/r1, /r2] and a null path, /r2
        // is checked.
        if(dstPath == null) {
            for (String sdRoot :
                    sdCardRoot) {
                sdRootPath = sdRoot;
            }
        }else{
            for (String sdRoot :
                    sdCardRoot) {
                if (dstPath.startsWith(sdRoot))
                    sdRootPath = sdRoot;
            }
        }

        if(sdRootPath != null) {

            // A cached root returns true without asking the system again.
            if (SDFile_TreeURI.containsKey(sdRootPath)) {
                pickedRoot = true; // Already picked
            } else {

                pickedRoot = false; // Init
                List<UriPermission> permissionUris = context.getContentResolver().getPersistedUriPermissions();

                for (UriPermission permissionUri : permissionUris) {
                    // Once a match is found, later grants are skipped.
                    if(!pickedRoot) {   // just finding uri for sdcard path, if already found, do nothing
                        Uri treeUri = permissionUri.getUri();
                        String pickedPath = FileUtils.getFullPathFromTreeUri(treeUri, context);

                        if (pickedPath.equals(sdRootPath))
                            pickedRoot = true; // Picked

                        // A path match counts only if the grant has both read and write. A
                        // read-only grant resets the flag, and the search goes on.
                        if (pickedRoot) {
                            if (permissionUri.isReadPermission() && permissionUri.isWritePermission())
                                pickedRoot = true;
                            else
                                pickedRoot = false;
                        }
                        if (pickedRoot)
                            SDFile_TreeURI.put(sdRootPath,treeUri);
                    }
                }
            }
        }
        return pickedRoot;
    }

    public static boolean hasPickedSDRoot(Uri treeUri,Context context) {

        String pickedPath = FileUtils.getFullPathFromTreeUri(treeUri, context);
        // Starts true; any root unequal to the picked path makes it false. With one root, the
        // result is true only if the picked path equals it. With an empty root list, it stays
        // true.
        boolean pickedRoot = true;

        for (String sdPath :
                sdCardRoot) {
            if(!pickedPath.equals(sdPath))
                pickedRoot = false;
        }
        if(pickedRoot)          // take sd card permission
            context.getContentResolver().takePersistableUriPermission(treeUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return pickedRoot;
    }
}
