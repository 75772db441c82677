/*
 * Turns the installed build zip into the next build by applying a downloaded delta on a background
 * thread. Checks run in order: a source exists, the installed zip is large enough, the deltas are
 * smaller than a full zip, there is free space, the delta's SHA-256 matches and the source's MD5
 * matches; failures end through DeltaService.finishService with a code. Native.zipcleaner then
 * copies the source to tempfile1.zip, and a zip holding a Brotli system image is repacked with a
 * raw system.new.dat. Native.deltaprocess2 builds the new zip, its image is re-packed, its MD5 is
 * stored and result 5 is posted. All shared state lives on the DeltaService and is read and set
 * through its static accessors.
 */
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

public class DeltaUpdateRunnable implements Runnable {
    public final DeltaService service;

    /**
     * Ordered delta list. Only the first entry is applied in this run, the last gives the full
     * build size, and the whole list goes to getTotalDeltaSize.
     */
    public final ArrayList deltaInfos;

    /**
     * Build records: read to check the source's MD5, then updated with the patched build's MD5.
     */
    public final BuildDao updateInfoStore;

    public DeltaUpdateRunnable(DeltaService service, ArrayList deltaInfos, BuildDao updateInfoStore) {
        this.service = service;
        this.deltaInfos = deltaInfos;
        this.updateInfoStore = updateInfoStore;
    }

    @Override
    public void run() {
        // Read once. It picks plain files or document storage for most of the UnifiedFile objects
        // below.
        boolean isInternalStorageFilesDir = LineageUpdateHelper.isInternalStorage(DeltaService.getPreferences(service));
        // Background priority lets the long hashing and patching work yield CPU to foreground
        // threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        String installedZipName = LineageUpdateHelper.getZipName().toLowerCase();
        UnifiedFile installedBuildFile = new UnifiedFile(DeltaService.getContext(service), LineageUpdateHelper.appFolderName, installedZipName, isInternalStorageFilesDir);

        // Stores the temp directory path on the service; the unzip, Brotli and zip steps build
        // their paths from it through getDirectoryPath.
        DeltaService.setDirectoryPath(service, CommentApi.getStoragePath(0) + LineageUpdateHelper.downloadFolder + "temp");
        File dirFile = new File(DeltaService.getDirectoryPath(service));

        // With no source name already set and no installed zip there is nothing to patch, so the
        // run ends with code 0.
        if (DeltaService.getSourceFile(service) == null && !installedBuildFile.exists()) {
            DeltaService.finishService(service, 0);
            return;
        }

        try {
            // An installed zip with a "system.new.dat.br" entry is unpacked in the temp folder.
            DeltaService.setTempFolderUsed(service, LineageUpdateHelper.zipContainsEntry(installedBuildFile.openInputStream(), "system.new.dat.br"));

            // The temp folder is only created when the zip needs unpacking and the build is on
            // document storage. A failed mkdirs is only logged and the run goes on.
            if (DeltaService.isTempFolderUsed(service) && !isInternalStorageFilesDir) {
                if (!dirFile.exists() && !dirFile.mkdirs()) {
                    LineageUpdateHelper.writeLog("Can't create temp folder on internal storage");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            DeltaService.finishService(service, 7);
            return;
        }

        // An installed zip under 200 MB ends with code 9 before any size comparison.
        if (installedBuildFile.length() < LineageUpdateHelper.mbToBytes(200)) {
            DeltaService.finishService(service, 9);
            return;
        }

        long deltaSize = LineageUpdateHelper.getTotalDeltaSize(deltaInfos);
        // The last delta's output size stands for the size of a complete zip.
        long completeZipSize = ((DeltaInfo) deltaInfos.get(deltaInfos.size() - 1)).getOutSize();

        // Ends with code 1 when the deltas total at least the full zip's size. For example, 900 MB
        // of deltas against an 850 MB zip.
        if (deltaSize >= completeZipSize) {
            DeltaService.finishService(service, 1);
            return;
        }

        long installedBuildSize = installedBuildFile.length();
        // Room for the copies of the build, the delta files and a fixed margin
        long totalSizeRequired =
                deltaSize + (DeltaService.isTempFolderUsed(service) ? (installedBuildSize * 3) * 2 : installedBuildSize * 2) + LineageUpdateHelper.mbToBytes(300);

        // Free space must be strictly greater than the total. For a 1,000 MB build with 100 MB of
        // deltas, that is 100 + 2,000 + 300 = 2,400 MB without the temp folder, or 100 + 6,000 +
        // 300 = 6,400 MB with it. Too little space ends with code 2.
        if (LineageUpdateHelper.getAvailableSpace(LineageUpdateHelper.getSdCardPath(DeltaService.getContext(service), DeltaService.getPreferences(service))) > totalSizeRequired) {
            if (!DeltaService.getTempStorage(service).exists()) {
                DeltaService.getTempStorage(service).makeDirectory();
            }

            // Only the first delta is used here. Its name and SHA-256 identify the downloaded file
            // in the temp folder.
            DeltaInfo fileDeltaInfo = (DeltaInfo) deltaInfos.get(0);
            String deltaName = fileDeltaInfo.getUpdateName();
            String deltaChecksum = fileDeltaInfo.getUpdateSha256();
            UnifiedFile newDeltaFile = new UnifiedFile(DeltaService.getContext(service), LineageUpdateHelper.downloadFolder + "temp", deltaName, isInternalStorageFilesDir);

            try {
                // A hash mismatch deletes the delta, sets md5ErrorsDeltaDownload, purges the
                // server cache, ends with code 6 and logs hash_check_failed. A match clears the
                // flag.
                if (!deltaChecksum.equalsIgnoreCase(CommentApi.computeSha256(newDeltaFile.openInputStream()))) {
                    newDeltaFile.delete();
                    DeltaService.getPreferences(service).edit().putBoolean("md5ErrorsDeltaDownload", true).apply();
                    LineageUpdateHelper.purgeServerCache();
                    DeltaService.finishService(service, 6);
                    CommentApi.logDeltaError(DeltaService.getContext(service), "Delta_Error", "hash_check_failed", deltaName);
                    return;
                }
                DeltaService.getPreferences(service).edit().putBoolean("md5ErrorsDeltaDownload", false).apply();
            } catch (Exception e) {
                LineageUpdateHelper.writeLog("Error: " + e.getMessage());
                e.printStackTrace();
                DeltaService.finishService(service, 7);
                return;
            }

            DeltaService.updateProgress(service, service.getString(R.string.applyingDeltaFiles), 0, 100, true);
            LineageUpdateHelper.writeLog("Applico delta");

            DeltaService.removeTempFiles(service);

            // When no source name was set earlier, the first delta's input name is the build to
            // patch.
            if (DeltaService.getSourceFile(service) == null) {
                DeltaService.setSourceFile(service, ((DeltaInfo) deltaInfos.get(0)).getInName());
            }

            Context context = DeltaService.getContext(service);
            String appFolderName = LineageUpdateHelper.appFolderName;
            String sourceBuildName = DeltaService.getSourceFile(service);

            FileInputStream iStream = null;
            File oldFileBuild = null;
            DocumentFileHolder documentFileBuild = null;

            // Strips the external storage root from the app folder path so the plain-file path can
            // be rebuilt from that root.
            String appFolderDir = appFolderName.replace(Environment.getExternalStorageDirectory().getPath(), "");

            if (isInternalStorageFilesDir) {
                oldFileBuild = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + appFolderDir + File.separator + sourceBuildName);
            } else {
                documentFileBuild = new DocumentFileHolder(context, appFolderName, sourceBuildName, null);
            }

            // Without a stored record for the source the MD5 check is skipped and patching still
            // goes on.
            UpdateInfo sourceBuildInfo = updateInfoStore.findBuild(DeltaService.getSourceFile(service), false);
            String md5Source = "";

            try {
                if (sourceBuildInfo != null) {
                    if (isInternalStorageFilesDir) {
                        iStream = new FileInputStream(oldFileBuild);
                    } else {
                        if (documentFileBuild != null) {
                            // The cast expects the document stream to be a FileInputStream; any
                            // other type throws ClassCastException, which is caught below as code
                            // 7.
                            iStream = (FileInputStream) documentFileBuild.openInputStream();
                        }
                    }
                    md5Source = CommentApi.computeMd5(iStream);

                    // A stored checksum that differs from the file's MD5 marks the source altered,
                    // ends with code 10 and logs source_file_altered.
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

            // The working copy is a plain file when the temp folder is used, as the unzip and zip
            // steps below need its path; otherwise it is made on the storage the user picked.
            UnifiedFile workingCopy =
                    new UnifiedFile(DeltaService.getContext(service), LineageUpdateHelper.downloadFolder + "temp", "tempfile1.zip", DeltaService.isTempFolderUsed(service) || isInternalStorageFilesDir);

            try {
                // Any earlier tempfile1.zip is deleted so create starts from a fresh file. An
                // IOException here ends with code 7.
                if (workingCopy.exists()) {
                    workingCopy.delete();
                }
                workingCopy.create();
            } catch (IOException e) {
                e.printStackTrace();
                DeltaService.finishService(service, 7);
                return;
            }

            int sourceFd = -1;
            ParcelFileDescriptor fileDescriptor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                Uri sourceBuild = null;
                if (isInternalStorageFilesDir) {
                    sourceBuild = Uri.parse(oldFileBuild.toURI().toString());
                } else {
                    if (documentFileBuild != null) {
                        if (documentFileBuild.targetFile != null) {
                            sourceBuild = documentFileBuild.targetFile.getUri();
                        }
                    }
                }
                // A missing document or a FileNotFoundException leaves sourceFd at -1 for the
                // native call, whose result is then the only check.
                if (sourceBuild != null) {
                    // Opened read-write only for the native call and closed right after it.
                    fileDescriptor = contentResolver.openFileDescriptor(sourceBuild, "rw");
                    sourceFd = fileDescriptor.getFd();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Native.zipcleaner reads the source descriptor and writes the working copy. Only a
            // result of 1 counts as success; anything else ends with code 7.
            int res = Native.zipcleaner(sourceFd, workingCopy.getFileDescriptor(), 1);
            LineageUpdateHelper.printLog("cle result: " + res);
            try {
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            LineageUpdateHelper.writeLog("Result unzip: " + res);

            if (res != 1) {
                DeltaService.finishService(service, 7);
                return;
            }

            // Keeps the Brotli entry's modification time so the unpacked and re-packed images
            // carry the same timestamp. It stays 0 when the temp folder is not used.
            long brTime = 0L;
            if (DeltaService.isTempFolderUsed(service)) {
                LineageUpdateHelper.printLog("extracting file");

                try {
                    File sourceBr = new File(DeltaService.getDirectoryPath(service) + "/system.new.dat.br");

                    // A zip without the entry yields a null brEntry, and the NullPointerException
                    // is caught below as code 7.
                    ZipFile tempZipF = new ZipFile(DeltaService.getDirectoryPath(service) + "/" + workingCopy.getName());
                    ZipEntry brEntry = tempZipF.getEntry("system.new.dat.br");
                    brTime = brEntry.getTime();
                    tempZipF.close();

                    // Runtime.exec splits the command on whitespace, so these paths must contain
                    // no spaces. Every nonzero exit from unzip or zip ends with code 7.
                    Process p = Runtime.getRuntime().exec("unzip " + DeltaService.getDirectoryPath(service) + "/" + workingCopy.getName() + " " +
                            "system.new.dat.br" + " -d " + DeltaService.getDirectoryPath(service));
                    p.waitFor();
                    if(p.exitValue() != 0) {
                        DeltaService.finishService(service, 7);
                        return;
                    }

                    LineageUpdateHelper.printLog("decompressing file");
                    Brotli.decompressFile(DeltaService.getDirectoryPath(service) + "/system.new.dat.br",
                            DeltaService.getDirectoryPath(service) + "/system.new.dat");

                    File outBr = new File(DeltaService.getDirectoryPath(service) + "/system.new.dat");
                    outBr.setLastModified(brTime);

                    sourceBr.delete();

                    LineageUpdateHelper.printLog("deleting file");
                    p = Runtime.getRuntime().exec("zip -d " + DeltaService.getDirectoryPath(service) + "/" +
                            workingCopy.getName() + " system.new.dat.br");
                    p.waitFor();
                    if(p.exitValue() != 0) {
                        DeltaService.finishService(service, 7);
                        return;
                    }

                    LineageUpdateHelper.printLog("re-adding file");
                    // zip -jXm0 stores the file uncompressed, without its directory path or extra
                    // attributes, and deletes the local file once added.
                    p = Runtime.getRuntime().exec("zip -jXm0 " + DeltaService.getDirectoryPath(service) + "/" +
                            workingCopy.getName() + " " + DeltaService.getDirectoryPath(service) + "/system.new.dat");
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


            DeltaInfo firstDelta = (DeltaInfo) deltaInfos.get(0);
            String patchedFile = firstDelta.getOutName();

            // From here the source is the working copy, so sourceFile below resolves to
            // tempfile1.zip in the temp folder.
            DeltaService.setSourceFile(service, "tempfile1.zip");

            UnifiedFile sdPatchedFile;
            // With the temp folder the output is a plain file, so the unzip and zip steps can
            // reach it by path. It is copied to document storage further down.
            if (DeltaService.isTempFolderUsed(service)) {
                sdPatchedFile = new UnifiedFile(DeltaService.getContext(service), LineageUpdateHelper.appFolderName, patchedFile, true);
            } else {
                sdPatchedFile = new UnifiedFile(DeltaService.getContext(service), LineageUpdateHelper.appFolderName, patchedFile, isInternalStorageFilesDir);
            }

            // If the service is no longer running, the run ends with code 4 and temp files are
            // removed instead of patching.
            if (DeltaService.isRunning(service)) {
                try {
                    // A failed delete is tried once more, and create runs whatever that second try
                    // returns.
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

                LineageUpdateHelper.printLog("Inizio reconstruction delta");

                UnifiedFile sourceFile;
                if (DeltaService.isTempFolderUsed(service)) {
                    sourceFile = new UnifiedFile(DeltaService.getContext(service), LineageUpdateHelper.downloadFolder + "temp", DeltaService.getSourceFile(service), true);
                } else {
                    sourceFile =
                            new UnifiedFile(DeltaService.getContext(service), LineageUpdateHelper.downloadFolder + "temp", DeltaService.getSourceFile(service), isInternalStorageFilesDir);
                }

                // Native.deltaprocess2 takes the working copy, the delta and the output
                // descriptors. Any result but 1 cleans up, deletes the partial output, ends with
                // code 7 and logs delta_reconstruction_error.
                res = Native.deltaprocess2(sourceFile.getFileDescriptor(), newDeltaFile.getFileDescriptor(), sdPatchedFile.getFileDescriptor());

                LineageUpdateHelper.writeLog("Result dedelta: " + res);
                if (res != 1) {
                    DeltaService.cleanUp(service, service.sourceFileAltered);
                    sdPatchedFile.delete();
                    DeltaService.finishService(service, 7);
                    CommentApi.logDeltaError(DeltaService.getContext(service), "Delta_Error", "delta_reconstruction_error", deltaName);
                    return;
                }

                // Reverses the earlier unpacking on the patched zip: extract system.new.dat,
                // Brotli-compress it, restore the entry time, then swap the raw entry for the
                // compressed one.
                if (DeltaService.isTempFolderUsed(service)) {
                    DeltaService.removeTempFiles(service);
                    try {
                        LineageUpdateHelper.printLog("unzip file");
                        Process p = Runtime.getRuntime().exec("unzip " + sdPatchedFile.file.getParent() + File.separator +
                                        sdPatchedFile.getName() + " system.new.dat" + " -d " + DeltaService.getDirectoryPath(service));
                        p.waitFor();
                        if(p.exitValue() != 0) {
                            DeltaService.finishService(service, 7);
                            return;
                        }

                        // Brotli level 0 by default, or 5 when recompressZipAfterDelta is set.
                        int lvl = 0;
                        if(DeltaService.getPreferences(service).getBoolean("recompressZipAfterDelta", false)) {
                            lvl = 5;
                        }

                        LineageUpdateHelper.printLog("compressing file");
                        Brotli.compressFile(DeltaService.getDirectoryPath(service) + "/system.new.dat",
                                DeltaService.getDirectoryPath(service) + "/system.new.dat.br", lvl);

                        File outBr = new File(DeltaService.getDirectoryPath(service) + "/system.new.dat.br");
                        // brTime was read in the earlier branch, which always ran whenever this
                        // one runs, since both test the same temp folder flag.
                        outBr.setLastModified(brTime);

                        File datFile = new File(DeltaService.getDirectoryPath(service) + "/system.new.dat");
                        datFile.delete();

                        LineageUpdateHelper.printLog("deleting file");
                        p = Runtime.getRuntime().exec("zip -d " + sdPatchedFile.file.getParent() + File.separator +
                                sdPatchedFile.getName() + " system.new.dat");
                        p.waitFor();
                        if(p.exitValue() != 0) {
                            DeltaService.finishService(service, 7);
                            return;
                        }

                        LineageUpdateHelper.printLog("re-adding file");
                        p = Runtime.getRuntime().exec("zip -jXm0 " + sdPatchedFile.file.getParent() + File.separator +
                                sdPatchedFile.getName() + " " + DeltaService.getDirectoryPath(service) + "/system.new.dat.br");
                        p.waitFor();
                        if(p.exitValue() != 0) {
                            DeltaService.finishService(service, 7);
                            return;
                        }

                        // The patched build was made as a plain file, so for document storage it
                        // is copied to the user's folder, the local copy is deleted and the checks
                        // below read the copy.
                        if (!isInternalStorageFilesDir) {
                            LineageUpdateHelper.writeLog("Copying file on external storage");
                            UnifiedFile externalPatchedFile = new UnifiedFile(DeltaService.getContext(service), LineageUpdateHelper.appFolderName, patchedFile, false);
                            CommentApi.copyFile(sdPatchedFile, externalPatchedFile);
                            sdPatchedFile.delete();
                            sdPatchedFile = externalPatchedFile;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DeltaService.finishService(service, 7);
                        return;
                    }
                }

                // This compares the output length with DeltaService.getMinBuildSizeBytes(); a smaller
                // value ends with code 7.
                if (sdPatchedFile.length() < DeltaService.getMinBuildSizeBytes()) {
                    DeltaService.finishService(service, 7);
                    return;
                }

                DeltaService.cleanUp(service, service.sourceFileAltered);

                try {
                    // The record for the new build must already exist. A null record throws inside
                    // the try and ends with code 7, logged as update_info_null_error.
                    UpdateInfo patchedBuildInfo = updateInfoStore.findBuild(firstDelta.getOutName(), false);
                    patchedBuildInfo.setChecksum(CommentApi.computeMd5(sdPatchedFile.openInputStream()));

                    // A save returning -1 is retried once, and the second result is not checked.
                    if (updateInfoStore.save(patchedBuildInfo) == -1) {
                        updateInfoStore.save(patchedBuildInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DeltaService.finishService(service, 7);
                    CommentApi.logDeltaError(DeltaService.getContext(service), "Delta_Error", "update_info_null_error", firstDelta.getOutName());
                    return;
                }

                // The reported build name is the one just made from the first delta, under which
                // the checksum above was stored.

                DeltaService.postResult(service, 5, patchedFile);

                // Old-build cleanup is started with the new build's name.
                LineageUpdateHelper.startOldBuildsCleanup(DeltaService.getContext(service), DeltaService.getPreferences(service), patchedFile);

                // The download retry counter is reset to 0 after a successful patch.
                DeltaService.getPreferences(service).edit().putInt("numberRetryDownloadLabel", 0).apply();

                // On success the service stops itself directly instead of going through
                // finishService.
                service.stopSelf();
            } else {
                DeltaService.finishService(service, 4);
                DeltaService.removeTempFiles(service);
            }
        } else {
            DeltaService.finishService(service, 2);
        }
    }
}
