package unnamed;

import android.view.View;

/**
 * The changelog row of the current-build page: folds the list of changes away, giving the card
 * back its layout from before the check, or opens it again with the card stretched above the ads.
 */
public class ChangelogRowClickListener implements View.OnClickListener {

    public final CurrentBuildFragment.CheckBuildTask task;

    public ChangelogRowClickListener(CurrentBuildFragment.CheckBuildTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        CurrentBuildFragment fragment = task.fragment;
        if (fragment.changelogList.getVisibility() == View.VISIBLE) {
            fragment.changelogList.setVisibility(View.GONE);
            CurrentBuildFragment.restoreCardLayout(fragment);
            // The arrow turns 180 degrees while folded and back to 0 while open, so it always
            // matches the list.
            fragment.changelogExpander.setRotation(180f);
        } else {
            fragment.changelogList.setVisibility(View.VISIBLE);
            // An open list needs the card stretched above the ads, not its earlier layout.
            fragment.placeCardAboveAds();
            fragment.changelogExpander.setRotation(0f);
        }
    }
}
