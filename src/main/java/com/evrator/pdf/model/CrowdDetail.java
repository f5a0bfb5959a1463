/*
 * Describes one contribution to a crowd: its media type, server url, description, moderation flags
 * and upload status, plus a local file name made on demand. Crowd matches details by url or file
 * name and uses the type and status constants to decide what to upload.
 */
package com.evrator.pdf.model;

import com.evrator.util.FileManager;

import java.io.Serializable;

import org.json.JSONObject;

public class CrowdDetail implements Serializable 
{
	/**
	 * Types and statuses share number values (IMAGE and SAVED are both 1). Compare status only
	 * with the status constants and type only with the type constants.
	 */
	public static final int	NONE	= 0;
	public static final int	IMAGE	= 1;
	public static final int	VIDEO	= 2;
	public static final int	TEXT	= 3;
	public static final int	AUDIO	= 4;
	public static final int	SAVED	= 1;
	public static final int	QUEUED	= 2;

	private boolean			publica;
	private boolean			moderado;
	private String			url;
	private String			description;
	private int				type;
	private String			fileName;
	private int				status;
	private String			crowdUid;
	
	public boolean getPublica()
	{
		return publica;
	}

	public void setPublica(boolean publica)
	{
		this.publica = publica;
	}

	public boolean getModerado()
	{
		return moderado;
	}

	public void setModerado(boolean moderado)
	{
		this.moderado = moderado;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isPublica()
	{
		return publica;
	}

	public boolean isModerado()
	{
		return moderado;
	}

	public CrowdDetail()
	{
		status = NONE;
	}

	public CrowdDetail(JSONObject json)
	{
		publica = json.optBoolean("publica");
		moderado = json.optBoolean("moderado");
		// optString yields "" for a missing key, so a detail built from JSON never has a null url.
		// As a result, Crowd.getDetailBy treats two such details without urls as the same.
		description = json.optString("description");
		url = json.optString("url");
		type = json.optInt("type");
		status = NONE;
	}

	public String getFileName()
	{
		if (fileName == null)
		{
			// The name is made once and then kept; because the class is serializable, it is saved
			// along with the crowd.
			fileName = FileManager.filenameTmp("d_");
		}
		return fileName;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getCrowdUid()
	{
		return crowdUid;
	}

	public void setCrowdUid(String medrefUid)
	{
		this.crowdUid = medrefUid;
	}
}
