/*
 * Reaches the doubt endpoints through one static asynchronous HTTP client in two ways: static
 * helpers that fetch lists, FAQ pages or post a doubt, and an IntentService handler that posts an
 * insert or a delete from an intent. Each URL carries the stored device id, cpf and token plus
 * product, book and page ids taken from the doubt's uid. List and FAQ results go to the caller's
 * handler, while the send paths attach handlers that only log.
 */
package com.evrator.pdf.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evrator.beans.Doubt;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import hugo.weaving.DebugLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DoubtManager extends IntentService {

    public static final String EXTRA_DOUBT = "doubt";
    public static final String EXTRA_INSERT = "insert";
    /**
     * Static, so all helpers and service instances share one client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public DoubtManager() {
        super("DoubtManager");
    }

    public DoubtManager(String name) {
        super(name);
    }

    @DebugLog
    public static void getAnswerList(Context context, String productId, String bookId, JsonHttpResponseHandler handler) {


        // "%20" stands in when no cpf or token is stored.
        String cpf = MyPreferences.getCPF(context, "%20");
        String token = MyPreferences.getToken(context, "%20");
        String dev = Util.getDevice(context);

        String url = UrlUtils.getDoubtListUrl(dev, cpf, token, productId, bookId);
        // the url carries the user's cpf and token, so only the ids are logged
        Log.d("DoubtManager", "doubt list " + productId + "/" + bookId);

        // POST with no parameters; the ids travel only in the URL.
        client.post(context, url, null, handler);
    }

    public static void getFAQList(Context context, String productId, String bookId, int pageno, JsonHttpResponseHandler handler) {
        // The FAQ request falls back to token "visitante" and an empty cpf, and uses GET with the
        // page number in the URL.
        String token = MyPreferences.getToken(context, "visitante");

        String cpf = MyPreferences.getCPF(context, "");
        String deviceId = Util.getDevice(context);

        String url = UrlUtils.getDoubtFAQUrl(deviceId, cpf, token, productId, bookId, pageno);

        client.get(url, handler);
    }

    /**
     * Always builds the insert URL; only onHandleIntent can reach the delete endpoint.
     */
    public static void sendDoubt(Context context, Doubt doubt) {

        String productId = null, bookId = null, pageno = null;
        //pega do uuid do doubtid
        String doubtUDID = doubt.getUid();
        if(doubtUDID != null && !"".equals(doubtUDID)) {
            // A uid like "12-34-5" gives productId "12", bookId "34" and pageno "5"; a shorter uid
            // leaves the later ids null.
            String[] list = doubtUDID.split("-");
            if(list.length > 0)
                productId = list[0];
            if(list.length > 1)
                bookId = list[1];
            if(list.length > 2)
                pageno = list[2];
        }

        String cpf = MyPreferences.getCPF(context, "%20");
        String token = MyPreferences.getToken(context, "%20");
        String dev = Util.getDevice(context);

        String url;
        //insert


        url = UrlUtils.getDoubtPostUrl(dev, cpf, token, productId, bookId, pageno, doubtUDID);


        RequestParams params = new RequestParams();
        // The doubt text goes in the "texto" form field.
        params.put("texto", doubt.getDoubt());

        // Each callback only writes a log line, so the caller learns nothing about the outcome.
        client.post(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (response != null) {
                    Log.i("VideoActivity", "NOK");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                if (json != null) {
                    Log.i("VideoActivity", "NOK");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (responseString != null) {
                    Log.i("VideoActivity", "NOK");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i("VideoActivity", "NOK");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("VideoActivity", "NOK");
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing EXTRA_INSERT defaults to true, so such an intent inserts.
        boolean isInsert = intent.getBooleanExtra(EXTRA_INSERT, true);
        // Null when the intent carries no doubt, and then nothing is sent.
        Doubt doubt = (Doubt) intent.getSerializableExtra(EXTRA_DOUBT);

        if(doubt != null) {

            //pega o id
            //pega o token
            String productId = null, bookId = null, pageno = null;
            //pega do uuid do doubtid
            String doubtUDID = doubt.getUid();
            if(doubtUDID != null && !"".equals(doubtUDID)) {
                String[] list = doubtUDID.split("-");
                if(list.length > 0)
                    productId = list[0];
                if(list.length > 1)
                    bookId = list[1];
                if(list.length > 2)
                    pageno = list[2];
            }

            String cpf = MyPreferences.getCPF(this, "%20");
            String token = MyPreferences.getToken(this, "%20");
            String dev = Util.getDevice(this);

            String url;
            // Both choices are sent as POST; only the URL differs.
            if(isInsert) {
                url = UrlUtils.getDoubtPostUrl(dev, cpf, token, productId, bookId, pageno, doubtUDID);
            } else {
                url = UrlUtils.getDoubtDeleteUrl(dev, cpf, token, productId, bookId, pageno, doubtUDID);
            }

            RequestParams params = new RequestParams();
            // The text is sent on deletes as well.
            params.put("texto", doubt.getDoubt());

            // The asynchronous post returns before the response arrives, so onHandleIntent ends
            // without waiting for the server.
            client.post(this, url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (response != null) {
                        Log.i("tag", "tsteste");
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    if (json != null) {
                        Log.i("tag", "tsteste");
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    if (responseString != null) {
                        Log.i("tag", "tsteste");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i("VideoActivity", "NOK");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.i("VideoActivity", "NOK");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }
}
