// Stand-in for the support library's android.support.v4.provider.DocumentFile: a document backed by a java.io.File, for file:// and storage tree URIs.
package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Every document is a file or folder on disk, so its uri is a file:// uri that the content
 * resolver opens directly. A tree uri of the external storage documents provider
 * ("content://com.android.externalstorage.documents/tree/primary%3ADownload") names the folder
 * "Download" of the volume "primary" (the external storage directory) or of another volume (the
 * storage folder of that volume id).
 */
public class DocumentFile {

    private final File file;

    DocumentFile(File file) {
        this.file = file;
    }

    /**
     * The root folder of the tree the user granted. A uri that is neither a file:// uri nor a
     * tree uri is refused as the framework refuses it.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if ("file".equals(treeUri.getScheme())) {
            return new DocumentFile(new File(treeUri.getPath()));
        }
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = documentId.indexOf(':');
        String volume = colon >= 0 ? documentId.substring(0, colon) : documentId;
        String path = colon >= 0 ? documentId.substring(colon + 1) : "";
        File root = volumeRoot(context, volume);
        return new DocumentFile(path.isEmpty() ? root : new File(root, path));
    }

    private static File volumeRoot(Context context, String volume) {
        if ("primary".equalsIgnoreCase(volume)) {
            return Environment.getExternalStorageDirectory();
        }
        // A removable volume is found through the app's own folders on it, e.g.
        // /storage/1234-5678/Android/data/<package>/files for the volume 1234-5678.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                for (File f = dir; f != null; f = f.getParentFile()) {
                    if (volume.equals(f.getName())) {
                        return f;
                    }
                }
            }
        }
        return new File(Environment.getStorageDirectory(), volume);
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean exists() {
        return file.exists();
    }

    public long length() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Creates an empty file in this folder, named as the storage provider names it: the display
     * name is kept when the type is application/octet-stream or agrees with the name's extension,
     * otherwise the type's extension is added. An existing file of that name is returned as it
     * is; null when the file cannot be made.
     */
    public DocumentFile createFile(String mimeType, String displayName) {
        String name = displayName;
        if (!"application/octet-stream".equals(mimeType)) {
            MimeTypeMap map = MimeTypeMap.getSingleton();
            int lastDot = displayName.lastIndexOf('.');
            String ext = lastDot >= 0 ? displayName.substring(lastDot + 1) : null;
            String typeFromExt = ext != null ? map.getMimeTypeFromExtension(ext.toLowerCase()) : null;
            String extFromType = map.getExtensionFromMimeType(mimeType);
            if (!mimeType.equals(typeFromExt) && extFromType != null && !extFromType.equals(ext)) {
                name = displayName + "." + extFromType;
            }
        }
        File target = new File(file, name);
        try {
            // An existing file is kept and reused, whereas the storage provider would create a new
            // file under a numbered name.
            target.createNewFile();
            if (target.isFile()) {
                return new DocumentFile(target);
            }
        } catch (IOException e) {
            // reported as null, as the document provider does
        }
        return null;
    }

    public DocumentFile createDirectory(String displayName) {
        File target = new File(file, displayName);
        if (target.isDirectory() || target.mkdir()) {
            return new DocumentFile(target);
        }
        return null;
    }

    public DocumentFile[] listFiles() {
        ArrayList<DocumentFile> results = new ArrayList<>();
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                results.add(new DocumentFile(child));
            }
        }
        return results.toArray(new DocumentFile[0]);
    }

    public DocumentFile findFile(String displayName) {
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Deletes the document; a folder goes with everything in it.
     */
    public boolean delete() {
        deleteContents(file);
        return file.delete();
    }

    private static boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    success &= deleteContents(child);
                }
                if (!child.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }
}
