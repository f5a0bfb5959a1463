/*
 * Keeps at most one bookmark Item per page number, stored in the books file of an apostila's
 * folder through the map storage of HashMapFileManager. Each successful local save is followed by
 * posting that file to the apostila's metadata URL. The post's outcome is ignored, so save reports
 * only whether the local write worked.
 */
package com.evrator.pdf.manager;

import android.content.Context;

import com.evrator.core.RestClient;
import com.evrator.data.Apostila;
import com.evrator.pdf.model.Item;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONObject;

public class BookmarkFileManager extends HashMapFileManager {

  Context context;
  Apostila apostila;

  public BookmarkFileManager(Context context, String apostilaFilePath, Apostila apostila) {
    super(apostilaFilePath);
    this.items = null;
    this.context = context;
    this.apostila = apostila;
    // Replaces the items file name set by the superclass before anything is loaded, so load and
    // save use books.
    this.fileName = apostilaFilePath + "/books";
  }

  /**
   * A page counts as bookmarked when any Item is stored under its number.
   */
  public boolean hasBookmark(int pageno) {
    Item item = get(pageno);
    return (item != null);
  }

  @Override
  public boolean save() {
    boolean result = super.save();
    if (result) {
      upload(fileName);
    }
    return result;
  }

  /**
   * Sends the file as the books part. If the file is missing or cannot be attached, nothing is
   * sent and nothing is reported. Every response handler is empty, so the caller never learns the
   * result.
   */
  public void upload(String filePath) {
    File file = new File(filePath);
    if (file.exists()) {
      RequestParams params = new RequestParams();
      try {
        params.put("books", file);
      } catch (FileNotFoundException ex) {
        ex.printStackTrace();
        return;
      }
      String android_id = Util.getDevice(context);
      String token = MyPreferences.getToken(context, "%20");
      String cpf = MyPreferences.getCPF(context, "%20");
      String url = UrlUtils.getUploadMetadataUrl(android_id, cpf, token, apostila.getIdProduto(), apostila.getId());
      RestClient.post(context, url, params, new JsonHttpResponseHandler() {

        @Override public void onFinish() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        }
      });
    }
  }
}
