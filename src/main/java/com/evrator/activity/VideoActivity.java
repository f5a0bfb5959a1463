/*
 * Plays a video in the layout's VideoView, either from a URL passed directly in the launching
 * intent or by first asking the server for the URL of a Video bean. onCreate reads the intent
 * extras "url", "video" and "apostila". When "url" is present it goes straight to loadVideo.
 * Otherwise getURLVideo builds a request URL from the video's type and sends it through
 * RestClient. On success the JSON is stored into the Video and the URL it yields is played, or a
 * dialog closes the activity when there is none.
 */
package com.evrator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import br.com.medgrupo.medreader.R;

import com.evrator.beans.Video;
import com.evrator.core.RestClient;
import com.evrator.data.Apostila;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video activity
 */
public class VideoActivity extends Activity {

	/**
	 * Held so the anonymous response handler can build its AlertDialog on this activity.
	 */
	private Context context;
	private String url;
	private Video video;
	private Apostila apostila;
	private View loading; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		
		context = this;
		
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		// video and apostila are read only when "url" is absent, and apostila is used only for the
		// MIOLO type.
		video = (Video) intent.getSerializableExtra("video"); 
		apostila = (Apostila) intent.getSerializableExtra("apostila");
		
		// Without a "url" extra the "video" extra is required, because a null video throws here,
		// outside any catch.
		if(url != null){
			loadVideo(url);
		} else {
			String videoId = video.getVideoId();
			
			getURLVideo(videoId);
		}
		
	}

	/**
	 * Request url from server
	 * 
	 * @param videoId - video ID
	 */
	private void getURLVideo(String videoId){
		// A NullPointerException anywhere in building or sending the request, for example a null
		// apostila on a MIOLO video, is only logged, and nothing is played.
		try {
			if(loading!=null)
				loading.setVisibility(View.VISIBLE);
			
			String android_id = Util.getDevice(this);
			
			String key = MyPreferences.getToken(this, "%20");
			String cpf = MyPreferences.getCPF(this, "%20");
			
			// Stays null for any type other than the three checked, and then no request is sent.
			String url = null;
			if(video.getType() == Video.VideoType.MIOLO ){
				url = UrlUtils.getVideoMioloUrl(android_id, cpf, key, videoId, String.valueOf(apostila.getId()));
			} else if(video.getType() == Video.VideoType.QUESTAO){
				url = UrlUtils.getVideoQuestaoUrl(android_id, cpf, key, videoId);
			} else if(video.getType() == Video.VideoType.INTRO){
				url = UrlUtils.getVideoIntroUrl(android_id, cpf, key, videoId);
			}
			
			if(url != null){
				RestClient.get(url, null, new JsonHttpResponseHandler() {

				    @Override 
				    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				        Log.i("VideoActivity", "onSuccess");
				        
				        try {
				        	if(loading!=null)
				        		loading.setVisibility(View.GONE);
				        	
				        	if(json!=null){
				        		// setUrl reads the JSON and may throw JSONException, which is
				        		// caught below and only printed.
				        		video.setUrl(json);
				        				        	
					        	String url = video.getUrl();
					        	// A response that leaves no URL shows a dialog whose OK button
					        	// finishes the activity, and the return keeps loadVideo from being
					        	// called with null.
					        	if(url == null){
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setMessage("Não foi possível encontrar este vídeo no momento. " +
											"Por favor, se o problema persistir, entre em contato com a Central de Atendimento.").
											setTitle("MEDREADER");
									
									builder.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												finish();
											}
										}
									);

									AlertDialog dialog = builder.create();
									dialog.show();
								   
									return;
								} 
								
					        	loadVideo(url);
				        	}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
				    }

					// Both failure variants only log, so the activity stays open with nothing
					// playing.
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
		} catch (NullPointerException e) {
			Log.i("Err", "e - "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Load video into video player
	 * 
	 * @param url - url 
	 */
	private void loadVideo(String url){
		// Attaches a new MediaController anchored to the view and starts playback; VideoView
		// defers the actual start until the stream is prepared.
		VideoView videoView = (VideoView) findViewById(R.id.videoView); 
		MediaController mediaController = new MediaController(this); 

		mediaController.setAnchorView(videoView); 

		videoView.setMediaController(mediaController);

		videoView.setVideoURI(Uri.parse(url));  

		videoView.start(); 
	}

}
