/*
 * Tests delta updates under Robolectric against a StubServer that serves a full build for the
 * device. Each test writes an old build zip onto the emulated storage, builds a delta to a new
 * build with DeltaMaker, and has the server offer it. The helpers follow the app's own path: the
 * update check, then prepareDownload with the served DeltaInfo. Next comes a download the test
 * completes itself in DownloadManager's place, and then DeltaService runs until it stops itself.
 * The fields app, delta and the static targetMd5 are shared by these helpers, so serveDelta must
 * run before any check that reads delta or targetMd5.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.aayushatharva.brotli4j.Brotli4jLoader;
import com.aayushatharva.brotli4j.encoder.Encoder;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.services.DeltaService;

import org.brotli.dec.BrotliInputStream;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

import stubs.server.StubServer;
import unnamed.*;

/** Delta updates: the served chain refused; behind that check the delta download, DeltaService and its results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LegacyStorageRequestShadow.class})
public class DeltaUpdateTest {

    // The three names are linked: installOld writes OLD into the app folder, makeDelta targets a
    // build later served as NEW, and serveDelta offers DELTA as the step from OLD to NEW.
    static final String OLD = "lineage-16.0-20190715-nightly-bacon-signed.zip";      // installed (getprop)
    static final String NEW = "lineage-16.0-20251210-nightly-bacon-signed.zip";
    static final String DELTA = "lineage-16.0-20190715-20251210-nightly-bacon-update.delta";
    // MB is 1,048,576 and a long, so products such as 290 * MB are computed in long arithmetic.
    static final long MB = 1 << 20;
    // Fixed seeds give the same bytes on every run, so deltas and checksums repeat. DeltaMaker
    // only indexes the old vendor.img, so NEW_SYSTEM reaches the delta as inserted bytes.
    static final byte[] HEAD = random(1, 64 * 1024), OLD_SYSTEM = random(2, 300 * 1024), NEW_SYSTEM = random(3, 300 * 1024);

    StubServer server;
    MainActivity activity;
    SharedPreferences prefs;
    // The app folder the tests read and write; sdCardStorageRebuildsIntoTheTree points it into the
    // tree before calling serveDelta, and installOld and later file checks follow it.
    File app;
    // Bytes of the delta from the latest serveDelta, compared against the downloaded file and
    // written back by tests that corrupt it.
    byte[] delta;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.addBuild("bacon", "nightly", NEW, "16.0", 1765350000L, "full zip".getBytes());
        server.addSupportedDevice("16.0", "bacon");
        // Clears a static field that outlives the test instance, so each test's update check
        // starts with it unset.
        LineageUpdateHelper.isChangelogSupported = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 4096 MB free leaves room for the 290 MB rebuilds; serviceChecksAndTheirResultsOnThePage
        // lowers it to 500 to reach the space check, then restores it.
        freeSpace(4096);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        app = new File(Environment.getExternalStorageDirectory(), LineageUpdateHelper.appFolderName);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(300);
    }

    @After
    public void tearDown() {
        server.stop();
        if (DatabaseHelper.instance != null)   // the next test is a new process
            DatabaseHelper.instance.close();
    }

    static void freeSpace(long mb) {
        // Registers total, free and available blocks as mb * 256 each; with StatFs's 4 KB blocks
        // this is mb megabytes, so freeSpace(500) reports 128,000 blocks.
        ShadowStatFs.registerStats("/", (int) (mb * 256), (int) (mb * 256), (int) (mb * 256));
    }

    static byte[] random(long seed, int size) {
        byte[] b = new byte[size];
        // Seeded Random gives the same bytes for the same seed, which keeps HEAD and both system
        // images identical across runs.
        new Random(seed).nextBytes(b);
        return b;
    }

    /** A build zip: vendor.img (HEAD then zeros, stored, first), the system image, an updater script. */
    static void writeBuild(OutputStream to, long vendorSize, byte[] system, boolean brotli, String script) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(to);
        CRC32 crc = new CRC32();
        // A STORED entry needs its size and CRC set before putNextEntry, so vendor.img is first
        // written into a CRC-only sink and then written a second time into the zip.
        vendor(new CheckedOutputStream(OutputStream.nullOutputStream(), crc), vendorSize);
        zip.putNextEntry(stored("vendor.img", vendorSize, crc.getValue()));
        vendor(zip, vendorSize);
        // With brotli, the compressed bytes replace system, so the entry's size and CRC below
        // describe the .br data, not NEW_SYSTEM.
        if (brotli) {
            Brotli4jLoader.ensureAvailability();
            system = Encoder.compress(system);
        }
        // The same CRC32 still holds vendor.img's value, so it must be reset before the system
        // image is measured.
        crc.reset();
        crc.update(system);
        // Storing the image uncompressed keeps its bytes as is inside the zip, which is what lets
        // DeltaMaker match 4 KB blocks by offset.
        zip.putNextEntry(stored(brotli ? "system.new.dat.br" : "system.new.dat", system.length, crc.getValue()));
        zip.write(system);
        zip.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
        zip.write(script.getBytes());
        zip.close();
    }

    static ZipEntry stored(String name, long size, long crc) {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(size);
        e.setCrc(crc);
        // A fixed time keeps header bytes independent of when the test runs, so two builds with
        // the same vendor.img header line up block for block.
        e.setTime(1563160361000L);
        return e;
    }

    static void vendor(OutputStream out, long size) throws IOException {
        out.write(HEAD);
        byte[] zeros = new byte[(int) MB];
        // Writes the zeros in 1 MB chunks after HEAD; for 1 * MB, left starts at 1,048,576 -
        // 65,536 = 983,040, so one partial chunk is written.
        for (long left = size - HEAD.length; left > 0; left -= zeros.length)
            out.write(zeros, 0, (int) Math.min(left, zeros.length));
    }

    // Writes the old build, with OLD_SYSTEM and the script "old", straight into the app folder as
    // OLD, creating the folder first.
    File installOld(long vendorSize, boolean brotli) throws IOException {
        app.mkdirs();
        File old = new File(app, OLD);
        try (OutputStream out = new FileOutputStream(old)) {
            writeBuild(out, vendorSize, OLD_SYSTEM, brotli, "old");
        }
        return old;
    }

    // Set by each makeDelta call and read by later asserts, so it always refers to the most recent
    // delta's target.
    static String targetMd5;

    /** The native stand-in's delta: the new build's 4 KB blocks matched with the old vendor.img's, kept in place. */
    static byte[] makeDelta(File old, long oldVendorEnd, long newVendorSize) throws Exception {
        // DeltaMaker must index the old file before the new build is streamed through it, because
        // add looks up each block as it fills.
        DeltaMaker maker = new DeltaMaker(old, oldVendorEnd);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The new build is never written to disk: it passes through the MD5 digest and into the
        // maker, so only its checksum and its delta survive.
        writeBuild(new DigestOutputStream(maker, md5), newVendorSize, NEW_SYSTEM, false, "new");
        targetMd5 = String.format("%032x", new BigInteger(1, md5.digest()));
        return maker.finish();
    }

    // Turns the bytes written to it into a delta made of copy and insert operations. Each full 4
    // KB block of output is matched by key against the old file's blocks, up to the end offset
    // given.
    static class DeltaMaker extends OutputStream {
        /**
         * keys[i] is the key of old block i, at offset i * 4096. index maps a key to the first
         * offset where it appeared, so the run of zero blocks maps to the first zero block.
         */
        final long[] keys;
        final Map<Long, Long> index = new HashMap<>();
        final ByteArrayOutputStream ops = new ByteArrayOutputStream(), insert = new ByteArrayOutputStream();
        final byte[] block = new byte[4096];
        /**
         * copyAt is -1 while no copy run is open; copyLength grows in 4096 steps; total counts
         * every byte written, partial tail included.
         */
        long copyAt = -1, copyLength, total;
        int fill;

        DeltaMaker(File old, long end) throws Exception {
            // end / 4096 drops any partial last block. For a 1 MB vendor.img, end is 1,048,616,
            // which gives 256 keys.
            keys = new long[(int) (end / 4096)];
            try (InputStream in = new FileInputStream(old)) {
                for (int i = 0; i < keys.length; i++) {
                    in.readNBytes(block, 0, 4096);
                    // The assignment stores the key in keys[i] and also passes it to putIfAbsent,
                    // so a repeated key keeps its earlier offset.
                    index.putIfAbsent(keys[i] = key(block), i * 4096L);
                }
            }
        }

        @Override
        public void write(int b) throws IOException {
            try {
                add((byte) b);
            } catch (Exception e) {
                // write cannot throw the checked exceptions of MessageDigest, so they reach
                // callers wrapped in an IOException.
                throw new IOException(e);
            }
        }

        void add(byte b) throws Exception {
            block[fill++] = b;
            total++;
            if (fill < 4096)
                return;
            fill = 0;
            // next is the old block just past the open run. With copyAt 0 and copyLength 8192,
            // next is 2, and a match there extends the run to 12,288.
            long k = key(block), next = (copyAt + copyLength) / 4096;
            // A block continues the run only when it equals the old block at that exact position.
            // Otherwise a known key opens a new run at its first offset.
            if (copyAt >= 0 && next < keys.length && keys[(int) next] == k) {
                copyLength += 4096;
            } else if (index.containsKey(k)) {
                // The open copy is written before any pending insert, but only one of them can be
                // non-empty here, because an unmatched block always closes the run first.
                flushCopy();
                writeInsert();
                copyAt = index.get(k);
                copyLength = 4096;
            } else {
                flushCopy();
                insert.write(block);
            }
        }

        void flushCopy() throws IOException {
            if (copyAt >= 0) {
                // A copy op is 'C', then the old offset, then the length, each an 8-byte
                // little-endian value.
                ops.write('C');
                ops.write(le(copyAt));
                ops.write(le(copyLength));
                copyAt = -1;
            }
        }

        byte[] finish() throws IOException {
            flushCopy();
            // The last partial block, fill bytes long, is never keyed, so it always ends up in the
            // final insert.
            insert.write(block, 0, fill);
            writeInsert();
            ops.write('E');
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The layout is the magic string, the total length as 8 little-endian bytes, the ops
            // in order, and then 'E'.
            out.write("CMDLDLT1".getBytes());
            out.write(le(total));
            ops.writeTo(out);
            return out.toByteArray();
        }

        void writeInsert() throws IOException {
            if (insert.size() > 0) {
                // An insert op is 'I', then its length as 8 little-endian bytes, then the bytes
                // themselves.
                ops.write('I');
                ops.write(le(insert.size()));
                insert.writeTo(ops);
                insert.reset();
            }
        }
    }

    static long key(byte[] b) throws Exception {
        // The first 8 bytes of the block's MD5, read big-endian (ByteBuffer's default), serve as
        // the block's key.
        return ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(b)).getLong();
    }

    static byte[] le(long v) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array();
    }

    /** Installs the old build, makes the delta to the new one and serves its signed .info and the delta. */
    void serveDelta(long oldVendor, long newVendor, boolean brotli) throws Exception {
        File old = installOld(oldVendor, brotli);
        // The old vendor data ends after the 30-byte local header, the 10-byte name and the data.
        // For 1 MB that is 30 + 10 + 1,048,576 = 1,048,616.
        delta = makeDelta(old, 30 + "vendor.img".length() + oldVendor, newVendor);
        // The out size given to the server is newVendor plus 400 KB, not the new zip's exact
        // length.
        server.addDelta("bacon", OLD, old.length(), "", NEW, newVendor + 400 * 1024, "", DELTA, delta);
    }

    /** The chain's first link as the code parses it (parseDeltaInfo), without the signature check. */
    DeltaInfo servedInfo() throws Exception {
        String info;
        try (InputStream in = new URL("https://downloader.example/cmdownloader/bacon/v2/" + OLD.replace(".zip", ".info")).openStream()) {
            info = new String(in.readAllBytes(), "UTF-8");
        }
        // Everything except the last 684 characters is Base64-decoded into the JSON that
        // parseDeltaInfo reads.
        String json = new String(Base64.decode(info.substring(0, info.length() - 684), Base64.DEFAULT), "UTF-8");
        return LineageUpdateHelper.parseDeltaInfo(json);
    }

    void checkForNewBuild() throws Exception {
        // Pressing the fab starts the update check; the long settle gives the server requests time
        // to finish.
        activity.currentBuildFragment.fab.performClick();
        Screen.settle(3000);
    }

    ShadowDownloadManager.ShadowRequest request() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Finds the request by the id the app saved under "idDownloadLabel"; with no id saved, the
        // lookup uses -1.
        return shadowOf(shadowOf(dm).getRequest(prefs.getLong("idDownloadLabel", -1)));
    }

    /** The host's part of the download: fetch the URI into its destination, status, broadcast. */
    void completeDownload() throws Exception {
        ShadowDownloadManager.ShadowRequest request = request();
        long id = prefs.getLong("idDownloadLabel", -1);
        // The test downloads the request's URI itself and writes the bytes to the destination the
        // app chose, creating its parent folder.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            File dest = new File(request.getDestination().getPath());
            dest.getParentFile().mkdirs();
            Files.write(dest.toPath(), in.readAllBytes());
        }
        // The status is set before the broadcast, so whatever handles ACTION_DOWNLOAD_COMPLETE
        // finds the download already successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Screen.settle(500);
    }

    /** The check, then prepareDownload with the delta list; returns the intent sent to DeltaService. */
    Intent downloadDelta() throws Exception {
        checkForNewBuild();
        DeltaInfo info = servedInfo();
        // The served DeltaInfo is passed directly, bypassing the signature check that refuses the
        // chain in deltaChainFromTheServerIsRefused.
        LineageUpdateHelper.prepareDownload(activity, LineageUpdateHelper.getFirstUpdate(), true, false,
                new ArrayList<>(Collections.singletonList(info)));
        Screen.settle(300);
        completeDownload();
        // The next service start recorded after the completion broadcast is the DeltaService
        // intent, which tests may run more than once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    ServiceController<DeltaService> startService(Intent intent) {
        // Starts the service with flags 0 and start id 1, without waiting for its work to finish.
        return Robolectric.buildService(DeltaService.class, intent).create().startCommand(0, 1);
    }

    /** Runs DeltaService from the code's intent until it stops itself (bounded), then lets the page answer. */
    void runService(Intent intent) throws Exception {
        awaitStop(startService(intent));
    }

    void awaitStop(ServiceController<DeltaService> service) throws Exception {
        // Polls every 50 ms for up to 180 s; the assert after the loop turns a timeout into a
        // named failure.
        long end = System.currentTimeMillis() + 180_000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("DeltaService did not finish", shadowOf(service.get()).isStoppedBySelf());
        Screen.settle(300);
    }

    Intent serviceIntent(DeltaInfo info) {
        // A null source is passed, as in the intent from the download path; the intent is only
        // recorded here, not run.
        LineageUpdateHelper.startDeltaService(RuntimeEnvironment.getApplication(), null, new ArrayList<>(Collections.singletonList(info)));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static String md5(File f) throws IOException {
        return CommentApi.computeMd5(new FileInputStream(f));
    }

    /** With Delta chosen, the check fetches the chain; its signature is not the maker's, so it is refused. */
    @Test
    public void deltaChainFromTheServerIsRefused() throws Exception {
        // Only the chain is requested: the delta itself is never fetched and no download is
        // queued.
        serveDelta(1 * MB, 2 * MB, false);
        checkForNewBuild();
        assertEquals(activity.getString(R.string.serverHacked), ShadowToast.getTextOfLatestToast());
        String requests = server.requests().toString();
        assertTrue(requests, requests.contains("/v2/" + OLD.replace(".zip", ".info")));
        assertFalse(requests, requests.contains(DELTA));
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /** Behind the check, prepareDownload fetches the delta; DownloadReceiver then starts DeltaService. */
    @Test
    public void deltaDownloadStartsTheDeltaService() throws Exception {
        serveDelta(1 * MB, 2 * MB, false);
        Intent intent = downloadDelta();
        File got = new File(app, "temp/" + DELTA);
        // The delta lands under temp/ in the app folder, byte for byte as served.
        assertArrayEquals(delta, Files.readAllBytes(got.toPath()));
        assertEquals(DeltaService.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra("source_file"));
        ArrayList<DeltaInfo> list = intent.getParcelableArrayListExtra("list_deltainfo");
        assertEquals(DELTA + " " + NEW, list.get(0).getUpdateName() + " " + list.get(0).getOutName());
        // The delta is recorded under its own name with the flag true, while rebuilt builds are
        // looked up with false.
        assertNotNull(new BuildDao(activity).findBuild(DELTA, true));
    }

    /** DeltaService, from DownloadReceiver's intent, rebuilds the new build (brotli image) and offers the flash. */
    @Test
    public void deltaServiceRebuildsTheNewBuildAndOffersTheFlash() throws Exception {
        // makeDelta always builds NEW with a plain system.new.dat, yet the rebuilt zip is expected
        // to hold only the brotli entry whose decoded bytes equal NEW_SYSTEM.
        serveDelta(210 * MB, 290 * MB, true);
        runService(downloadDelta());
        File rebuilt = new File(app, NEW);
        try (ZipFile zip = new ZipFile(rebuilt)) {
            assertNull(zip.getEntry("system.new.dat"));
            try (InputStream in = new BrotliInputStream(zip.getInputStream(zip.getEntry("system.new.dat.br")))) {
                assertArrayEquals(NEW_SYSTEM, in.readAllBytes());
            }
            assertEquals(290 * MB, zip.getEntry("vendor.img").getSize());
            try (InputStream in = zip.getInputStream(zip.getEntry("META-INF/com/google/android/updater-script"))) {
                assertEquals("new", new String(in.readAllBytes()));
            }
        }
        assertEquals(md5(rebuilt), new BuildDao(activity).findBuild(NEW, false).getChecksum());
        assertFalse(new File(app, "temp").exists());
        assertTrue(Screen.dialogTexts().toString(), Screen.dialogTexts().contains(activity.getString(R.string.flashConfirmMessage, NEW)));
        // The su log is deleted before the click, so its existence afterwards shows that the flash
        // wrote it.
        File su = new File(System.getenv("CMDL_SU_LOG"));
        su.delete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle(1500);
        assertTrue(su.exists() && new String(Files.readAllBytes(su.toPath())).contains(NEW));   // flashed through recovery
    }

    /** No installed zip (code 0); the file the user picks is imported, deltas refetched, the download resumes. */
    @Test
    public void importedSourceBuildResumesTheDownload() throws Exception {
        serveDelta(1 * MB, 2 * MB, false);
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/" + OLD);
        picked.getParentFile().mkdirs();
        // Moving OLD out of the app folder leaves no installed zip for the service to find.
        new File(app, OLD).renameTo(picked);
        runService(downloadDelta());
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.noSourceFile_summary, OLD)));

        Screen.startedActivities(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.settle(100);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("application/zip", chooser.intent.getType());
        // Returns the picked file's URI as the chooser result; the settle covers the import, the
        // refetch of the .info file and the new download.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screen.settle(3000);

        assertEquals(md5(picked), md5(new File(app, OLD)));
        String info = "/v2/" + OLD.replace(".zip", ".info");
        List<String> requests = server.requests();
        // The last request being the .info file shows the deltas were fetched again after the
        // import.
        assertTrue(requests.toString(), requests.get(requests.size() - 1).endsWith(info));   // fetched again
        // Download now goes to the full build's URL under NEW's name, as the toast confirms.
        assertEquals("https://download.lineageos.org/builds/full/bacon/" + NEW, request().getUri().toString());
        assertEquals(activity.getString(R.string.downloadingFullZip), ShadowToast.getTextOfLatestToast());
    }

    static DeltaInfo with(DeltaInfo i, long updateSize, String updateSha256) {
        return new DeltaInfo(i.inName, i.inSize, i.inSha256, i.outName, i.outSize, i.outSha256, i.updateName, updateSize, updateSha256);
    }

    void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** DeltaService's checks end the job with their codes, each answered on the page; the last run rebuilds. */
    @Test
    public void serviceChecksAndTheirResultsOnThePage() throws Exception {
        // The same download intent is run several times below, and each file change between runs
        // leads to a different result code.
        serveDelta(210 * MB, 290 * MB, false);
        Intent intent = downloadDelta();
        DeltaInfo info = servedInfo();
        File installed = new File(app, OLD), aside = new File(app, "aside");
        // The real old build is set aside and replaced by a 1 MB build, then restored after the
        // run.
        installed.renameTo(aside);
        installOld(1 * MB, false);
        runService(intent);
        assertToast(R.string.sourceFileCorrupted);                                  // 9: the installed build is under 200 MB
        aside.renameTo(installed);

        File deltaFile = new File(app, "temp/" + DELTA);
        // Giving the delta the full build's size makes the deltas no smaller than the full zip.
        runService(serviceIntent(with(info, info.getOutSize(), info.getUpdateSha256())));
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.sizeDeltasLargerThanSizeFullZip)));   // 1

        freeSpace(500);
        runService(intent);
        assertToast(R.string.insufficientSpaceOnDevice);                            // 2
        freeSpace(4096);

        Files.write(deltaFile.toPath(), "not the delta".getBytes());
        runService(intent);
        assertToast(R.string.checkMD5DeltaFailed);                                  // 6: deleted, the server's cache purged
        assertFalse(deltaFile.exists());
        assertTrue(prefs.getBoolean("md5ErrorsDeltaDownload", false));
        // Exactly one purge request reaches the server for the bad delta.
        assertEquals(1, server.purges().size());

        Files.write(deltaFile.toPath(), delta);
        BuildDao dao = new BuildDao(activity);
        UpdateInfo altered = new UpdateInfo();
        altered.setName(OLD);
        altered.setChecksum("another checksum");
        // A row for OLD with a different checksum makes the installed build look altered.
        dao.insert(altered);
        runService(intent);                                                         // 10: the installed build was altered
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.sourceFileAltered),
                shadowOf(shadowOf(nm).getNotification(129)).getContentText().toString());
        // The row is removed again so it cannot affect the remaining runs.
        dao.helper.delete("builds_downloaded", "name=?", new String[]{OLD});

        byte[] broken = "CMDLDLT1 and nothing".getBytes();
        Files.write(deltaFile.toPath(), broken);
        // The size and sha256 match the broken bytes, so the run gets past the download checks and
        // only fails in the rebuild.
        runService(serviceIntent(with(info, broken.length, CommentApi.computeSha256(new ByteArrayInputStream(broken)))));
        assertToast(R.string.errorApplyingDeltaFiles);                              // 7: the native rebuild fails
        assertFalse(new File(app, NEW).exists());

        Files.write(deltaFile.toPath(), delta);
        runService(intent);                                                         // 5: the new build, byte for byte
        // Without brotli the rebuild must equal makeDelta's target exactly, checked against
        // targetMd5.
        assertEquals(targetMd5, md5(new File(app, NEW)));
        assertEquals(targetMd5, dao.findBuild(NEW, false).getChecksum());
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.flashConfirmMessage, NEW)));

        Screen.startedActivities(activity);
        for (int code : new int[]{3, 8}) {                                          // the two codes the service never sends
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent("com.example.cmromdownloader.delta_service_finished").putExtra("delta_service_result", code));
            Screen.settle(100);
            assertToast(code == 3 ? R.string.errorWhileDownloadingDelta : R.string.multipleMd5Errors);
        }
        // Code 8 starts an activity whose intent carries a SENDTO intent in EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());                      // 8 also mails the developer
    }

    /** SD-card storage: a delta from a build not in the tree ends with code 7; both kinds of build are rebuilt into the tree. */
    @Test
    @Config(shadows = SdCardShadow.class)
    public void sdCardStorageRebuildsIntoTheTree() throws Exception {
        File storage = RuntimeEnvironment.getTempDirectory().create("storage").toFile(), internal = app;
        ShadowEnvironment.setStorageDirectory(storage.toPath());
        // Storage location "1" and the tree URI make the app use the SD card; app is moved into
        // the tree before serveDelta so the old build is written there.
        prefs.edit().putString("storageLocationLabel", "1")
                .putString("uriTreeSDCardLabel", "content://com.android.externalstorage.documents/tree/1234-5678%3A").apply();
        app = new File(storage, "1234-5678/" + LineageUpdateHelper.appFolderName);
        serveDelta(210 * MB, 290 * MB, false);
        DeltaInfo info = servedInfo();
        Path deltaFile = Files.createDirectories(new File(app, "temp").toPath()).resolve(DELTA);
        Files.write(deltaFile, delta);
        UpdateInfo built = new UpdateInfo();
        built.setName(NEW);
        new BuildDao(activity).insert(built);

        UnifiedFile missing = new UnifiedFile(activity, LineageUpdateHelper.appFolderName, "missing.zip", false);
        assertEquals(-1, missing.getFileDescriptor());
        assertEquals(0, missing.listFiles(null).length);
        UnifiedFile old = new UnifiedFile(activity, LineageUpdateHelper.appFolderName, OLD, false);
        int fd = old.getFileDescriptor();
        // Three collection and finalization rounds run first, so a descriptor closed only by
        // collection would already be gone before the check.
        for (int i = 0; i < 3; i++, System.runFinalization())
            System.gc();
        // On Linux, /proc/self/fd resolves the open descriptor to the OLD file in the tree.
        assertEquals(new File(app, OLD).getPath(), Files.readSymbolicLink(new File("/proc/self/fd/" + fd).toPath()).toString());
        assertTrue(old.exists());   // the descriptor stays open while its file is in use

        // Only the source name differs from the served info, so the rebuild has no source build to
        // read.
        runService(serviceIntent(new DeltaInfo(OLD.replace("0715", "0708"), info.inSize, info.inSha256, NEW, info.outSize,
                info.outSha256, DELTA, info.updateSize, info.updateSha256)));
        assertToast(R.string.errorApplyingDeltaFiles);                              // 7: no such source build in the tree
        runService(serviceIntent(info));                                            // 5
        assertEquals(targetMd5, md5(new File(app, NEW)));

        // A second serveDelta overwrites OLD with a brotli build and sets a new delta and
        // targetMd5; the file in temp and NEW are reset to match.
        serveDelta(210 * MB, 290 * MB, true);
        Files.write(deltaFile, delta);
        new File(app, NEW).delete();
        runService(serviceIntent(servedInfo()));                                    // 5, through the temp folder
        try (ZipFile zip = new ZipFile(new File(app, NEW));
             InputStream in = new BrotliInputStream(zip.getInputStream(zip.getEntry("system.new.dat.br")))) {
            assertArrayEquals(NEW_SYSTEM, in.readAllBytes());
        }
        // The rebuilt file is written into the tree, never into the internal app folder.
        assertFalse(new File(internal, NEW).exists());
        assertEquals(md5(new File(app, NEW)), new BuildDao(activity).findBuild(NEW, false).getChecksum());
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.flashConfirmMessage, NEW)));
    }

    /** Cancel from the page while DeltaService runs: the service is stopped and the job ends with code 4. */
    @Test
    public void cancelFromThePageStopsTheService() throws Exception {
        serveDelta(210 * MB, 290 * MB, false);
        Intent intent = downloadDelta();
        // the delta is read through a pipe the test fills after the cancel, so the cancel comes first
        File deltaFile = new File(app, "temp/" + DELTA);
        deltaFile.delete();
        // Opening a FIFO for reading blocks until a writer opens it, so the service stays stuck on
        // the delta.
        assertEquals(0, new ProcessBuilder("mkfifo", deltaFile.getPath()).start().waitFor());
        ServiceController<DeltaService> service = startService(intent);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, DeltaService.class);
        // Listing DeltaService as running makes the fab offer to stop it instead of starting a
        // check.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        activity.currentBuildFragment.fab.performClick();
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.reallyStopDownload)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle(100);
        assertEquals(DeltaService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();   // the host stops it

        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(deltaFile)) {
                out.write(delta);
            } catch (IOException ignored) {
            }
        });
        // Opening the FIFO for writing blocks until a reader appears; as a daemon thread, the
        // writer cannot hold the JVM open.
        writer.setDaemon(true);
        writer.start();
        awaitStop(service);
        assertToast(R.string.deltaDownloadInterrupted);
        // After the cancel, no rebuilt NEW may remain in the app folder.
        assertFalse(new File(app, NEW).exists());
    }
}
