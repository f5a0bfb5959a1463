/*
 * Holds one page annotation as a plain serializable bean, taking its guid from Item. The text
 * field is a general slot whose meaning depends on the caller: AnnotationCrowd keeps a crowd uid
 * in it, and AnnotationDoubt packs several fields into it.
 */
package com.evrator.pdf.model;

import com.evrator.pdf.manager.AnnotationConfigManager;

public class Annotation extends Item
{
	private static final long				serialVersionUID	= -7681700103395438608L;
	private int								cindex1;
	private int								cindex2;
	/**
	 * Free text that each annotation kind reads in its own way; see AnnotationCrowd and
	 * AnnotationDoubt.
	 */
	private String							text;
	private int								color;
	private AnnotationConfigManager.StateType	stateType;
	private float[]							rect;
	private int								pageIndex;

	public int getCindex1()
	{
		return cindex1;
	}

	public void setCindex1(int cindex1)
	{
		this.cindex1 = cindex1;
	}

	public int getCindex2()
	{
		return cindex2;
	}

	public void setCindex2(int cindex2)
	{
		this.cindex2 = cindex2;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public AnnotationConfigManager.StateType getStateType()
	{
		return stateType;
	}

	public void setStateType(AnnotationConfigManager.StateType stateType)
	{
		this.stateType = stateType;
	}

	public float[] getRect()
	{
		return rect;
	}

	/**
	 * Stores the array reference it is given, so later writes to that array show through getRect.
	 */
	public void setRect(float[] rect)
	{
		this.rect = rect;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
	}
}
