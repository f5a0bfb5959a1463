package com.evrator.http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class MyHttp {

	
	public static  String sendPostRequest(String requeststring) {
        StringBuilder builder = null;

        HttpURLConnection urlConnection = null; 
        
        try {
            URL url = new URL(requeststring);
            
    		if(url.getProtocol().toLowerCase().equals("https")){
    			trustAllHosts();
    			HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
    			https.setHostnameVerifier(new AllowAllHostnameVerifier());
    			urlConnection = https; 
    		} else {
    			urlConnection = (HttpURLConnection) url.openConnection();
    		}

            urlConnection.setConnectTimeout(TIMEOUT_MILI);
            
            InputStream in = new BufferedInputStream(
                    urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String inputLine;
            builder = new StringBuilder();
            while ((inputLine = reader.readLine()) != null)
                builder.append(inputLine);
        } catch (Exception e) {
            e.printStackTrace();
            // a failed request yields no partial result
            builder = null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return builder == null ? null : builder.toString();
    }

/**
* Trust every server - don't check for any certificate
*/
 private static void trustAllHosts() {
   // Create a trust manager that does not validate certificate chains
   X509TrustManager easyTrustManager = new X509TrustManager() {
     
	   @Override
     public void checkClientTrusted(
         X509Certificate[] chain,
         String authType) throws CertificateException {
     }

     @Override
     public void checkServerTrusted(
         X509Certificate[] chain,
         String authType) throws CertificateException {
     }

     @Override
     public X509Certificate[] getAcceptedIssuers() {
       return null;
     }
   };

   TrustManager[] trustAllCerts = new TrustManager[] {easyTrustManager};
  
   // Install the all-trusting trust manager
   try {
     SSLContext sc = SSLContext.getInstance("TLS");
     sc.init(null, trustAllCerts, new SecureRandom());
     HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
   } catch (Exception e) {
     e.printStackTrace();
   }
 }
 
    private static final int TIMEOUT_MILI = 120000;
}
