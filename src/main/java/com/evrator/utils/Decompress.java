/*
 * Extracts a zip archive into the directory that holds it. The async entry point runs the
 * extraction on AsyncTask's thread pool and reports the result as a local broadcast, with the
 * download id under "id_download". Paths are built by joining location and names as plain strings,
 * so location must end with a path separator.
 */
package com.evrator.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {

    private String _zipFile;
    private String _location;
    private String _resultFile;

    /**
     * The success or fail broadcast is sent from the background thread to receivers registered
     * with LocalBroadcastManager for those actions.
     */
    public static void asynkDecompress(final String zipFile, String resultFile, final String location, final String downloadId, final Context context) {
        final Decompress decompressor = new Decompress(zipFile, resultFile, location);
        AsyncTask<String, String, String> decompressTask = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                if (decompressor.unzip()) {
                    Intent mIntent = new Intent("br.com.med.unzip.success");
                    mIntent.putExtra("id_download", downloadId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                } else {
                    Intent mIntent = new Intent("br.com.med.unzip.fail");
                    mIntent.putExtra("id_download", downloadId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                }
                return null;
            }
        };
        decompressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Creates the location directory right away, so it exists even if unzip is never called.
     */
    public Decompress(String zipFile, String resultFile, String location) {
        _zipFile = zipFile;
        _location = location;
        _resultFile = resultFile;

        _dirChecker("");
    }

    public boolean unzip() {
        try {
            FileInputStream fin = new FileInputStream(_location + _zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                // Skip entries whose path would escape the target directory
                if (("/" + ze.getName().replace('\\', '/') + "/").contains("/../")) {
                    continue;
                }

                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    String fileName = ze.getName();
                    // An entry named exactly "data" is written under resultFile instead; every
                    // other entry keeps its name inside the archive.
                    if (ze.getName().equals("data")) {
                        fileName = _resultFile;
                    }
                    FileOutputStream fout = new FileOutputStream(_location + fileName);
                    byte[] buffer = new byte[1024];
                    int count;
                    // Copies in 1 KB chunks; read returns -1 at the end of the current entry, not
                    // of the whole archive.
                    while ((count = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }

                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
            // Skipped entries still count as success; true means the loop finished without an
            // exception.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            // mkdirs also creates any missing parent directories of the path.
            f.mkdirs();
        }
    }
}
