/*
 * Base bean that gives annotations and thumbnails a shared serializable guid.
 */
package com.evrator.pdf.model;

import java.io.Serializable;

public class Item implements Serializable
{
	private static final long	serialVersionUID	= 6277179038187725039L;
	protected String			m_guid;

	public String getGuid()
	{
		return m_guid;
	}

	public void setGuid(String guid)
	{
		this.m_guid = guid;
	}
}
