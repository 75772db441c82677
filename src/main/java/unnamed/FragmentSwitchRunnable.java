/*
 * Sets the fragment's fab progress to the stored value, passing false as the second argument, but
 * only while the fragment still reports a download as active; otherwise it does nothing.
 */
package unnamed;

public class FragmentSwitchRunnable implements Runnable {

    public final DownloadProgressTask owner;
    public final int index;

    public FragmentSwitchRunnable(DownloadProgressTask owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        if (CurrentBuildFragment.isDownloadActive(this.owner
                .fragment))
            CurrentBuildFragment.getFab(owner.fragment).setProgress(index
                    , false);
    }
}
