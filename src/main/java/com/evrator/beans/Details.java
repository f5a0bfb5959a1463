/*
 * Parses a JSON object whose "temas" key may hold either an array of objects or a single object,
 * normalizing both into a list of Temas. Non-object array entries are skipped, and a missing key
 * gives an empty list.
 */
package com.evrator.beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Details {

    private ArrayList<Temas> temas;
    

    /**
     * The no-arg constructor leaves temas null, unlike the JSON constructor.
     */
    public Details() {
    }
    
    public Details(JSONObject object) {
		
		temas = new ArrayList<Temas>();
		
		JSONArray tArray = object.optJSONArray("temas");
    	
    	if (tArray != null) {
			for (int i = 0; i < tArray.length(); i++) {
				JSONObject o = tArray.optJSONObject(i);
				
				if (o != null) {
					temas.add(new Temas(o));
				}
			}
			
		} else {
			JSONObject o = object.optJSONObject("temas");
			
			if (o != null) {
				temas.add(new Temas(o));
			}
			
		}    	
	}

    public ArrayList<Temas> getTemas() {
        return temas;
    }

    public void setTemas(ArrayList<Temas> temas) {
        this.temas = temas;
    }

}
