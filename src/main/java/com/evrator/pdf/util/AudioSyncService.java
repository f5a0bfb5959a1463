/*
 * Runs on the IntentService worker thread, reads an absolute path from the FILEPATH_ABSOLUTE extra
 * and checks whether that path exists.
 */
package com.evrator.pdf.util;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

public class AudioSyncService extends IntentService {

    public static String FILEPATH_ABSOLUTE = "filePath";
    public static String CURSO_ID = "cursoId";
    public static String APOSTILA_ID = "apostilaId";

    /**
     * Android creates services through this no-argument constructor; the name labels the worker
     * thread.
     */
    public AudioSyncService() {
        super("AudioSync");
    }

    public AudioSyncService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filePath = intent.getStringExtra(FILEPATH_ABSOLUTE);
        // Null when the intent lacks the extra.
        if(filePath != null) {
            File f = new File(filePath);
            boolean exists = f.exists();
            if(exists) {

            }
        }
    }
}
