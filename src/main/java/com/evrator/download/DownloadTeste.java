/*
 * Runs each download as a background Service: each start command's extras are copied into a
 * DownloadData, and a new AsynkDownloader runs it on AsyncTask's shared thread pool, so several
 * downloads can proceed at once.
 */
package com.evrator.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class DownloadTeste extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadData downloadData = new DownloadData();

        downloadData.downloadUrl = intent.getStringExtra(BroadcastConstants.EXTRA_DOWNLOAD_URL);
        downloadData.fileName = intent.getStringExtra(BroadcastConstants.EXTRA_FILE_NAME);
        downloadData.filePath = intent.getStringExtra(BroadcastConstants.EXTRA_FILE_PATH);
        downloadData.fileNameTemp = intent.getStringExtra(BroadcastConstants.EXTRA_FILE_NAME_TEMP);
        downloadData.downloadId = intent.getStringExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID);
        // Headers arrive as one Serializable map put into a Bundle by MyDownloadManager.start; if
        // the extra is absent this is null, which the downloader skips when adding request
        // headers.
        downloadData.mHeaders = (Map<String, String>) intent.getSerializableExtra(BroadcastConstants.EXTRA_HEADERS);
        // The application context is passed because the downloader keeps it in a static field for
        // its local broadcasts.
        downloadData.context = getApplicationContext();

        AsynkDownloader asynkDownloader = new AsynkDownloader();

        // Executa a Asynk Task. Extra passa a URL que deve ser baixada
        asynkDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadData);

        // The system will not recreate this service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Plain value holder handed to the AsyncTask; doInBackground reads only the first one passed.
     */
    public static class DownloadData {
        protected String downloadUrl;
        protected String downloadId;
        protected String fileName;
        protected String filePath;
        protected String fileNameTemp;
        protected Map<String, String> mHeaders = new HashMap<>();
        protected Context context;
    }

}
