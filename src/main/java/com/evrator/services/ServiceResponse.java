package com.evrator.services;

import com.google.gson.annotations.SerializedName;

/**
 * The common reply of the Retrofit services: a code, 0 meaning success. Gson fills code from the
 * "code" key, or from "Code" as the login-area replies spell it.
 */
public class ServiceResponse {

	@SerializedName(value = "code", alternate = {"Code"})
	protected int code;

	public ServiceResponse() {
	}

	public int getCode() {
		return code;
	}
}
