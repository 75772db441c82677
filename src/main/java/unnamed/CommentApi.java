package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shared helpers: storage paths, file copy and delete, hashing, event logging and the comment
 * count of a build.
 */
public class CommentApi {

    public static final String packageName = "com.garvanix.cmromdownloader";

    /**
     * Keeps the screen on while a scheduled flash is waiting to start.
     */
    public static PowerManager.WakeLock screenWakeLock;

    /**
     * The root of a storage, ending with a separator: 0 is the internal storage, 1 the removable
     * SD card.
     */
    public static String getStoragePath(int storageIndex) {
        if (storageIndex == 1) {
            String secondary = System.getenv("SECONDARY_STORAGE");
            if (secondary != null && !secondary.equals("")) {
                // The variable may list several roots separated by the path separator; only the
                // first is used, so "/a:/b" gives "/a/".
                return secondary.split(File.pathSeparator)[0] + File.separator;
            }
            return "/sdcard1/";
        }
        // Any index other than 1 means the internal storage.
        return Environment.getExternalStorageDirectory().getPath() + File.separator;
    }

    /**
     * MD5 of the text, as lower-case hex.
     */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Any failure returns an empty string instead of throwing.
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * MD5 of everything the stream gives, as lower-case hex; the stream is closed.
     */
    public static String computeMd5(InputStream inputStream) throws IOException {
        return digestStream("MD5", inputStream);
    }

    /**
     * SHA-256 of everything the stream gives, as lower-case hex; the stream is closed.
     */
    public static String computeSha256(InputStream inputStream) throws IOException {
        return digestStream("SHA-256", inputStream);
    }

    private static String digestStream(String algorithm, InputStream inputStream) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown as IOException so callers handle a single exception
            // type.
            throw new IOException(e);
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when reading fails, so callers must not use it again.
            inputStream.close();
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking stops sign extension: byte -1 becomes "ff", not "ffffffff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Copies source into destination, creating the destination first when it does not exist.
     */
    public static void copyFile(UnifiedFile source, UnifiedFile destination) throws IOException {
        if (!destination.exists()) {
            destination.create();
        }
        copyStream(source.openInputStream(), destination.openOutputStream());
    }

    /**
     * Copies the document the user picked into the destination file.
     */
    public static void copyDelta(Context context, Uri sourceUri, UnifiedFile destination) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
        // A content provider can return no stream; this becomes an IOException like the other
        // failures.
        if (inputStream == null) {
            throw new IOException("Cannot open " + sourceUri);
        }
        if (!destination.exists()) {
            destination.create();
        }
        copyStream(inputStream, destination.openOutputStream());
    }

    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        if (inputStream == null || outputStream == null) {
            throw new IOException("Stream not available");
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } finally {
            // Both streams are closed here, so callers pass fresh ones and must not use them
            // afterwards.
            inputStream.close();
            outputStream.close();
        }
    }

    /**
     * Deletes a file, or a folder with everything inside it.
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children go first because a folder deletes only when empty; their results
                    // are ignored, only the top one is returned.
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Removes the temporary storage folder once nothing is left in it.
     */
    public static void deleteIfEmpty(UnifiedFile tempStorage) {
        if (tempStorage != null && tempStorage.exists()) {
            String[] children = tempStorage.list();
            // A null listing (no folder or unreadable) leaves it in place; only an empty one is
            // removed.
            if (children != null && children.length == 0) {
                tempStorage.delete();
            }
        }
    }

    /**
     * Sends an event to the analytics tracker.
     */
    public static void sendEvent(Context context, String category, String action, String label) {
        // Without a context nothing is sent, and no error is raised.
        if (context == null) {
            return;
        }
        GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X")
                .send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Writes the event to the app's log file and sends it to the analytics tracker.
     */
    public static void logEvent(Context context, String category, String action, String label) {
        // Category "Delta", action "start" and label "a.zip" are written as "Delta - start -
        // a.zip".
        LineageUpdateHelper.writeLog(category + " - " + action + " - " + label);
        sendEvent(context, category, action, label);
    }

    /**
     * Records a failed step of the delta rebuild, naming the file it failed on.
     */
    public static void logDeltaError(Context context, String category, String error, String fileName) {
        logEvent(context, category, error, fileName);
    }

    /**
     * Number of comments left on the build's page on the changelog site, or -1 when it cannot be
     * read.
     */
    public static int fetchCommentCount(String buildName) {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL("https://logs.downloader.example/api/comments/"
                    + LineageUpdateHelper.device + "/" + buildName);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The connection gets 10 000 ms to be made.
            connection.setConnectTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = reader.readLine();
            reader.close();
            // Only the first line is read; an empty or non-numeric answer gives -1.
            return line == null ? -1 : Integer.parseInt(line.trim());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null) {
                // Disconnected on every path, including the -1 returns.
                connection.disconnect();
            }
        }
    }
}
