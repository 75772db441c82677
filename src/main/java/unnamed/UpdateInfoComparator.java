package unnamed;

import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.util.Comparator;

/**
 * Orders builds newest first by their build date, so the first entry is the latest build.
 */
public final class UpdateInfoComparator implements Comparator<UpdateInfo> {
    @Override
    public int compare(UpdateInfo first, UpdateInfo second) {
        // The arguments are swapped for descending order, and Long.compare avoids the overflow
        // that subtracting dates could cause.
        return Long.compare(second.getDate(), first.getDate());
    }
}
