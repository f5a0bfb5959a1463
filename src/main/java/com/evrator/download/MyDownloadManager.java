/*
 * Keeps a lazily created single registry of download ids with their status and starts each
 * download through the DownloadTeste service. start records the id as NOT_ENQUEUED before
 * launching the service, so the later setStatus calls made by AsynkDownloader can find the entry.
 * Once a status of CANCELED or FINISHED arrives, the entry is taken out of the list.
 */
package com.evrator.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class MyDownloadManager {
    private static MyDownloadManager downloadManager;
    private ArrayList<DownloadData> downloads = new ArrayList<>();

    /**
     * Created on the first call; every later call returns that same instance.
     */
    public static MyDownloadManager getInstance() {
        if (downloadManager == null) {
            downloadManager = new MyDownloadManager();
        }

        return downloadManager;
    }

    public static class DownloadData {
        String downloadId;
        AsynkDownloader.DOWNLOAD_STATUS status;
    }

    public void start (Context context, String fileName, String filePath, String fileNameTemp, String downloadURL,
                       String downloadId, Map<String, String> headers) {
        DownloadData dData = new DownloadData();
        dData.downloadId = downloadId;
        dData.status = AsynkDownloader.DOWNLOAD_STATUS.NOT_ENQUEUED;
        downloads.add (dData);
        Intent intent = new Intent(context, DownloadTeste.class);

        intent.putExtra(BroadcastConstants.EXTRA_FILE_NAME, fileName);
        intent.putExtra(BroadcastConstants.EXTRA_FILE_PATH, filePath);
        intent.putExtra(BroadcastConstants.EXTRA_FILE_NAME_TEMP, fileNameTemp);
        intent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_URL, downloadURL);
        intent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, downloadId);
        Bundle bundle = new Bundle();
        // Headers are stored as a Serializable so DownloadTeste can read them back with
        // getSerializableExtra.
        bundle.putSerializable(BroadcastConstants.EXTRA_HEADERS, (Serializable) headers);
        intent.putExtras(bundle);

        context.startService(intent);
    }

    /**
     * Linear scan that returns the first entry with an equal id, or null when none matches; the id
     * passed must not be null. Breaking right after the removal keeps the index from going stale,
     * and with duplicate ids only the first is touched.
     */
    public DownloadData find (String downloadId, boolean remove) {
        DownloadData ret = null;
        for (int i=0; i < downloads.size(); i++) {
            if (downloads.get(i).downloadId.compareTo(downloadId) == 0) {
                ret = downloads.get(i);
                if (remove) {
                    Log.d ("MyDownloadManager", "removing " + downloadId);
                    downloads.remove(i);
                }
                break;
            }
        }
        return ret;
    }

    public void setStatus (String id, AsynkDownloader.DOWNLOAD_STATUS status) {
        // Terminal states remove the entry while still updating it. For example, setStatus("a",
        // FINISHED) removes "a", so a following setStatus("a", CANCELED) finds nothing and changes
        // nothing.
        DownloadData dData = find (id, status == AsynkDownloader.DOWNLOAD_STATUS.CANCELED || status == AsynkDownloader.DOWNLOAD_STATUS.FINISHED);
        if (dData != null) {
            dData.status = status;
        }
    }


}
