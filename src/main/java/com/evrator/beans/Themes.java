/*
 * Holds one theme entry read from JSON: whether it was evaluated, a date string, a numeric id and
 * a name. Each value uses an opt getter, so missing keys give false, a non-null string or NaN
 * instead of an error.
 */
package com.evrator.beans;

import java.io.Serializable;

import org.json.JSONObject;

public class Themes implements Serializable {
	
    private static final long serialVersionUID = -7385211194544190288L;
	private boolean temaAvaliado;
	private String dataTema, tema;
	/**
	 * Read with optDouble, so a missing "TemaID" leaves NaN rather than 0.
	 */
	private double temaID;
	
	public Themes() {
		
	}
	
	public Themes(JSONObject object) {
		temaAvaliado = object.optBoolean("TemaAvaliado");
		dataTema = object.optString("DataTema");
		temaID = object.optDouble("TemaID");
		tema = object.optString("Tema");
	}
	
	public boolean getTemaAvaliado() {
		return temaAvaliado;
	}
	public void setTemaAvaliado(boolean temaAvaliado) {
		this.temaAvaliado = temaAvaliado;
	}
	public String getDataTema() {
		return dataTema;
	}
	public void setDataTema(String dataTema) {
		this.dataTema = dataTema;
	}
	public double getTemaID() {
		return temaID;
	}
	public void setTemaID(double temaID) {
		this.temaID = temaID;
	}
	public String getTema() {
		return tema;
	}
	public void setTema(String tema) {
		this.tema = tema;
	}

}
