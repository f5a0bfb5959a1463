/*
 * Parses a server reply that lists crowds into Crowd objects, accepting either an array or a
 * single object under "crowds". The reply code is read from "Code" into the inherited code field.
 */
package com.evrator.pdf.model;

import com.evrator.services.ServiceResponse;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedListCrowdService extends ServiceResponse implements Serializable
{
	private ArrayList<Crowd> crowds;

	public MedListCrowdService(JSONObject jsonObj)
	{
		crowds = new ArrayList<Crowd>();
		JSONArray arrayCrowds = jsonObj.optJSONArray("crowds");
		if (arrayCrowds != null)
		{
			int crowdsLength = arrayCrowds.length();
			for (int i = 0; i < crowdsLength; i++)
			{
				JSONObject crowd = arrayCrowds.optJSONObject(i);
				if (crowd != null)
				{
					crowds.add(new Crowd(crowd));
				}
			}
		}
		else
		{
			JSONObject crowd = jsonObj.optJSONObject("crowds");
			if (crowd != null)
			{
				crowds.add(new Crowd(crowd));
			}
		}

		code = jsonObj.optInt("Code");
	}

	/**
	 * Leaves crowds null, unlike the JSON constructor, which always builds a list.
	 */
	public MedListCrowdService()
	{

	}

	public ArrayList<Crowd> getCrowds()
	{
		return crowds;
	}

	public void setCrowds(ArrayList<Crowd> crowds)
	{
		this.crowds = crowds;
	}
}
