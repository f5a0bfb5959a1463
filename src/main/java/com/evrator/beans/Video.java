package com.evrator.beans;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video a book links to: its type picks the endpoint that gives its url (VideoActivity).
 */
public class Video implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum VideoType {
		MIOLO, QUESTAO, INTRO
	}

	private VideoType type;
	private String videoId;
	private String url;

	public VideoType getType() {
		return type;
	}
	public void setType(VideoType type) {
		this.type = type;
	}
	public String getVideoId() {
		return videoId;
	}
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public String getUrl() {
		return url;
	}

	/**
	 * Takes the "url" key of the video service's reply; a missing or null url leaves null.
	 */
	public void setUrl(JSONObject json) throws JSONException {
		url = json.isNull("url") ? null : json.getString("url");
	}

}
