/*
 * Opens a connection to the given URL, reads the whole response as text and returns it, or returns
 * null when any step throws. AsyncHttp calls it from a background thread.
 */
package com.evrator.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MyHttp {

	
	public static  String sendPostRequest(String requeststring) {
        StringBuilder builder = null;

        HttpURLConnection urlConnection = null; 
        
        try {
            URL url = new URL(requeststring);
            
    		// Both branches end with the same HttpURLConnection; the https cast works because
    		// URL.openConnection returns an HttpsURLConnection for that scheme.
    		if(url.getProtocol().toLowerCase().equals("https")){
    			HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
    			urlConnection = https; 
    		} else {
    			urlConnection = (HttpURLConnection) url.openConnection();
    		}

            // Only connecting is bounded, at 120000 ms (two minutes); no read timeout is set.
            urlConnection.setConnectTimeout(TIMEOUT_MILI);
            
            InputStream in = new BufferedInputStream(
                    urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String inputLine;
            builder = new StringBuilder();
            // readLine strips line terminators and none are re-added, so a multi-line body comes
            // back joined into one line.
            while ((inputLine = reader.readLine()) != null)
                builder.append(inputLine);
        } catch (Exception e) {
            e.printStackTrace();
            // a failed request yields no partial result
            builder = null;
        } finally {
            // Runs on both success and failure, so the connection is always released before
            // returning.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return builder == null ? null : builder.toString();
    }

    private static final int TIMEOUT_MILI = 120000;
}
