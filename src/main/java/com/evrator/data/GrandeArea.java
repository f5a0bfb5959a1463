/*
 * Builds grande areas from the "GrandeAreas" array of a JSON object. Each area reads its ID and
 * Nome, then its subespecialidades from its own "SubEspecialidades" array, tagged with its id and
 * produtoId.
 */
package com.evrator.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrandeArea {

	private String id;
	private String nome;
	
	private ArrayList<SubEspecialidade> SubEspecialidades;
	
	
	
	/**
	 * A missing array or a bad element prints the stack trace and returns the areas parsed up to
	 * that point, possibly none.
	 */
	public static ArrayList<GrandeArea> getGrandesAreas(JSONObject obj, String produtoId)  {
		ArrayList<GrandeArea> ret  = new  ArrayList<GrandeArea>();
		
		try 
		{
			JSONArray array = obj.getJSONArray("GrandeAreas");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jObj = array.getJSONObject(i);
		
				ret.add(new GrandeArea(jObj, produtoId));
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		

		return  ret;
	}
	
	public boolean hasSub() {
		return SubEspecialidades.size() > 0;
	}	
	
	/**
	 * id stays null when "ID" is absent, and that null is passed on to each subespecialidade.
	 */
	public GrandeArea(JSONObject obj, String produtoId) {

		try { 

			if (obj.has("ID")) { id  = obj.getString("ID"); }
			if (obj.has("Nome")) { nome = obj.getString("Nome"); }
			setSubEspecialidades(SubEspecialidade.getSubEspecialidades(obj, id, produtoId));
			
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


	public ArrayList<SubEspecialidade> getSubEspecialidades() {
		return SubEspecialidades;
	}


	public void setSubEspecialidades(ArrayList<SubEspecialidade> subEspecialidades) {
		SubEspecialidades = subEspecialidades;
	}
	
	
}
