/*
 * Links an annotation to a Crowd by keeping the crowd uid as the annotation text. It also converts
 * between Rect values and the dash-separated coordinate strings used as crowd coords. A 32x32 size
 * in such a string marks a placeholder, and both parsers widen it to a fixed area.
 */
package com.evrator.pdf.model;

import android.content.Context;
import android.graphics.Rect;

public class AnnotationCrowd extends Annotation
{
	private Crowd crowd;

	/**
	 * Returns null when the annotation text is null or blank, or when no crowd is saved under that
	 * uid. Only the text and the loaded crowd are carried over, not the guid, rect or page of the
	 * given annotation.
	 */
	public static AnnotationCrowd getInstance(Context context, Annotation annotation)
	{
		AnnotationCrowd annot = null;
		if (annotation.getText() != null && !"".equals(annotation.getText().trim()))
		{
			String crowdUid = annotation.getText();
			Crowd crowd = Crowd.crowd(context, crowdUid);
			if (crowd != null)
			{
				annot = new AnnotationCrowd();
				annot.setCrowd(crowd);
				annot.setText(crowdUid);
			}
		}

		return annot;
	}

	public String getCrowdUid()
	{
		return getText();
	}

	public Crowd getCrowd()
	{
		return crowd;
	}

	public void setCrowd(Crowd crowd)
	{
		this.crowd = crowd;
	}

	/**
	 * The crowd built here is not saved and has a null details list. The text is hashed from the
	 * same inputs even when the ids are not positive, a case where crowd.getUid() returns null.
	 */
	public AnnotationCrowd(Context context, int productId, int bookId, int page, String coord)
	{
		crowd = new Crowd(productId, bookId, page, coord);
		String crowdUid = Crowd.getUid(productId, bookId, page, coord);
		setText(crowdUid);
	}

	public AnnotationCrowd()
	{
	}

	public static String rectToString(Rect rect)
	{
		// A Rect with left 10 and top 20 gives "10-20-32.0-32.0", a placeholder size that the
		// parsers below expand.
		return String.format("%d-%d-32.0-32.0", rect.left, rect.top);
	}

	public static float[] stringToFloatRect(String s)
	{
		String[] coord = s.split("\\-");
		float[] rect = new float[4];
		rect[0] = Float.parseFloat(coord[0]);
		rect[1] = Float.parseFloat(coord[1]);
		rect[2] = Float.parseFloat(coord[2]);
		rect[3] = Float.parseFloat(coord[3]);

		// Flooring makes sizes such as 32.5 count as the placeholder too.
		int l = (int) Math.floor(rect[2]);
		int t = (int) Math.floor(rect[3]);

		// a 32x32 size marks a placeholder rect; expand it to a real area
		if (l == 32 && t == 32)
		{
			// Example: "10.0-20.0-32.0-32.0" becomes {10, 20, 74, 15}.
			rect[2] = rect[0] + 64;
			rect[3] = rect[1] - 5;
		}
		return rect;
	}

	public static Rect stringToRect(String s)
	{
		String[] coord = s.split("\\-");
		// Casting truncates each value, so "10-20-32-32" yields Rect(10, 20, 74, 15), whose bottom
		// is less than its top.
		int left = (int) Float.parseFloat(coord[0]);
		int top = (int) Float.parseFloat(coord[1]);
		int right = (int) Float.parseFloat(coord[2]);
		int bottom = (int) Float.parseFloat(coord[3]);

		if (right == 32 && bottom == 32)
		{
			right = left + 64;
			bottom = top - 5;
		}

		return new Rect(left, top, right, bottom);
	}
}
