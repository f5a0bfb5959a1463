/*
 * Defines a queued task that makes one of three server calls for a crowd, chosen by which fields
 * the constructors set: an upload of the crowd's file with course metadata, an upload of one
 * detail's media file, or a send of the whole crowd. execute starts a worker thread that loads the
 * crowd or file, builds a Retrofit client on UrlUtils.getBaseUrl() and makes an asynchronous
 * MedgrupoService call. Every outcome is posted to the main thread as one Callback call.
 * onFailure(true) means the crowd, file name or file is missing, and onFailure(false) means the
 * request failed or its result could not be applied.
 */
package com.evrator.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrator.MedreaderApplication;
import com.evrator.pdf.model.Crowd;
import com.evrator.pdf.model.CrowdDetail;
import com.evrator.util.FileManager;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.orhanobut.logger.Logger;
import com.squareup.tape.Task;

import java.io.File;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Implements Tape's Task, so an instance can wait in a task queue; it holds only identifiers,
 * strings and a detail, and execute loads the crowd again by crowdUid when it runs.
 */
public class CrowdUploadTask implements Task<CrowdUploadTask.Callback> {

    /**
     * Each execute ends in one call on this interface; onSuccess carries the uploaded detail in
     * upload mode and null in the other two modes.
     */
    public interface Callback {
        void onSuccess(CrowdDetail detail);
        void onFailure(boolean removeFromQueue); // Remove from queue when the crowd or its file name is missing
    }

    /**
     * Handler on the main looper, so every callback reaches its receiver on the main thread rather
     * than on the worker thread.
     */
    protected static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    /**
     * Set only by the first constructor; when non-null and the metadata fields are not both set,
     * execute uploads this detail's file.
     */
    private CrowdDetail detail;
    private String deviceId;
    private String cpf;
    private String token;
    /**
     * Uid used in every mode to load the crowd through Crowd.crowd.
     */
    private String crowdUid;
    /**
     * Set only by the second constructor; a non-null curso together with a non-null apostila
     * selects metadata mode.
     */
    private String curso;
    private String apostila;

    /**
     * Leaves curso and apostila null, so execute runs upload mode, or send mode if detail is null.
     */
    public CrowdUploadTask(String deviceId, String cpf, String token, CrowdDetail detail, String crowdUid) {
        this.detail = detail;
        this.deviceId = deviceId;
        this.cpf = cpf;
        this.token = token;
        this.crowdUid = crowdUid;
    }

    /**
     * Leaves detail null, so execute runs metadata mode when curso and apostila are both non-null,
     * and send mode otherwise.
     */
    public CrowdUploadTask(String deviceId, String cpf, String token, String curso, String apostila, String crowdUid) {
        this.deviceId = deviceId;
        this.cpf = cpf;
        this.token = token;
        this.crowdUid = crowdUid;
        this.curso = curso;
        this.apostila = apostila;
    }

    @Override
    public void execute(final Callback callback) {
        // The file checks and crowd loading run off the main thread. Each branch posts exactly one
        // callback.
        new Thread(new Runnable() {
            @Override public void run() {

                // Metadata mode is checked first; if only one of curso and apostila is set, the
                // task falls through to the detail check, and with detail null it sends the whole
                // crowd.
                if (curso != null && apostila != null) {
                    //Enviar os metadados
                    Log.i("CrowdUploadTask", "Metadata: " + curso + "/" + apostila);
                    MedreaderApplication application = MedreaderApplication.getInstance();
                    // A null crowd means the uid no longer loads, which drops the task through
                    // onFailure(true) below.
                    final Crowd crowd = Crowd.crowd(application, crowdUid);
                    if(crowd!=null){
                        // The uploaded part is the file at the crowd's getFilePath, and its
                        // existence is checked before any request is built.
                        final File jsonfile = new File(crowd.getFilePath(application));
                        if(jsonfile.exists()) {
                            RestAdapter restAdapter = new RestAdapter.Builder()
                                    .setEndpoint(UrlUtils.getBaseUrl())
                                    .build();

                            TypedFile jsonTypedFile = new TypedFile("multipart/form-data", jsonfile);
                            MedgrupoService service = restAdapter.create(MedgrupoService.class);
                            // The literal 31 fills the {version} path segment, and crowdUid, curso
                            // and apostila fill their own segments of the metadata URL.
                            service.metadata(deviceId, cpf, token, jsonTypedFile, crowdUid, curso, apostila, 31, new retrofit.Callback<ServiceResponse>() {
                                @Override
                                public void success(ServiceResponse object, Response response) {
                                    // The crowd is loaded again by uid instead of reusing the one
                                    // from before the request, and send is called on that copy
                                    // before success is posted with a null detail.
                                    MedreaderApplication application = MedreaderApplication.getInstance();
                                    Crowd crowd = Crowd.crowd(application, crowdUid);
                                    if (crowd != null) {
                                        crowd.send(application);
                                        MAIN_THREAD.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onSuccess(null);
                                            }
                                        });
                                    } else {
                                        // If the crowd no longer loads after the request
                                        // succeeded, onFailure(false) keeps the task queued.
                                        MAIN_THREAD.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFailure(false);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // A failed request keeps the task at the queue head, so it
                                    // runs again the next time the service starts.
                                    Logger.d(error.getMessage());
                                    MAIN_THREAD.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailure(false);
                                        }
                                    });
                                }
                            });
                        } else {
                            // A crowd file that is gone never comes back, so the task is dropped
                            // instead of holding the queue.
                            MAIN_THREAD.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(true);
                                }
                            });
                        }
                    }else{
                        MAIN_THREAD.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(true);
                            }
                        });
                    }
                }else {
                    if (detail != null) {

                        // QUEUED is set only on this task's own detail object. On success, the
                        // matching detail inside the reloaded crowd gets SAVED instead.
                        detail.setStatus(CrowdDetail.QUEUED);

                        // A detail without a file name cannot be resolved to a path and is dropped
                        // through onFailure(true) below.
                        if (detail.getFileName() != null) {
                            MedreaderApplication application = MedreaderApplication.getInstance();
                            // The local path comes from FileManager.getWritablePath with the
                            // detail's file name, and the same name is sent as the filename part.
                            String path = FileManager.getWritablePath(application, detail.getFileName());
                            final File file = new File(path);
                            if (file.exists()) {

                                RestAdapter restAdapter = new RestAdapter.Builder()
                                        .setEndpoint(UrlUtils.getBaseUrl())
                                        .build();

                                Logger.d("Uploading file " + path);

                                TypedFile typedFile = new TypedFile("multipart/form-data", file);
                                MedgrupoService service = restAdapter.create(MedgrupoService.class);
                                // Sends the file name and the file as multipart parts, with 31 in
                                // the version segment, and expects a ServiceUrlResponse that
                                // carries a code and a URL.
                                service.upload(deviceId, cpf, token, detail.getFileName(), typedFile, 31, new retrofit.Callback<ServiceUrlResponse>() {
                                    @Override
                                    public void success(ServiceUrlResponse object, Response response) {
                                        // Success needs every check to pass: a non-null body, code
                                        // 0, a non-null URL, an application and a crowd that
                                        // loads; for example, code 0 with a null URL skips all of
                                        // it and reaches onFailure(false) below.
                                        if (object != null) {
                                            if (object.getCode() == 0) {
                                                if (object.getUrl() != null) {
                                                    MedreaderApplication application = MedreaderApplication.getInstance();
                                                    if (application != null) {
                                                        Crowd crowd = Crowd.crowd(application, crowdUid);
                                                        if (crowd != null) {
                                                            // The detail is found again by file name inside the
                                                            // reloaded crowd, with null as the first argument;
                                                            // if none matches, the crowd is still saved and
                                                            // success is still reported.
                                                            CrowdDetail crowdDetail = crowd.getDetailBy(null, detail.getFileName());
                                                            if (crowdDetail != null) {
                                                                crowdDetail.setUrl(object.getUrl());
                                                                crowdDetail.setStatus(CrowdDetail.SAVED);
                                                            }
                                                            // The crowd is saved after the URL and status
                                                            // change, and metadata is called on it after the
                                                            // save.
                                                            crowd.save(application);
                                                            crowd.metadata(application);

                                                            MAIN_THREAD.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Success carries this task's own detail object, not
                                                                    // the reloaded crowdDetail that received the URL.
                                                                    callback.onSuccess(detail);
                                                                }
                                                            });
                                                            // Without this return the code would go on to post
                                                            // onFailure(false) as well, giving two callbacks for
                                                            // one execute.
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Reached when any check above fails, and the task stays
                                        // queued.
                                        MAIN_THREAD.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFailure(false);
                                            }
                                        });
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // The error message is logged and the task stays queued
                                        // for a later run.
                                        Logger.d(error.getMessage());
                                        MAIN_THREAD.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFailure(false);
                                            }
                                        });
                                    }
                                });
                            } else {
                                // A media file that is gone never comes back, so the task is dropped
                                // instead of holding the queue.
                                MAIN_THREAD.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(true);
                                    }
                                });
                            }
                        }
                        else {
                            MAIN_THREAD.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(true);
                                }
                            });
                        }
                    } else {
                        // Send mode: there is no detail and the metadata fields are not both set,
                        // so the whole crowd is posted.
                        Log.i("CrowdUploadTask", "Send: " + crowdUid);
                        MedreaderApplication application = MedreaderApplication.getInstance();
                        final Crowd crowd = Crowd.crowd(application, crowdUid);

                        if (crowd != null) {

                            RestAdapter restAdapter = new RestAdapter.Builder()
                                    .setEndpoint(UrlUtils.getBaseUrl())
                                    .build();

                            // These locals shadow the task's deviceId, cpf and token fields, so
                            // this mode sends values read from the application at run time, with
                            // "%20" passed to both preference reads.
                            String device = Util.getDevice(application);
                            String token = MyPreferences.getToken(application, "%20");
                            String cpf = MyPreferences.getCPF(application, "%20");

                            MedgrupoService service = restAdapter.create(MedgrupoService.class);
                            // The crowd itself is the request body, and this URL has no version
                            // segment.
                            service.send(crowd, device, cpf, token, new retrofit.Callback<ServiceResponse>() {
                                @Override
                                public void success(ServiceResponse object, Response response) {
                                    MedreaderApplication application = MedreaderApplication.getInstance();
                                    // Success only needs the crowd to still load by uid; nothing
                                    // on it is changed or saved here.
                                    Crowd crowd = Crowd.crowd(application, crowdUid);
                                    if (crowd != null) {
                                        MAIN_THREAD.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onSuccess(null);
                                            }
                                        });
                                    } else {
                                        MAIN_THREAD.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFailure(false);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // The error is not logged here, and the task stays queued for
                                    // a later run.
                                    MAIN_THREAD.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailure(false);
                                        }
                                    });
                                }
                            });
                        }
                        else{
                            // A crowd that no longer loads is dropped through onFailure(true).
                            MAIN_THREAD.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(true);
                                }
                            });
                        }
                    }
                }
            }


        }).start();
    }

}
