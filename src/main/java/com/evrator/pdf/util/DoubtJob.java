/*
 * Sends or removes one doubt through DoubtInterface as a persisted background job that waits for
 * network access. The doubt's uid is split into product, book and page ids, which join the stored
 * cpf, token and device id in the request path. A missing or non-zero response code makes onRun
 * throw, so the queue retries with growing delays.
 */
package com.evrator.pdf.util;

import android.support.annotation.Nullable;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evrator.beans.Doubt;
import com.evrator.services.ServiceResponse;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;

import java.io.Serializable;

import retrofit.RestAdapter;

/**
 * Serializable because persist() stores the job, so the Doubt field must survive storage as well.
 */
public class DoubtJob extends Job implements Serializable {
    public static final int PRIORITY = 1;

    private boolean isRemove;
    private Doubt doubt;

    public DoubtJob(boolean isRemove, Doubt doubt) {
        // This job requires network connectivity,
        // and should be persisted in case the application exits before job is completed.
        super(new Params(PRIORITY).requireNetwork().persist().groupBy("doubt"));
        this.isRemove = isRemove;
        this.doubt = doubt;
    }

    @Override
    public void onAdded() {
        Log.d("Doubt Job", "Doubt Job Added");

    }

    @Override
    public void onRun() throws Throwable {
        //só roda se a doubt for valida

        if(doubt != null &&
                doubt.getDoubt() != null &&
                !"".equals(doubt.getDoubt().trim())) {
            Log.d("Doubt Job", "Start Doubt Job");

            //usando retrofit
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(UrlUtils.getBaseUrl()).build();
            DoubtInterface service = restAdapter.create(DoubtInterface.class);

            String productId = null, bookId = null, pageno = null;
            String doubtUDID = doubt.getUid();
            if (doubtUDID != null && !"".equals(doubtUDID)) {
                // A uid like "12-34-5" gives productId "12", bookId "34" and pageno "5"; a shorter
                // uid leaves the later ids null and extra parts are ignored.
                String[] list = doubtUDID.split("-");
                if (list.length > 0)
                    productId = list[0];
                if (list.length > 1)
                    bookId = list[1];
                if (list.length > 2)
                    pageno = list[2];
            }

            String cpf = MyPreferences.getCPF(getApplicationContext(), "%20");
            String token = MyPreferences.getToken(getApplicationContext(), "%20");
            String dev = Util.getDevice(getApplicationContext());

            ServiceResponse response = null;
            // Exceptions are caught here so that a failed call leaves response null and falls into
            // the error branch below.
            try {
                if (isRemove) {
                    response = service.remove(dev, cpf, token, productId, bookId, pageno, doubtUDID);
                } else {
                    response = service.send(doubt.getDoubt(), dev, cpf, token, productId, bookId, pageno, doubtUDID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Code 0 means success; anything else is thrown so that shouldReRunOnThrowable
            // schedules a retry.
            if(response == null || response.getCode() != 0) {
                Log.d("Doubt Job", "Doubt Job Finished Error");
                //erro
                throw new Exception("Cannot send doubt");
            } else {
                Log.d("Doubt Job", "Start Doubt Finished Ok");
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // Job has exceeded retry attempts or shouldReRunOnThrowable() has returned false.
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Retries are delayed exponentially with a 1000 ms base, growing with runCount.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected int getRetryLimit() {
        // Allows up to 100 runs before the queue gives up and calls onCancel.
        return 100;
    }
}
