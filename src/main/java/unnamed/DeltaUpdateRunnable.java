package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.netease.hearttouch.brotlij.Brotli;
import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.delta.Native;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.services.DeltaService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Background job that rebuilds a newer build from the current one plus a delta file, ending
 * through DeltaService.finishService with a status code on every failure path.
 */
public class DeltaUpdateRunnable implements Runnable {
    public final DeltaService service;

    public final ArrayList deltaInfos;

    public final BuildDao updateInfoStore;

    public DeltaUpdateRunnable(DeltaService service, ArrayList deltaInfos, BuildDao updateInfoStore) {
        this.service = service;
        this.deltaInfos = deltaInfos;
        this.updateInfoStore = updateInfoStore;
    }

    @Override
    public void run() {
        // Read before anything else because every UnifiedFile below is opened either as a plain
        // file or through the document-based path depending on this flag.
        boolean isInternalStorageFilesDir = AppUtils.isInternalStorage(DeltaService.getPreferences(service));
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        String metaBuild = AppUtils.getZipName().toLowerCase();
        UnifiedFile metaBuildFile = new UnifiedFile(DeltaService.getContext(service), AppUtils.appFolderName, metaBuild, isInternalStorageFilesDir);

        DeltaService.setDirectoryPath(service, CommentApi.getStoragePath(0) + AppUtils.downloadFolder + "temp");
        File dirFile = new File(DeltaService.getDirectoryPath(service));

        // With no source name set and no installed build zip on disk there is nothing to patch, so
        // the job ends with code 0.
        if (DeltaService.getSourceFile(service) == null && !metaBuildFile.exists()) {
            DeltaService.finishService(service, 0);
            return;
        }

        try {
            // The source name is replaced by whatever the installed zip reports for the
            // "system.new.dat.br" entry check.
            DeltaService.setSourceFile(service, AppUtils.zipContainsEntry(metaBuildFile.openInputStream(), "system.new.dat.br"));

            if (DeltaService.isTempFolderUsed(service) && !isInternalStorageFilesDir) {
                if (!dirFile.exists() && !dirFile.mkdirs()) {
                    AppUtils.writeLog("Can't create temp folder on internal storage");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            DeltaService.finishService(service, 7);
            return;
        }

        // An installed build under 200 MB is rejected with code 9 before any space or checksum
        // work.
        if (metaBuildFile.length() < AppUtils.mbToBytes(200)) {
            DeltaService.finishService(service, 9);
            return;
        }

        long deltaSize = AppUtils.getTotalDeltaSize(deltaInfos);
        // The last entry's size stands for the full download; if the deltas add up to at least
        // that much, patching is pointless and the job ends with code 1.
        long completeZipSize = ((DeltaInfo) deltaInfos.get(deltaInfos.size() - 1)).getSize();

        if (deltaSize >= completeZipSize) {
            DeltaService.finishService(service, 1);
            return;
        }

        long metaBuildSize = metaBuildFile.length();
        // Room for the copies of the build, the delta files and a fixed margin
        long totalSizeRequired =
                deltaSize + (DeltaService.isTempFolderUsed(service) ? (metaBuildSize * 3) * 2 : metaBuildSize * 2) + AppUtils.mbToBytes(300);

        // Not enough free space ends the job with code 2 in the final else branch.
        if (AppUtils.getAvailableSpace(AppUtils.getSdCardPath(DeltaService.getContext(service), DeltaService.getPreferences(service))) > totalSizeRequired) {
            if (!DeltaService.getTempStorage(service).exists()) {
                DeltaService.getTempStorage(service).makeDirectory();
            }

            // Only the first delta in the list is verified and applied here.
            DeltaInfo fileDeltaInfo = (DeltaInfo) deltaInfos.get(0);
            String deltaName = fileDeltaInfo.getDeltaFileName();
            String deltaChecksum = fileDeltaInfo.getMd5();
            UnifiedFile newDeltaFile = new UnifiedFile(DeltaService.getContext(service), AppUtils.downloadFolder + "temp", deltaName, isInternalStorageFilesDir);

            try {
                // A checksum mismatch deletes the delta, sets the error flag and ends with code 6;
                // a match clears the flag so a later run does not see a stale error.
                if (!deltaChecksum.equals(CommentApi.computeMd5(newDeltaFile.openInputStream()))) {
                    newDeltaFile.delete();
                    DeltaService.getPreferences(service).edit().putBoolean("md5ErrorsDeltaDownload", true).apply();
                    AppUtils.purgeServerCache();
                    DeltaService.finishService(service, 6);
                    CommentApi.logDeltaError(DeltaService.getContext(service), "Delta_Error", "hash_check_failed", deltaName);
                    return;
                }
                DeltaService.getPreferences(service).edit().putBoolean("md5ErrorsDeltaDownload", false).apply();
            } catch (Exception e) {
                AppUtils.writeLog("Error: " + e.getMessage());
                e.printStackTrace();
                DeltaService.finishService(service, 7);
                return;
            }

            DeltaService.updateProgress(service, service.getString(R.string.applyingDeltaFiles), 0, 100, true);
            AppUtils.writeLog("Applico delta");

            DeltaService.runDeleteTempFiles(service);

            if (DeltaService.getSourceFile(service) == null) {
                DeltaService.setSourceFile(service, ((DeltaInfo) deltaInfos.get(0)).getSourceFile());
            }

            Context context = DeltaService.getContext(service);
            String appFolderName = AppUtils.appFolderName;
            String sourceBuildName = DeltaService.getSourceFile(service);

            FileInputStream iStream = null;
            File oldFileBuild = null;
            DocumentFileHolder documentFileBuild = null;

            String appFolderDir = appFolderName.replace(Environment.getExternalStorageDirectory().getPath(), "");

            if (isInternalStorageFilesDir) {
                oldFileBuild = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + appFolderDir + File.separator + sourceBuildName);
            } else {
                documentFileBuild = new DocumentFileHolder(context, appFolderName, sourceBuildName, null);
            }

            // The source build is only checksummed when the store knows it; an unknown build skips
            // this check and is patched as is.
            UpdateInfo sourceBuildInfo = updateInfoStore.findBuild(DeltaService.getSourceFile(service), false);
            String md5Source = "";

            try {
                if (sourceBuildInfo != null) {
                    if (isInternalStorageFilesDir) {
                        iStream = new FileInputStream(oldFileBuild);
                    } else {
                        if (documentFileBuild != null) {
                            iStream = (FileInputStream) documentFileBuild.openInputStream();
                        }
                    }
                    md5Source = CommentApi.computeMd5(iStream);

                    // A changed source build is flagged as altered and ends with code 10 so it is
                    // not used as a patch base.
                    if (!sourceBuildInfo.getChecksum().equals(md5Source)) {
                        DeltaService.setSourceFileAltered(service, true);
                        DeltaService.finishService(service, 10);
                        CommentApi.logDeltaError(DeltaService.getContext(service), "Delta_Error", "source_file_altered", DeltaService.getSourceFile(service));
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                DeltaService.finishService(service, 7);
                return;
            }

            // The working copy is always opened with the plain-file flag set to true, whatever
            // storage the user picked.
            UnifiedFile fileRemovedCheck =
                    new UnifiedFile(DeltaService.getContext(service), AppUtils.downloadFolder + "temp", "tempfile1.zip", true);

            try {
                if (fileRemovedCheck.exists()) {
                    fileRemovedCheck.delete();
                }
                fileRemovedCheck.create();
            } catch (IOException e) {
                e.printStackTrace();
                DeltaService.finishService(service, 7);
                return;
            }

            int sourceFd = -1;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                Uri sourceBuild = null;
                if (isInternalStorageFilesDir) {
                    sourceBuild = Uri.parse(oldFileBuild.toURI().toString());
                } else {
                    if (documentFileBuild != null) {
                        if (documentFileBuild.documentFile != null) {
                            sourceBuild = documentFileBuild.documentFile.getUri();
                        }
                    }
                }
                // A FileNotFoundException is only logged, leaving sourceFd at -1 for the native
                // call, whose result is then the only check.
                ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(sourceBuild, "rw");
                sourceFd = fileDescriptor.getFd();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The native step writes into tempfile1.zip and must return 1, otherwise the job ends
            // with code 7.
            int res = Native.zipcleaner(sourceFd, fileRemovedCheck.getFileDescriptor(), 1);
            AppUtils.printLog("cle result: " + res);

            AppUtils.writeLog("Result unzip: " + res);

            if (res != 1) {
                DeltaService.finishService(service, 7);
                return;
            }

            long brTime = 0L;
            // With the temp folder, the brotli entry is unpacked, stored uncompressed and put back
            // in the working zip before patching; after patching the reverse is done.
            if (DeltaService.isTempFolderUsed(service)) {
                AppUtils.printLog("extracting file");

                try {
                    File sourceBr = new File(DeltaService.getDirectoryPath(service) + "/system.new.dat.br");

                    ZipFile tempZipF = new ZipFile(DeltaService.getDirectoryPath(service) + "/" + fileRemovedCheck.getName2());
                    ZipEntry brEntry = tempZipF.getEntry("system.new.dat.br");
                    // The entry's original timestamp is kept so both the decompressed file and the
                    // later recompressed one can be given the same time.
                    brTime = brEntry.getTime();

                    Process p = Runtime.getRuntime().exec("unzip " + DeltaService.getDirectoryPath(service) + "/" + fileRemovedCheck.getName2() + " " +
                            "system.new.dat.br" + " -d " + DeltaService.getDirectoryPath(service));
                    p.waitFor();
                    if(p.exitValue() != 0) {
                        DeltaService.finishService(service, 7);
                        return;
                    }

                    AppUtils.printLog("decompressing file");
                    Brotli.decompressFile(DeltaService.getDirectoryPath(service) + "/system.new.dat.br",
                            DeltaService.getDirectoryPath(service) + "/system.new.dat");

                    File outBr = new File(DeltaService.getDirectoryPath(service) + "/system.new.dat");
                    outBr.setLastModified(brTime);

                    sourceBr.delete();

                    AppUtils.printLog("deleting file");
                    p = Runtime.getRuntime().exec("zip -d " + DeltaService.getDirectoryPath(service) + "/" +
                            fileRemovedCheck.getName2() + " system.new.dat.br");
                    p.waitFor();
                    if(p.exitValue() != 0) {
                        DeltaService.finishService(service, 7);
                        return;
                    }

                    AppUtils.printLog("re-adding file");
                    // -m moves the file into the zip, -j drops its directory path, -X leaves out
                    // extra attributes and -0 stores it with no compression.
                    p = Runtime.getRuntime().exec("zip -jXm0 " + DeltaService.getDirectoryPath(service) + "/" +
                            fileRemovedCheck.getName2() + " " + DeltaService.getDirectoryPath(service) + "/system.new.dat");
                    p.waitFor();
                    if(p.exitValue() != 0) {
                        DeltaService.finishService(service, 7);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DeltaService.finishService(service, 7);
                    return;
                }
            }


            DeltaInfo lastDelta = (DeltaInfo) deltaInfos.get(0);
            String patchedFile = lastDelta.getBuildName();

            // From here on the source name points at the working copy, not the installed build.
            DeltaService.setSourceFile(service, "tempfile1.zip");

            UnifiedFile sdPatchedFile;
            if (DeltaService.isTempFolderUsed(service)) {
                sdPatchedFile = new UnifiedFile(DeltaService.getContext(service), AppUtils.appFolderName, patchedFile, true);
            } else {
                sdPatchedFile = new UnifiedFile(DeltaService.getContext(service), AppUtils.appFolderName, patchedFile, isInternalStorageFilesDir);
            }

            // If the service was stopped meanwhile, the job ends with code 4 and the temp files
            // are deleted.
            if (DeltaService.isRunning(service)) {
                try {
                    if (sdPatchedFile.exists()) {
                        if (!sdPatchedFile.delete()) {
                            sdPatchedFile.delete();
                        }
                    }
                    sdPatchedFile.create();
                } catch (IOException e) {
                    e.printStackTrace();
                    sdPatchedFile.delete();
                    DeltaService.finishService(service, 7);
                    return;
                }

                AppUtils.printLog("Inizio reconstruction delta");

                UnifiedFile sourceFile;
                if (DeltaService.isTempFolderUsed(service)) {
                    sourceFile = new UnifiedFile(DeltaService.getContext(service), AppUtils.downloadFolder + "temp", DeltaService.getSourceFile(service), true);
                } else {
                    sourceFile =
                            new UnifiedFile(DeltaService.getContext(service), AppUtils.downloadFolder + "temp", DeltaService.getSourceFile(service), isInternalStorageFilesDir);
                }

                // The native patch writes the new build into sdPatchedFile and must return 1; on
                // failure the partial output is deleted.
                res = Native.deltaprocess2(sourceFile.getFileDescriptor(), newDeltaFile.getFileDescriptor(), sdPatchedFile.getFileDescriptor());

                AppUtils.writeLog("Result dedelta: " + res);
                if (res != 1) {
                    DeltaService.cleanUp(service, isInternalStorageFilesDir);
                    sdPatchedFile.delete();
                    DeltaService.finishService(service, 7);
                    CommentApi.logDeltaError(DeltaService.getContext(service), "Delta_Error", "delta_reconstruction_error", deltaName);
                    return;
                }

                if (DeltaService.isTempFolderUsed(service)) {
                    DeltaService.runDeleteTempFiles(service);
                    try {
                        AppUtils.printLog("unzip file");
                        Process p = Runtime.getRuntime().exec("unzip " + AppUtils.pendingVersion +
                                        sdPatchedFile.getName2() + " system.new.dat" + " -d " + DeltaService.getDirectoryPath(service));
                        p.waitFor();
                        if(p.exitValue() != 0) {
                            DeltaService.finishService(service, 7);
                            return;
                        }

                        int lvl = 0;
                        // Level 0 unless the user asked for recompression, in which case level 5
                        // is used.
                        if(DeltaService.getPreferences(service).getBoolean("recompressZipAfterDelta", false)) {
                            lvl = 5;
                        }

                        AppUtils.printLog("compressing file");
                        Brotli.compressFile(DeltaService.getDirectoryPath(service) + "/system.new.dat",
                                DeltaService.getDirectoryPath(service) + "/system.new.dat.br", lvl);

                        File outBr = new File(DeltaService.getDirectoryPath(service) + "/system.new.dat.br");
                        // Reuses brTime, which is still 0 when the earlier extract step did not
                        // run.
                        outBr.setLastModified(brTime);

                        File datFile = new File(DeltaService.getDirectoryPath(service) + "/system.new.dat");
                        datFile.delete();

                        AppUtils.printLog("deleting file");
                        p = Runtime.getRuntime().exec("zip -d " + AppUtils.pendingVersion +
                                sdPatchedFile.getName2() + " system.new.dat");
                        p.waitFor();
                        if(p.exitValue() != 0) {
                            DeltaService.finishService(service, 7);
                            return;
                        }

                        AppUtils.printLog("re-adding file");
                        p = Runtime.getRuntime().exec("zip -jXm0 " + AppUtils.pendingVersion +
                                sdPatchedFile.getName2() + " " + DeltaService.getDirectoryPath(service) + "/system.new.dat.br");
                        p.waitFor();
                        if(p.exitValue() != 0) {
                            DeltaService.finishService(service, 7);
                            return;
                        }

                        // The patched build was made as a plain file, so for document storage it
                        // is copied to the user's folder and the local copy is deleted.
                        if (!isInternalStorageFilesDir) {
                            AppUtils.writeLog("Copying file on external storage");
                            UnifiedFile sourcePatchedFile = new UnifiedFile(DeltaService.getContext(service), AppUtils.appFolderName, patchedFile, false);
                            CommentApi.copyFile(sdPatchedFile, sourcePatchedFile);
                            sdPatchedFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DeltaService.finishService(service, 7);
                        return;
                    }
                }

                // This compares the output length with DeltaService.getTimeoutMillis(); a smaller
                // value ends with code 7.
                if (sdPatchedFile.length() < DeltaService.getTimeoutMillis()) {
                    DeltaService.finishService(service, 7);
                    return;
                }

                DeltaService.cleanUp(service, isInternalStorageFilesDir);

                try {
                    UpdateInfo patchedBuildInfo = updateInfoStore.findBuild(lastDelta.getBuildName(), false);
                    patchedBuildInfo.setChecksum(CommentApi.computeMd5(sdPatchedFile.openInputStream()));

                    // A save that returns -1 is tried once more and the second result is not
                    // checked.
                    long res2 = updateInfoStore.save(patchedBuildInfo);
                    if (res2 == -1) {
                        updateInfoStore.save(patchedBuildInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DeltaService.finishService(service, 7);
                    CommentApi.logDeltaError(DeltaService.getContext(service), "Delta_Error", "update_info_null_error", lastDelta.getBuildName());
                    return;
                }

                // The reported build name comes from the last list entry, while the checksum above
                // was stored under the first entry's name.
                patchedFile = ((DeltaInfo) deltaInfos.get(deltaInfos.size() - 1)).getBuildName();

                DeltaService.postResult(service, 5, patchedFile);

                AppUtils.startOldBuildsCleanup(DeltaService.getContext(service), DeltaService.getPreferences(service), patchedFile);

                // Success resets the download retry counter.
                DeltaService.getPreferences(service).edit().putInt("numberRetryDownloadLabel", 0).apply();

                service.stopSelf();
            } else {
                DeltaService.finishService(service, 4);
                DeltaService.runDeleteTempFiles(service);
            }
        } else {
            DeltaService.finishService(service, 2);
        }
    }
}
