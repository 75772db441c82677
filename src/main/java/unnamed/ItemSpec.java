/*
 * Keeps only the title; the other three constructor arguments are ignored.
 */
package unnamed;

public class ItemSpec {
    public final String title;
    public ItemSpec(String title, boolean canCheck, boolean isCheckable, final int index) {
        this.title = title;
    }
}
