/*
 * Holds shared state and helper routines for checking, downloading and flashing LineageOS builds.
 * Device and release data come from system properties. fetchUpdates pulls the build list, and
 * checkForUpdates picks the build to offer and fills the shared static fields. The changelog
 * fetchers then filter changes by those build dates, and prepareDownload hands either a full zip
 * to DownloadManager or a delta chain to DeltaService. Alarms, notifications and dialogs drive the
 * later steps, and rebootToRecovery writes recovery commands through a root shell. Most state
 * lives in public static fields, so callers must set device and releaseType before any network
 * fetch.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.ActivityUpdateVotoDownloadedBuild;
import com.garvanix.cmromdownloader.activities.RatingsActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.models.Change;
import com.garvanix.cmromdownloader.models.ChangelogInfo;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.receiver.RateNotifierReceiver;
import com.garvanix.cmromdownloader.services.DeltaService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineageUpdateHelper {
    /**
     * Set by checkForUpdates when no build qualifies, in the form "(device, releaseType)", so the
     * caller can show which combination came back empty.
     */
    public static String lastError;
    /**
     * Full list from the last fetchUpdates call, before the version filter in checkForUpdates;
     * getFirstUpdate reads index 0 of this list.
     */
    public static LinkedList<UpdateInfo> updates;
    public static String pendingVersion;
    public static boolean isChecking;
    /**
     * Release channel placed in the build-list URL and compared with "snapshot" in fetchChangelog,
     * so it must be non-null before fetchChangelog runs.
     */
    public static String releaseType;
    /**
     * Device codename placed in every server URL built here; it has to be assigned before
     * fetchUpdates, the changelog fetchers or fetchSignedDeltaInfos are called.
     */
    public static String device;
    /**
     * File name and URL of the build checkForUpdates chose; prepareDownload broadcasts fileName,
     * and sendDeveloperEmail reports it when it is non-null.
     */
    public static String fileName;
    public static String downloadUrl;
    /**
     * Build timestamps in seconds, as compared with ro.build.date.utc. -1 means not known yet;
     * fetchChangelog then falls back to a one-day window.
     */
    public static long latestBuildDate = -1L;
    public static long previousBuildDate = -1L;
    /**
     * Boxed so it stays null until checkChangelogSupport has decided true or false.
     */
    public static Boolean isChangelogSupported;
    /**
     * Per-version device-list URLs rebuilt by loadSupportedDeviceUrls from preferences; null until
     * that runs with a stored list.
     */
    public static String[] supportedDeviceUrls;
    /**
     * When true, the changelog fetchers drop changes whose info text mentions translation.
     */
    public static boolean skipTranslations;
    public static boolean isRunning;
    /**
     * Read by startOldBuildsCleanup to decide whether to open the vote screen, and reported in the
     * developer email.
     */
    public static boolean isPending;
    /**
     * fetchNewChanges and fetchChangelog each replace their list with a fresh one. The field is
     * assigned before the loop fills it, so a reader during a fetch sees a partial list.
     */
    public static ArrayList<Change> changesAfter;
    public static ArrayList<Change> changesBetween;
    /**
     * Restricts DownloadManager requests to Wi-Fi in startDownload and triggers the
     * waiting-for-Wi-Fi notice.
     */
    public static boolean wifiOnly;
    public static boolean debugMode;
    // true only in the ad-free edition of the app; this edition shows its ads
    public static boolean adsRemoved;
    /**
     * downloadFolder ends with a slash so file names and the temp subfolder can be appended
     * directly.
     */
    public static String appFolderName = "Lineage_Downloader";
    public static String downloadFolder = appFolderName + "/";
    /**
     * Evaluated once when the class loads; getSdCardPath returns it when internal storage is
     * selected.
     */
    public static String internalStoragePath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Targets of the intents built here; they must be assigned before any alarm, notification or
     * broadcast intent is created.
     */
    public static Class<?> mainActivityClass;
    public static Class<?> alarmReceiverClass;
    public static Class<?> flashReceiverClass;



    /**
     * Runs the command, waits for it to exit, then returns only the first line of its standard
     * output. If exec or waitFor throws, the stack trace is printed and the empty string is
     * returned; readLine gives null if the process printed nothing. Callers compare the result
     * with "" to detect an unset property and fall back to an older property name.
     */
    public static String runCommand(String[] cmd) {
        Process process;
        String result = "";

        try {
            process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = stdInput.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static long getBuildDate() {
        // Parses ro.build.date.utc, the running build's time in seconds, so it compares directly
        // with update dates; an empty or non-numeric value throws NumberFormatException.
        return Long.parseLong(runCommand(new String[]{"getprop", "ro.build.date.utc"}));
    }

    public static String getLineageVersion() {
        // An empty ro.lineage.version falls back to ro.cm.version, and the same pattern is used
        // for device and release type.
        String version = runCommand(new String[]{"getprop", "ro.lineage.version"});
        if (version.equals("")) {
            version = runCommand(new String[]{"getprop", "ro.cm.version"});
        }
        return version;
    }

    public static String[] getVersionParts() {
        // Splits at every '-'; with no limit passed, String.split drops trailing empty parts.
        return getLineageVersion().split("-");
    }

    public static String getBuildVersion() {
        // When ro.lineage.build.version is empty, the text before the first '-' of the full
        // version is used; a version of the form A-B-C yields A.
        String buildVersion = runCommand(new String[]{"getprop", "ro.lineage.build.version"});
        if (buildVersion.equals("")) {
            buildVersion = getLineageVersion().split("-")[0];
        }
        return buildVersion;
    }

    public static String getDeviceName() {
        // On a LineageOS build the codename comes from ro.lineage.device, then ro.cm.device.
        // Otherwise Build.DEVICE is lower-cased.
        if (isLineageOs()) {
            String deviceName = runCommand(new String[]{"getprop", "ro.lineage.device"});
            if (deviceName.equals("")) {
                deviceName = runCommand(new String[]{"getprop", "ro.cm.device"});
            }
            return deviceName;
        } else {
            return Build.DEVICE.toLowerCase();
        }
    }

    public static PendingIntent getUpdateAlarmIntent(Context context) {
        // The fixed request code 1245649 plus an intent for alarmReceiverClass identify this
        // PendingIntent. scheduleAlarm, scheduleUpdateAlarm and cancelUpdateAlarm all rebuild it,
        // so a new alarm replaces the old one and cancel finds it.
        Intent intent = new Intent(context, alarmReceiverClass);
        return PendingIntent.getBroadcast(context, 1245649, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns a status: 0 when a newer build is available, -2 when the best matching build is not
     * newer, -9 when none matches and -1 when reading the version or fetching throws. For a match
     * it also stores the full list in updates and sets latestBuildDate, downloadUrl, fileName and
     * possibly previousBuildDate.
     */
    public static int checkForUpdates() {
        double version;
        LinkedList<UpdateInfo> filteredUpdates = null;
        try {
            String buildVersion = getBuildVersion();
            // The installed build version is parsed as a double, so a non-numeric value throws and
            // the method returns -1.
            version = Double.parseDouble(buildVersion);
            updates = fetchUpdates(releaseType);
            if (updates != null) {
                filteredUpdates = new LinkedList<>();
                // Keeps only entries whose version is numerically at least the installed one. The
                // list order is kept, so index 0 stays the entry parseUpdates sorted first.
                for (int i = 0; i < updates.size(); i++) {
                    UpdateInfo update = updates.get(i);
                    if (Double.parseDouble(update.getVersion()) >= version) {
                        filteredUpdates.add(update);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (filteredUpdates != null && filteredUpdates.size() > 0) {
            // The first remaining entry is taken as the build to offer.
            UpdateInfo firstUpdate = filteredUpdates.get(0);

            latestBuildDate = firstUpdate.getDate();
            downloadUrl = firstUpdate.getDownloadUrl();
            fileName = firstUpdate.getFileName();
            String updateVersion = firstUpdate.getVersion();
            // previousBuildDate becomes the date of the next entry with the same version string.
            // If there is none, the field keeps its earlier value, which starts at -1.
            for (int i = 1; i < filteredUpdates.size(); i++) {
                UpdateInfo nextUpdate = filteredUpdates.get(i);
                if (nextUpdate.getVersion().equals(updateVersion)) {
                    previousBuildDate = nextUpdate.getDate();
                    break;
                }
            }
            // The offered build must be more than 240 minutes, or 14400 seconds, newer than the
            // installed one. With ro.build.date.utc at 1000000, a latest date of 1014400 gives -2
            // and 1014401 gives 0.
            if (Double.parseDouble(updateVersion) >= version
                    && latestBuildDate > getBuildDate() + minutesToSeconds(240)) {
                return 0;
            } else {
                return -2;
            }
        } else {
            // Also reached when fetchUpdates returned null, since filteredUpdates then stays null.
            lastError = "(" + device + ", " + releaseType + ")";
            return -9;
        }
    }

    public static boolean isOnWifi(Context ctx) {
        // getActiveNetworkInfo returns null when no network is active, which counts as not on
        // Wi-Fi.
        NetworkInfo mNetwork = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return mNetwork != null && mNetwork.isConnected() && mNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isTranslationChange(String subject) {
        // Only the lower-case and capitalised spellings match, and a null subject is never a
        // translation change.
        return subject != null && (subject.contains("translation") || subject.contains("Translation"));
    }

    public static boolean isDeltaFile(String fileName) {
        // A name containing "update" anywhere counts as a delta; startDownload uses this to route
        // delta files to the temp folder.
        return fileName.contains("update");
    }


    public static String getReleaseType() {
        String type = runCommand(new String[]{"getprop", "ro.lineage.releasetype"});
        if (type.equals("")) {
            type = runCommand(new String[]{"getprop", "ro.cm.releasetype"});
        }
        return type;
    }

    public static boolean isLineageOs() {
        // Both conditions are needed: the build user must contain gitlab or jenkins or be exactly
        // lineage, and the build flavor must begin with lineage.
        String buildUser = runCommand(new String[]{"getprop", "ro.build.user"});
        String flavor = runCommand(new String[]{"getprop", "ro.build.flavor"});
        return (buildUser.contains("gitlab") || buildUser.contains("jenkins") || buildUser.equals("lineage")) && flavor.startsWith("lineage");
    }

    public static void writeLog(final String text) {
        // Echoes to standard output and appends a timestamped line to a log file at the root of
        // external storage. The writer is opened in append mode and closed on each call; IO errors
        // only print a stack trace.
        System.out.println(text);
        File sdcard = Environment.getExternalStorageDirectory();
        File log = new File(Utils.appendPair(new StringBuilder().append(sdcard), File.separator, "Lineage_Downloader_log.txt"));
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(log, true));
            Date currentTime = Calendar.getInstance().getTime();
            String logLine = currentTime.toString() + "  " + text + "\n";
            buf.append(logLine);
            buf.flush();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void showRetryToast(Context context) {
        Toast.makeText(context, context.getString(R.string.error_connecting_retry), Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Needs an active network that is both available and connected; a null NetworkInfo means
        // there is none.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }

    /**
     * Walks a chain of signed delta descriptors, starting at the one named after the installed
     * build. Each .info file is downloaded, verified against the embedded RSA public key and
     * parsed, and its output zip name, with zip replaced by info, names the next file. The walk
     * stops at the first file that cannot be downloaded or parsed. A failed signature check throws
     * GeneralSecurityException and discards the whole chain.
     */
    public static ArrayList<DeltaInfo> fetchSignedDeltaInfos() throws GeneralSecurityException {
        // The first file name is "lineage-", then the lower-cased Lineage version, then
        // "-signed.info".
        String currentFile = Utils.newBuilder("lineage-")
                .append(getLineageVersionLower())
                .append("-signed.").append("info").toString();

        String baseUrl = Utils.newBuilder("https://downloader.example/cmdownloader/")
                .append(device).append("/")
                .append("v2").append("/").toString();

        ArrayList<DeltaInfo> infos = new ArrayList<DeltaInfo>();
        // Each pass handles one link; the loop ends only through a break or an exception.
        while (true) {
            DeltaInfo info = null;
            // The file name is lower-cased before being appended, so names taken from out fields
            // are requested in lower case too.
            String url = Utils.concatStrings(baseUrl, currentFile.toLowerCase());
            try {
                // downloadBytes returns null on an HTTP error, a timeout, a missing length or a
                // file of 1 MiB or more, and any of these ends the chain.
                byte[] fileBytes = downloadBytes(url);
                if (fileBytes != null) {
                    String fullFile = new String(fileBytes);
                    // The last 684 characters of the file are the signature and everything before
                    // them is the encoded body. A file shorter than that makes substring throw
                    // StringIndexOutOfBoundsException, which is not caught here.
                    int signatureStart = fullFile.length() - 684;
                    String json = new String(fullFile.substring(0, signatureStart).getBytes(), "UTF-8");
                    // The body is base64-decoded to get the JSON text that was signed.
                    json = new String(Base64.decode(json, Base64.DEFAULT), "UTF-8");
                    String signature = fullFile.substring(signatureStart, fullFile.length());
                    // The PEM header and footer are stripped, so only the base64 key body is
                    // decoded into the X.509 key bytes.
                    byte[] keyBytes = Base64.decode("-----BEGIN PUBLIC KEY-----\nMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwxp1lI3tEZ95UFJqWG6A\n4446iNTYx1mWKvguCNV8UMDg840Kno0eucdivbfi9siATZ1l79ulSKxGRG+771dD\niYC+SsEJcMx1aEnkOZO2L6mncCQiG0oWdY+a0zAOnG17a5xrbzhrkH50mU2u4Vs5\ng5j5Ktyy063khIreUsEoyADNT4mQmGpM5uaXpRx2Ii7Z4+5GicVBLqQdXZe3e1xX\n1kSUzJMd6RMvHjbHLDUoc0pAy8GGG2mY4rYp+v2Wc24nE/D24setf0WqJhD8+oNV\n476EyUEcfa+fZqf714B0i3rA4cubky2MHCjz1StAWhfDqubQmNJXChl23+dEc+Lp\nbJp22PriPYP+pwJDQAPPfUloVspUnUXwX8VFQwysaw6BapngIwwOUVz9KPbhmp3W\n/izKnstn89pnVyEhF+un6zKCoHIFwZH/mgo2dT0+pXiMlM7RqLTW6/XluXYZZDhO\nFbZybAL36C81NfMA9Sfp/Insqo8goFI3RHDQA3vM6tVtKUiK27mwvoy9FJ26fnYL\neMmFnf8qypf2ypY9JkP+YB3/xEvp/qGbErkwWw343iCTxz63fqisGCFSc64nyUiM\n8bw4mE4Ix7QFAjzB8GIYeqOVH/ZqYsBaJ+WCzPaEwyUgkSPDf5AfoTztZs7Epblx\n22VGaASCfPPqmB34x1gT7BkCAwEAAQ==\n-----END PUBLIC KEY-----"
                            .replace("-----BEGIN PUBLIC KEY-----\n", "")
                            .replace("-----END PUBLIC KEY-----", "").getBytes(), Base64.DEFAULT);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
                    byte[] signatureBytes = signature.getBytes();
                    // SHA512withRSA is checked over the decoded JSON bytes, not over the base64
                    // text, and the stored signature is itself base64.
                    Signature sig = Signature.getInstance("SHA512withRSA");
                    sig.initVerify(pubKey);
                    sig.update(json.getBytes());
                    // A mismatch throws out of the loop and the method, so no partial list is
                    // returned.
                    if (!sig.verify(Base64.decode(signatureBytes, Base64.DEFAULT))) {
                        throw new GeneralSecurityException();
                    }
                    // parseDeltaInfo returns null for JSON missing any of the in, out or update
                    // fields, which ends the chain.
                    info = parseDeltaInfo(json);
                }
                if (info != null) {
                    // The next descriptor is named after this link's output: an out name ending in
                    // -signed.zip leads to the same name ending in -signed.info. replaceAll is
                    // anchored on zip at the very end.
                    currentFile = info.getOutName().replaceAll("zip$", "info");
                    infos.add(info);
                } else {
                    break;
                }
            } catch (UnsupportedEncodingException ignored) {
                break;
            }
        }
        return infos;
    }

    /**
     * Removes the notification posted by showMessageNotification, which uses the same id 129.
     */
    public static void cancelUpdateNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(129);
    }

    public static void scheduleUpdateAlarm(Context ctx, long nextTimeInMillis) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // This exact RTC_WAKEUP alarm also fires in Doze idle. It shares its PendingIntent with
        // scheduleAlarm, so whichever is called last wins.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTimeInMillis, getUpdateAlarmIntent(ctx));
    }

    public static String getZipName() {
        // Full-zip name of the installed build; autoDeleteZips and saveInstalledBuildInfo compare
        // or store it.
        return Utils.newBuilder("lineage-")
                .append(getLineageVersionLower().toLowerCase())
                .append("-signed.zip").toString();
    }

    public static boolean isNotInCall(final Context context) {
        final TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and idle both count as not in a call; only the off-hook state returns false.
        return telMan.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK;
    }

    public static boolean isAbUpdate() {
        // True only when ro.build.ab_update reads exactly "true".
        return runCommand(new String[]{"getprop", "ro.build.ab_update"}).equals("true");
    }

    public static UpdateInfo getFirstUpdate() {
        // Reads the unfiltered list, so the result can differ from the build checkForUpdates
        // offered when the first entry has a lower version than the installed one.
        if (updates != null && updates.size() > 0) {
            return updates.get(0);
        } else {
            return null;
        }
    }



    public static boolean hasSecondaryStorage(Context context) {
        File[] extDirs = context.getExternalFilesDirs(null);
        // if there is a removable sdCard, there must be at least 2
        return extDirs.length >= 2;
    }

    /**
     * Fetches the changelog keyed by newBuildDate and keeps the changes updated after
     * latestBuildDate. The list is expected newest first, because the loop stops at the first
     * change that is not newer. Returns -6 with the list when something was kept, -7 with an empty
     * list when nothing was, and -1 with a null list on any connection, JSON or date failure.
     */
    public static ChangelogInfo fetchNewChanges(long newBuildDate) {
        Gson gson = new Gson();

        HttpsURLConnection changeListConnection = null;
        try {
            // Only the request uses newBuildDate; the filter below uses the static
            // latestBuildDate.
            URL url = new URL("https://logs.downloader.example/api/changes/" + device + "/" + newBuildDate);
            changeListConnection = (HttpsURLConnection) url.openConnection();
            changeListConnection.setRequestMethod("GET");
        } catch (IOException e) {
            e.printStackTrace();
            return new ChangelogInfo(null, -1);
        }
        InputStreamReader isr;
        try {
            isr = new InputStreamReader(changeListConnection.getInputStream());
        } catch (IOException e) {
            changeListConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }
        // The token's type carries the generic list element type, so Gson builds Change objects
        // instead of plain maps.
        Type changeListType = new ChangeListTypeToken().getType();
        ArrayList<Change> newChanges;
        try {
            newChanges = gson.fromJson(isr, changeListType);
        } catch (JsonIOException e) {
            changeListConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }
        ArrayList<Change> changesAfter = new ArrayList<>();
        // The static field points at the list being filled, so it ends up holding the same changes
        // as filteredChanges.
        LineageUpdateHelper.changesAfter = changesAfter;
        ArrayList<Change> filteredChanges = new ArrayList<>();
        // Change timestamps are parsed as UTC to line up with the UTC seconds of build dates.
        SimpleDateFormat changesDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        changesDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calInstalled = Calendar.getInstance();
        calInstalled.setTimeInMillis(secondsToMillis(latestBuildDate));
        Calendar calChangeCreation = Calendar.getInstance();
        // Gson yields null for an empty body, which is treated as a failure.
        if (newChanges == null) {
            changeListConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }
        for (int i = 0; i < newChanges.size(); i++) {
            Change ch = newChanges.get(i);
            try {
                calChangeCreation.setTime(changesDateFormat.parse(ch.getUpdated()));
                // The comparison is strict, so a change stamped at the build's exact second is not
                // counted as new.
                if (calChangeCreation.after(calInstalled)) {
                    if (!skipTranslations) {
                        filteredChanges.add(ch);
                        changesAfter.add(ch);
                    } else {
                        if (!isTranslationChange(ch.getInfo())) {
                            filteredChanges.add(ch);
                            changesAfter.add(ch);
                        }
                    }
                } else {
                    break;
                }
            } catch (ParseException e) {
                changeListConnection.disconnect();
                return new ChangelogInfo(null, -1);
            }
        }
        changeListConnection.disconnect();
        if (changesAfter.size() > 0) {
            return new ChangelogInfo(filteredChanges, -6);
        } else {
            return new ChangelogInfo(filteredChanges, -7);
        }

    }


    public static long secondsToMillis(long delayInSeconds) {
        // Build dates are in seconds while Calendar and AlarmManager use milliseconds; for
        // example, 1500 seconds become 1500000.
        return TimeUnit.SECONDS.toMillis(delayInSeconds);
    }

    public static void scheduleAlarm(Context ctx, long nextTimeInMillis) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Unlike scheduleUpdateAlarm, set is inexact from API 19 on and can be deferred in Doze.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextTimeInMillis, getUpdateAlarmIntent(ctx));
    }

    public static void cancelUpdateAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels whichever of the two update alarms is pending, since both use the same
        // PendingIntent.
        alarmManager.cancel(LineageUpdateHelper.getUpdateAlarmIntent(context));
    }

    /**
     * Maps the interval preference key to milliseconds: keys 1 to 5 give 1, 3, 6, 12 and 24 hours,
     * and keys 6 to 8 give 7, 14 and 30 days. Any other value, including an empty string, gives 0;
     * for example, "4" returns 43200000, which is 12 × 3600000.
     */
    public static long getUpdateIntervalMillis(String selectedUpdateInterval) {
        if (selectedUpdateInterval.equals("1")) {
            return 3600000L;
        } else if (selectedUpdateInterval.equals("2")) {
            return 10800000L;
        } else if (selectedUpdateInterval.equals("3")) {
            return 21600000L;
        } else if (selectedUpdateInterval.equals("4")) {
            return 43200000L;
        } else if (selectedUpdateInterval.equals("5")) {
            return 86400000L;
        } else if (selectedUpdateInterval.equals("6")) {
            return 604800000L;
        } else if (selectedUpdateInterval.equals("7")) {
            return 1209600000L;
        } else if (selectedUpdateInterval.equals("8")) {
            // 2592000000 exceeds Integer.MAX_VALUE, hence the long literal.
            return 2592000000L;
        } else return 0;
    }

    public static boolean isDeviceMatch(String string) {
        // This is a plain substring test, so any string containing the codename matches.
        return string != null && string.contains(device);
    }

    public static int getRandomNumber() {
        // Math.random is below 1, so the result runs from 0 to 99.
        return (int) (Math.random() * 100);
    }

    /**
     * Acts only when the cached support flag exists. It removes the flag and the stored changelog
     * URL, so the shortcut in checkChangelogSupport no longer applies, and records when this
     * happened.
     */
    public static void clearChangelogSiteInfo(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.contains("isSupportedByChangelogSite_label")) {
            preferences.edit().remove("isSupportedByChangelogSite_label").apply();
            preferences.edit().remove("urlChangelogSite_label").apply();
            preferences.edit().putLong("date_lastRefreshChangelogSiteInfo", System.currentTimeMillis()).apply();
        }
    }

    public static boolean hasNightlyBuilds() {
        try {
            // Any failure is caught and reported as false, including the NullPointerException at
            // size() when fetchUpdates returned null.
            LinkedList<UpdateInfo> nightlies = fetchUpdates("nightly");
            return nightlies.size() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static PendingIntent getRateNotifierIntent(Context context, String filename) {
        Intent intent = new Intent(context, RateNotifierReceiver.class);
        intent.putExtra("filename", filename.toString());
        // Request code 1245642 with FLAG_UPDATE_CURRENT: a second schedule replaces the extras of
        // the pending intent, so only the latest file name is delivered.
        return PendingIntent.getBroadcast(context, 1245642, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static String getVersionFromName(String fileName) {
        // Returns the second '-' part of a name such as lineage-X-...; a name without '-' throws
        // ArrayIndexOutOfBoundsException.
        return fileName.split("-")[1];
    }

    public static String getLineageVersionLower() {
        return getLineageVersion().toLowerCase();
    }

    /**
     * Rebuilds supportedDeviceUrls from the JSON array that checkChangelogSupport stored, one
     * device-list URL per version entry. Without a stored value, or when the stored text is not a
     * JSON array, the previous array is kept.
     */
    public static void loadSupportedDeviceUrls(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String versions = preferences.getString("SUPPORTED_LINEAGE_VERSIONS_LABEL", null);
        if (versions != null) {
            try {
                JSONArray versionsArray = new JSONArray(versions);
                supportedDeviceUrls = new String[versionsArray.length()];
                for (int i = 0; i < versionsArray.length(); i++) {
                    supportedDeviceUrls[i] = "https://logs.downloader.example/api/devices/" + versionsArray.get(i).toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enqueues the file with DownloadManager under the public download folder and saves the
     * returned id as idDownloadLabel, which isDownloadActive checks later. commit writes
     * synchronously, so the id is stored before this method returns.
     */
    public static void startDownload(Context context, UpdateInfo update) {
        String fileName = update.getFileName();
        boolean isDelta = isDeltaFile(fileName);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Toast.makeText(context, isDelta
                ? context.getString(R.string.downloadingDeltaFiles) : context.getString(R.string.downloadingFullZip), Toast.LENGTH_SHORT).show();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.getDownloadUrl()));
        request.setDescription(update.getFileName());
        request.setTitle(context.getString(R.string.app_name));
        String destinationPath = downloadFolder;
        // Delta files go to the temp subfolder only on internal storage; on the SD card they land
        // in the download folder itself.
        if (isDelta) {
            if (isInternalStorage(preferences))
                destinationPath = Utils.concatStrings(destinationPath, "temp");
        }
        request.setDestinationInExternalPublicDir(destinationPath, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // With wifiOnly set, DownloadManager holds the request until Wi-Fi is available, and the
        // notice below explains why nothing starts.
        if (wifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        if (wifiOnly && !isOnWifi(context)) {
            showMessageNotification(context, context.getString(R.string.waitingWifi));
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long idDownload = downloadManager.enqueue(request);
        preferences.edit().putLong("idDownloadLabel", idDownload).commit();
    }

    /**
     * Posts a plain notification with id 129 that opens mainActivityClass, so a later call
     * replaces the shown text. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request
     * code 0 for the same intent.
     */
    public static void showMessageNotification(Context context, String text) {
        Intent intent = new Intent(context, mainActivityClass);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText(text);
        // From Android O on, a notification needs a channel set before it is built or it is not
        // shown.
        ensureNotificationChannel(notificationManager, notificationBuilder, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.notify(129, notificationBuilder.getNotification());
    }

    public static void cancelFlashAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so passing false here still cancels an alarm
        // scheduled with true.
        alarmManager.cancel(getFlashIntent(context, false));
    }

    static public void saveInstalledBuildInfo(SharedPreferences preferences) {
        // Stores a JSON record of the running build: its zip name, its build time in seconds and
        // the current time in milliseconds.
        JSONObject buildInstalledJson = new JSONObject();
        try {
            buildInstalledJson.put("filename", getZipName());
            buildInstalledJson.put("datetime", getBuildDate());
            buildInstalledJson.put("dataInstallazione", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences.edit().putString("lastBuildInstalledLabel", buildInstalledJson.toString()).apply();
    }


    public static void showNotInstalledDialog(Context context) {
        // Explains that LineageOS is required; the positive button is handled by
        // WikiClickListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.LineageNotInstalled_title));
        builder.setMessage(context.getString(R.string.LAOSNeededDialog_msg) + "\n" + context.getString(R.string.LAOSInstallationistruction_msg));
        builder.setPositiveButton(context.getString(R.string.readInstructions), new WikiClickListener(context));
        builder.setNegativeButton(context.getString(R.string.cancel), new DismissClickListener());
        builder.show();
    }

    /**
     * Fetches the changelog keyed by the argument and keeps changes updated before the static
     * previousBuildDate, dropping translation changes when skipTranslations is set. Unlike the
     * other fetchers, it scans the whole list without stopping early and returns null instead of a
     * status on failure.
     */
    public static ArrayList<Change> fetchChangesBefore(long previousBuildDate) {
        Gson gson = new Gson();
        HttpsURLConnection changeListConnection = null;
        try {
            URL url = new URL("https://logs.downloader.example/api/changes/" + device + "/" + previousBuildDate);
            changeListConnection = (HttpsURLConnection) url.openConnection();
            changeListConnection.setRequestMethod("GET");
            // Only this fetch sets a connect timeout, of 10 seconds.
            changeListConnection.setConnectTimeout(10000);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<Change> filteredChanges = new ArrayList<>();
        InputStreamReader isr;
        try {
            isr = new InputStreamReader(changeListConnection.getInputStream());
        } catch (IOException e) {
            changeListConnection.disconnect();
            return null;
        }
        Type changeListType = new ChangeListTypeToken().getType();
        ArrayList<Change> newChanges;
        try {
            newChanges = gson.fromJson(isr, changeListType);
        } catch (Exception e) {
            changeListConnection.disconnect();
            return null;
        }
        SimpleDateFormat changesDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        changesDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calPrevInstalled = Calendar.getInstance();
        // Uses the static field, not the argument. While previousBuildDate is still -1, the
        // cut-off is one second before the epoch, so no change passes.
        calPrevInstalled.setTimeInMillis(secondsToMillis(LineageUpdateHelper.previousBuildDate));
        Calendar calChangeCreation = Calendar.getInstance();
        if (newChanges == null) {
            changeListConnection.disconnect();
            return null;
        }
        for (int i = 0; i < newChanges.size(); i++) {
            Change ch = newChanges.get(i);
            try {
                calChangeCreation.setTime(changesDateFormat.parse(ch.getUpdated()));
                if (calChangeCreation.before(calPrevInstalled)) {
                    if (!skipTranslations) {
                        filteredChanges.add(ch);
                    } else {
                        if (!isTranslationChange(ch.getInfo())) {
                            filteredChanges.add(ch);
                        }
                    }
                }
            } catch (Exception e) {
                changeListConnection.disconnect();
                return null;
            }
        }
        changeListConnection.disconnect();

        return filteredChanges;

    }

    /**
     * Expects three objects, in, out and update, each with name, size and sha256; any missing or
     * mistyped field makes the whole result null.
     */
    public static DeltaInfo parseDeltaInfo(String fileContent) {
        try {
            JSONObject json = new JSONObject(fileContent);
            JSONObject in = json.getJSONObject("in");
            String inName = in.getString("name");
            long inSize = in.getLong("size");
            String inSHA256 = in.getString("sha256");
            JSONObject out = json.getJSONObject("out");
            String outName = out.getString("name");
            long outSize = out.getLong("size");
            String outSHA256 = out.getString("sha256");
            JSONObject update = json.getJSONObject("update");
            String updateName = update.getString("name");
            long updateSize = update.getLong("size");
            String updateSHA256 = update.getString("sha256");
            return new DeltaInfo(inName, inSize, inSHA256, outName, outSize,
                    outSHA256, updateName, updateSize, updateSHA256);

        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Downloads the build list for the device and release type from the LineageOS updater API and
     * parses it. A non-200 status or an invalid URI returns null. IO and JSON errors are rethrown
     * unchecked through sneakyThrow, so callers must catch Exception.
     */
    public static LinkedList<UpdateInfo> fetchUpdates(String lineageReleaseType) {
        try {
            LinkedList<UpdateInfo> list = null;
            HttpResponse response = null;
            HttpEntity entity = null;
            boolean failed = false;
            HttpClient client = new DefaultHttpClient();
            try {
                // Build the GET request to the LineageOS api
                URI uri = URI.create("https://download.lineageos.org/api/v1/" + device
                        + "/" + lineageReleaseType + "/anything");
                HttpGet get = new HttpGet(uri);
                // no-cache asks caches along the way for a fresh list on every check.
                get.addHeader("Cache-Control", "no-cache");
                get.addHeader("User-Agent",
                        "com.exampledev.cmromdownloader");
                response = client.execute(get);
                if (response.getStatusLine().getStatusCode() != 200) {
                    failed = true;
                } else {
                    entity = response.getEntity();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            }
            try {
                if (!failed) {
                    InputStream inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            inputStream), 2048);
                    StringBuffer stb = new StringBuffer();

                    String read = null;
                    while ((read = reader.readLine()) != null)
                        stb.append(read);
                    // The response is read whole with its line breaks dropped, which JSON parsing
                    // tolerates.
                    reader.close();

                    list = parseUpdates(stb);
                } else {
                    // stop. issue fetching updates
                    Log.e("LA Downloader", "There was an exception on downloading the ROM JSON File");
                    return null;
                }
            } catch (Throwable t) {
                // On any failure the entity is consumed to release the connection before the error
                // propagates.
                if (entity != null) {
                    entity.consumeContent();
                }
                throw t;
            }
            // Consuming the entity after a successful read releases the connection.
            entity.consumeContent();
            return list;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Lists TWRP and CWM in a dialog that cannot be dismissed with back or an outside tap.
     * RecoveryChoiceListener gets the preferences, the list and the dialog to act on the tapped
     * item.
     */
    public static void showRecoverySelector(Context context, SharedPreferences preferences) {
        ArrayList<String> recoveries = new ArrayList<>();
        recoveries.add("TWRP");
        recoveries.add("CWM");
        AlertDialog.Builder recoveryBuilder = new AlertDialog.Builder(context);
        recoveryBuilder.setTitle(context.getString(R.string.choiceYourRecovery));
        final ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, recoveries));
        recoveryBuilder.setView(listView);
        final AlertDialog recoverySelectionDialog = recoveryBuilder.create();
        listView.setOnItemClickListener(new RecoveryChoiceListener(preferences, recoveries, context, recoverySelectionDialog));
        recoverySelectionDialog.setCancelable(false);
        recoverySelectionDialog.show();
    }

    public static void printLog(String text) {
        System.out.println(text);
    }

    /**
     * Looks in TWRP/BACKUPS on the preferred storage, falling back to internal storage, and
     * returns the name of its single entry. Zero or several entries, or no folder at all, give
     * null.
     */
    public static String findBackupName(Context context, SharedPreferences preferences) {
        UnifiedFile twrpFolder;
        String backupName = null;
        twrpFolder = new UnifiedFile(context, "TWRP", "BACKUPS", isInternalStorage(preferences));
        if (!twrpFolder.exists()) {
            twrpFolder = new UnifiedFile(context, "TWRP", "BACKUPS", true);

        }
        if (twrpFolder.exists()) {
            UnifiedFile[] files = twrpFolder.listFiles(null);
            if (files != null && files.length == 1) {
                UnifiedFile backupFolder = files[0];
                backupName = backupFolder.name;
            }
        }
        return backupName;
    }



    /**
     * Posts the body from buildPurgeCacheBody and reads one response line. Fixed-length streaming
     * mode requires exactly postData.length bytes to be written. Errors are printed and swallowed,
     * so the result is true in every case.
     */
    public static boolean purgeServerCache() {

        try {
            URL url = new URL("https://downloader.example/cmdownloader/logs_api/v2/purge_cache_file.php");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            String postString = LineageUpdateHelper.buildPurgeCacheBody(getLineageVersionLower(), getDeviceName());
            byte[] postData = postString.getBytes();
            conn.setFixedLengthStreamingMode(postData.length);
            conn.connect();

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.write(postData);
            outputStream.flush();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(conn.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(bufferedInputStream));

            r.readLine();
            outputStream.close();
            r.close();
            bufferedInputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Schedules one retry alarm 25 seconds ahead. This happens only when the last scheduled time
     * is within 10 minutes (600 seconds × 1000 = 600000 ms), the comportamento preference is "2"
     * and the device is on Wi-Fi. The counter is raised here and not reset in this method, so once
     * it reaches 1 this method schedules no further retry.
     */
    public static void retryScheduledDownload(Context context, SharedPreferences preferences) {
        long lastScheduleTime = preferences.getLong("orarioSchedulingLabel2", 0);
        if (lastScheduleTime != 0) {
            if ((System.currentTimeMillis() - lastScheduleTime) <= LineageUpdateHelper.minutesToSeconds(10) * 1000) {
                if (preferences.getString("comportamento", "2").equals("2") && isOnWifi(context)) {
                    int retryNumber = preferences.getInt("numberRetryDownloadLabel", 0);
                    if (retryNumber < 1) {
                        Calendar t = Calendar.getInstance();
                        t.add(Calendar.SECOND, 25);
                        LineageUpdateHelper.scheduleAlarm(context, t.getTimeInMillis());
                        preferences.edit().putInt("numberRetryDownloadLabel", retryNumber + 1).apply();
                    }
                }

            }
        }
    }

    /**
     * Formats the result as versionName followed by versionCode in parentheses; returns null if
     * the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            return version + " (" + verCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keys 1 to 5 all map to one day, keys 6, 7 and 8 give 7, 14 and 30 days, and any other key
     * gives 0.
     */
    public static long getFlashIntervalMillis(String updateFrequency) {
        if (updateFrequency.equals("1") || updateFrequency.equals("2") || updateFrequency.equals("3")
                || updateFrequency.equals("4") || updateFrequency.equals("5")) {
            return 86400000;
        } else if (updateFrequency.equals("6")) {
            return 604800000;
        } else if (updateFrequency.equals("7")) {
            return 1209600000;
        } else if (updateFrequency.equals("8")) {
            return 2592000000L;
        } else {
            return 0;
        }
    }

    public static void openRatings(Context context, String name) {
        Intent intent = new Intent(context, RatingsActivity.class);
        intent.putExtra("name_buildIntentExtra", name);
        context.startActivity(intent);
    }


    /**
     * Checks appFolderName for fileName on the chosen storage. Internal storage uses a plain File
     * under the external storage root; the SD card goes through DocumentFileHolder, and a missing
     * target there counts as absent.
     */
    public static boolean isFileDownloaded(Context context, String fileName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String path = LineageUpdateHelper.appFolderName;
        boolean isInternal = isInternalStorage(preferences);
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
        boolean fileExists;
        String internalFilePath;
        String withoutExtSDCard = path.replace(externalStoragePath, "");
        DocumentFileHolder sdCardFile = null;
        File file = null;
        if (isInternal) {
            internalFilePath = Utils.appendPair(new StringBuilder().append(Environment.getExternalStorageDirectory().getPath())
                    .append(File.separator).append(withoutExtSDCard), File.separator, fileName);
            file = new File(internalFilePath);
        } else {
            sdCardFile = new DocumentFileHolder(context, path, fileName, null);

        }
        if (isInternal) {
            fileExists = file.exists();
        } else {
            fileExists = sdCardFile != null && sdCardFile.targetFile != null && sdCardFile.targetFile.exists();
        }
        return fileExists;
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for the
     * action get the result code and file name.
     */
    public static void sendDownloadResult(Context context, int downloadResult, String nameFile) {
        Intent intent = new Intent(context, mainActivityClass);
        intent.putExtra("download_receiver_result", downloadResult);
        intent.putExtra("nameFile", nameFile);
        intent.setAction("com.example.cmromdownloader.receiver.downloadreceiver");
        sendLocalBroadcast(context, intent);
    }

    /**
     * With the vote-threshold option on (the default), flashing is allowed only when the last
     * build's rating reaches the threshold. Both values default to 3, so with nothing stored the
     * result is true, while rating 2 against threshold 3 gives false. With the option off the vote
     * is ignored.
     */
    public static boolean shouldFlashByVote(SharedPreferences preferences) {
        if (preferences.getBoolean("flashIfVoteHigherThan", true)) {
            if (preferences.getInt("rateLastBuildDownloadedLabel", 3) >= preferences.getInt("flashIfVoteHigherThanLabel", 3)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static Uri getCommentsUri(String fileName) {
        return Uri.parse(Utils.newBuilder("https://logs.downloader.example/")
                .append(LineageUpdateHelper.getBuildVersion()).append("/")
                .append(getDeviceName()).append("/")
                .append(fileName).append("#comments").toString());
    }

    /**
     * A/B devices never use deltas. If the preference still says Delta, it is switched to Full Zip
     * and the user is notified, so the notice appears once per change of the setting.
     */
    public static boolean isDeltaMethodEnabled(Context context, SharedPreferences preferences) {
        if (isAbUpdate()) {
            boolean deltaSelected = preferences.getString("update_size", "Delta").equals("Delta");
            if (deltaSelected) {
                preferences.edit().putString("update_size", "Full Zip").apply();
                showMessageNotification(context, context.getString(R.string.deltaMethodNotAvailable) + ". "
                        + context.getString(R.string.switchedToFullZip) + ". "
                        + context.getString(R.string.moreInfoInSettings));
            }
            return false;
        } else {
            return preferences.getString("update_size", "Delta").equals("Delta");
        }
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, then scales level by
     * scale: level 45 of scale 100 gives 45. Missing extras give -1 / -1, which yields 100.
     */
    public static int getBatteryPercent(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = level / (float) scale;
        return (int) (batteryPct * 100);
    }

    /**
     * Starts a build download. Without mounted external storage, or with a null update, it only
     * shows a toast. For a delta it rewrites a copy of the update to point at the first needed
     * delta, or starts DeltaService straight away when that delta is already in the temp folder.
     * It then enqueues the download unless the full zip is already present, in which case a dialog
     * offers to flash, to delete and re-download, or to cancel.
     */
    public static void prepareDownload(Context context, UpdateInfo update, boolean isDeltaZip, boolean forceFullZip, ArrayList<DeltaInfo> listNeededDelta) {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(
                    context,
                    context.getString(R.string.alert_sdcard), Toast.LENGTH_SHORT)
                    .show();
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (update == null) {
                Toast.makeText(
                        context,
                        context.getString(R.string.errorDuringOperation) + ". " + context.getString(R.string.tryToRefresh),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            // Built from the full zip name before any delta rewrite, so a present full zip leads
            // to the dialog even for a delta request, unless the delta file already exists.
            UnifiedFile zipAvailable = new UnifiedFile(context, LineageUpdateHelper.appFolderName, update.getFileName(), isInternalStorage(preferences));
            // The delta path needs isDeltaZip, no forceFullZip and a non-empty chain; otherwise
            // the update is marked as a full download.
            if (isDeltaZip && !forceFullZip && listNeededDelta != null
                    && listNeededDelta.size() > 0) {
                DeltaInfo firstDelta = listNeededDelta.get(0);
                // the delta is set on a copy: the update listed stays the full zip for a later full download
                update = org.apache.commons.lang3.SerializationUtils.clone(update);
                // Deltas are fetched from the same per-device server folder as the signed .info
                // files.
                String baseUrl = Utils.newBuilder("https://downloader.example/cmdownloader/")
                        .append(getDeviceName()).append("/")
                        .append("v2").append("/").toString();
                String deltaName = firstDelta.getUpdateName();
                String tempFolderPath = Utils.appendPair(new StringBuilder(), downloadFolder, "temp");
                boolean isInternal = isInternalStorage(preferences);
                boolean fileExists = false;
                File internalDeltaFile = null;
                DocumentFileHolder deltaFile = null;
                if (isInternal) {
                    String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
                    String filePath = tempFolderPath.replace(externalStoragePath, "");
                    internalDeltaFile = new File(Utils.appendPair(new StringBuilder().append(Environment.getExternalStorageDirectory().getPath())
                            .append(File.separator).append(filePath), File.separator, deltaName));
                } else {
                    deltaFile = new DocumentFileHolder(context, tempFolderPath, deltaName, null);

                }
                // An existing delta in temp sends the chain straight to DeltaService, with no new
                // download and no new record.
                if (isInternal) {
                    fileExists = internalDeltaFile.exists();
                } else if (deltaFile != null && deltaFile.targetFile != null && deltaFile.targetFile.exists()) {
                    fileExists = true;
                }
                if (fileExists) {
                    startDeltaService(context, null, listNeededDelta);
                    return;
                } else {
                    Gson gson = new Gson();
                    // The first link is saved as JSON under lastDeltaInfoLabel, where
                    // getLastDeltaInfo reads it back.
                    String json = gson.toJson(firstDelta);
                    preferences.edit().putString("lastDeltaInfoLabel", json).apply();
                    // From here on the copy describes the delta: its URL, checksum, name and size
                    // replace the full-zip values.
                    update.setDownloadUrl(baseUrl + deltaName);
                    update.setChecksum(firstDelta.getUpdateSha256());
                    update.setFileName(firstDelta.getUpdateName());
                    update.setDelta(true);
                    update.setSizeDelta(firstDelta.getUpdateSize());
                }
            } else {
                update.setDelta(false);
            }
            if (!zipAvailable.exists()) {
                startDownload(context, update);
                // Broadcasts result code 2 together with the static fileName chosen by
                // checkForUpdates, not the delta name.
                LineageUpdateHelper.sendDownloadResult(
                        context,
                        2,
                        fileName);

                BuildDao buildDao = new BuildDao(context);
                // The build is recorded once; a name already marked as downloaded is not inserted
                // again.
                boolean isDownloaded = buildDao.isDownloaded(update.getName());

                if (!isDownloaded) {
                    buildDao.insert(update);
                }
            } else { //build esistente
                AlertDialog.Builder warning = new AlertDialog.Builder(
                        context);
                warning.setTitle(context.getString(R.string.warning_fileStillDownloaded));
                warning.setPositiveButton(context.getString(R.string.flashUpdate),
                        new ApplyUpdateClickListener(context, zipAvailable));
                warning.setNeutralButton(
                        context.getString(R.string.delete_redownload),
                        new ApplyUpdateConfirmListener(zipAvailable, context, update));
                warning.setNegativeButton(
                        context.getString(R.string.cancelDownload),
                        new DismissDialogClickListener());
                warning.show();
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long d) {
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        Timestamp timestamp = new Timestamp(d);
        Date date = new Date(timestamp.getTime());
        return dateFormat.format(date);
    }





    /**
     * Decides whether the changelog site knows deviceName: -4 means supported, -3 unsupported and
     * -1 that it could not tell. A cached positive answer with URLs already loaded returns -4 at
     * once. Otherwise it refreshes the list of supported versions, then queries each version's
     * device list until one contains the device. A positive answer is cached in preferences, and a
     * negative one clears the cache.
     */
    public static int checkChangelogSupport(Context context, String deviceName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isSupportedByChangelogSite = preferences.getBoolean("isSupportedByChangelogSite_label", false);
        // The shortcut needs both the cached flag and supportedDeviceUrls already loaded in this
        // process.
        if (isSupportedByChangelogSite && supportedDeviceUrls != null) {
            isChangelogSupported = true;
            String changelogSiteUrl = preferences.getString("urlChangelogSite_label", supportedDeviceUrls[0]);
            return -4;
        }
        HttpsURLConnection codenameConnection = null;
        InputStreamReader isr;
        BufferedReader bufferedReader;
        StringBuilder result;
        String line;
        // a failed refresh of the supported versions falls back to the stored ones
        fetchSupportedVersions:
        {
            try {
                URL url = new URL("https://logs.downloader.example/supported_lineage_versions.txt");
                codenameConnection = (HttpsURLConnection) url.openConnection();
                codenameConnection.setInstanceFollowRedirects(true);
                codenameConnection.setUseCaches(false);
                codenameConnection.setRequestMethod("GET");
                codenameConnection.connect();
            } catch (MalformedURLException e) {
                if (codenameConnection != null)
                    codenameConnection.disconnect();
                break fetchSupportedVersions;
            } catch (IOException e) {
                e.printStackTrace();
                if (codenameConnection != null)
                    codenameConnection.disconnect();
                break fetchSupportedVersions;
            }
            try {
                isr = new InputStreamReader(codenameConnection.getInputStream());
            } catch (IOException e) {
                codenameConnection.disconnect();
                break fetchSupportedVersions;
            }
            bufferedReader = new BufferedReader(isr);
            result = new StringBuilder();
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                // Lines are joined without separators; loadSupportedDeviceUrls accepts the stored
                // text only if it parses as a JSON array.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("SUPPORTED_LINEAGE_VERSIONS_LABEL", result.toString()).apply();
            } catch (Exception e) {
                e.printStackTrace();
                codenameConnection.disconnect();
                break fetchSupportedVersions;
            }
            codenameConnection.disconnect();
        }
        // With no list stored, neither now nor earlier, there is nothing to check against.
        if (!preferences.contains("SUPPORTED_LINEAGE_VERSIONS_LABEL")) {
            return -1;
        }
        loadSupportedDeviceUrls(context);
        int returnCode = -3;
        // returnCode stays -3 unless some list contains the device. Any connection failure returns
        // -1 at once and skips the remaining versions.
        for (int i = 0; i < supportedDeviceUrls.length; i++) {
            try {
                codenameConnection = (HttpsURLConnection) new URL(supportedDeviceUrls[i]).openConnection();
                codenameConnection.setInstanceFollowRedirects(true);
                codenameConnection.setRequestMethod("GET");
                codenameConnection.connect();
            } catch (MalformedURLException e) {
                if (codenameConnection != null)
                    codenameConnection.disconnect();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                if (codenameConnection != null)
                    codenameConnection.disconnect();
                return -1;
            }
            try {
                isr = new InputStreamReader(codenameConnection.getInputStream());
            } catch (IOException e) {
                codenameConnection.disconnect();
                return -1;
            }
            bufferedReader = new BufferedReader(isr);
            result = new StringBuilder();
            JSONArray jsonArray;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                jsonArray = new JSONArray(result.toString());
            } catch (Exception e) {
                // A body that is not an array may be an error object. The specific
                // unsupported-version message skips to the next version; any other error returns
                // -1.
                try {
                    JSONObject jsonObj = new JSONObject(result.toString());
                    String errormsg = jsonObj.get("errormsg").toString();
                    if (errormsg.equals("Specified LineageOS version not supported")) {
                        codenameConnection.disconnect();
                        continue;
                    }
                } catch (JSONException ee) {

                }
                e.printStackTrace();
                codenameConnection.disconnect();
                return -1;
            }
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    // Codenames are compared lower-cased on both sides. A match stops the inner
                    // loop, and the check after it ends the outer loop.
                    if (deviceName.toLowerCase().equals(jsonArray.get(j).toString().toLowerCase())) {
                        codenameConnection.disconnect();
                        returnCode = -4;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (returnCode == -4) break;
            codenameConnection.disconnect();
        }
        if (returnCode == -3 && codenameConnection != null) {
            codenameConnection.disconnect();
        }
        if (returnCode == -4) {
            isChangelogSupported = true;
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean("isSupportedByChangelogSite_label", true).apply();
            // The stored URL is the base changes endpoint; only the cached flag is read back by
            // the shortcut above.
            preferences.edit().putString("urlChangelogSite_label", "https://logs.downloader.example/api/changes/").apply();
            return -4;
        } else if (returnCode == -3) {
            isChangelogSupported = false;
            clearChangelogSiteInfo(context);
            return -3;
        } else {
            return -1;
        }
    }

    /**
     * Compares the raw EXTRA_LEVEL with 20 without dividing by EXTRA_SCALE, so the threshold is 20
     * units of the reported scale; a missing level reads -1 and fails.
     */
    public static boolean hasEnoughBattery(Context context, boolean shouldCheckBattery) {
        if (!shouldCheckBattery) {
            return true; //it's always enough if we don't care
        }

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only reads the sticky broadcast, so nothing needs
        // unregistering.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) >= 20;
    }

    public static void openVoteActivity(Context context, String name) {
        // Opens only with a network. NEW_TASK lets the activity start from a context that is not
        // an activity, such as a receiver.
        if (isNetworkAvailable(context)) {
            Intent rateIntent = new Intent(context, ActivityUpdateVotoDownloadedBuild.class);
            rateIntent.putExtra("nameFile", name);
            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(rateIntent);

        }
    }

    /**
     * Creates a DO_NOT_DELETE folder in the backup location found for the selected recovery. For
     * TWRP the result is whether that folder could be made, and for CWM whether the root shell
     * ran. It returns true when no CWM backup is found or the recovery is neither TWRP nor CWM.
     */
    public static boolean hasRecoveryBackup(Context context, SharedPreferences preferences) {
        String recovery = preferences.getString("recoveryInstalledLabel", "TWRP");
        // TWRP: the backup is the single entry under TWRP/BACKUPS, found as in findBackupName;
        // with zero or several entries nothing is created and false is returned.
        if (recovery.equals("TWRP")) {
            String twrpBackupFolderPath = null;
            UnifiedFile twrpFolder = new UnifiedFile(context, "TWRP", "BACKUPS", isInternalStorage(preferences));
            if (!twrpFolder.exists()) {
                twrpFolder = new UnifiedFile(context, "TWRP", "BACKUPS", true);

            }
            if (twrpFolder.exists()) {
                UnifiedFile[] files = twrpFolder.listFiles(null);
                if (files != null && files.length == 1) {
                    UnifiedFile backupFolder = files[0];
                    twrpBackupFolderPath = backupFolder.getPath() + File.separator + backupFolder.name;
                }
            }
            if (twrpBackupFolderPath != null) {
                UnifiedFile doNotDeleteFolder = new UnifiedFile(context, twrpBackupFolderPath, "DO_NOT_DELETE", isInternalStorage(preferences));
                return doNotDeleteFolder.makeDirectory();
            } else {
                return false;
            }
        } else if (recovery.equals("CWM")) {
            String cwmBackupFolderPath = null;
            // CWM: three candidate backup locations are tried in order, and the first that exists
            // is used.
            String[] cwmBackupFolderPaths = new String[3];
            cwmBackupFolderPaths[0] = "/data/media/clockworkmod/backup/";
            cwmBackupFolderPaths[1] = CommentApi.getStoragePath(0) + "clockworkmod/backup/";
            cwmBackupFolderPaths[2] = "/data/media/0/clockworkmod/backup/";
            for (String fullPath : cwmBackupFolderPaths) {
                File file;
                // Paths under /data need root, so /data/media is set to 777 through su for the
                // existence check and reset to 771 afterwards.
                if (fullPath.startsWith("/data")) {
                    try {
                        Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "chmod 777 " + "/data/media"});
                        // Attendo la fine dell'esecuzione
                        p.waitFor();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                file = new File(fullPath);
                boolean found = file.exists();
                // reimposto permessi standard, trovato o no il backup
                if (fullPath.startsWith("/data")) {
                    try {
                        Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "chmod 771 " + "/data/media"});
                        // Attendo la fine dell'esecuzione
                        p.waitFor();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (found) { // backup trovato
                    cwmBackupFolderPath = fullPath;
                    break;
                }
            }
            if (cwmBackupFolderPath != null) {
                try {
                    // The folder is created through a root shell fed over stdin; exit ends the
                    // inner sh so that waitFor can return.
                    Process p = Runtime.getRuntime().exec("su");
                    OutputStream outputStream = p.getOutputStream();
                    outputStream.write("sh\n".getBytes());
                    outputStream.write(("mkdir " + cwmBackupFolderPath + "DO_NOT_DELETE\n").getBytes());
                    outputStream.write(("mkdir " + cwmBackupFolderPath + "DO_NOT_DELETE\n").getBytes());
                    outputStream.write("exit\n".getBytes());

                    outputStream.flush();
                    outputStream.close();

                    p.waitFor();

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // A missing CWM backup counts as success.
                return true;
            }
        }
        return true;
    }

    public static DeltaInfo getLastDeltaInfo(SharedPreferences preferences) {
        Gson gson = new Gson();
        String json = preferences.getString("lastDeltaInfoLabel", null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, DeltaInfo.class);
    }

    /**
     * Converts bytes to MiB with at most one decimal: 52428800 bytes give " (Delta: 50MB)" and
     * 1572864 give 1.5. The delta label is fixed text, while the full-zip label comes from
     * resources.
     */
    public static String getSizeText(Context context, boolean isDeltaUpdate, long size) {
        if (isDeltaUpdate) {
            return Utils.newBuilder(" (")
                    .append("Delta").append(": ")
                    .append(new DecimalFormat("#.#").format((size / 1048576f))).append("MB)").toString();
        } else {
            return Utils.newBuilder(" (")
                    .append(context.getString(R.string.fullZip)).append(": ")
                    .append(new DecimalFormat("#.#").format((size / 1048576f))).append("MB)").toString();
        }
    }

    /**
     * Plain RTC does not wake the device, so the rating reminder fires at the first wake after the
     * time. Calendar.add rolls over days, so 30 hours lands 6 hours later on the next day.
     */
    public static void scheduleAlarmHours(Context ctx, String nameFile, int hours) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar t = Calendar.getInstance();
        t.add(Calendar.HOUR_OF_DAY, hours);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, t.getTimeInMillis(), getRateNotifierIntent(ctx, nameFile));
    }

    /**
     * Fetches a small file into memory with 10-second connect and read timeouts. Only a 200
     * response with a declared length below 1 MiB (1048576 bytes) is read. An unknown length (-1),
     * a larger file, an IO error or a stream that ends early each give null.
     */
    public static byte[] downloadBytes(String address) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpClient client = new DefaultHttpClient(httpParams);
        HttpGet get = new HttpGet(address);
        get.addHeader("Cache-Control", "no-cache");
        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                int size = (int) response.getEntity().getContentLength();
                // We don't download more than 1MiB
                if (size >= 0 && size < 1048576) {
                    int read = 0;
                    byte[] result = new byte[size];
                    InputStream instream = response.getEntity().getContent();
                    // read may return fewer bytes than asked for, so the loop repeats until size
                    // bytes have arrived.
                    while (read < size) {
                        int r = instream.read(result, read, size - read);
                        read += r;
                        if (r <= 0) {
                            // even if we did read something, we download the whole file or nothing
                            return null;
                        }
                    }
                    return result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void scheduleFlashAlarm(Context context, long timeToFlash, boolean isFlashRinviato) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An exact wake-up alarm whose intent carries the isFlashRinviato value as an extra.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToFlash, getFlashIntent(context, isFlashRinviato));
    }

    public static long getAvailableSpace(String sdCardPath) {
        // Bytes available to apps: available blocks times block size, so 1000 blocks of 4096 bytes
        // give 4096000.
        StatFs stat = new StatFs(sdCardPath);
        long blockSize = stat.getBlockSizeLong();
        return stat.getAvailableBlocksLong() * blockSize;

    }

    public static PendingIntent getFlashIntent(Context ctx, boolean flashRinviato) {
        Intent intent = new Intent(ctx, flashReceiverClass);
        intent.putExtra("isFlashRinviatoLabel", flashRinviato);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with code 9276267, so the extra
        // always reflects this call.
        return PendingIntent.getBroadcast(ctx, 9276267, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    public static void openInBrowser(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) { // no activity to handle this
            Toast.makeText(context, context.getString(R.string.noBrowserInstalled), Toast.LENGTH_LONG).show();
        }
    }

    public static void cancelFlashNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted by showFlashNotification, which uses the same id 172635.
        notificationManager.cancel(172635);
    }

    /**
     * Builds the changelog of the offered build: changes updated strictly between the previous
     * build date and latestBuildDate. If previousBuildDate is -1, the window starts one day before
     * the latest build. For snapshot releases, any change newer than the latest build returns -5
     * at once. Results are -6 or -7 with the list, as in fetchNewChanges, or -1 with null on
     * failure.
     */
    public static ChangelogInfo fetchChangelog(long latestBuildDate) {

        Gson gson = new Gson();

        HttpsURLConnection firstChangeConnection;
        try {
            // The request is keyed by the parameter, while the window uses the static dates.
            URL url = new URL("https://logs.downloader.example/api/changes/" + device + "/" + latestBuildDate);
            firstChangeConnection = (HttpsURLConnection) url.openConnection();
            firstChangeConnection.setRequestMethod("GET");
            firstChangeConnection.connect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new ChangelogInfo(null, -1);
        } catch (IOException e) {
            e.printStackTrace();
            return new ChangelogInfo(null, -1);
        }
        InputStreamReader isr;
        try {
            isr = new InputStreamReader(firstChangeConnection.getInputStream());
        } catch (IOException e) {
            firstChangeConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }
        Type changeListType = new ChangeListTypeToken().getType();
        ArrayList<Change> changelog;
        try {
            changelog = gson.fromJson(isr, changeListType);
        } catch (Exception e) {
            firstChangeConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }
        ArrayList<Change> filteredChanges = new ArrayList<Change>();
        ArrayList<Change> changesBetween = new ArrayList<Change>();
        LineageUpdateHelper.changesBetween = changesBetween;
        SimpleDateFormat changesDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        changesDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calInstalled = Calendar.getInstance(); // latest build
        Calendar calPrevInstalled = Calendar.getInstance(); // previous build
        calInstalled.setTimeInMillis(secondsToMillis(LineageUpdateHelper.latestBuildDate));
        if (previousBuildDate != -1) {
            calPrevInstalled.setTimeInMillis(secondsToMillis(LineageUpdateHelper.previousBuildDate));
        } else { // we don't know the previous installed build
            // With an unknown previous build and a latest build at midnight, changes from midnight
            // the day before up to that moment are kept.
            calPrevInstalled.setTime(calInstalled.getTime());
            calPrevInstalled.add(Calendar.DAY_OF_MONTH, -1);
        }
        Calendar calChangeCreation = Calendar.getInstance();
        if (changelog == null) {
            firstChangeConnection.disconnect();
            return new ChangelogInfo(null, -1);
        }
        for (int i = 0; i < changelog.size(); i++) {
            Change ch = changelog.get(i);
            try {
                calChangeCreation.setTime(changesDateFormat.parse(ch.getUpdated()));
            } catch (ParseException e) {
                firstChangeConnection.disconnect();
                return new ChangelogInfo(null, -1);
            }
            // releaseType must be set by this point, otherwise equals throws NullPointerException.
            if (releaseType.equals("snapshot") && calChangeCreation.after(calInstalled)) {
                firstChangeConnection.disconnect();
                return new ChangelogInfo(null, -5);
            }
            // Both ends of the window are exclusive.
            if (calChangeCreation.after(calPrevInstalled) && calChangeCreation.before(calInstalled)) {
                if (!skipTranslations) {
                    filteredChanges.add(ch);
                    changesBetween.add(ch);
                } else {
                    if (!isTranslationChange(ch.getInfo())) {
                        filteredChanges.add(ch);
                        changesBetween.add(ch);
                    }
                }
            } else if (calChangeCreation.before(calPrevInstalled)) { // no more changes between previous and latest build left
                break;
            }
        }
        firstChangeConnection.disconnect();
        if (changesBetween.size() > 0) {
            return new ChangelogInfo(filteredChanges, -6);
        } else {
            return new ChangelogInfo(filteredChanges, -7);
        }
    }

    /**
     * The storage preference is stored as a string: "0" means internal, any other number external,
     * and a non-number throws NumberFormatException.
     */
    public static boolean isInternalStorage(SharedPreferences preferences) {
        return Integer.parseInt(preferences.getString("storageLocationLabel", String.valueOf(0)))
                == 0;
    }

    /**
     * True while DownloadManager still has a row for the id, which includes finished and failed
     * downloads until they are removed; -1 is the no-download marker.
     */
    public static boolean isDownloadActive(Context context, long idDownload) {
        if (idDownload == -1) return false;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(idDownload);
        Cursor cur = downloadManager.query(query);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.close();
                return true;
            } else {
                cur.close();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * For the SD card, returns the app external files directory whose path shares a segment with
     * the stored tree URI. Segments of three characters or fewer, and "storage", are skipped.
     * Returns null when no tree URI is stored or nothing matches.
     */
    public static String getSdCardPath(Context context, SharedPreferences preferences) {
        if (LineageUpdateHelper.isInternalStorage(preferences)) {
            return LineageUpdateHelper.internalStoragePath;
        } else {
            String uriTree = preferences.getString("uriTreeSDCardLabel", null);
            if (uriTree != null) {
                File[] extDirs = context.getExternalFilesDirs(null);
                for (File file : extDirs) {
                    String path = file.getAbsolutePath();
                    String[] splits = path.split(File.separator);
                    for (String split : splits) {
                        if (uriTree.contains(split) && split.length() > 3
                                && !split.equals("storage")) { //remove the generic ones
                            return path;
                        }
                    }
                }
            }
            return null;
        }
    }

    public static void openUrl(Context context, Uri uri) {
        // With the in-app browser option on, the link opens as a custom tab. Any failure,
        // including a context that is not an Activity, falls back to a plain view intent.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inAppBrowserLabel", true)) {
            try {
                // custom tab intent built from its raw extras
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Bundle extras = new Bundle();
                // The session extra must be present, even with a null binder, for the browser to
                // treat the intent as a custom tab.
                extras.putBinder("android.support.customtabs.extra.SESSION", null);
                intent.putExtras(extras);
                intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR",
                        ContextCompat.getColor(context, R.color.ColorPrimary));
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                IntentBundle customTabsIntent = new IntentBundle(intent, null);
                Activity activity = (Activity) context;
                customTabsIntent.intent.setData(uri);
                ContextCompat.startActivity(activity, customTabsIntent.intent, customTabsIntent.extras);
            } catch (Exception e) {
                openInBrowser(context, uri);
            }
        } else {
            openInBrowser(context, uri);
        }
    }

    public static int getStorageLocationIndex(SharedPreferences preferences) {
        // Used as the storage index for CommentApi.getStoragePath: 1 for the SD card, 0 for
        // internal storage.
        return !LineageUpdateHelper.isInternalStorage(preferences) ? 1
                : 0;
    }



    /**
     * On Android O and later each notification needs a channel. Creating channel 10001 again keeps
     * the existing channel instead of adding a duplicate, so calling this before each notify is
     * harmless.
     */
    public static void ensureNotificationChannel(NotificationManager notificationManager, Notification.Builder
            notificationBuilder, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("10001", "com.exampledev.cmromdownloader", importance);
            notificationBuilder.setChannelId("10001");
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Deletes old nightly or experimental zips from the download folder, keeping savedZips of
     * them; with deleteLastZip, the installed build's zip is excluded from the candidates. After
     * sorting with ZipFileComparator, deletion starts from the front: with 5 candidates and
     * savedZips 2, indices 2, 1 and 0 go and 3 and 4 remain. Nothing is deleted when savedZips is
     * 0, there is at most one candidate, or savedZips is at least the candidate count.
     */
    public static void autoDeleteZips(Context context, int savedZips, boolean deleteLastZip) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        UnifiedFile downloadedFolder = new UnifiedFile(context, "", LineageUpdateHelper.appFolderName, isInternalStorage(preferences));
        if (downloadedFolder.exists()) {
            writeLog("\nAutodelete Zips");
            String installedZipName = LineageUpdateHelper.getZipName();
            UnifiedFile[] oldZips = null;
            if (deleteLastZip) {
                ArrayList<UnifiedFile> matchingFiles = new ArrayList<>();
                for (UnifiedFile file : downloadedFolder.listFiles(null)) {
                    String name = file.name;
                    // This branch also matches an upper-case EXPERIMENTAL, while NIGHTLY matches
                    // only in lower case in both branches.
                    if (name.startsWith("lineage")
                            && !name.equals(installedZipName)
                            && (name.contains("NIGHTLY".toLowerCase()) || name.toLowerCase().contains("EXPERIMENTAL".toLowerCase()))) {
                        matchingFiles.add(file);
                    }
                }
                oldZips = matchingFiles.toArray(new UnifiedFile[matchingFiles.size()]);
            } else {
                ArrayList<UnifiedFile> matchingFiles = new ArrayList<>();
                for (UnifiedFile file : downloadedFolder.listFiles(null)) {
                    String name = file.name;
                    if (name.startsWith("lineage")
                            && (name.contains("NIGHTLY".toLowerCase()) || name.contains("EXPERIMENTAL".toLowerCase()))) {
                        matchingFiles.add(file);
                    }
                }
                oldZips = matchingFiles.toArray(new UnifiedFile[matchingFiles.size()]);
            }
            if (oldZips.length > 1 && savedZips != 0) {
                Arrays.sort(oldZips, new ZipFileComparator());
                for (int i = oldZips.length - savedZips - 1; i >= 0; i--) {
                    UnifiedFile toDelete = oldZips[i];
                    writeLog("Elimino: " + toDelete.name);
                    toDelete.delete();
                }

            }

            writeLog("Fine Autodelete Zips\n");
        }
    }


    /**
     * Assigns each change to the build it went into. updates must be non-empty and, like
     * changesAfter, ordered newest first. For each pair of neighbouring builds, a change belongs
     * to the newer one when its time lies between their dates shifted back 7200 seconds,
     * inclusive. Changes older than that, counted from where the last window stopped, go to the
     * oldest build. Returns a map from build name to its changes.
     */
    public static HashMap groupChangesByUpdate(ArrayList<UpdateInfo> updates, ArrayList<Change> changesAfter) {
        //controlliamo quali changes sono alla nostra attuale update
        HashMap<String, List<Change>> changesPerUpdate = new HashMap<>();
        Calendar calCurrent = Calendar.getInstance();
        Calendar calUpdate = Calendar.getInstance();
        // Parsed in the default time zone with an English locale, unlike the UTC parsing in the
        // fetchers.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        if (changesAfter == null) {
            changesAfter = new ArrayList<>();
        }
        int x = 0;
        for (int i = 0; i < updates.size() - 1; i++) {
            List<Change> changes = new ArrayList<>();
            // Builds at 100000 and 90000 seconds give a window from 82800 to 92800 seconds, so a
            // change at 85000 goes to the first build.
            calCurrent.setTimeInMillis(secondsToMillis((updates.get(i).getDate()) - 7200));
            calUpdate.setTimeInMillis(secondsToMillis((updates.get(i + 1).getDate()) - 7200));
            for (x = 0; x < changesAfter.size(); x++) {
                Calendar temp = Calendar.getInstance();
                try {
                    // A change that fails to parse keeps the current time in temp, so it is
                    // compared as now.
                    temp.setTime(formatDate.parse(changesAfter.get(x).getUpdated()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!temp.after(calCurrent) && !temp.before(calUpdate)) {
                    changes.add(changesAfter.get(x));
                }
                // The inner scan restarts at 0 for each pair and stops at the first change older
                // than the window.
                if (temp.before(calUpdate)) {
                    break;
                }
            }
            changesPerUpdate.put(updates.get(i).getName(), changes);
        }
        Calendar temp = Calendar.getInstance();
        List<Change> changes = new ArrayList<>();
        for (; x < changesAfter.size(); x++) {
            try {
                temp.setTime(formatDate.parse(changesAfter.get(x).getUpdated()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (!temp.after(calUpdate)) {
                changes.add(changesAfter.get(x));
            }
        }
        // With a single build no pair loop runs and calUpdate still holds the current time, so
        // every change not in the future goes to that build.
        changesPerUpdate.put(updates.get(updates.size() - 1).getName(), changes);
        return changesPerUpdate;
    }

    /**
     * Builds a tweet-intent link: %23 is a URL-encoded '#', the subject is encoded with spaces
     * kept raw, and the device is the last '_' part of the project name, so a_b_c gives c. The
     * android tag is added only while the text is at most 136 characters.
     */
    public static Uri getTweetUri(int position, ArrayList<Change> changes) {

        String subject = changes.get(position).getSubject();
        String activeDevice = changes.get(position).getProject().split("_")[changes.get(position).getProject().split("_").length - 1];
        String twitterText = Utils.newBuilder("%23LineageOS ")
                .append(Uri.encode(subject, " ")).append(" (").append(activeDevice).append(")").toString();
        if (twitterText.length() <= (140 - 4)) {
            twitterText = Utils.concatStrings(twitterText, " %23android");
        }
        return Uri.parse("https://twitter.com/intent/tweet?text=" + twitterText + "&url=http://short.example/app");
    }

    public static Intent getShareIntent(int position, Activity activity, ArrayList<Change> changes) {
        String shareText = Utils.newBuilder("#LineageOS ")
                .append(changes.get(position).getSubject())
                .append(" (").append(changes.get(position).getProject())
                .append(") http://short.example/app #android").toString();
        // setPackage limits the share to one app package, so it resolves only when that app is
        // installed; isPackageInstalled can check this first.
        return new ShareCompat.IntentBuilder(activity)
                .setType("text/plain")
                .setText(shareText).getIntent().setPackage("com.google.android.apps.plus");
    }

    static public boolean isPackageInstalled(String packagename, Activity activity) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the "response" array of the update API. Null entries are skipped, filename fills both
     * the name and the file name, and the id field is stored as the checksum. A missing field
     * throws JSONException. The list is then sorted by UpdateInfoComparator, and checkForUpdates
     * offers whatever ends up at index 0.
     */
    public static LinkedList<UpdateInfo> parseUpdates(StringBuffer sb) throws JSONException {
        LinkedList<UpdateInfo> list = new LinkedList<>();
        JSONObject result = new JSONObject(sb.toString());
        JSONArray updates = result.getJSONArray("response");
        int length = updates.length();
        for (int i = 0; i < length; i++) {
            if (updates.isNull(i))
                continue;
            JSONObject item = updates.getJSONObject(i);
            UpdateInfo ui = new UpdateInfo();

            ui.setName(item.getString("filename").trim());
            ui.setVersion(item.getString("version").trim());
            ui.setDate(item.getString("datetime").trim());
            ui.setDownloadUrl(item.getString("url").trim());
            ui.setChecksum(item.getString("id"));
            ui.setFileName(item.getString("filename").trim());
            ui.setSizeFullZip(item.getLong("size"));
            list.add(ui);
        }
        Collections.sort(list, new UpdateInfoComparator());
        return list;
    }

    /**
     * Writes recovery instructions through a root shell and reboots into recovery to install
     * fileName from the download folder. When whenExecuteAutoDeleteLabel is 1, old backups are
     * pruned first. TWRP gets an openrecoveryscript with an optional backup, signature checking
     * off, the main zip, up to six extra zips and optional wipes. CWM gets update_package and
     * optional wipe_cache lines in its command file.
     */
    public static void rebootToRecovery(Context context, String fileName) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.getInt("whenExecuteAutoDeleteLabel", 0) == 1) {
            autoDeleteBackups(context, preferences);
        }

        String recovery = preferences.getString("recoveryInstalledLabel", "TWRP");
        if (recovery.equals("TWRP")) {
            String additionalZip_file = preferences.getString("additionalZipLabel", "");
            String additionalZip2_file = preferences.getString("additionalZip2Label", "");
            String additionalZip3_file = preferences.getString("additionalZip3Label", "");
            String additionalZip4_file = preferences.getString("additionalZip4Label", "");
            String additionalZip5_file = preferences.getString("additionalZip5Label", "");
            String additionalZip6_file = preferences.getString("additionalZip6Label", "");
            boolean backupBeforeFlash = preferences.getBoolean("doBackupBeforeFlash", false);
            boolean compressedBackup = preferences.getBoolean("compressedBackupLabel", true);
            int frequencyBackup = Integer.parseInt(preferences.getString("frequencyBackupLabel", "0"));
            int currentFrequencyBackup = preferences.getInt("currentfrequencyBackupCountLabel", 0);
            boolean wipeCache = preferences.getBoolean("wipeCache", false);
            try {
                Process p = Runtime.getRuntime().exec("su");
                // Preparo la stringa di comando
                OutputStream outputStream = p.getOutputStream();
                // Commands are fed to su over stdin, and the nested sh runs them line by line.
                outputStream.write("sh\n".getBytes());
                // elimino una comando salvato nel file openrecoveryscript se esiste
                outputStream.write(("rm -f /cache/recovery/openrecoveryscript\n").getBytes());
                //creo cartella recovery
                outputStream.write(("mkdir -p /cache/recovery/\n").getBytes());
                // scrivo il comando per reboot
                outputStream.write(("echo 'boot-recovery' >/cache/recovery/command\n").getBytes());
                // mi preparo il backup della ROM attuale
                if (backupBeforeFlash) {
                    // A backup runs every frequencyBackup + 1 flashes. With frequency 2 the
                    // counter goes 0, 1, 2, and the third flash backs up and resets it to 0; the
                    // default 0 backs up every time.
                    if (currentFrequencyBackup >= frequencyBackup) {
                        String commandEchoBackup = "echo 'backup SDBM";
                        // The compressed option appends one letter to the backup option string.
                        if (compressedBackup) {
                            commandEchoBackup = commandEchoBackup + "O";
                        }
                        commandEchoBackup = commandEchoBackup + "'  >> /cache/recovery/openrecoveryscript\n";
                        outputStream.write((commandEchoBackup).getBytes());
                        preferences.edit().putInt("currentfrequencyBackupCountLabel", 0).apply();
                    } else {
                        preferences.edit().putInt("currentfrequencyBackupCountLabel", currentFrequencyBackup + 1).apply();
                    }
                }

                // scrivo il flash ed i comandi successivi
                // disabilitiamo il controllo della signature
                outputStream.write(("echo 'set tw_signed_zip_verify 0' >> /cache/recovery/openrecoveryscript\n").getBytes());
                // Script paths use /sdcard/ for internal storage and /sdcard1/ otherwise.
                String cartellaSDCard = "/sdcard/";
                if (!isInternalStorage(preferences)) {
                    cartellaSDCard = "/sdcard1/";
                }
                // quoteForShell keeps a single quote in the file name from ending the echo
                // argument early.
                outputStream.write(("echo 'install " + quoteForShell(cartellaSDCard + downloadFolder + fileName) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());

                // Extra zips are installed after the main one, in order 1 to 6; an empty
                // preference skips that slot.
                if (!additionalZip_file.equals("")) {
                    outputStream.write(("echo 'install " + quoteForShell(cartellaSDCard + downloadFolder + additionalZip_file) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }
                if (!additionalZip2_file.equals("")) {

                    outputStream.write(("echo 'install " + quoteForShell(cartellaSDCard + downloadFolder + additionalZip2_file) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());

                }
                if (!additionalZip3_file.equals("")) {
                    outputStream.write(("echo 'install " + quoteForShell(cartellaSDCard + downloadFolder + additionalZip3_file) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());

                }
                if (!additionalZip4_file.equals("")) {
                    outputStream.write(("echo 'install " + quoteForShell(cartellaSDCard + downloadFolder + additionalZip4_file) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());

                }
                if (!additionalZip5_file.equals("")) {
                    outputStream.write(("echo 'install " + quoteForShell(cartellaSDCard + downloadFolder + additionalZip5_file) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());

                }
                if (!additionalZip6_file.equals("")) {
                    outputStream.write(("echo 'install " + quoteForShell(cartellaSDCard + downloadFolder + additionalZip6_file) + "' >> /cache/recovery/openrecoveryscript\n").getBytes());

                }


                if (wipeCache) {
                    outputStream.write(("echo 'wipe dalvik' >> /cache/recovery/openrecoveryscript\n").getBytes());
                    outputStream.write(("echo 'wipe cache' >> /cache/recovery/openrecoveryscript\n").getBytes());
                }

                outputStream.write(("reboot recovery\n").getBytes());
                outputStream.write(("reboot recovery").getBytes());

                outputStream.flush();
                // Closing stdin ends the shell's input; the su process is not waited for.
                outputStream.close();
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.unableRebootRecovery) + "\n" + context.getString(R.string.enableRootRights), Toast.LENGTH_LONG).show();
            }
        } else if (recovery.equals("CWM")) {
            try {
                // The CWM path comes from CommentApi.getStoragePath for the chosen storage index;
                // here only an IOException shows the toast.
                Process p = Runtime.getRuntime().exec("su");
                // Preparo la stringa di comando
                OutputStream outputStream = p.getOutputStream();
                outputStream.write("sh\n".getBytes());
                // elimino una comando salvato nel file extendedcommand se esiste
                outputStream.write(("rm -f /cache/recovery/extendedcommand\n").getBytes());
                //creo cartella recovery
                outputStream.write(("mkdir -p /cache/recovery/\n").getBytes());
                // scrivo il comando per reboot
                outputStream.write(("echo 'boot-recovery' >/cache/recovery/command\n").getBytes());
                // scrivo il comando con il path della ROM
                outputStream.write(("echo '--update_package="
                        + quoteForShell(CommentApi.getStoragePath(getStorageLocationIndex(preferences))
                        + downloadFolder
                        + fileName) + "' >> /cache/recovery/command\n").getBytes());
                // pulizia della cache (optional)
                if (preferences.getBoolean("wipeCache", false)) {
                    outputStream.write(("echo '--wipe_cache' >> /cache/recovery/command\n").getBytes());
                }
                outputStream.write(("reboot recovery\n").getBytes());
                outputStream.write(("reboot recovery").getBytes());

                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                Toast.makeText(context, context.getString(R.string.unableRebootRecovery) + "\n" + context.getString(R.string.enableRootRights), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Prunes TWRP backups down to backupsToKeep entries; -1, the default, turns pruning off. The
     * folder is TWRP/BACKUPS plus the name from findBackupName, on the preferred storage or else
     * internal. After sorting with DescendingLongComparator, everything from index backupsToKeep
     * on is deleted, so keeping 2 of 5 deletes indices 2, 3 and 4. Each result is logged.
     */
    public static void autoDeleteBackups(Context context, SharedPreferences preferences) {
        UnifiedFile twrpFolder;
        int backupsToKeep = Integer.parseInt(preferences.getString("backupsToKeep", "-1"));
        writeLog("\nnumber of Backups to keep lenght: " + backupsToKeep);
        if (backupsToKeep != -1) {
            boolean isInternalStorage = isInternalStorage(preferences);
            twrpFolder = new UnifiedFile(context, Utils.appendPair(Utils.newBuilder("TWRP"), File.separator, "BACKUPS"), findBackupName(context, preferences), isInternalStorage);
            if (!twrpFolder.exists()) {
                twrpFolder = new UnifiedFile(context, Utils.appendPair(Utils.newBuilder("TWRP"), File.separator, "BACKUPS"), findBackupName(context, preferences), true);
            }
            writeLog("\nArrivo2");
            if (twrpFolder.exists()) {
                writeLog("\nArrivo3");

                UnifiedFile[] backupsList = null;
                if (twrpFolder.isDirectory()) {
                    backupsList = twrpFolder.listFiles("DO_NOT_DELETE");
                    Arrays.sort(backupsList, new DescendingLongComparator());
                }
                if (backupsList != null && backupsList.length > backupsToKeep) {
                    writeLog("backupsListEffettivi lenght: " + backupsList.length);
                    for (int i = backupsToKeep; i < backupsList.length; i++) {
                        String backupName = backupsList[i].name;
                        boolean deleted = false;
                        UnifiedFile unifiedFolder = backupsList[i];
                        if (unifiedFolder.isDirectory()) {
                            // Only files directly inside a backup folder are removed before the
                            // folder itself, and the folder's delete result decides what is
                            // logged.
                            String[] fileNames = unifiedFolder.list(); // getting fileNames inside the folder
                            UnifiedFile[] files = unifiedFolder.listFiles(null);
                            for (int j = 0; j < fileNames.length; j++) {
                                files[j].delete();
                            }
                            if (unifiedFolder.delete()) {// delete the folder
                                deleted = true;
                            } else {
                                deleted = false;
                            }
                        }
                        if (deleted) {
                            writeLog("Deleted: " + backupName);
                        } else {
                            writeLog("Fallita eliminazione: " + backupName);
                        }

                    }
                }
                writeLog("Autodelete backups finito \n");
            } else {
                writeLog("\nArrivo10");
            }
        }
    }

    /**
     * Sums the update sizes of the chain in bytes; an empty list gives 0.
     */
    public static long getTotalDeltaSize(List<DeltaInfo> listDeltaInfo) {
        long size = 0;
        for (DeltaInfo deltaInfo : listDeltaInfo) {
            size += deltaInfo.getUpdateSize();
        }
        return size;
    }

    /**
     * Removes each entry directly inside dir, then dir itself. File.delete returns false instead
     * of throwing and the results are ignored; a non-directory is left alone.
     */
    public static void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
            dir.delete();
        }
    }

    /**
     * Passes the chain as a parcelable list along with the source file, which prepareDownload sets
     * to null. From Android O a background start must use startForegroundService, and the service
     * then has to call startForeground promptly.
     */
    public static void startDeltaService(Context context, String filePath, ArrayList<DeltaInfo> listNeededDelta) {
        Intent deltaIntent = new Intent(context, DeltaService.class);
        deltaIntent.putExtra("source_file", filePath);
        deltaIntent.putParcelableArrayListExtra("list_deltainfo", listNeededDelta);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(deltaIntent);
        else context.startService(deltaIntent);
    }

    /**
     * Without an app that handles zip content, the request is dropped silently.
     */
    public static void openZipPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Runs SystemCommandTask with the number of old builds to keep (default 3) and the delta
     * setting. isDeltaMethodEnabled may switch an A/B device to Full Zip and post a notice. The
     * vote screen opens only when isPending is set and the vote option is on, whose default here
     * is off.
     */
    public static void startOldBuildsCleanup(Context context, SharedPreferences preferences, String nameBuild) {
        int oldBuildsNumber = Integer.parseInt(preferences.getString("old_builds", "3"));
        boolean isDelta = isDeltaMethodEnabled(context, preferences);
        new SystemCommandTask(oldBuildsNumber, context, isDelta).execute();
        if (isPending && preferences.getBoolean("flashIfVoteHigherThan", false)) {
            LineageUpdateHelper.openVoteActivity(context, nameBuild);
        }
    }

    /**
     * Determine if a service is running.
     *
     * @param serviceClass The service class.
     * @return True if running, false otherwise.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services)
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName()))
                return true;
        return false;
    }

    public static boolean isUpdateRunning(Context context, long downloadId) {
        // True while either a delta is being applied by DeltaService or DownloadManager still
        // holds the download id.
        return isServiceRunning(context, DeltaService.class)
                || isDownloadActive(context, downloadId);

    }

    public static void showStopDownloadDialog(Context context, long downloadId, Fragment currentFragment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.stopDownloadButton);
        alert.setMessage(context.getString(R.string.reallyStopDownload));
        alert.setPositiveButton(R.string.yes,
                new CancelDownloadClickListener(context, downloadId, currentFragment));
        alert.setNegativeButton(R.string.no, new DialogDismissListener());
        alert.create().show();
    }


    public static void refreshFragment(Fragment currentFragment) {
        // Only a CurrentBuildFragment has its button state restored; other fragments and null are
        // ignored.
        if (currentFragment != null && currentFragment instanceof CurrentBuildFragment) {
            ((CurrentBuildFragment) currentFragment).restoreFabState();
        }
    }

    /**
     * Posts notification 172635 titled with the build name. A flash action is added only when
     * offerFlash is set, the name lacks "gapps", the battery check passes (or safeBattery turns it
     * off) and the system is LineageOS. The action intent carries autoFlashROM and the name; the
     * notification's own tap intent is not set.
     */
    public static void showFlashNotification(Context context, String text, final boolean offerFlash, String name, final SharedPreferences preferences) {
        Intent intent = new Intent(context, mainActivityClass);
        // SINGLE_TOP sends the intent to an already open main activity on top instead of stacking
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(name);
        notificationBuilder.setContentText(text);
        if (offerFlash && !name.contains("gapps")) {
            intent.putExtra("autoFlashROM", true);
            intent.putExtra("nameFile", name);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (hasEnoughBattery(context, preferences.getBoolean("safeBattery", true))
                    && LineageUpdateHelper.isLineageOs()) {//flashable by Lineage
                notificationBuilder.addAction(0, context.getString(R.string.flashUpdate), pendingIntent);
            }
        }
        ensureNotificationChannel(notificationManager, notificationBuilder, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.notify(172635, notificationBuilder.getNotification());
    }


    public static void requestRootAccess() {
        try {
            // Only starts su: the process is not waited for, read or written, and a failure to
            // start is ignored.
            Runtime.getRuntime().exec("su");
        } catch (IOException ignored) {
        }
    }

    /**
     * Content URIs are asked for their display name. Anything else, or a missing name, falls back
     * to the last path segment, so /a/b/c.zip gives c.zip.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Opens a mail chooser prefilled with device details under a marker line. Non-LineageOS
     * devices get only brand and model plus a notice. LineageOS devices add codename, version,
     * chosen build, app version, storage, download method, release type, root state and recovery.
     */
    public static void sendDeveloperEmail(final Context context, String subject, SharedPreferences preferences) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "developer@mail.example", null));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        StringBuilder preLog = new StringBuilder();
        preLog.append("Message to developer: \n\n\n\n------------------------------------------\nDON'T DELETE OR MODIFY FOLLOWING INFO: \n");
        String body = "";
        body = Utils.newBuilderWith(body, "Device: ")
                .append(WordUtils.capitalize(Build.BRAND) + " " + WordUtils.capitalize(Build.MODEL))
                .append("\n").toString();
        if (isLineageOs()) {
            body = Utils.newBuilderWith(body, "Lineage Name: ")
                    .append(LineageUpdateHelper.getDeviceName())
                    .append("\n").toString();
            body = Utils.newBuilderWith(body, "Build Installed: ")
                    .append(getLineageVersion()).append("\n").toString();
            if (fileName != null)
                body = Utils.appendPair((Utils.newBuilderWith(body, "Build to download: ")),
                        fileName, "\n");
            body = Utils.newBuilderWith(body, "Lineage Downloader Version: ")
                    .append(getAppVersion(context)).append("\n").toString();
            body = Utils.newBuilderWith(body, "Lineage Downloader isP: ")
                    .append(isPending).append("\n").toString();
            body = Utils.concatStrings(body, "Storage: ");
            // Storage location 1 is labelled External and anything else Internal.
            if ((Integer.parseInt(preferences.getString("storageLocationLabel", String.valueOf(0)))) == 1) {
                body = Utils.concatStrings(body, "External - ");
            } else {
                body = Utils.concatStrings(body, "Internal - ");
            }
            body = Utils.newBuilderWith(body, CommentApi.getStoragePath(getStorageLocationIndex(preferences)))
                    .append("\n").toString();
            body = Utils.newBuilderWith(body, "Download Method chosen: ")
                    .append(preferences.getString("update_size", "Delta"))
                    .append("\n").toString();
            body = Utils.newBuilderWith(body, "Release type chosen: ")
                    .append(preferences.getString("release", "Nightly"))
                    .append("\n").toString();
            body = Utils.newBuilderWith(body, "Has ROOT rights: ")
                    .append(RootUtils.hasRootAccess())
                    .append("\n").toString();
            body = Utils.newBuilderWith(body, "Recovery: ")
                    .append(preferences.getString("choiceRecovery", "TWRP"))
                    .append("\n").toString();
        } else {
            body = Utils.concatStrings(body, "NO Lineage INSTALLED");
        }

        mail.putExtra(Intent.EXTRA_TEXT, preLog.append(body).toString());
        context.startActivity(Intent.createChooser(mail, "Send Email to developer"));
    }

    public static void sendEmail(Context context, String subject, String content) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "developer@mail.example", null));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(mail, "Send Email to developer"));
    }

    public static long minutesToSeconds(int delayInMinutes) {
        // For example, 240 minutes give 14400 seconds, the margin checkForUpdates uses.
        return TimeUnit.MINUTES.toSeconds(delayInMinutes);
    }

    /**
     * The body is four parts joined by "///": the version, CommentApi.hash of the version with a
     * fixed suffix, the device name and v2.
     */
    public static String buildPurgeCacheBody(String version, String deviceName) {
        String md5 = CommentApi.hash(version + "REPLACE_WITH_SALT");
        return Utils.appendPair(new StringBuilder().append(version).append("///")
                .append(md5).append("///").append(deviceName), "///", "v2");
    }

    /**
     * Scans entries in stream order and stops at the first exact name match; names include any
     * folder path inside the zip. Closing the ZipInputStream after the scan also closes the passed
     * stream.
     */
    public static boolean zipContainsEntry(InputStream inputStream, String entryName) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        boolean found = false;
        while (true) {
            ZipEntry entry = zipInputStream.getNextEntry();
            if (entry == null) {
                break;
            }
            if (entry.getName().equals(entryName)) {
                found = true;
                break;
            }
        }
        zipInputStream.close();
        return found;
    }



    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isAprilFoolsPeriod(String buildFileName) {
        // Takes the third '-' part of the file name, drops its first five characters and reads the
        // rest as a number, true from 328 to 407 inclusive. A part 12340401 yields 401 and true,
        // and a non-numeric tail throws NumberFormatException.
        int monthDay = Integer.parseInt(buildFileName.split("-")[2].substring(5));
        return monthDay >= 328 && monthDay <= 407;
    }

    public static long mbToBytes(int mb) {
        // The long multiplier avoids int overflow: 3000 MB give 3145728000, beyond
        // Integer.MAX_VALUE.
        return mb * 1048576L;
    }

    // escapes a value placed inside a single-quoted shell string
    private static String quoteForShell(String value) {
        // For example, it's becomes it'\''s: the quote closes the string, an escaped quote
        // follows, and a new quoted string opens.
        return value.replace("'", "'\\''");
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
