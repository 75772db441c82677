package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UnifiedFile {

    // Used when is local file
    public File file = null;
    public Context context;
    public String name;
    public String path;
    public boolean isLocal;

    // Used when is not a local file
    public DocumentFileHolder documentWrapper = null;

    // Kept so the descriptor number from getFileDescriptor stays open while this file is in use
    public ParcelFileDescriptor fileDescriptor = null;

    /**
     * Builds a local file under the given directory; for a non-local file no document wrapper is
     * made, so the document operations below do nothing.
     */
    public UnifiedFile(Context context, File path, String childName, boolean isLocal) {

        this.context = context;
        // The absolute path of the parent directory is stored, not a path relative to external
        // storage.
        this.path = path.getAbsolutePath();
        this.isLocal = isLocal;

        name = childName;

        if (isLocal) {
            // For example, a parent /sdcard/Download with child a.zip gives
            // /sdcard/Download/a.zip.
            file = new File(String.format("%s%s%s", path.getPath(), File.separator, name));
        }
    }

    /**
     * The path is stored relative to the external storage directory.
     */
    public UnifiedFile(Context context, String path, String childName, boolean isLocal) {

        this.context = context;
        // Removes the external storage root from the path, so /storage/emulated/0/Download becomes
        // /Download when that is the root.
        this.path = path.replace(Environment.getExternalStorageDirectory().getPath(), "");
        this.isLocal = isLocal;

        name = childName;

        if (isLocal) {
            // Rebuilds the full path from the storage root, the relative path and the name, each
            // separated by a file separator.
            file = new File(String.format("%s%s%s%s%s", Environment.getExternalStorageDirectory().getPath(), File.separator, this.path, File.separator, name));
        } else {
            // The wrapper receives the path as it was passed in, before the root was removed.
            documentWrapper = new DocumentFileHolder(context, path, name, null);
        }
    }

    /**
     * Returns true only when a new file was created; it returns false if the file already exists
     * or creation fails.
     */
    public boolean create() throws IOException {
        // Local file
        if (isLocal) {
            return file.createNewFile();
        }

        // Document file
        if (documentWrapper != null) {
            // If the document wrapper already found an entry, a file is created only when the
            // parent does not yet have a child with this name.
            if (documentWrapper.hasFile()) {
                boolean created = false;
                if (!documentWrapper.exists(name)) {
                    if (documentWrapper.folder != null) {
                        // The new document replaces the wrapper's current one, so later calls act
                        // on the created file.
                        documentWrapper.targetFile = documentWrapper.folder.createFile(documentWrapper.mimeType, name);
                    }
                    created = documentWrapper.targetFile != null;
                }
                if (created) {
                    return true;
                }
            } else {
                // When nothing was found, the file is created under the parent, and the wrapper is
                // updated only on success.
                DocumentFile created = null;
                if (documentWrapper.folder != null) {
                    created = documentWrapper.folder.createFile(documentWrapper.mimeType, name);
                    if (created != null) {
                        documentWrapper.targetFile = created;
                    }
                }
                if (created != null) {
                    return true;
                }
            }

        }

        return false;
    }

    public boolean delete() {
        // Local file
        if (isLocal) {
            return file.delete();
        }

        // Document file
        if (documentWrapper != null) {
            if (documentWrapper.targetFile != null && documentWrapper.targetFile.delete()) {
                return true;
            }
        }

        return false;
    }

    public boolean exists() {
        // Local file
        if (isLocal) {
            return file.exists();
        }

        // Document file
        if (documentWrapper != null) {
            if (documentWrapper.targetFile != null && documentWrapper.targetFile.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns -1 if the file cannot be opened.
     */
    public int getFileDescriptor() {

        try {
            ContentResolver cr = context.getContentResolver();

            Uri uri;

            // Local file
            if (isLocal) {
                // A local file is opened through its file URI, so the content resolver handles
                // both kinds of file.
                uri = Uri.parse(file.toURI().toString());
            } else {
                uri = null;
                // Document file
                if (documentWrapper != null && documentWrapper.targetFile != null) {
                    uri = documentWrapper.targetFile.getUri();
                }
            }

            // A document that was not found has no uri to open.
            if (uri == null) {
                return -1;
            }

            // The descriptor is opened for reading and writing.
            fileDescriptor = cr.openFileDescriptor(uri, "rw");

            // The raw descriptor number is returned; the ParcelFileDescriptor is kept in this file,
            // as it closes the descriptor once it is collected.
            return fileDescriptor.getFd();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        return -1;
    }

    public FileInputStream openInputStream() throws FileNotFoundException {
        // Local file
        if (isLocal) {
            return new FileInputStream(file);
        }

        // Document file
        if (documentWrapper != null) {
            // The stream from the wrapper is cast to FileInputStream, so it must be of that type
            // or a ClassCastException is thrown.
            return (FileInputStream) documentWrapper.openInputStream();
        }

        // Returns null when the file is neither local nor backed by a document.
        return null;
    }

    public FileOutputStream openOutputStream() throws FileNotFoundException {
        // Local file
        if (isLocal) {
            return new FileOutputStream(file);
        }

        // Document file
        if (documentWrapper != null) {
            // Cast in the same way as the input stream.
            return (FileOutputStream) documentWrapper.openOutputStream();
        }

        return null;
    }

    public String getName() {
        return name;
    }

    public String getPath() { return path; }

    public boolean isDirectory() {
        // Local file
        if (isLocal) {
            return file.isDirectory();
        }

        // Document file
        if (documentWrapper != null) {
            if (documentWrapper.targetFile != null && documentWrapper.targetFile.isDirectory()) {
                return true;
            }
        }

        return false;
    }

    public long lastModified() {
        // Local file
        if (isLocal) {
            return file.lastModified();
        }

        // Document file
        if (documentWrapper != null) {
            if (documentWrapper.targetFile != null) {
                return documentWrapper.targetFile.lastModified();
            }
        }

        // Zero means the file is unknown or has no document.
        return 0;
    }

    public long length() {
        // Local file
        if (isLocal) {
            return file.length();
        }

        // Document file
        if (documentWrapper != null) {
            if (documentWrapper.targetFile != null) {
                return documentWrapper.targetFile.length();
            }
        }

        // Zero is also returned when there is no document, so it cannot be told apart from an
        // empty file.
        return 0;
    }

    /**
     * Returns names only; null means the file is not a listable directory.
     */
    public String[] list() {
        // Local file
        if (isLocal) {
            return file.list();
        }

        // Document file
        if (documentWrapper != null) {
            if (documentWrapper.targetFile != null && documentWrapper.targetFile.isDirectory()) {
                DocumentFile[] files = documentWrapper.targetFile.listFiles();
                String[] names = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    names[i] = files[i].getName();
                }

                return names;
            }
        }

        return null;
    }

    /**
     * Lists the children as UnifiedFile objects, skipping any whose name equals excludeFile.
     */
    public UnifiedFile[] listFiles(String excludeFile) {
        ArrayList<UnifiedFile> unifiedFileList = new ArrayList<UnifiedFile>();
        // Local file
        if (isLocal) {

            File[] files = file.listFiles();

            for (File file : files) {
                if (!file.getName().equals(excludeFile)) {
                    // Children are built from this file, so their parent path is this file's
                    // absolute path.
                    unifiedFileList.add(new UnifiedFile(context, this.file, file.getName(), true));
                }
            }

        } else if (documentWrapper != null) {
            // Document file
            DocumentFile[] files = new DocumentFile[0];

            if (documentWrapper.targetFile != null) {
                files = documentWrapper.targetFile.listFiles();
            }

            for (DocumentFile file : files) {
                if (!file.getName().equals(excludeFile)) {
                    // The child's relative path is this path plus this name, with a separator only
                    // when the path is not empty, e.g. "" and "Roms" give "Roms", while
                    // "/Download" and "Roms" give "/Download/Roms".
                    String tempPath = this.path;

                    if (!tempPath.equals("")) {
                        tempPath += File.separator;
                    }

                    unifiedFileList.add(new UnifiedFile(context, tempPath + this.name, file.getName(), false));
                }
            }

        }
        // The result is a new array, and it may be empty.
        return unifiedFileList.toArray(new UnifiedFile[unifiedFileList.size()]);

    }

    public boolean makeDirectory() {
        // Local file
        if (isLocal) {
            // An empty name would make the file the parent directory itself, so it is refused.
            if (name == null || name.equals("")) {
                return false;
            }

            return file.mkdir();
        }

        // Document file
        if (documentWrapper != null) {
            // Same create-or-reuse logic as create(), but it makes a directory.
            if (documentWrapper.hasFile()) {
                boolean created = false;
                if (!documentWrapper.exists(name)) {
                    if (documentWrapper.folder != null) {
                        // Like create(), the wrapper is pointed at the new directory.
                        documentWrapper.targetFile = documentWrapper.folder.createDirectory(name);
                    }
                    created = documentWrapper.targetFile != null;
                }
                if (created) {
                    return true;
                }
            } else {
                DocumentFile created = null;
                if (documentWrapper.folder != null) {
                    created = documentWrapper.folder.createDirectory(name);
                    if (created != null) {
                        documentWrapper.targetFile = created;
                    }
                }
                if (created != null) {
                    return true;
                }
            }

        }

        // Returns false when the directory already exists, creation fails, or there is no document
        // wrapper.
        return false;
    }

}
