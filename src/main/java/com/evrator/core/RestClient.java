/*
 * Sends GET and POST requests through one lazily created AsyncHttpClient shared by all three
 * methods, with results delivered to the caller's response handler. Whichever method runs first
 * creates the client; it gets one retry and a 1000 ms timeout only when a post creates it, and
 * that setting then holds for later gets too.
 */
package com.evrator.core;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {


    private static AsyncHttpClient client = null;


    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        if (client == null) {

            client = new AsyncHttpClient();
        }

        client.get(url, params, responseHandler);

    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        if (client == null) {

            client = new AsyncHttpClient();

            client.setMaxRetriesAndTimeout(1, 1000);
        }

        client.post(context, url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        if (client == null) {

            client = new AsyncHttpClient();

            client.setMaxRetriesAndTimeout(1, 1000);
        }

        client.post(url, params, responseHandler);

    }
}
