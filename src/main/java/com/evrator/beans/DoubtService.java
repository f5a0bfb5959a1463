/*
 * Wraps a service reply holding doubts and a numeric code. "doubt" may be an array or a single
 * object, and a Doubt is built from each JSON object found. getPageMap then groups those doubts by
 * their page number for lookup.
 */
package com.evrator.beans;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoubtService {
    
    private ArrayList<Doubt> doubt;
    

    private double code;
    

    public DoubtService() {
    }
    
    public DoubtService(JSONObject object) {
		
		doubt = new ArrayList<Doubt>();

		JSONArray tArray = object.optJSONArray("doubt");
    	
    	if (tArray != null) {
			for (int i = 0; i < tArray.length(); i++) {
				JSONObject o = tArray.optJSONObject(i);
				
				if (o != null) {
                    doubt.add(new Doubt(o));
				}
			}
			
		} else {
			JSONObject o = object.optJSONObject("doubt");
			
			if (o != null) {
                doubt.add(new Doubt(o));
			}
       
        
        }
        // optDouble gives NaN when "code" is missing or not numeric, so comparisons against code
        // must allow for NaN.
        code = object.optDouble("code");
        
	}

    public ArrayList<Doubt> getDoubt() {
        return doubt;
    }

    public void setDoubt(ArrayList<Doubt> doubt) {
        this.doubt = doubt;
    }



    public double getCode() {
        return code;
    }

    public void setCode(double code) {
        this.code = code;
    }
    
    /**
     * Groups doubts into lists keyed by the page number as a decimal string, each list keeping the
     * original order; for example, doubts on pages 3, 5, 3 give {"3": [first, third], "5":
     * [second]}. Returns null rather than an empty map when the doubt list is null, which happens
     * only after the no-arg constructor or setDoubt(null).
     */
    public HashMap<String, ArrayList<Doubt>> getPageMap(){
        HashMap<String, ArrayList<Doubt>> map = null;

        if(doubt != null){
            map = new HashMap<String, ArrayList<Doubt>>();
            
            ArrayList<Doubt> dds = getDoubt();
            
            for(int i = 0; i < dds.size(); i++){
                Doubt d = dds.get(i);

                int pageno = d.getPageno();

                String key = String.valueOf(pageno);
                ArrayList<Doubt> items = map.get(key);

                if(items == null){
                    items =new ArrayList<Doubt>();
                    map.put(key, items);
                }

                items.add(d);
            }
            
            
        }
        return map;
    }

}
