/*
 * Serializable item recording the page index a thumbnail belongs to.
 */
package com.evrator.pdf.model;

public class Thumbnail extends Item
{
	private static final long	serialVersionUID	= 459650879314685269L;

	private int					m_pageIndex;

	public int getPageIndex()
	{
		return m_pageIndex;
	}

	public void setPageIndex(int index)
	{
		m_pageIndex = index;
	}
}
