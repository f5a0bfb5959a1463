package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evrator.pdf.manager.AnnotationConfigManager;
import com.evrator.pdf.manager.AnnotationFileManager;
import com.evrator.pdf.manager.GlobalManager;
import com.evrator.pdf.model.Annotation;
import com.evrator.pdf.model.FindResultItem;
import com.evrator.pdf.model.Item;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.util.ArrayList;

/**
 * Reader view of R.layout.reader. Shows the current page fitted to the view, turns pages with a
 * horizontal swipe, and reports page changes, taps, annotation taps (links too) and text
 * selections to its listener. In the input mode the activity sets it places markups over the
 * selected characters or an icon at the tapped point, and stores the Annotation record of each
 * one it places (guid from its rects), which the activity looks up on every tap.
 */
public class PDFReader extends View {

	public interface PDFReaderListener {
		public void OnPageChanged(int pageno);

		public void OnPageClicked(float x, float y);

		public void OnPageModified(int pageno);

		public void OnPageDisplayed(PDFVPage vpage);

		public void OnAnnotCreated(PDFVPage vpage, Page.Annotation annot);

		public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

		public void OnSelectEnd(String text);

		public void OnOpenURI(String uri);

		public void OnOpenMovie(String path);

		public void OnOpenSound(int[] paras, String path);

		public void OnOpenAttachment(String path);

		public void OnOpen3D(String path);
	}

	private static final int MODE_NONE = 0;
	private static final int MODE_SELECT = 1;
	/* The icon modes, in the order of AddAnnotBitmap's types: note 0, sound 1, doubt 2, crowd 3. */
	private static final int MODE_NOTE = 2;
	private static final int MODE_SOUND = 3;
	private static final int MODE_DOUBT = 4;
	private static final int MODE_CROWD = 5;

	/** Side of a placed icon, in view pixels at the scale it is placed. */
	private static final float ICON_SIZE = 32;

	private Document m_doc;
	private PDFReaderListener m_listener;
	private int m_pageno = -1;
	private Page m_page;
	private PDFVPage m_vpage;
	private Bitmap m_bmp;
	/** PDF points to view pixels; 1 until a page is laid out. */
	private float m_scale = 1;
	private int m_mode = MODE_NONE;
	private int m_sel1 = -1;
	private int m_sel2 = -1;
	/** The last annotation tapped, for PDFRemoveAnnot. */
	private Page.Annotation m_annot;
	private ArrayList<FindResultItem> m_results;
	private float m_downX;
	private float m_downY;
	private Paint m_paint = new Paint();

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows page 0. The flag is not used (the activity passes false).
	 */
	public void PDFOpen(Document doc, boolean flag, PDFReaderListener listener) {
		m_doc = doc;
		m_listener = listener;
		if (doc.GetPageCount() > 0) {
			setPage(0);
		}
	}

	public void PDFClose() {
		if (m_page != null) {
			m_page.Close();
		}
		if (m_bmp != null) {
			m_bmp.recycle();
		}
		m_page = null;
		m_bmp = null;
		m_vpage = null;
		m_doc = null;
		m_pageno = -1;
	}

	/**
	 * Out-of-range pages are ignored; the current page is only drawn again.
	 */
	public void PDFGotoPage(int pageno) {
		if (m_doc == null || pageno < 0 || pageno >= m_doc.GetPageCount()) {
			return;
		}
		if (pageno == m_pageno) {
			PDFRender();
			return;
		}
		setPage(pageno);
		m_listener.OnPageChanged(pageno);
	}

	public float PDFGetScale() {
		return m_scale;
	}

	/**
	 * Renders the current page again, after its annotations changed.
	 */
	public void PDFRender() {
		if (m_vpage == null) {
			return;
		}
		if (m_bmp != null) {
			m_bmp.recycle();
			m_bmp = null;
		}
		int w = (int) (m_doc.GetPageWidth(m_pageno) * m_scale);
		int h = (int) (m_doc.GetPageHeight(m_pageno) * m_scale);
		if (w > 0 && h > 0) {
			m_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			m_bmp.eraseColor(Color.WHITE);
			Matrix mat = new Matrix(m_scale, -m_scale, 0, h);
			m_page.RenderToBmp(m_bmp, mat);
			mat.Destroy();
		}
		invalidate();
	}

	/**
	 * Records are saved as they are made, and the book file is read-only, so nothing is left to
	 * write.
	 */
	public void PDFSave() {
	}

	/**
	 * The view's top within its parent, which the activity adds to popover rects.
	 */
	public int GetY() {
		return getTop();
	}

	public void PDFSetSelect() {
		setMode(MODE_SELECT);
	}

	public void PDFSetNote() {
		setMode(MODE_NOTE);
	}

	public void PDFSetSound() {
		setMode(MODE_SOUND);
	}

	public void PDFSetDoubt() {
		setMode(MODE_DOUBT);
	}

	public void PDFSetCrowd() {
		setMode(MODE_CROWD);
	}

	/**
	 * Leaves the input mode and drops the selection.
	 */
	public void PDFCancel() {
		setMode(MODE_NONE);
	}

	/**
	 * Deselects the tapped annotation.
	 */
	public void PDFEndAnnot() {
		m_annot = null;
		invalidate();
	}

	/**
	 * Marks the selected characters (type 0 highlight, 1 underline, 2 strikeout) in the current
	 * colour and stores the record. False when nothing is selected.
	 */
	public boolean PDFSetSelMarkup(int type) {
		if (m_page == null || m_sel1 < 0) {
			return false;
		}
		int c1 = Math.min(m_sel1, m_sel2);
		int c2 = Math.max(m_sel1, m_sel2);
		m_sel1 = -1;
		m_sel2 = -1;
		boolean ret = m_page.AddAnnotMarkup(c1, c2, type, m_pageno, AnnotationConfigManager.getInstance().getCurrentColor(), true);
		if (ret) {
			addRecord(m_page.GetAnnot(m_page.GetAnnotCount() - 1), c1, c2);
		}
		PDFRender();
		return ret;
	}

	/**
	 * Removes the last tapped annotation and its record.
	 */
	public void PDFRemoveAnnot() {
		if (m_annot == null) {
			return;
		}
		AnnotationFileManager manager = GlobalManager.getInstance().getAnnotatinoManager();
		Item record = manager.get(guid(m_annot), m_pageno);
		if (record != null) {
			manager.remove(record, m_pageno);
		}
		m_annot.RemoveFromPage();
		m_annot = null;
		PDFRender();
	}

	/**
	 * The activity's live list of search hits; those on the current page are highlighted.
	 */
	public void PDFSetResultItem(ArrayList<FindResultItem> results) {
		m_results = results;
		invalidate();
	}

	private void setMode(int mode) {
		m_mode = mode;
		m_sel1 = -1;
		m_sel2 = -1;
		invalidate();
	}

	private void setPage(int pageno) {
		if (m_page != null) {
			m_page.Close();
		}
		m_pageno = pageno;
		m_page = m_doc.GetPage(pageno);
		m_page.ObjsStart();
		m_sel1 = -1;
		m_sel2 = -1;
		m_annot = null;
		AnnotationConfigManager.getInstance().setPageIndex(pageno);
		layoutPage();
	}

	/**
	 * Fits the current page into the view, centred, and renders it.
	 */
	private void layoutPage() {
		m_vpage = null;
		if (m_doc == null || m_pageno < 0 || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		float w = m_doc.GetPageWidth(m_pageno);
		float h = m_doc.GetPageHeight(m_pageno);
		m_scale = Math.min(getWidth() / w, getHeight() / h);
		m_vpage = new PDFVPage(m_doc, m_pageno, (getWidth() - w * m_scale) / 2, (getHeight() - h * m_scale) / 2, m_scale);
		PDFRender();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutPage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_vpage == null || m_bmp == null) {
			return;
		}
		canvas.drawBitmap(m_bmp, m_vpage.ToDIBX(0), m_vpage.ToDIBY(m_doc.GetPageHeight(m_pageno)), null);
		m_paint.setStyle(Paint.Style.FILL);
		if (m_results != null) {
			m_paint.setColor(0x600080FF);
			for (FindResultItem item : m_results) {
				if (item.getPageIndex() == m_pageno && item.getRects() != null) {
					for (float[] rect : item.getRects()) {
						drawRect(canvas, rect);
					}
				}
			}
		}
		if (m_sel1 >= 0) {
			m_paint.setColor(0x400000FF);
			float[] rect = new float[4];
			for (int i = Math.min(m_sel1, m_sel2); i <= Math.max(m_sel1, m_sel2); i++) {
				m_page.ObjsGetCharRect(i, rect);
				drawRect(canvas, rect);
			}
		}
		if (m_annot != null) {
			m_paint.setStyle(Paint.Style.STROKE);
			m_paint.setColor(Color.BLUE);
			drawRect(canvas, m_annot.GetRect());
		}
	}

	/**
	 * In selection mode a drag selects characters; otherwise a horizontal swipe turns the page and
	 * a tap places an icon (icon modes), reports an annotation under it or reports the page tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_vpage == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = x;
				m_downY = y;
				if (m_mode == MODE_SELECT) {
					m_sel1 = charAt(x, y);
					m_sel2 = m_sel1;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_mode == MODE_SELECT) {
					int c = charAt(x, y);
					if (c >= 0) {
						if (m_sel1 < 0) {
							m_sel1 = c;
						}
						m_sel2 = c;
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				float dx = x - m_downX;
				float dy = y - m_downY;
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (m_mode == MODE_SELECT) {
					if (m_sel1 >= 0) {
						m_listener.OnSelectEnd(m_page.ObjsGetString(Math.min(m_sel1, m_sel2), Math.max(m_sel1, m_sel2) + 1));
					}
				} else if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
					PDFGotoPage(dx < 0 ? m_pageno + 1 : m_pageno - 1);
				} else if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
					onTap(x, y);
				}
				break;
		}
		return true;
	}

	private void onTap(float x, float y) {
		float px = m_vpage.ToPDFX(x);
		float py = m_vpage.ToPDFY(y);
		boolean onPage = px >= 0 && py >= 0 && px <= m_doc.GetPageWidth(m_pageno) && py <= m_doc.GetPageHeight(m_pageno);
		if (m_mode >= MODE_NOTE && onPage) {
			float half = ICON_SIZE / m_scale / 2;
			float[] rect = { px - half, py - half, px + half, py + half };
			m_page.AddAnnotBitmap(getContext(), true, rect, m_mode - MODE_NOTE, m_pageno, AnnotationConfigManager.getInstance().getCurrentColor(), true, m_scale);
			Page.Annotation annot = m_page.GetAnnot(m_page.GetAnnotCount() - 1);
			addRecord(annot, 0, 0);
			PDFRender();
			m_listener.OnAnnotCreated(m_vpage, annot);
			return;
		}
		// the last annotation added is on top
		for (int i = m_page.GetAnnotCount() - 1; i >= 0; i--) {
			Page.Annotation annot = m_page.GetAnnot(i);
			float[] rects = annot.GetMarkupRects() != null ? annot.GetMarkupRects() : annot.GetRect();
			for (int j = 0; j < rects.length; j += 4) {
				if (px >= rects[j] && px <= rects[j + 2] && py >= rects[j + 1] && py <= rects[j + 3]) {
					m_annot = annot;
					invalidate();
					m_listener.OnAnnotClicked(m_vpage, annot);
					return;
				}
			}
		}
		m_listener.OnPageClicked(x, y);
	}

	/**
	 * The visible character nearest to the view point, if it is within a character height of it;
	 * otherwise -1.
	 */
	private int charAt(float x, float y) {
		float px = m_vpage.ToPDFX(x);
		float py = m_vpage.ToPDFY(y);
		String text = m_page.ObjsGetString(0, m_page.ObjsGetCharCount());
		float[] rect = new float[4];
		int best = -1;
		float bestDist = 0;
		for (int i = 0; i < text.length(); i++) {
			if (Character.isWhitespace(text.charAt(i))) {
				continue;
			}
			m_page.ObjsGetCharRect(i, rect);
			float dx = Math.max(0, Math.max(rect[0] - px, px - rect[2]));
			float dy = Math.max(0, Math.max(rect[1] - py, py - rect[3]));
			float dist = (float) Math.sqrt(dx * dx + dy * dy);
			if (dist <= rect[3] - rect[1] && (best < 0 || dist < bestDist)) {
				best = i;
				bestDist = dist;
			}
		}
		return best;
	}

	/**
	 * Stores the record of an annotation just placed on the current page, with the state type
	 * and colour of the activity's current tool.
	 */
	private void addRecord(Page.Annotation annot, int cindex1, int cindex2) {
		AnnotationConfigManager config = AnnotationConfigManager.getInstance();
		Annotation record = new Annotation();
		record.setGuid(guid(annot));
		record.setStateType(config.getStateType());
		record.setColor(config.getCurrentColor());
		record.setCindex1(cindex1);
		record.setCindex2(cindex2);
		record.setRect(annot.GetRect());
		record.setPageIndex(m_pageno);
		GlobalManager.getInstance().getAnnotatinoManager().add(record, m_pageno);
	}

	/**
	 * The guid the activity looks records up by: from the icon rect, or from the markup's rects.
	 * Null for a link, which has no record.
	 */
	private static String guid(Page.Annotation annot) {
		if (annot.GetType() == 13) {
			return AnnotationFileManager.generateGuid(annot.GetRect());
		}
		if (annot.GetMarkupRects() != null) {
			return AnnotationFileManager.generateGuid(annot.GetMarkupRects());
		}
		return null;
	}

	private void drawRect(Canvas canvas, float[] rect) {
		canvas.drawRect(m_vpage.ToDIBX(rect[0]), m_vpage.ToDIBY(rect[3]), m_vpage.ToDIBX(rect[2]), m_vpage.ToDIBY(rect[1]), m_paint);
	}
}
