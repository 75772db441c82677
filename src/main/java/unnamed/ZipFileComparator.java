package unnamed;

import java.util.Comparator;

/**
 * Orders downloaded zips oldest first by their last-modified time, so the newest ones end the
 * array and are the ones kept.
 */
public final class ZipFileComparator implements Comparator<UnifiedFile> {
    @Override
    public int compare(UnifiedFile first, UnifiedFile second) {
        // Long.compare is used instead of subtraction, so times far apart cannot overflow the int
        // result.
        return Long.compare(first.lastModified(), second.lastModified());
    }
}
