/*
 * Holds a subespecialidade's id and nome from JSON, plus the grande area and product it was parsed
 * under. Its apostilas list stays null until loadApostilas keeps the entries that match all three
 * ids. getApostilas(ano) then narrows that list by year into a new list.
 */
package com.evrator.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubEspecialidade {

	private String id;
	private String nome;
	private String grandeAreaId;
	private String produtoId;
	
	private ArrayList<Apostila> apostilas;
	
	public static ArrayList<SubEspecialidade> getSubEspecialidades(JSONObject obj, String grandeAreaId, String produtoId) {
		ArrayList<SubEspecialidade> ret = new ArrayList<SubEspecialidade>();
		
		try 
		{
			JSONArray array = obj.getJSONArray("SubEspecialidades");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jObj = array.getJSONObject(i);
				ret.add(new SubEspecialidade(jObj, grandeAreaId, produtoId));
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Each call replaces the list, and a null argument leaves it as it was. This object's three
	 * ids and each apostila's three ids must be non-null, since they are compared with
	 * String.compareTo.
	 */
	public void loadApostilas(ArrayList<Apostila> apostilasTemp) {
		
		if (apostilasTemp != null) { 
			apostilas = new ArrayList<Apostila>();
			
			for (int i = 0; i < apostilasTemp.size(); i++) {
				
				if (apostilasTemp.get(i).getIdSubespecialidade().compareTo(id) == 0) {
					if (apostilasTemp.get(i).getIdGrandeArea().compareTo(grandeAreaId) == 0) {
						if (apostilasTemp.get(i).getIdProduto().compareTo(produtoId) == 0) {
							apostilas.add(apostilasTemp.get(i));
						}
					}
				}	
			}
		}
	}
	
	
	public ArrayList<Apostila> getApostilas() {
		return apostilas;
	}
	
	
	/**
	 * Needs loadApostilas to have run with a non-null list, and ano must be non-null for
	 * compareTo.
	 */
	public ArrayList<Apostila> getApostilas(String ano) {
		
		ArrayList<Apostila> ret = new ArrayList<Apostila>();
		
		for (Apostila apostila: apostilas) {
			if ( apostila.getAno().compareTo(ano) == 0 ) {
				ret.add(apostila);
			}
		}
		return ret;
	}
	
	
	/**
	 * A parse error is printed and leaves id or nome null.
	 */
	public SubEspecialidade(JSONObject obj, String grandeAreaId, String produtoId) {
	
		this.grandeAreaId = grandeAreaId;
		this.produtoId = produtoId;
		
		try { 
			if (obj.has("ID")) { id  = obj.getString("ID"); }
			if (obj.has("Nome")) { nome = obj.getString("Nome"); }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getId() {
		return id;
	}
	
	public String getNome() {
		return nome;
	}
	
	
	
}
