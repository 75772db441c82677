package unnamed;

/**
 * Checks for a new build when the app opens ("checkNewBuildOnAppBootLabel"), unless the page is
 * gone or a check is already running.
 */
public class CheckOnBootRunnable implements Runnable {
    public final CurrentBuildFragment fragment;

    public CheckOnBootRunnable(CurrentBuildFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A posted run can come after the page is gone; there is then no activity to check with.
        if (!fragment.isAdded() || fragment.getActivity() == null) {
            return;
        }
        // A running check is never started a second time.
        if (fragment.checkTask != null && fragment.checkTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
            return;
        }
        fragment.checkForNewBuild();
    }
}
