/*
 * Sorts UnifiedFile objects newest first by comparing their lastModified values with the arguments
 * swapped.
 */
package unnamed;

import java.util.Comparator;

public final class DescendingLongComparator implements Comparator {
    @Override
    public int compare(Object o, Object o2) {
        return new Long(((UnifiedFile) o2).lastModified()).compareTo(new Long(((UnifiedFile) o).lastModified()));
    }
}
