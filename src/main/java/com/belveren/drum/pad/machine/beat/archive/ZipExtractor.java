/*
 * Unpacks a zip archive into the folder that holds it, writing each file entry to disk and
 * reporting a running count to the listener after each file. Entries whose canonical path falls
 * outside that folder are skipped, and directories are created as needed. cancel may be called
 * from another thread; it stops the entry loop and the copy loop at the next check. On every exit,
 * whether success, IOException or cancellation, the streams are closed and the archive file is
 * deleted.
 */
package com.belveren.drum.pad.machine.beat.archive;

import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.download.PresetDownloader.DownloadListener;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    private InputStream input;
    private ZipInputStream zipInput;
    private DownloadListener listener;
    /**
     * Written by cancel on another thread and read inside both loops, so it is volatile.
     */
    private volatile boolean cancelled;

    public ZipExtractor(DownloadListener listener) {
        this.listener = listener;
    }

    public boolean extract(String path, String name) {
        byte[] buffer = new byte[1024];

        FileOutputStream fout = null;
        try {
            input = new FileInputStream(path + name);
            zipInput = new ZipInputStream(new BufferedInputStream(input));
            // The trailing separator stops a sibling folder from matching the prefix: with root
            // "/a/p/", a canonical "/a/p2/x" is rejected.
            String rootPath = new File(path).getCanonicalPath() + File.separator;

            int i = 0;
            while (!cancelled) {
                ZipEntry entry = zipInput.getNextEntry();
                if (entry == null) {
                    // A null entry means the archive is exhausted, which is the normal success
                    // path.
                    return true;
                }
                String filePath = entry.getName();
                // skip entries that would land outside the target folder
                if (!new File(path + "/" + filePath).getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    new File(path + "/" + filePath).mkdirs();
                    continue;
                }
                // Parent folders are created here, since archives may omit directory entries.
                new File(path + "/" + filePath).getParentFile().mkdirs();
                fout = new FileOutputStream(path + "/" + filePath);
                while (!cancelled) {
                    int s = zipInput.read(buffer);
                    if (s == -1) {
                        break;
                    }
                    fout.write(buffer, 0, s);
                }
                // Receives a count of files, not a percent: 1 after the first file, 2 after the
                // second. Directory entries and skipped entries are not counted.
                listener.onExtracted(++i);
                fout.close();
                zipInput.closeEntry();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            return false;
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(zipInput);
            IOUtils.closeQuietly(fout);
            // Runs after the return value is chosen, so the archive is removed even when
            // extraction succeeded.
            deleteArchive(path, name);
        }
        // Reached only when cancel ended the loop, and that case also returns true.
        return true;
    }

    private void deleteArchive(String path, String name) {
        File archive = new File(path + name);
        if (archive.exists()) {
            archive.delete();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
