package unnamed;

import java.io.DataOutputStream;
import java.io.File;

/**
 * Root checks: whether an su binary is installed, and whether it grants root when asked.
 */
public final class RootUtils {

    private RootUtils() {
    }

    /**
     * True when an su binary is found on the PATH or in the usual system folders and it grants root.
     */
    public static boolean isRooted() {
        return hasSuBinary() && hasRootAccess();
    }

    static boolean hasSuBinary() {
        String path = System.getenv("PATH");
        if (path != null) {
            // Every PATH entry is tried, and an su there counts only if this process may execute
            // it.
            for (String dir : path.split(File.pathSeparator)) {
                if (new File(dir, "su").canExecute()) {
                    return true;
                }
            }
        }
        // The fallback folders are matched on existence alone, without the execute check used for
        // PATH.
        String[] places = {"/system/xbin/", "/system/bin/", "/sbin/", "/su/bin/"};
        for (String place : places) {
            if (new File(place + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks su to run a command and tells whether it ended successfully, that is whether root was
     * granted.
     */
    public static boolean hasRootAccess() {
        Process process = null;
        try {
            // exec throws when no su can be started, and the catch then reports no root.
            process = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            // After id, exit ends su's shell by itself, so waitFor returns su's exit status.
            outputStream.write("id\n".getBytes());
            outputStream.write("exit\n".getBytes());
            outputStream.flush();
            outputStream.close();
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        } finally {
            // destroy also runs after an exception, so no su process outlives the check.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
