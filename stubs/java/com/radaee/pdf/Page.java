// Stand-in for the Radaee PDF SDK (com.radaee.pdf.Page), which no registry serves. Only the
// members the app calls, written from its callers. Text, character boxes and links come from
// Apache PDFBox through Document; rendering paints a plain white page with its text and
// annotations drawn simply.
package com.radaee.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * One page of a Document. Its text, boxes and annotations are kept by the Document, so every Page
 * object of the same page index sees the same annotations. Rects are (left, bottom, right, top) in
 * PDF points.
 */
public class Page {

	/**
	 * An annotation of a page. GetType() follows the PDF subtype order: 2 link, 9 highlight,
	 * 10 underline, 12 strikeout, 13 stamp (the app's bitmap annotations).
	 */
	public static class Annotation {

		private final Document m_doc;
		private final int m_pageno;
		private final int m_type;
		private final float[] m_rect;
		/** Markups only: one rect per line of the marked characters, flattened. */
		float[] m_rects;
		String m_uri;
		int m_fill;
		int m_stroke;
		/** Bitmap annotations only: 0 note, 1 sound, 2 doubt, 3 crowd. */
		int m_icon;

		Annotation(Document doc, int pageno, int type, float[] rect) {
			m_doc = doc;
			m_pageno = pageno;
			m_type = type;
			m_rect = rect;
		}

		public int GetType() {
			return m_type;
		}

		/**
		 * A copy of the rect; for a bitmap annotation exactly the rect it was added with.
		 */
		public float[] GetRect() {
			return m_rect.clone();
		}

		/**
		 * Markups: the line rects, 4 floats each; null for other annotations.
		 */
		public float[] GetMarkupRects() {
			return m_rects == null ? null : m_rects.clone();
		}

		/**
		 * Links: the URI of the link's action, or null.
		 */
		public String GetURI() {
			return m_uri;
		}

		public boolean RemoveFromPage() {
			synchronized (m_doc) {
				if (m_doc.GetPageCount() == 0)
					return false;
				return m_doc.annots(m_pageno).remove(this);
			}
		}

		public boolean SetFillColor(int color) {
			m_fill = color;
			return true;
		}

		public boolean SetStrokeColor(int color) {
			m_stroke = color;
			return true;
		}
	}

	/**
	 * The matches of one FindOpen: the index of the first character of each.
	 */
	public static class Finder {

		private final int[] m_firsts;

		Finder(int[] firsts) {
			m_firsts = firsts;
		}

		public int GetCount() {
			return m_firsts.length;
		}

		public int GetFirstChar(int index) {
			return m_firsts[index];
		}

		public void Close() {
		}
	}

	private final Document m_doc;
	private final int m_pageno;

	Page(Document doc, int pageno) {
		m_doc = doc;
		m_pageno = pageno;
	}

	/**
	 * Loads the page's characters; the Objs* calls load them anyway.
	 */
	public void ObjsStart() {
		synchronized (m_doc) {
			m_doc.text(m_pageno);
		}
	}

	/**
	 * Characters in content order; words and lines are separated by one space.
	 */
	public int ObjsGetCharCount() {
		synchronized (m_doc) {
			return m_doc.text(m_pageno).length();
		}
	}

	/**
	 * The characters from index from up to, not including, index to (as String.substring).
	 */
	public String ObjsGetString(int from, int to) {
		synchronized (m_doc) {
			String text = m_doc.text(m_pageno);
			from = Math.max(0, from);
			to = Math.min(text.length(), to);
			return from < to ? text.substring(from, to) : "";
		}
	}

	/**
	 * Fills rect with the character's box: left, bottom, right, top in PDF points.
	 */
	public void ObjsGetCharRect(int index, float[] rect) {
		synchronized (m_doc) {
			System.arraycopy(m_doc.boxes(m_pageno), index * 4, rect, 0, 4);
		}
	}

	/**
	 * Every match of str in the page's characters, case-insensitive unless match_case. Whole-word
	 * matching is not done (every caller passes false). Null for an empty string.
	 */
	public Finder FindOpen(String str, boolean match_case, boolean whole_word) {
		if (str == null || str.length() == 0)
			return null;
		synchronized (m_doc) {
			String text = m_doc.text(m_pageno);
			ArrayList<Integer> found = new ArrayList<Integer>();
			int i = 0;
			while (i + str.length() <= text.length()) {
				if (text.regionMatches(!match_case, i, str, 0, str.length())) {
					found.add(i);
					i += str.length();
				} else {
					i++;
				}
			}
			int[] firsts = new int[found.size()];
			for (int j = 0; j < firsts.length; j++)
				firsts[j] = found.get(j);
			return new Finder(firsts);
		}
	}

	public int GetAnnotCount() {
		synchronized (m_doc) {
			return m_doc.annots(m_pageno).size();
		}
	}

	/**
	 * Null for an index out of range.
	 */
	public Annotation GetAnnot(int index) {
		synchronized (m_doc) {
			ArrayList<Annotation> list = m_doc.annots(m_pageno);
			return index >= 0 && index < list.size() ? list.get(index) : null;
		}
	}

	/**
	 * App-specific. Marks the characters c1..c2 (both included): type 0 highlight, 1 underline,
	 * 2 strikeout, which GetType() gives back as 9, 10 and 12. The page parameter and the flag are
	 * not used. False when the range holds no visible character.
	 */
	public boolean AddAnnotMarkup(int c1, int c2, int type, int page, int color, boolean flag) {
		if (type < 0 || type > 2)
			return false;
		synchronized (m_doc) {
			String text = m_doc.text(m_pageno);
			float[] boxes = m_doc.boxes(m_pageno);
			ArrayList<float[]> lines = new ArrayList<float[]>();
			float[] line = null;
			for (int i = Math.max(0, Math.min(c1, c2)); i <= Math.max(c1, c2) && i < text.length(); i++) {
				if (Character.isWhitespace(text.charAt(i)))
					continue;
				float l = boxes[i * 4], b = boxes[i * 4 + 1], r = boxes[i * 4 + 2], t = boxes[i * 4 + 3];
				// a character overlapping the current line by more than half its height joins it
				if (line != null && Math.min(t, line[3]) - Math.max(b, line[1]) > (t - b) / 2) {
					line[0] = Math.min(line[0], l);
					line[1] = Math.min(line[1], b);
					line[2] = Math.max(line[2], r);
					line[3] = Math.max(line[3], t);
				} else {
					line = new float[] { l, b, r, t };
					lines.add(line);
				}
			}
			if (lines.isEmpty())
				return false;
			float[] rects = new float[lines.size() * 4];
			float[] bound = lines.get(0).clone();
			for (int i = 0; i < lines.size(); i++) {
				float[] r = lines.get(i);
				System.arraycopy(r, 0, rects, i * 4, 4);
				bound[0] = Math.min(bound[0], r[0]);
				bound[1] = Math.min(bound[1], r[1]);
				bound[2] = Math.max(bound[2], r[2]);
				bound[3] = Math.max(bound[3], r[3]);
			}
			Annotation annot = new Annotation(m_doc, m_pageno, type == 0 ? 9 : type == 1 ? 10 : 12, bound);
			annot.m_rects = rects;
			annot.m_fill = color;
			annot.m_stroke = color;
			m_doc.annots(m_pageno).add(annot);
			return true;
		}
	}

	/**
	 * App-specific. Adds an icon annotation (type 0 note, 1 sound, 2 doubt, 3 crowd) whose
	 * GetType() is 13 and whose GetRect() is exactly rect. The context, page, flags and scale are
	 * not used.
	 */
	public boolean AddAnnotBitmap(Context context, boolean flag1, float[] rect, int type, int page, int color, boolean flag2, float scale) {
		synchronized (m_doc) {
			Annotation annot = new Annotation(m_doc, m_pageno, 13, rect.clone());
			annot.m_icon = type;
			annot.m_fill = color;
			annot.m_stroke = color;
			m_doc.annots(m_pageno).add(annot);
			return true;
		}
	}

	/**
	 * There is no embedded thumbnail to give: callers then use RenderToBmp.
	 */
	public boolean RenderThumb(Bitmap bmp) {
		return false;
	}

	/**
	 * Paints the page white, then its characters in black and its markups and icons in their
	 * colours. This is not a PDF renderer: images, paths and fonts are not drawn.
	 */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
		synchronized (m_doc) {
			String text = m_doc.text(m_pageno);
			float[] boxes = m_doc.boxes(m_pageno);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			for (int i = 0; i < text.length(); i++) {
				if (Character.isWhitespace(text.charAt(i)))
					continue;
				paint.setTextSize(Math.abs((boxes[i * 4 + 3] - boxes[i * 4 + 1]) * mat.m_sy));
				canvas.drawText(text, i, i + 1, mat.mapX(boxes[i * 4]), mat.mapY(boxes[i * 4 + 1]), paint);
			}
			for (Annotation annot : m_doc.annots(m_pageno)) {
				if (annot.m_type == 13) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(annot.m_fill | 0xFF000000);
					drawRect(canvas, mat, annot.m_rect, paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.BLACK);
					drawRect(canvas, mat, annot.m_rect, paint);
				} else if (annot.m_rects != null) {
					paint.setStyle(Paint.Style.FILL);
					for (int i = 0; i < annot.m_rects.length; i += 4) {
						float[] r = { annot.m_rects[i], annot.m_rects[i + 1], annot.m_rects[i + 2], annot.m_rects[i + 3] };
						if (annot.m_type == 9) {
							paint.setColor((annot.m_fill & 0xFFFFFF) | 0x60000000);
						} else {
							paint.setColor(annot.m_stroke | 0xFF000000);
							// underline: a band at the bottom; strikeout: a band across the middle
							float h = (r[3] - r[1]) / 10;
							float y = annot.m_type == 10 ? r[1] : (r[1] + r[3]) / 2;
							r[1] = y - h / 2;
							r[3] = y + h / 2;
						}
						drawRect(canvas, mat, r, paint);
					}
				}
			}
			return true;
		}
	}

	/**
	 * The page's data lives in its Document, so there is nothing to free.
	 */
	public void Close() {
	}

	private static void drawRect(Canvas canvas, Matrix mat, float[] r, Paint paint) {
		float x1 = mat.mapX(r[0]), x2 = mat.mapX(r[2]), y1 = mat.mapY(r[1]), y2 = mat.mapY(r[3]);
		canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), paint);
	}
}
