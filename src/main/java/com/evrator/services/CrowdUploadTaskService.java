/*
 * Runs queued crowd upload tasks one at a time. Each start command calls executeNext, which peeks
 * at the head of the application's queue, sets running and executes the task with this service as
 * its callback. onSuccess removes the head, posts a CrowdUploadEvent with the detail and moves on.
 * onFailure posts an event with null and removes the head only when asked to. The service stops
 * itself when the queue is empty or when nothing is left running after a failure.
 */
package com.evrator.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evrator.MedreaderApplication;
import com.evrator.pdf.model.CrowdDetail;
import com.orhanobut.logger.Logger;

import java.util.NoSuchElementException;

public class CrowdUploadTaskService extends Service implements CrowdUploadTask.Callback {

    private final static String TAG = "CrowdUploadTaskService";

    private CrowdUploadTaskQueue queue;
    /**
     * Blocks a second task from starting while one is in flight; both callbacks clear it before
     * their next step.
     */
    private boolean running;

    public boolean isRunning() {
        return running;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("onStartCommand");
        executeNext();
        // START_STICKY asks the system to restart the service after it is killed, which leads back
        // to executeNext.
        return START_STICKY;
    }

    private void executeNext() {
        Log.i("executeNext", "" + running);
        //Garantee that only one task will be running per time
        if (!running) {
            //Peek the next uploading task
            CrowdUploadTask task = queue.peek();
            //If there is one uploading tasks
            if (task != null) {
                // The task stays in the queue while it runs; only a callback removes it.
                running = true;
                task.execute(this);
            } else {
                //If there is no upload task
                Log.i(TAG, "Service stopping!");
                stopSelf();
            }
        }
    }

    @Override public void onCreate() {
        Logger.d("onCreate");
        super.onCreate();
        MedreaderApplication application = MedreaderApplication.getInstance();
        // Set here because onCreate runs before the first onStartCommand, which needs the queue.
        queue = application.getQueue();
    }

    //Callback implementation
    @Override public void onSuccess(CrowdDetail detail) {
        Logger.d("CrowdUpload onSuccess");
        running = false;
        try {
            // Removes the head, which is the task that just succeeded; on an empty queue the
            // NoSuchElementException is only logged.
            queue.remove();
        }
        catch (NoSuchElementException e) {
            Logger.d("NoSuchElementException: " + e.getLocalizedMessage());

        }
        MedreaderApplication application = MedreaderApplication.getInstance();
        CrowdUploadEvent event = new CrowdUploadEvent(detail);
        application.getBus().post(event);
        executeNext();
    }

    //Callback implementation
    @Override public void onFailure(boolean removeFromQueue) {

        Log.i("CrowdUpload failure", "failure");
        running = false;
        MedreaderApplication application = MedreaderApplication.getInstance();
        CrowdUploadEvent event = new CrowdUploadEvent(null);
        application.getBus().post(event);
        if (removeFromQueue) {
            try {


                Log.i("CrowdUpload removing", "removing");
                queue.remove();
                executeNext();
            }
            catch (Exception e){
                if(e!=null && e.getMessage()!=null) Logger.d(e.getMessage());
            }
        }
        // A task started by executeNext above keeps the service.
        if (!running) {
            stopSelf();
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
