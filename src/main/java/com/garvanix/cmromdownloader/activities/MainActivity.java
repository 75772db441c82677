/*
 * Sets up the main screen on a supported system, and otherwise hands over to the intro and
 * finishes. onCreate stores the receiver classes, device name, release type and delta setting in
 * static fields of LineageUpdateHelper. It then builds the three pages once and shows them in a
 * pager under the tab strip, starting on the current build. A local receiver listens for delta and
 * download results from its registration in onCreate until onDestroy. Intents from the flash
 * notification go through handleLaunchIntent, both at creation and, for a running instance,
 * through onNewIntent.
 */
package com.garvanix.cmromdownloader.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.garvanix.cmromdownloader.NextNightlyFragment;
import com.garvanix.cmromdownloader.OldBuildsFragment;
import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;
import com.garvanix.cmromdownloader.slidingTabs.SlidingTabLayout;
import com.github.javiersantos.piracychecker.PiracyChecker;

import unnamed.ContextDialogClickListener;
import unnamed.CurrentBuildFragment;
import unnamed.DismissDialogListener;
import unnamed.DownloadBroadcastReceiver;
import unnamed.FlashIntentClickListener;
import unnamed.LineageUpdateHelper;
import unnamed.PiracyCheckFailureCallback;
import unnamed.RebootScheduler;
import unnamed.RootCheckClickListener;
import unnamed.TabPageChangeListener;

/**
 * The main screen: three pages (old builds, the current build, the next nightly) under a tab strip.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so that code without an activity reference can reach the current-build page through
     * getDownloadFragment; each onCreate that gets past the system check points it at that
     * activity's page.
     */
    public static CurrentBuildFragment downloadFragment;

    /**
     * These pages are created once per onCreate and handed out by the pager adapter by position,
     * so the pager and these fields refer to the same fragment objects.
     */
    public OldBuildsFragment oldBuildsFragment;
    public CurrentBuildFragment currentBuildFragment;
    public NextNightlyFragment nightlyFragment;
    public ProgressDialog progressDialog;
    public SharedPreferences settings;
    public DownloadBroadcastReceiver downloadBroadcastReceiver;
    public ViewPager viewPager;

    /**
     * These static accessors take the activity as an argument and read its public fields as they
     * stand, so they return null for any field that onCreate has not set.
     */
    public static CurrentBuildFragment getCurrentBuildFragment(MainActivity activity) {
        return activity.currentBuildFragment;
    }

    public static OldBuildsFragment getOldBuildsFragment(MainActivity activity) {
        return activity.oldBuildsFragment;
    }

    public static ProgressDialog getProgressDialog(MainActivity activity) {
        return activity.progressDialog;
    }

    public static SharedPreferences getSettings(MainActivity activity) {
        return activity.settings;
    }

    public static CurrentBuildFragment getDownloadFragment() {
        return downloadFragment;
    }

    /**
     * The RebootScheduler runs on a new thread, so this method returns at once and the caller's
     * thread is not held up.
     */
    public static void startFlashing(MainActivity activity, Context context, String fileName) {
        new Thread(new RebootScheduler(activity, context, fileName)).start();
    }

    public static void showFlashConfirmDialog(MainActivity activity, Context context, String fileName, boolean alteredDeltas) {
        String message = activity.getString(R.string.flashConfirmMessage, fileName);
        // With altered deltas the warning comes first, separated from the confirmation text by a
        // blank line.
        if (alteredDeltas)
            message = activity.getString(R.string.sourceFileAltered) + "\n\n" + message;
        // Confirming goes through RootCheckClickListener with the same file name; cancelling goes
        // through DismissDialogListener.
        new AlertDialog.Builder(context)
                .setTitle(activity.getString(R.string.flashUpdate))
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.flashUpdate), new RootCheckClickListener(activity, context, fileName))
                .setNegativeButton(activity.getString(R.string.cancel), new DismissDialogListener(activity))
                .show();
    }

    /**
     * Posts the result of a delta or download job; a tap brings the main screen back.
     */
    public static void showNotification(MainActivity activity, Context context, int resultCode, String message, boolean withVibration) {
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP lets a MainActivity already on top receive the intent in onNewIntent instead
        // of a second copy being started; NEW_TASK is needed because the context may not be an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The result code doubles as the request code, so results with different codes get
        // separate pending intents, and FLAG_UPDATE_CURRENT refreshes one that already exists for
        // the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, resultCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.notification);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(activity.getString(R.string.app_name));
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        // The pattern alternates pause and vibration in milliseconds: wait 2000, then vibrate
        // 3000.
        if (withVibration)
            builder.setVibrate(new long[]{2000, 3000});
        LineageUpdateHelper.ensureNotificationChannel(manager, builder, NotificationManager.IMPORTANCE_DEFAULT);
        // The fixed id means each new result replaces the notification posted before it instead of
        // adding another.
        manager.notify(129, builder.getNotification());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A phone without the supported system gets the intro instead of the main screen.
        if (!LineageUpdateHelper.isLineageOs()) {
            // finish removes this screen so that back does not return to it, and return skips all
            // of the setup below.
            startActivity(new Intent(this, IntroTutorialActivity.class));
            finish();
            return;
        }
        // Stored statically so that LineageUpdateHelper can name these classes; they are set
        // before any of the calls below.
        LineageUpdateHelper.mainActivityClass = MainActivity.class;
        LineageUpdateHelper.alarmReceiverClass = CheckBuildReceiver.class;
        LineageUpdateHelper.flashReceiverClass = FlashReceiver.class;
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        LineageUpdateHelper.device = LineageUpdateHelper.getDeviceName();
        // Only the stored value "Snapshot" selects "snapshot"; "Nightly", the default, and any
        // other value select "nightly". Util passes this type to fetchUpdates when it reads the
        // builds.
        LineageUpdateHelper.releaseType = settings.getString("release", "Nightly").equals("Snapshot") ? "snapshot" : "nightly";
        LineageUpdateHelper.debugMode = LineageUpdateHelper.isDeltaMethodEnabled(this, settings);

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the back key does not dismiss it while it is shown.
        progressDialog.setCancelable(false);

        oldBuildsFragment = new OldBuildsFragment();
        currentBuildFragment = new CurrentBuildFragment();
        nightlyFragment = new NextNightlyFragment();
        // The static alias and the field point at the same page object.
        downloadFragment = currentBuildFragment;
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 maps to old builds, 1 to the current build and 2 to the next nightly;
                // getPageTitle keeps the same order, and getCount must stay in step with both.
                return position == 0 ? oldBuildsFragment : position == 1 ? currentBuildFragment : nightlyFragment;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.oldBuildsTab : position == 1 ? R.string.currentBuildTab : R.string.nextNightlyTab);
            }
        });
        viewPager.setCurrentItem(1);
        // The tab strip is attached after the adapter is set, because setViewPager reads the
        // adapter's count and titles to build its tabs; it also adds its own page listener next to
        // this one.
        viewPager.addOnPageChangeListener(new TabPageChangeListener(this));
        ((SlidingTabLayout) findViewById(R.id.sliding_tabs)).setViewPager(viewPager);

        downloadBroadcastReceiver = new DownloadBroadcastReceiver(this, this);
        // Both actions arrive through LocalBroadcastManager, so only senders in this process reach
        // the receiver.
        IntentFilter filter = new IntentFilter("com.example.cmromdownloader.delta_service_finished");
        filter.addAction("com.example.cmromdownloader.receiver.downloadreceiver");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadBroadcastReceiver, filter);

        // The license check reports a failure to PiracyCheckFailureCallback.
        new PiracyChecker(this).callback(new PiracyCheckFailureCallback(this, this)).start();
        // Handles the intent that started the activity; later intents to a running instance arrive
        // through onNewIntent.
        handleLaunchIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * The flash notification's button asks to flash now; its cancel action stops the scheduled flash.
     */
    public void handleLaunchIntent(Intent intent) {
        // Checked first, so an intent carrying both extras only cancels: the flag is saved in the
        // settings and the flash notification is removed.
        if (intent.getBooleanExtra("cancelAutoFlashROM", false)) {
            settings.edit().putBoolean("cancelAutoFlashROM", true).apply();
            LineageUpdateHelper.cancelFlashNotification(this);
        } else if (intent.getBooleanExtra("autoFlashROM", false)) {
            // The dialog names the file from the "nameFile" extra; confirming hands the whole
            // intent to FlashIntentClickListener.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.flashUpdate))
                    .setMessage(getString(R.string.flashConfirmMessage, intent.getStringExtra("nameFile")))
                    .setPositiveButton(getString(R.string.flashUpdate), new FlashIntentClickListener(this, intent, this))
                    .setNegativeButton(getString(R.string.cancel), new ContextDialogClickListener(this, this))
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests started from this activity are passed on to the current-build page.
        currentBuildFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // This is null when onCreate returned early on an unsupported system, in which case
        // nothing was registered.
        if (downloadBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadBroadcastReceiver);
        super.onDestroy();
    }
}
