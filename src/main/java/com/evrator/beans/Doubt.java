package com.evrator.beans;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A student's doubt on a page and, once answered, the professor and the answer. The JSON
 * constructor reads the keys uid, doubt, created, answer, professor and pageno; absent text keys
 * give "", an absent pageno gives 0.
 */
public class Doubt implements Serializable {

	private static final long serialVersionUID = 1L;
	private String uid, doubt, created, answer, professor;
	private int pageno;

	public Doubt() {

	}

	public Doubt(JSONObject object) {
		uid = object.optString("uid");
		doubt = object.optString("doubt");
		created = object.optString("created");
		answer = object.optString("answer");
		professor = object.optString("professor");
		pageno = object.optInt("pageno");
	}

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getDoubt() {
		return doubt;
	}
	public void setDoubt(String doubt) {
		this.doubt = doubt;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getProfessor() {
		return professor;
	}
	public void setProfessor(String professor) {
		this.professor = professor;
	}
	public int getPageno() {
		return pageno;
	}
	public void setPageno(int pageno) {
		this.pageno = pageno;
	}

}
