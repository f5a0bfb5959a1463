/*
 * Parses a themes reply from JSON into a serializable list of ThemeListItem plus a string code.
 * The "themes" key may be an array, where each object entry becomes one item, or a single object;
 * if the key is absent the list is empty.
 */
package com.evrator.beans;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceThemeList implements Serializable{

    private static final long serialVersionUID = -1375662032103409984L;
    
    private String code;
    private ArrayList<ThemeListItem> themes;
    
    /**
     * Leaves both themes and code null, unlike the JSON constructor.
     */
    public ServiceThemeList() {}
    
    public ServiceThemeList(JSONObject jsonObject) {
    	themes = new ArrayList<ThemeListItem>();
    	
    	JSONArray tArray = jsonObject.optJSONArray("themes");
    	
    	if (tArray != null) {
			for (int i = 0; i < tArray.length(); i++) {
				JSONObject object = tArray.optJSONObject(i);
				
				if (object != null)
					themes.add(new ThemeListItem(object));
			}
			
		} else {
			JSONObject object = jsonObject.optJSONObject("themes");
			
			if (object != null)
				themes.add(new ThemeListItem(object));
		}
    	
    	
    	// optString gives a non-null string even when "code" is missing.
    	code = jsonObject.optString("code");
	}
    
    public ArrayList<ThemeListItem> getThemes() {
		return themes;
	}
    public void setThemes(ArrayList<ThemeListItem> themes) {
		this.themes = themes;
	}
    public String getCode() {
		return code;
	}
    public void setCode(String code) {
		this.code = code;
	}
    
}
