/*
 * Holds four string annotation fields that can be filled from a JSON object or a JSON text and
 * written back out as JSON. Both parsing constructors lead into parseObject, which reads each of
 * the four keys named by the FIELD_ constants. The same constants also set the Gson
 * @SerializedName keys, so parsing and toString use identical key names.
 */
package com.evrator.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Alerts implements Serializable {

	private static final String FIELD_MR_ANNOTATION_C1 = "mr_annotation_c1";
	private static final String FIELD_MR_ANNOTATION_C2 = "mr_annotation_c2";
	private static final String FIELD_MR_ANNOTATION_C3 = "mr_annotation_c3";
	private static final String FIELD_MR_ANNOTATION_C4 = "mr_annotation_c4";
	
	@Expose
	@SerializedName(FIELD_MR_ANNOTATION_C1)
	private String mr_annotation_c1;
	@Expose
	@SerializedName(FIELD_MR_ANNOTATION_C2)
	private String mr_annotation_c2;
	@Expose
	@SerializedName(FIELD_MR_ANNOTATION_C3)
	private String mr_annotation_c3;
	@Expose
	@SerializedName(FIELD_MR_ANNOTATION_C4)
	private String mr_annotation_c4;

	public Alerts() {
		super();
	}

	public Alerts(JSONObject jsonObject) {
		this();
		parseObject(jsonObject);
	}

	public Alerts(String jsonString) {
		this();
		// A malformed string only prints the stack trace; the instance is still created, with all
		// four fields left null.
		try {
			parseString(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void parseString(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		parseObject(jsonObject);
	}

	/**
	 * optString returns an empty string rather than null for a missing key, so after this call
	 * none of the four fields is null.
	 */
	protected void parseObject(JSONObject object) {
		this.mr_annotation_c1 = object.optString(FIELD_MR_ANNOTATION_C1);
		this.mr_annotation_c2 = object.optString(FIELD_MR_ANNOTATION_C2);
		this.mr_annotation_c3 = object.optString(FIELD_MR_ANNOTATION_C3);
		this.mr_annotation_c4 = object.optString(FIELD_MR_ANNOTATION_C4);
	}

	//------------------------------------------------------------------------- GETTERS & SETTERS

	public void setMr_annotation_c1(String mr_annotation_c1) {
		this.mr_annotation_c1 = mr_annotation_c1;
	}

	public String getMr_annotation_c1() {
		return mr_annotation_c1;
	}

	public void setMr_annotation_c2(String mr_annotation_c2) {
		this.mr_annotation_c2 = mr_annotation_c2;
	}

	public String getMr_annotation_c2() {
		return mr_annotation_c2;
	}

	public void setMr_annotation_c3(String mr_annotation_c3) {
		this.mr_annotation_c3 = mr_annotation_c3;
	}

	public String getMr_annotation_c3() {
		return mr_annotation_c3;
	}

	public void setMr_annotation_c4(String mr_annotation_c4) {
		this.mr_annotation_c4 = mr_annotation_c4;
	}

	public String getMr_annotation_c4() {
		return mr_annotation_c4;
	}

	@Override
	public String toString() {
		// Gson leaves out null fields by default, so an instance whose string parse failed prints
		// as {} while a parsed one lists all four keys.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}
}
