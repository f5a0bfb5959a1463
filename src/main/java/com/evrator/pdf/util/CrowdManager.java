/*
 * Fetches doubt lists and FAQ pages through one shared asynchronous HTTP client, building each URL
 * from the stored cpf, token and device id plus the given product and book ids. Results go
 * straight to the caller's handler; nothing is cached here.
 */
package com.evrator.pdf.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.evrator.beans.Doubt;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

public class CrowdManager extends IntentService {

    public static final String EXTRA_CROWD = "crowd";
    public static final String EXTRA_INSERT = "insert";
    /**
     * Static, so every call and every service instance shares one client and its settings.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public CrowdManager() {
        super("CrowdManager");
    }

    public CrowdManager(String name) {
        super(name);
    }


    public static void getAnswerList(Context context, String productId, String bookId, JsonHttpResponseHandler handler) {

        // "%20" stands in when no cpf or token is stored.
        String cpf = MyPreferences.getCPF(context, "%20");
        String token = MyPreferences.getToken(context, "%20");
        String dev = Util.getDevice(context);
        String url = UrlUtils.getDoubtListUrl(dev, cpf, token, productId, bookId);

        // POST with no parameters, so the ids travel only in the URL.
        client.post(context, url, null, handler);
    }

    public static void getFAQList(Context context, String productId, String bookId, int pageno, JsonHttpResponseHandler handler) {

        // The FAQ request falls back to token "visitante" and an empty cpf, and uses GET with the
        // page number in the URL.
        String token = MyPreferences.getToken(context, "visitante");

        String cpf = MyPreferences.getCPF(context, "");

        String dev = Util.getDevice(context);
        String url = UrlUtils.getDoubtFAQUrl(dev, cpf, token, productId, bookId, pageno);

        client.get(url, handler);
    }

    public static void sendCrowd(Context context, Doubt crowd) {
    }


    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
