package com.evrator.services;

/**
 * Reply of /crowds/upload: the code and the url the uploaded file is served at.
 */
public class ServiceUrlResponse extends ServiceResponse {

	private String url;

	public ServiceUrlResponse() {
	}

	public String getUrl() {
		return url;
	}
}
