/*
 * Stand-in for the device's removable SD card and its documents provider
 * (com.android.externalstorage.documents), which Robolectric lacks. mount() adds a removable
 * second volume to the emulated storage (a folder named like a volume id, e.g. 1234-ABCD); this
 * provider serves its files to DocumentFile through the storage access framework's protocol:
 * document ids "<volume id>:<path in the volume>", tree and document URIs, child listing, and the
 * create, rename and delete calls, all working on the real files. treeUri(root) is what the
 * document tree picker returns when the user picks the card's root. As on the device, the app's
 * own file writes to the card are refused: ShadowCardExif fails ExifInterface.saveAttributes there.
 * TestGalleryApplication registers the provider for every test and the start; the tests that
 * mount the card install the shadow.
 */
package com.obtelin.photogallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import static org.robolectric.util.reflector.Reflector.reflector;

public class SdCardDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private static File volume;

    /**
     * Inserts the SD card: a removable volume next to the shared storage. The app learns its roots
     * once per process, so that memory is cleared as a new process would have it.
     */
    static File mount() {
        volume = ShadowEnvironment.addExternalDir("1234-ABCD");
        // Robolectric keeps the folder of the external dirs from one test to the next: a new card.
        delete(volume);
        volume.mkdir();
        ShadowEnvironment.setExternalStorageRemovable(volume, true);
        SDCardUtils.sdCardRoot = null;
        SDCardUtils.SDFile_TreeURI.clear();
        return volume;
    }

    /**
     * The tree URI of a folder of the card, as the document tree picker returns it.
     */
    static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId(folder));
    }

    private static String documentId(File file) {
        String path = file.getAbsolutePath().substring(volume.getAbsolutePath().length());
        return volume.getName() + ":" + (path.startsWith(File.separator) ? path.substring(1) : path);
    }

    private static File file(String documentId) {
        return new File(volume, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        return mime == null ? "application/octet-stream" : mime;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        File file = file(DocumentsContract.getDocumentId(uri));
        boolean children = uri.getLastPathSegment().equals("children");
        // A missing document gives an empty cursor here; the device's provider throws
        // FileNotFoundException instead.
        File[] files = children ? file.listFiles() : file.exists() ? new File[]{file} : null;
        if (files != null) {
            for (File row : files) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                int flags = row.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
                builder.add(Document.COLUMN_DOCUMENT_ID, documentId(row))
                        .add(Document.COLUMN_DISPLAY_NAME, row.getName())
                        .add(Document.COLUMN_MIME_TYPE, mimeType(row))
                        .add(Document.COLUMN_FLAGS, flags | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME)
                        .add(Document.COLUMN_SIZE, row.length())
                        .add(Document.COLUMN_LAST_MODIFIED, row.lastModified());
            }
        }
        return cursor;
    }

    /**
     * DocumentsContract's createDocument, renameDocument and deleteDocument.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        File file = file(DocumentsContract.getDocumentId(uri));
        File result = null;
        try {
            if (method.equals("android:createDocument")) {
                String mime = extras.getString(Document.COLUMN_MIME_TYPE);
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                // As on the device, the mime type's extension is added when the name lacks it.
                if (extension != null && !name.toLowerCase(Locale.US).endsWith("." + extension)) {
                    name = name + "." + extension;
                }
                result = new File(file, name);
                // An existing name fails here, while the device's provider picks a free one such
                // as "name (1).jpg".
                boolean created = Document.MIME_TYPE_DIR.equals(mime) ? result.mkdir() : result.createNewFile();
                if (!created) throw new IllegalStateException("Failed to create " + result);
            } else if (method.equals("android:renameDocument")) {
                result = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                if (result.exists() || !file.renameTo(result)) throw new IllegalStateException("Failed to rename " + file);
            } else if (method.equals("android:deleteDocument")) {
                if (!delete(file)) throw new IllegalStateException("Failed to delete " + file);
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        if (result != null) {
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, documentId(result)));
        }
        return out;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(file(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * As on the device, the app's plain file writes to the card are refused (only the documents
     * provider writes there): ExifInterface.saveAttributes fails for a file on the card. A test
     * that mounts the card installs this shadow with @Config(shadows = ...).
     */
    @Implements(ExifInterface.class)
    public static class ShadowCardExif {
        @RealObject
        private ExifInterface real;

        @Implementation
        protected void saveAttributes() throws IOException {
            String path = ReflectionHelpers.getField(real, "mFilename");
            if (volume != null && path != null && path.startsWith(volume.getAbsolutePath())) {
                throw new IOException(path + ": open failed: EACCES (Permission denied)");
            }
            reflector(Saving.class, real).saveAttributes();
        }

        @ForType(ExifInterface.class)
        interface Saving {
            @Direct
            void saveAttributes() throws IOException;
        }
    }
}
