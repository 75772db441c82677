/*
 * Shows the installed build on a card and lets the user look for a newer build, download it and
 * track the download. onCreateView must run first, since it binds every view, loads prefs and
 * creates the fab. The fab starts CheckBuildTask, which queries for updates, the changelog and (in
 * debugMode) signed deltas on a worker thread. Its onPostExecute then fills the changelog list,
 * the build name and size, and the new-build label. Download progress is polled through
 * DownloadManager by a DownloadProgressTask thread, using the id stored under "idDownloadLabel".
 * State is shared with other code through LineageUpdateHelper's static fields (isRunning,
 * downloadUrl, fileName, changesBetween) and through this fragment's public fields and static
 * accessors.
 */
package unnamed;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.models.ChangelogInfo;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.services.DeltaService;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentBuildFragment extends Fragment {

    /**
     * Written by CheckBuildTask.doInBackground on its worker thread and read back in onPostExecute
     * once the check ends.
     */
    public boolean deviceSupported;
    public UnifiedFile installedZip;
    public FloatingActionButton fab;
    public ListView changelogList;
    public View rootView;
    /**
     * Holds only the latest check; onDestroy cancels that one.
     */
    public CheckBuildTask checkTask;
    public ProgressBar ratingProgress;
    public RatingBar ratingBar;
    public TextView ratingCountView;
    public TextView newBuildView;
    public TextView changelogStatusView;
    public TextView buildSizeView;
    public TextView statsView;
    public TextView alertsView;
    public TextView commentCountView;
    public ImageView changelogExpander;
    /**
     * Null until a fetch succeeds. The last entry must produce the found build, and the first
     * entry's update size is what gets displayed. It is replaced both by CheckBuildTask and by
     * fetchDeltas.
     */
    public ArrayList<DeltaInfo> deltas;
    public SharedPreferences prefs;
    public Menu menu;
    public TextView nameBuildView;
    /**
     * Assigned to this fragment in onCreateView.
     */
    public CurrentBuildFragment self;
    /**
     * Created in onCreateView and added to adsLayout's tree observer on every options-item
     * selection and by addLayoutListener; removeLayoutListener detaches it.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public View cardView;
    public View adsLayout;
    public View ratingStatsLayout;
    public View ratingBarLayout;
    public View commentLayout;
    public View changelogRow;
    public AdView adView = null;
    /**
     * Cleared by prepareDownloadFolder when the app folder could not be created or found.
     */
    public boolean folderAvailable = true;
    /**
     * Starts true. onPause and onDeltaDownloaded clear it, and monitorDownload sets it again
     * before it starts polling.
     */
    public boolean downloadActive = true;
    /**
     * Set when the signature check in fetchDeltas fails, or when the last delta does not lead to
     * the found build. startDownload passes it on, and CheckBuildTask then shows the full-zip
     * size.
     */
    public boolean deltaDisabled = false;
    /**
     * The card's layout params as they were before placeCardAboveAds replaced them; stays null
     * until a changelog has been shown, and cleanScreen and restoreCardLayout put them back.
     */
    public RelativeLayout.LayoutParams cardLayoutParams = null;
    /**
     * Built during field initialisation with this fragment; CheckBuildTask attaches it to the
     * changelog list.
     */
    public AdapterView.OnItemClickListener itemClickListener = new DeviceItemClickListener(this);

    public static void addLayoutListener(CurrentBuildFragment fragment) {
        // Needs adsLayout, so it throws a NullPointerException if called before onCreateView has
        // bound the views.
        fragment.adsLayout.getViewTreeObserver().addOnGlobalLayoutListener(fragment.layoutListener);
    }

    public static void removeLayoutListener(CurrentBuildFragment fragment) {
        View v = fragment.adsLayout;
        // The null check lets this run even when no view was created, for example when
        // onCreateView returned early.
        if (v != null)
            v.getViewTreeObserver().removeOnGlobalLayoutListener(fragment.layoutListener);
    }

    public static void restoreCardLayout(CurrentBuildFragment fragment) {
        RelativeLayout.LayoutParams params = fragment.cardLayoutParams;
        // Does nothing if the card was never moved, because the original params are only saved
        // right before placeCardAboveAds.
        if (params != null)
            fragment.cardView.setLayoutParams(params);
    }

    public static void showDownloadIcon(CurrentBuildFragment fragment) {
        FloatingActionButton fab = fragment.fab;
        if (fab != null)
            fab.setImageResource(R.drawable.ic_get_app_white_24dp);
    }

    public static boolean isDownloadActive(CurrentBuildFragment fragment) {
        return fragment.downloadActive;
    }

    public static void setDownloadActive(CurrentBuildFragment fragment, boolean active) {
        fragment.downloadActive = active;
    }

    public static FloatingActionButton getFab(CurrentBuildFragment fragment) {
        return fragment.fab;
    }

    public static View getAdsLayout(CurrentBuildFragment fragment) {
        return fragment.adsLayout;
    }

    public static void alignFabWithView(CurrentBuildFragment fragment, View view) {
        fragment.alignFabAbove(view);
    }

    public static SharedPreferences getPrefs(CurrentBuildFragment fragment) {
        return fragment.prefs;
    }

    /**
     * Reads the delta list again, as CheckBuildTask does; a failed signature check turns deltas off
     * so the full zip is downloaded instead.
     */
    public static void fetchDeltas(final CurrentBuildFragment fragment) {
        // Leaves deltas untouched outside debugMode or once deltas are disabled, so startDownload
        // then works with the earlier value.
        if (!LineageUpdateHelper.debugMode || fragment.deltaDisabled)
            return;
        // The fetch goes over the network, which Android refuses on the main thread: it runs on a
        // worker the caller waits for, so the download resumes with the new list.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success the list is replaced; on a signature failure the earlier list
                    // stays in the field, but deltaDisabled marks it as unusable.
                    fragment.deltas = LineageUpdateHelper.fetchSignedDeltaInfos();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    fragment.deltaDisabled = true;
                }
            }
        });
        worker.start();
        try {
            // If the waiting thread is interrupted, it restores its interrupt flag and returns
            // while the worker may still be running, so deltas can change after this method
            // returns.
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Follows the stored download while it is queued, running or paused; otherwise (for example once
     * the source zip was imported) starts the download again.
     */
    public void resumeDownload() {
        // -1 matches none of the three live statuses, so a missing row leads to startDownload.
        int status = -1;
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // When no id is stored, the query filters on -1.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(prefs.getLong("idDownloadLabel", -1L)));
        if (cursor != null) {
            if (cursor.moveToFirst())
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.close();
        }
        // A download whose status is SUCCESSFUL or FAILED, or one not found at all, is started
        // over instead of being watched.
        if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED)
            monitorDownload();
        else
            startDownload();
    }

    /**
     * The deltas are downloaded and DeltaService now applies them: polling stops and the fab offers
     * to cancel the service.
     */
    public void onDeltaDownloaded() {
        downloadActive = false;
        showCancelIcon();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1: the user picked a build file to import
        if (requestCode == 1 && intent != null) {
            Uri data = intent.getData();
            // A null or empty path shows the chooser error toast; a null file name further down is
            // ignored with no message.
            if (data != null && data.getPath() != null && !data.getPath().equals("")) {
                String zipName = LineageUpdateHelper.getZipName();
                String fileName = LineageUpdateHelper.getFileNameFromUri(getActivity(), data);
                if (fileName != null) {
                    // The comparison is exact and case-sensitive: only a file named like the
                    // installed build's zip is handed, with its uri, to CopyDeltaTask; any other
                    // name triggers a toast that names the required file.
                    if (fileName.equals(zipName)) {
                        new CopyDeltaTask(this, fileName, data).execute();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.nameSourceFileRequired) + " " + zipName,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Utils.showToast(this, R.string.errorSelectingFileChooser, getActivity(), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every page's fragment is offered the item; the next-nightly page's list offers the
        // same share titles, so only the page on screen answers.
        if (!getUserVisibleHint())
            return false;
        // The cast assumes the item came from the changelog list's context menu, which uses
        // adapter-view menu info.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Items are told apart by their title text, not by an id, so these titles must equal the
        // strings the ShareMenuListener menu uses.
        if (item.getTitle().toString().equals(getString(R.string.shareTwitter))) {
            // The position from the context-menu info indexes the shared changesBetween list, so
            // that list must match what the changelog list is showing.
            Uri uri = LineageUpdateHelper.getTweetUri(menuInfo.position, LineageUpdateHelper.changesBetween);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        if (item.getTitle().toString().equals(getString(R.string.shareGooglePlus))) {
            startActivity(LineageUpdateHelper.getShareIntent(menuInfo.position, getActivity(),
                    LineageUpdateHelper.changesBetween));
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.current_fragment_settings, menu);
        // Until this runs, menu is null and updateCleanScreenItem does nothing.
        this.menu = menu;
        // When the menu is rebuilt after a check, the clean-screen item is shown again.
        if (LineageUpdateHelper.isRunning)
            updateCleanScreenItem(true);

        if (this.menu != null) {
            MenuItem item = this.menu.findItem(R.id.mail_developer_Settings);
            // Hides the developer-mail item on systems other than LineageOS.
            if (!LineageUpdateHelper.isLineageOs())
                item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // With no container nothing is inflated and every view field stays null; this is why many
        // methods here check fab for null.
        if (group == null)
            return null;

        rootView = inflater.inflate(R.layout.current_tab, group, false);
        self = this;
        FragmentActivity activity = (FragmentActivity) getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!LineageUpdateHelper.hasStoragePermission(activity)) {
            // Request code 112 must match onRequestPermissionsResult, which prepares the folder
            // once the permission is granted; if the permission is already held, the folder is
            // prepared right away.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            prepareDownloadFolder(activity);
        }
        setHasOptionsMenu(true);
        cardView = rootView.findViewById(R.id.currentTabCardView);
        newBuildView = (TextView) rootView.findViewById(R.id.newBuildIndication);
        changelogStatusView = (TextView) rootView.findViewById(R.id.changelogStatusTextView);
        nameBuildView = (TextView) rootView.findViewById(R.id.nameBuildTextView);
        ratingProgress = (ProgressBar) rootView.findViewById(R.id.progressBarUsersRating);
        nameBuildView.setText(getBuildTitle());
        newBuildView.setText(getString(R.string.installed));
        ratingStatsLayout = rootView.findViewById(R.id.linearLayoutStatoRating);
        changelogExpander = (ImageView) rootView.findViewById(R.id.changelogImageExpander);
        buildSizeView = (TextView) rootView.findViewById(R.id.buildSizeTextView);
        changelogList = (ListView) rootView.findViewById(R.id.changelogListView);
        changelogList.setEmptyView(rootView.findViewById(R.id.imgEmpty));
        statsView = (TextView) rootView.findViewById(R.id.statsBuildTextView);
        alertsView = (TextView) rootView.findViewById(R.id.alertsTextView);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingbarBuild);
        changelogRow = rootView.findViewById(R.id.changelogRowLayout);
        ratingCountView = (TextView) rootView.findViewById(R.id.numberRatingsTextView);
        commentCountView = (TextView) rootView.findViewById(R.id.commentCountTextView);
        adsLayout = rootView.findViewById(R.id.linearLayoutAds);
        ratingBarLayout = rootView.findViewById(R.id.ratingBarLayout);
        commentLayout = rootView.findViewById(R.id.commentBuildLayout);
        ratingBarLayout.setOnClickListener(new ViewDownloadClickListener(this));
        commentLayout.setOnClickListener(new OpenLinkClickListener(this));
        layoutListener = new LayoutListener(this);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fabButtonCurrentFragment);
        fab.setContentDescription(getString(R.string.checkforNew) + " " + getString(R.string.build));
        // Uses the ads layout's current height, which is 0 until it has been laid out;
        // LayoutListener is registered to react to later layout passes.
        alignFabAbove(adsLayout);
        fab.setOnClickListener(new FabClickListener(this));

        // When offline, the ratings spinner is hidden and no rating request is sent.
        if (LineageUpdateHelper.isNetworkAvailable(activity)) {
            fetchRatingsAndComments();
        } else {
            ratingProgress.setVisibility(View.GONE);
        }

        // The install-since line appears only after a boot timestamp has been stored.
        if (prefs.contains("timestampBootCurrentBuild")) {
            statsView.setVisibility(View.VISIBLE);
            statsView.setText(getString(R.string.buildInstalledSince) + ": "
                    + LineageUpdateHelper.formatDate(prefs.getLong("timestampBootCurrentBuild", -1L)));
        }

        // Resets the helper's shared isRunning and downloadUrl, so a freshly created view starts
        // with no build pending.
        cleanScreen();

        if (!LineageUpdateHelper.adsRemoved) {
            // An ad loads only when getRandomNumber returns a value from 11 to the threshold,
            // debugMode is on and ads are not removed.
            int adThreshold = 81;
            // A one-time reduction of the chance to show the banner
            if (prefs.getBoolean("reductionAdsRights", false)) {
                // Worked example: 81 * 0.3 = 24.3, truncated to 24, gives 81 - 24 - 1 = 56, so the
                // accepted range shrinks from 11..81 to 11..56.
                adThreshold = 81 - (int) (81 * 0.3) - 1;
                // The flag is cleared at once, so the reduction applies to this view only.
                prefs.edit().putBoolean("reductionAdsRights", false).apply();
            }
            int randomValue = LineageUpdateHelper.getRandomNumber();
            if (randomValue >= 11 && randomValue <= adThreshold && LineageUpdateHelper.debugMode
                    && !LineageUpdateHelper.adsRemoved) {
                // The ad view is looked up only the first time an ad is loaded.
                if (adView == null)
                    adView = (AdView) rootView.findViewById(R.id.adView);

                // Devices listed with addTestDevice receive test ads instead of live ones.
                AdRequest request = new AdRequest.Builder().addTestDevice("0E17779CC732389E8A7091B145A85DC1")
                        .addTestDevice("77777FE61BE1C839EA68B24191E3246E").addTestDevice("5692D8E34AB3078179D2322ADB1638C0")
                        .addTestDevice("45266CA95DF2847270CDC03A0C18D3C3").addTestDevice("722E74764B803AAAF75750CBAAF8C534")
                        .build();
                adView.loadAd(request);
                adView.setAdListener(new AdLoadListener(this));
            }
        }

        if (prefs.getBoolean("checkNewBuildOnAppBootLabel", false)) {
            // The startup check runs 400 ms later through a Handler on the main thread rather than
            // inside onCreateView.
            new Handler().postDelayed(new CheckOnBootRunnable(this), 400L);
        }

        // The installed zip is only looked up on LineageOS, so it stays null on any other system and
        // callers must allow for that.
        if (LineageUpdateHelper.isLineageOs()) {
            // The zip name is lowercased before the file handle is built.
            String zipName = LineageUpdateHelper.getZipName().toLowerCase();
            installedZip = new UnifiedFile(activity, LineageUpdateHelper.appFolderName, zipName,
                    LineageUpdateHelper.isInternalStorage(prefs));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (checkTask != null)
            checkTask.cancel(true);

        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The listener is added on every selection, before the item is handled.
        adsLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (item.getItemId() == R.id.clean_screen_settings) {
            cleanScreen();
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(getActivity(), Preferences.class));
        } else if (item.getItemId() == R.id.mail_developer_Settings) {
            LineageUpdateHelper.sendDeveloperEmail(getActivity(),
                    "Report Suggestion/Problem to developer - Lineage Downloader", prefs);
        } else if (item.getItemId() == R.id.check_other_apps) {
            LineageUpdateHelper.openUrl(getActivity(),
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
        }
        // Returns false for every item, handled or not, so Android keeps passing the selection to
        // other handlers.
        return false;
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();

        // Polling stops while the fragment is paused; if the download is still active, onResume
        // restarts it through monitorDownload.
        downloadActive = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 112) {
            // Only the first result is checked because just one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    prepareDownloadFolder(getActivity());
                } catch (Exception e) {
                    // The SD card tree is no longer usable: fall back to internal storage
                    if (Integer.parseInt(prefs.getString("storageLocationLabel", String.valueOf(0))) == 1) {
                        prefs.edit().putString("storageLocationLabel", String.valueOf(0)).apply();
                        prefs.edit().remove("uriTreeSDCardLabel").apply();
                        Toast.makeText(getContext(),
                                getString(R.string.selectRootTree_msg) + ". "
                                        + getString(R.string.requestSelectExternalStorage), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getContext(), Preferences.class));
                    }
                }
            } else {
                Toast.makeText(getActivity(),
                        "The app was not allowed to write to your storage. Hence, it could not function properly. Please consider granting it this permission",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();

        long downloadId = prefs.getLong("idDownloadLabel", -1L);
        // A download that is still active resumes polling. Otherwise, a running DeltaService is
        // shown as indeterminate progress with the cancel icon.
        if (LineageUpdateHelper.isDownloadActive(getContext(), downloadId)) {
            monitorDownload();
        } else if (LineageUpdateHelper.isServiceRunning(getContext(), DeltaService.class)) {
            if (fab != null) {
                fab.setIndeterminate(true);
                fab.setShowProgressBackground(true);
                showCancelIcon();
            }
        }
    }

    public void cleanScreen() {
        // Returns early when no fab exists, which means the view was never built.
        if (fab != null) {
            fetchRatingsAndComments();
            LineageUpdateHelper.isRunning = false;
            LineageUpdateHelper.downloadUrl = null;
            nameBuildView.setText(getBuildTitle());
            // With no adapter the list falls back to its empty view, imgEmpty.
            changelogList.setAdapter(null);
            if (fab != null)
                fab.setImageResource(R.drawable.ic_cached_white_24dp);

            updateCleanScreenItem(false);
            buildSizeView.setText("");
            changelogExpander.setVisibility(View.GONE);
            changelogStatusView.setVisibility(View.GONE);
            newBuildView.setText(getString(R.string.installed));
            changelogRow.setVisibility(View.GONE);
            // Moves the card back to where it sat before placeCardAboveAds, if it had been moved.
            if (cardLayoutParams != null)
                cardView.setLayoutParams(cardLayoutParams);

            alertsView.setVisibility(View.GONE);
        }
    }

    public void restoreFabState() {
        if (fab != null)
            fab.hideProgress();

        // Once the download ends, a known downloadUrl keeps offering the download; otherwise the
        // whole screen goes back to the installed-build state.
        if (LineageUpdateHelper.downloadUrl != null) {
            if (fab != null)
                fab.setImageResource(R.drawable.ic_get_app_white_24dp);
        } else {
            cleanScreen();
        }
    }

    public final void placeCardAboveAds() {
        // The new params replace every rule the card had: full width, wrapped height, placed above
        // the ads layout and pinned to the top. Callers save the old params first so the card can
        // be restored.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.linearLayoutAds);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cardView.setLayoutParams(params);
    }

    public void showFlashIcon() {
        if (fab != null)
            fab.hideProgress();

        if (fab != null)
            fab.setImageResource(R.drawable.ic_flash_on_white_24dp);
    }

    public void monitorDownload() {
        // Set before the polling thread starts; DownloadProgressTask is given this fragment
        // and can read the flag that onPause clears.
        downloadActive = true;
        // Without a view or prefs nothing is polled, yet downloadActive is still set to true.
        if (rootView != null) {
            if (prefs != null) {
                long downloadId = prefs.getLong("idDownloadLabel", -1L);
                if (fab != null) {
                    DownloadManager downloadManager = (DownloadManager) getContext()
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    fab.setShowProgressBackground(true);
                    fab.setIndeterminate(false);
                    // The Handler attaches to the calling thread's Looper, so this must be called
                    // from a thread that has one, normally the main thread.
                    Handler handler = new Handler();
                    new Thread(new DownloadProgressTask(this, downloadManager, query, handler)).start();
                }
                showCancelIcon();
            }
        }
    }

    public void showCancelIcon() {
        if (fab != null)
            fab.setImageResource(R.drawable.ic_clear_white_24dp);
    }

    public final String getBuildTitle() {
        // Only LineageOS gets a build name; any other system shows the not-installed string.
        if (LineageUpdateHelper.isLineageOs()) {
            if (LineageUpdateHelper.getReleaseType().equals("experimental")) {
                StringBuilder builder = new StringBuilder().append(LineageUpdateHelper.getBuildVersion()).append(" ")
                        .append(LineageUpdateHelper.getReleaseType()).append(" ");
                String[] parts = LineageUpdateHelper.getVersionParts();
                // Example: version "14.1" with parts {"x", "y"} gives "14.1 experimental y". With
                // a single part the title ends in a trailing space.
                return builder.append(parts.length > 1 ? parts[1] : "").toString();
            }
            return RatingsApi.extractBuildName(LineageUpdateHelper.getZipName());
        }
        return getString(R.string.noCyanogenInstalled);
    }

    public final void fetchRatingsAndComments() {
        // Both requests use the installed zip name; CheckBuildTask sends them again with the found
        // build's fileName.
        new RatingsTask().execute(LineageUpdateHelper.getZipName());
        new DownloadCountTask().execute(LineageUpdateHelper.getZipName());
    }

    public final void checkForNewBuild() {
        // Each call replaces checkTask, so onDestroy can only cancel the most recent check.
        checkTask = new CheckBuildTask(getActivity());
        checkTask.execute();
        // The fab calls here and in onResume are paired with fab.hideProgress() in onPostExecute, which runs
        // when the check finishes.
        fab.setIndeterminate(true);
        fab.setShowProgressBackground(true);
        // The list is disabled while the check runs and enabled again in onPostExecute.
        changelogList.setEnabled(false);
    }

    public final void startDownload() {
        // Uses whatever deltas and deltaDisabled hold at the moment of the call, so a fetchDeltas
        // call just before decides which list is used.
        LineageUpdateHelper.prepareDownload(getContext(), LineageUpdateHelper.getFirstUpdate(),
                LineageUpdateHelper.debugMode, deltaDisabled, deltas);
    }

    public final void alignFabAbove(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        // setMargins takes raw pixels, not dp. Example: an ads layout 50 px high gives a right
        // margin of 16 and a bottom margin of 68; an ads layout not yet laid out (height 0) gives
        // a bottom margin of 18.
        layoutParams.setMargins(0, 0, 16, view.getHeight() + 18);
        fab.setLayoutParams(layoutParams);
    }

    public final void updateCleanScreenItem(boolean visible) {
        // Before onCreateOptionsMenu has run there is no menu, so the call does nothing.
        if (menu == null)
            return;

        MenuItem item = menu.findItem(R.id.clean_screen_settings);
        if (item != null)
            item.setVisible(visible);
    }

    public final void prepareDownloadFolder(Context context) {
        UnifiedFile folder;
        try {
            folder = new UnifiedFile(context, "", LineageUpdateHelper.appFolderName,
                    LineageUpdateHelper.isInternalStorage(prefs));
        } catch (Exception e) {
            // If the handle cannot be built, folder is null and the check further down also marks
            // the folder as unavailable.
            Utils.showToast(this, R.string.exceptionDownloadFolder, context, Toast.LENGTH_LONG);
            folder = null;
        }
        if (folder != null) {
            // A plain file is in the way of the download folder
            if (folder.exists() && !folder.isDirectory()) {
                // The handle is built again after the delete so that exists and makeDirectory act
                // on the path as it now is.
                folder.delete();
                folder = new UnifiedFile(context, "", LineageUpdateHelper.appFolderName,
                        LineageUpdateHelper.isInternalStorage(prefs));
            }
            if (!folder.exists())
                folder.makeDirectory();
        }
        // Covers both a failed handle and a directory that makeDirectory could not create.
        if (folder == null || !folder.exists()) {
            folderAvailable = false;
            Utils.showToast(this, R.string.exceptionDownloadFolder, context, Toast.LENGTH_LONG);
        }
    }

    public void setFabVisible(boolean visible) {
        if (fab != null) {
            if (visible)
                fab.setVisibility(View.VISIBLE);
            else
                fab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches the vote count and average rating for a zip name in the background and fills the
     * rating row with them.
     */
    class RatingsTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {

            return RatingsApi.fetchRatings(strings[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Skips UI work once the fragment is detached, because views, resources and getContext
            // depend on an attached activity.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            ratingProgress.setVisibility(View.GONE);
            if (jsonObject != null) {
                try {
                    int noOfUsersRated = jsonObject.getInt(JsonKeys.VOTE_COUNT);
                    // JSONObject.getInt truncates a decimal value, so an average of 4.6 shows as 4
                    // stars.
                    int rating = jsonObject.getInt(JsonKeys.AVERAGE_RATING);
                    ratingStatsLayout.setVisibility(View.VISIBLE);
                    ratingBar.setRating(rating);
                    ratingCountView.setText(String.valueOf(noOfUsersRated));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null result means the fetch failed, so an error toast is shown.
                Utils.showToast(CurrentBuildFragment.this, R.string.errorRetrievingRatings, getContext(), Toast.LENGTH_SHORT);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ratingProgress.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows CommentApi.fetchCommentCount's result in commentCountView; a result of -1 leaves the
     * text unchanged.
     */
    class DownloadCountTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {

            return CommentApi.fetchCommentCount(strings[0]);
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);

            if (isAdded() && getActivity() != null && count != -1)
                commentCountView.setText(String.valueOf(count));


        }

    }

    /**
     * Runs the update check off the main thread. doInBackground returns checkForUpdates' code, or
     * -10 when delta signatures fail; onPostExecute treats -1 as a failure that needs a retry and
     * -9 as no build for this device. upToDate is set when the code is 0, and it is the flag under
     * which onPostExecute shows the found build and its file status.
     */
    public class CheckBuildTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Points at the enclosing fragment.
         */
        public final CurrentBuildFragment fragment = CurrentBuildFragment.this;
        public boolean upToDate = false;
        public ChangelogInfo changelog = null;
        public Context context;

        public CheckBuildTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // isChangelogSupported is a Boolean with three states: null means not yet known. It is
            // looked up once and then reused from the helper.
            if (LineageUpdateHelper.isChangelogSupported == null) {
                LineageUpdateHelper.checkChangelogSupport(context, LineageUpdateHelper.device);
            }

            // If changelog support is still unknown or false, the device counts as supported only
            // when hasNightlyBuilds says so.
            if (LineageUpdateHelper.isChangelogSupported == null || !LineageUpdateHelper.isChangelogSupported) {
                deviceSupported = LineageUpdateHelper.hasNightlyBuilds();
            } else if (LineageUpdateHelper.isChangelogSupported)
                deviceSupported = true;

            int result = LineageUpdateHelper.checkForUpdates();

            if (result == -1)
                return -1;

            if (result == 0)
                upToDate = true;

            if (LineageUpdateHelper.isChangelogSupported != null && LineageUpdateHelper.isChangelogSupported) {
                long datePastStableChangelog = 0;
                // The second update's date serves as the changelog's lower bound; with fewer than
                // two updates it stays 0.
                if (LineageUpdateHelper.updates != null && LineageUpdateHelper.updates.size() > 1) {
                    datePastStableChangelog = LineageUpdateHelper.updates.get(1).getDate();
                }

                changelog = LineageUpdateHelper.fetchChangelog(datePastStableChangelog);
            }

            // Deltas are only fetched in debugMode when checkForUpdates returned 0; a signature
            // failure becomes -10, while an I/O failure only ends the list early and the check
            // continues.
            if (deviceSupported && LineageUpdateHelper.debugMode && upToDate) {
                try {
                    deltas = LineageUpdateHelper.fetchSignedDeltaInfos();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    return -10;
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // These three steps run whatever the outcome, undoing what checkForNewBuild set.
            changelogList.setEnabled(true);
            fab.hideProgress();
            updateCleanScreenItem(true);

            // Stops here with a retry toast when changelog support is still unknown or the check
            // failed; isRunning is left unchanged.
            if (LineageUpdateHelper.isChangelogSupported == null || result == -1) {

                LineageUpdateHelper.showRetryToast(context);
                return;

            } else if (result == -10) {
                Utils.showToast(CurrentBuildFragment.this, R.string.serverHacked, context, Toast.LENGTH_LONG);
                LineageUpdateHelper.isRunning = false;
                return;
            }

            // Unboxing is safe here because the null case already returned above.
            if (!LineageUpdateHelper.isChangelogSupported && !deviceSupported) {

                if (!deviceSupported && isAdded()) {

                    LineageUpdateHelper.isRunning = false;
                    changelogList.getEmptyView().setVisibility(View.INVISIBLE);
                    Utils.showToast(CurrentBuildFragment.this, R.string.deviceNotSupported, context, Toast.LENGTH_LONG);
                    CommentApi.logEvent(context, "isDeviceSupportedResult",
                            "deviceNotSupported", "deviceNotSupported");
                }
                return;
            }

            // Set before the -9 check, which clears it again.
            LineageUpdateHelper.isRunning = true;

            statsView.setVisibility(View.GONE);

            if (result == -9) {
                Toast.makeText(context, getString(R.string.noBuildForThisDevice)
                        + " " + LineageUpdateHelper.lastError, Toast.LENGTH_LONG).show();
                LineageUpdateHelper.isRunning = false;
                return;
            }

            // Reloads ratings and comment count for the found build's file instead of the
            // installed one.
            if (LineageUpdateHelper.fileName != null && LineageUpdateHelper.isLineageOs()) {
                new RatingsTask().execute(LineageUpdateHelper.fileName);
                new DownloadCountTask().execute(LineageUpdateHelper.fileName);
            }

            // Changelog codes: -7 or an empty list shows "no changelog", -6 fills the list, and -5
            // shows the too-old toast. A null changelog or -1 hides the row and clears the stored
            // changelog site info.
            if (changelog != null && changelog.result != -1) {

                if (changelog.result == -7 || changelog.array.size() == 0) {
                    changelogRow.setVisibility(View.VISIBLE);
                    changelogStatusView.setVisibility(View.VISIBLE);
                    changelogStatusView.setText(getString(R.string.noChangelog));

                } else {
                    if (changelog.result == -6) {

                        // Only the first original params are saved, so later checks do not
                        // overwrite them with the params placeCardAboveAds set.
                        if (cardLayoutParams == null)
                            cardLayoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();

                        placeCardAboveAds();

                        changelogRow.setVisibility(View.VISIBLE);
                        changelogExpander.setVisibility(View.VISIBLE);
                        changelogRow.setOnClickListener(new ChangelogRowClickListener(this));
                        changelogStatusView.setVisibility(View.VISIBLE);
                        changelogStatusView.setText(getString(R.string.changelog_category));
                        ChangeAdapter adapter = new ChangeAdapter(rootView.getContext(), R.layout.changelog_textview,
                                changelog.array);
                        changelogList.setAdapter(adapter);
                        changelogList.setOnItemClickListener(itemClickListener);
                        // The share items this context menu adds are answered by
                        // onContextItemSelected.
                        changelogList.setOnCreateContextMenuListener(new ShareMenuListener(this));
                    } else if (changelog.result == -5) {
                        if (isAdded())
                            Utils.showToast(CurrentBuildFragment.this, R.string.monthly_too_old_changelog, context, Toast.LENGTH_LONG);
                    }
                }

            } else {
                changelogRow.setVisibility(View.GONE);
                Toast.makeText(context, context.getString(R.string.cantRetrieveChangelog),
                        Toast.LENGTH_LONG).show();
                LineageUpdateHelper.clearChangelogSiteInfo(context);
            }

            // The found build's name replaces the installed build's title at the end of this
            // method.
            String buildNumber = RatingsApi.extractBuildName(LineageUpdateHelper.fileName);

            // This download icon is replaced by the flash icon further down when the file is
            // already stored.
            showDownloadIcon(CurrentBuildFragment.this);

            String buildSize = "";

            if (upToDate) {
                if (LineageUpdateHelper.isAprilFoolsPeriod(LineageUpdateHelper.fileName)) {
                    alertsView.setVisibility(View.VISIBLE);
                    alertsView.setText(getString(R.string.couldBeAprilFool));
                }

                boolean fileExists = false;
                boolean isInternal = LineageUpdateHelper.isInternalStorage(prefs);
                DocumentFileHolder docFile = null;
                // Strips the external-storage root from the app folder path; the internal-storage
                // branch then rebuilds the path under that root and adds the file name.
                String folderPath = LineageUpdateHelper.appFolderName.replace(Environment.getExternalStorageDirectory().getPath(), "");
                File internalFile = null;

                if (isInternal) {
                    internalFile = new File(Utils.appendPair(new StringBuilder().append(Environment.getExternalStorageDirectory().
                    getPath()).append(File.separator).append(folderPath),File.separator,LineageUpdateHelper.fileName));
                } else {
                    // SD-card storage is checked through the document tree instead of a plain
                    // File.
                    docFile = new DocumentFileHolder(context, LineageUpdateHelper.appFolderName, LineageUpdateHelper.fileName,null);
                }

                if (isInternal) {
                    fileExists = internalFile.exists();
                } else {
                    if (docFile != null && docFile.targetFile != null && docFile.targetFile.exists())
                        fileExists = true;
                }

                if (fileExists) {

                    showFlashIcon();

                    // The "downloaded" label appears only when the stored file is not the
                    // installed zip; when the names match, the label keeps its earlier text.
                    if (!LineageUpdateHelper.fileName.equals(LineageUpdateHelper.getZipName()))
                        newBuildView.setText(getString(R.string.downloaded));

                } else
                    newBuildView.setText(getString(R.string.newBuildIndication));

                newBuildView.setTextColor(getResources().getColor(R.color.textview_new_build_found));

                if (LineageUpdateHelper.debugMode) {

                    if (deltas != null && deltas.size() > 0) {
                        // The last delta must produce the found build, whose name is compared
                        // after lowercasing. If it does not, deltas are disabled; if it does, the
                        // size shown is the first delta's update size.
                        DeltaInfo lastDelta = deltas.get(deltas.size() - 1);
                        boolean filenamesMatching = lastDelta.getOutName().equals(LineageUpdateHelper.fileName.toLowerCase());
                        if (!filenamesMatching) {
                            deltaDisabled = true;
                            Utils.showToast(CurrentBuildFragment.this, R.string.lastDeltaNotEquivalentLastBuild, context, Toast.LENGTH_LONG);
                        } else {

                            DeltaInfo info = deltas.get(0);
                            buildSize = LineageUpdateHelper.getSizeText(context, true, info.getUpdateSize());
                        }
                    } else if (!LineageUpdateHelper.getZipName().equals(LineageUpdateHelper.fileName)) {
                        Utils.showToast(CurrentBuildFragment.this, R.string.unableToRetrieveDeltaInfo, context, Toast.LENGTH_SHORT);
                    }

                }
            }

            // Falls back to the full zip size when deltas cannot be used: null, empty in
            // debugMode, debugMode off, or disabled. This overrides any delta size set above.
            if (deltas == null || (LineageUpdateHelper.debugMode && deltas.size() == 0) || !LineageUpdateHelper.debugMode || deltaDisabled) {
                UpdateInfo upd = LineageUpdateHelper.getFirstUpdate();
                buildSize = LineageUpdateHelper.getSizeText(context, false, upd.getSizeFullZip());
            }

            nameBuildView.setText(buildNumber);
            buildSizeView.setText(buildSize);
        }
    }
}
