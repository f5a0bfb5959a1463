// Stand-in for the Radaee PDF SDK (com.radaee.view.PDFVPage), which no registry serves. Only the
// members the app calls, written from its callers (the activity and the app's reader view).
package com.radaee.view;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

/**
 * A page as a view shows it: the view position of the page's top-left corner and the scale from
 * PDF points to view pixels.
 */
public class PDFVPage {

	private final Document m_doc;
	private final int m_pageno;
	private final float m_x;
	private final float m_y;
	private final float m_scale;

	public PDFVPage(Document doc, int pageno, float x, float y, float scale) {
		m_doc = doc;
		m_pageno = pageno;
		m_x = x;
		m_y = y;
		m_scale = scale;
	}

	/**
	 * A new Page object for this page; the caller closes it.
	 */
	public Page GetPage() {
		return m_doc.GetPage(m_pageno);
	}

	/** PDF x to view x. */
	public float ToDIBX(float x) {
		return m_x + x * m_scale;
	}

	/** PDF y (upward) to view y (downward). */
	public float ToDIBY(float y) {
		return m_y + (m_doc.GetPageHeight(m_pageno) - y) * m_scale;
	}

	/** View x to PDF x. */
	public float ToPDFX(float x) {
		return (x - m_x) / m_scale;
	}

	/** View y to PDF y. */
	public float ToPDFY(float y) {
		return m_doc.GetPageHeight(m_pageno) - (y - m_y) / m_scale;
	}
}
