package com.evrator.beans;

import org.json.JSONObject;

/**
 * One topic of a book's details (/books/info "temas"); its text is the "texto" key, "" when
 * absent.
 */
public class Temas {

	private String texto;

	public Temas(JSONObject object) {
		texto = object.optString("texto");
	}

	public String getTexto() {
		return texto;
	}

}
