/*
 * Uploads the device's pending annotation files and recorded .m4a audio clips for each apostila to
 * the server, one at a time. Pending state lives in MyPreferences flags, kept per book id and per
 * audio file name, and an upload clears its flag only on success. checkAnnotations decides whether
 * to start. It either broadcasts EVENT_SHOW_ALERT so the user can accept, or calls
 * uploadPendingAnnotations, which sends one item and then calls itself again from the completion
 * callback for the next one. An application-wide sending flag keeps runs from overlapping, and
 * total and currentIndex give the listener its progress counts.
 */
package com.evrator.pdf.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evrator.MedreaderApplication;
import com.evrator.core.RestClient;
import com.evrator.data.Apostila;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class AnnotationUploader {

  /**
   * Progress callback for a whole run: it gets the result, the counted total and the number
   * finished so far. Returning true lets the run go on to the next item; returning false stops it
   * after the current one.
   */
  public interface AnnotationUploadAllListener {
    public boolean onSuccess(boolean success, int total, int index);
  }

  /**
   * Result of a single upload; false covers a missing file, a path too short to parse and the HTTP
   * failure callbacks.
   */
  public interface AnnotationUploadListener {
    public void onSuccess(boolean success);
  }

  /**
   * Seconds; used only below Ice Cream Sandwich, where an acceptance saved longer ago than this is
   * reset in checkAnnotations.
   */
  public static int TIME_TO_WAIT_FOR_ANNOTATIONS = 60;
  public static final String EVENT_SHOW_ALERT = "event_show_alert";
  protected Context context;
  protected AnnotationUploadAllListener listener;
  /**
   * Number of items counted for the current run; -1 or 0 means updateTotal must recount.
   */
  protected int total;
  /**
   * Items uploaded so far in this run, passed to the listener after each success.
   */
  protected int currentIndex;

  public AnnotationUploader(Context context, AnnotationUploadAllListener listener) {
    super();
    this.context = context;
    this.listener = listener;
    total = -1;
    currentIndex = -1;
  }

  public AnnotationUploadAllListener getListener() {
    return listener;
  }

  public synchronized void setListener(AnnotationUploadAllListener listener) {
    this.listener = listener;
  }

  /**
   * Counts pending books plus pending audio files, but only while total is not positive, so a run
   * in progress keeps its first count. Example: two books flagged pending and three pending .m4a
   * files give total 5, and currentIndex is reset to 0.
   */
  protected void updateTotal() {
    if (total <= 0) {
      total = 0;
      ArrayList<Apostila> list = Apostila.getAll(context);
      for (int i = 0; i < list.size(); i++) {
        Apostila apostila = list.get(i);
        boolean needUpdate = MyPreferences.bookIsPending(context, apostila.getId(), false);
        if (needUpdate) total++;
      }
      ArrayList<File> files = countAudio();
      if (files != null && files.size() > 0) {
        total = total + files.size();
      }
      currentIndex = 0;
    }
  }

  public boolean hasPendingAudios() {
    ArrayList<File> files = countAudio();
    return (files != null && files.size() > 0);
  }

  /**
   * Stops at the first apostila whose pending flag is set; ids with no stored flag count as not
   * pending.
   */
  public boolean hasPendingAnnotations() {
    boolean result = false;
    ArrayList<Apostila> list = Apostila.getAll(context);
    for (int i = 0; i < list.size(); i++) {
      Apostila apostila = list.get(i);
      boolean needUpdate = MyPreferences.bookIsPending(context, apostila.getId(), false);
      if (needUpdate) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Entry point for a sync pass, and does nothing while a run is active. Pending annotations need
   * the user's acceptance, which is stored in preferences. Without it, EVENT_SHOW_ALERT is sent
   * through LocalBroadcastManager and nothing is uploaded; with it, a fresh run starts. With no
   * pending annotations but pending audio, a run starts without asking.
   */
  @DebugLog
  public void checkAnnotations() {
    if (!MedreaderApplication.getInstance().isSendingAnnotations()) {
      if (hasPendingAnnotations()) {
        // Seconds since the epoch, so it can be compared with the saved time in the same unit.
        Long now = System.currentTimeMillis() / 1000;
        Long timeSaved = MyPreferences.getSavedTime(context);
        // On older platforms an acceptance expires: saved at 1000 and now 1061 gives 61 > 60, so
        // the flag is cleared and the alert shows again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          if (now - timeSaved > TIME_TO_WAIT_FOR_ANNOTATIONS) {
            MyPreferences.saveAnnotationAlert(context, false);
          }
        }
        boolean accepted = MyPreferences.getAnnotationAlert(context, false);
        if (!accepted) {
          Intent intent = new Intent(EVENT_SHOW_ALERT);
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
          // Setting total to -1 forces updateTotal to recount for the new run.
          total = -1;
          currentIndex = 0;
          uploadPendingAnnotations();
        }
      } else if (hasPendingAudios()) {
        total = -1;
        currentIndex = 0;
        uploadPendingAnnotations();
      }
    }
  }

  /**
   * Sends one pending item per call: the first apostila flagged pending, or the first pending
   * audio file once no books are left. The sending flag is set before any work and cleared in the
   * completion callback. On success, upload or uploadAudio has already cleared the item's pending
   * flag, so the recursive call picks up the next item. A failure, or the listener returning
   * false, ends the run with the flag cleared so a later checkAnnotations can start again.
   */
  @DebugLog
  public void uploadPendingAnnotations() {
    if (!MedreaderApplication.getInstance().isSendingAnnotations()) {
      MedreaderApplication.getInstance().setSendingAnnotations(true);
      updateTotal();
      ArrayList<Apostila> list = Apostila.getAll(context);
      String dirPath = context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/";
      Apostila apostila = null;
      for (int i = 0; i < list.size(); i++) {
        boolean needUpdate = MyPreferences.bookIsPending(context, list.get(i).getId(), false);
        if (needUpdate) {
          apostila = list.get(i);
          break;
        }
      }
      // No pending book is left, so audio is sent next, in the order countAudio lists the files.
      if (apostila == null) {
        ArrayList<File> files = countAudio();
        if (files != null && files.size() > 0) {
          File file = files.get(0);
          uploadAudio(file, new AnnotationUploadListener() {
            @Override public void onSuccess(boolean success) {
              MedreaderApplication.getInstance().setSendingAnnotations(false);
              if (success) {
                currentIndex++;
                if (AnnotationUploader.this.listener != null) {
                  if (AnnotationUploader.this.listener.onSuccess(success, total, currentIndex)) {
                    MedreaderApplication.getInstance().setSendingAnnotations(false);
                    uploadPendingAnnotations();
                  }
                } else {
                  MedreaderApplication.getInstance().setSendingAnnotations(false);
                  uploadPendingAnnotations();
                }
              } else {
                MedreaderApplication.getInstance().setSendingAnnotations(false);
              }
            }
          });
        } else {
          // Nothing left to send; the run ends here.
          MedreaderApplication.getInstance().setSendingAnnotations(false);
        }
      } else {
        final String apostilaId = apostila.getId();
        String produtoId = apostila.getIdProduto();
        // An apostila's annotations live in a file named annots under
        // apostilas/<produto>/<apostila>.
        String filePath = String.format("%s/%s/%s/annots", dirPath, produtoId, apostilaId);
        upload(filePath, apostila.getIdProduto(), apostila.getId(), new AnnotationUploadListener() {
          @Override public void onSuccess(boolean success) {
            Log.d("AnnotationFileManager", "Anotação " + apostilaId + " - " + success);
            MedreaderApplication.getInstance().setSendingAnnotations(false);
            if (success) {
              // Example: with total 3, the first success reports (true, 3, 1), and the next call
              // sends the second item.
              currentIndex++;
              if (AnnotationUploader.this.listener != null) {
                if (AnnotationUploader.this.listener.onSuccess(success, total, currentIndex)) {
                  MedreaderApplication.getInstance().setSendingAnnotations(false);
                  uploadPendingAnnotations();
                }
              } else {
                MedreaderApplication.getInstance().setSendingAnnotations(false);
                uploadPendingAnnotations();
              }
            } else {
              MedreaderApplication.getInstance().setSendingAnnotations(false);
            }
          }
        });
      }
    }
  }

  /**
   * Scans exactly three levels under apostilas/, keeping files at apostilas/<a>/<b>/ whose names
   * contain .m4a and whose pending flag is set. Files at other depths are never examined. A
   * missing folder or an unreadable listing yields an empty list.
   */
  @DebugLog
  public ArrayList<File> countAudio() {
    ArrayList<File> results = new ArrayList<File>();
    String filePath = context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/";
    File folder = new File(filePath);
    if (folder.exists()) {
      File[] files1 = folder.listFiles();
      if (files1 != null) {
        for (File f1 : files1) {
          if (f1.isDirectory()) {
            File[] files2 = f1.listFiles();
            if (files2 != null) {
              for (File f2 : files2) {
                if (f2.isDirectory()) {
                  File[] files3 = f2.listFiles();
                  if (files3 != null) {
                    for (File f3 : files3) {
                      if (!f3.isDirectory()) {
                        if (f3.getName().contains(".m4a")) {
                          boolean needUpdate = MyPreferences.audioIsPending(context, f3.getName(), false);
                          if (needUpdate) {
                            results.add(f3);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return results;
  }

  /**
   * Same filter as the full scan, but limited to one apostila's folder. The folder name must equal
   * apostilaId, so an id holding a path separator yields an empty list.
   */
  public ArrayList<File> countAudio(String produtoId, String apostilaId) {
    ArrayList<File> results = new ArrayList<File>();
    String filePath = String.format("%s/apostilas/%s/%s", context.getExternalFilesDir(null).getAbsolutePath(), produtoId, apostilaId);
    File folder = new File(filePath);
    if (folder.exists() && folder.isDirectory() && apostilaId.equals(folder.getName())) {
      File[] files = folder.listFiles();
      if (files != null) {
        for (File f : files) {
          if (!f.isDirectory()) {
            if (f.getName().contains(".m4a")) {
              boolean needUpdate = MyPreferences.audioIsPending(context, f.getName(), false);
              if (needUpdate) {
                results.add(f);
              }
            }
          }
        }
      }
    }
    return results;
  }

  /**
   * Posts one audio file as the uploadedfile part to the audio URL, built from the device id, the
   * stored CPF and token, and the folder names. The pending flag for the file name is cleared only
   * in the JSON object success callback, so a failure leaves the file pending for a later run. The
   * listener gets false for an unreadable file, a short path, or a failure with a JSON object or
   * string body.
   */
  @DebugLog
  public void uploadAudio(final File audio, final AnnotationUploadListener listenerr) {
    Logger.d("uploadAudio filePath = " + audio.getAbsolutePath());
    // The grandparent folder's name is the produto and the parent's the apostila
    // (apostilas/<produto>/<apostila>/). A path with fewer than four segments reports false.
    String[] parts = audio.getAbsolutePath().split("/");
    if (parts.length > 3) {
      String produto = parts[parts.length - 3];
      String apostila = parts[parts.length - 2];
      String android_id = Util.getDevice(context);
      String token = MyPreferences.getToken(context, "%20");
      String cpf = MyPreferences.getCPF(context, "%20");
      String urlstr = UrlUtils.getUploadAudioUrl(android_id, cpf, token, produto, apostila);
      RequestParams params = new RequestParams();
      try {
        params.put("uploadedfile", audio);
      } catch (FileNotFoundException ex) {
        ex.printStackTrace();
        if (listenerr != null) {
          listenerr.onSuccess(false);
        }
        return;
      }
      RestClient.post(context, urlstr, params, new JsonHttpResponseHandler() {

        @Override public void onFinish() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          MyPreferences.setAudioIsPending(context, audio.getName(), false);
          if (listenerr != null) {
            listenerr.onSuccess(true);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
          Log.i("uploadAudio", "NOK");
          if (listenerr != null) {
            listenerr.onSuccess(false);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          Log.i("uploadAudio", "NOK");
          if (listenerr != null) {
            listenerr.onSuccess(false);
          }
        }
      });
    } else if (listenerr != null) {
      listenerr.onSuccess(false);
    }
  }

  /**
   * Posts one apostila's annots file as the annots part to the metadata URL. On success the book's
   * pending flag is cleared, which is what lets uploadPendingAnnotations move on. A missing file
   * reports false without sending any request.
   */
  @DebugLog
  public void upload(String filePath, String produtoId, final String apostilaId, final AnnotationUploadListener listenerr) {
    Logger.d("upload filePath = " + filePath);
    File file = new File(filePath);
    if (file.exists()) {
      RequestParams params = new RequestParams();
      try {
        params.put("annots", file);
      } catch (FileNotFoundException ex) {
        ex.printStackTrace();
        if (listenerr != null) {
          listenerr.onSuccess(false);
        }
        return;
      }
      String android_id = Util.getDevice(context);
      String token = MyPreferences.getToken(context, "%20");
      String cpf = MyPreferences.getCPF(context, "%20");
      String url = UrlUtils.getUploadMetadataUrl(android_id, cpf, token, produtoId, apostilaId);
      RestClient.post(context, url, params, new JsonHttpResponseHandler() {

        @Override public void onFinish() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          Log.i("AnnotationSync", "OK " + response);
          MyPreferences.setBookIsPending(context, apostilaId, false);
          if (listenerr != null) {
            listenerr.onSuccess(true);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
          Log.i("AnnotationSync", "NOK");
          if (listenerr != null) {
            listenerr.onSuccess(false);
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
          Log.i("AnnotationSync", "NOK");
          if (listenerr != null) {
            listenerr.onSuccess(false);
          }
        }
      });
    } else if (listenerr != null) {
      listenerr.onSuccess(false);
    }
  }
}
