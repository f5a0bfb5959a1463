// Stand-in for the Radaee PDF SDK (com.radaee.pdf.Document), which no registry serves. Only the
// members the app calls, written from its callers. Parsing, page sizes, text and link annotations
// are handed to Apache PDFBox 2.0; nothing is rendered beyond a plain page.
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * An opened PDF. Coordinates are PDF points relative to the lower-left corner of each page's crop
 * box, y growing upward; rects are (left, bottom, right, top). Annotations added at run time live
 * in this object only: the book file is never written.
 */
public class Document {

	/**
	 * The bytes of a PDF, as the app's streams hand them over.
	 */
	public interface PDFStream {
		public boolean writeable();

		public int get_size();

		public int read(byte[] buff);

		public int write(byte[] buff);

		public void seek(int pos);

		public int tell();
	}

	private PDDocument m_doc;
	private String m_name;
	private float[] m_widths;
	private float[] m_heights;
	/** Per page, filled on first use: the characters and their boxes (4 floats each). */
	private String[] m_texts;
	private float[][] m_boxes;
	/** Per page, filled on first use: the PDF's own links, then annotations added at run time. */
	private ArrayList<Page.Annotation>[] m_annots;

	public Document() {
	}

	/**
	 * Reads all bytes of the stream and parses them. Returns 0 when open, -1 when the PDF needs a
	 * password it was not given, -3 when the bytes are not a PDF (a wrong key gives this) and -10
	 * when the stream gives no bytes. A failed call leaves the document closed, and the same
	 * instance may be opened again.
	 */
	@SuppressWarnings("unchecked")
	public synchronized int OpenStream(PDFStream stream, String password) {
		Close();
		int size = stream.get_size();
		if (size <= 0)
			return -10;
		byte[] data = new byte[size];
		stream.seek(0);
		if (stream.read(data) <= 0)
			return -10;
		try {
			m_doc = PDDocument.load(data, password == null ? "" : password);
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -3;
		}
		int count = m_doc.getNumberOfPages();
		m_widths = new float[count];
		m_heights = new float[count];
		m_texts = new String[count];
		m_boxes = new float[count][];
		m_annots = new ArrayList[count];
		for (int i = 0; i < count; i++) {
			PDRectangle box = m_doc.getPage(i).getCropBox();
			m_widths[i] = box.getWidth();
			m_heights[i] = box.getHeight();
		}
		return 0;
	}

	/**
	 * The page cache of the SDK; there is nothing to cache here.
	 */
	public void SetCache(String path) {
	}

	public synchronized int GetPageCount() {
		return m_doc == null ? 0 : m_widths.length;
	}

	public synchronized float GetPageWidth(int pageno) {
		return valid(pageno) ? m_widths[pageno] : 0;
	}

	public synchronized float GetPageHeight(int pageno) {
		return valid(pageno) ? m_heights[pageno] : 0;
	}

	/**
	 * Null when the document is not open or the index is out of range.
	 */
	public synchronized Page GetPage(int pageno) {
		return valid(pageno) ? new Page(this, pageno) : null;
	}

	public synchronized void Close() {
		if (m_doc != null) {
			try {
				m_doc.close();
			} catch (IOException e) {
			}
		}
		m_doc = null;
		m_widths = null;
		m_heights = null;
		m_texts = null;
		m_boxes = null;
		m_annots = null;
	}

	/** App-specific: the book id, read back by the thumbnail grid. */
	public void setName(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	private boolean valid(int pageno) {
		return m_doc != null && pageno >= 0 && pageno < m_widths.length;
	}

	/* The members below are for Page; callers hold the lock on this document. */

	String text(int pageno) {
		loadText(pageno);
		return m_texts[pageno];
	}

	float[] boxes(int pageno) {
		loadText(pageno);
		return m_boxes[pageno];
	}

	ArrayList<Page.Annotation> annots(int pageno) {
		if (m_annots[pageno] == null) {
			ArrayList<Page.Annotation> list = new ArrayList<Page.Annotation>();
			PDPage page = m_doc.getPage(pageno);
			PDRectangle crop = page.getCropBox();
			try {
				for (PDAnnotation a : page.getAnnotations()) {
					if (!(a instanceof PDAnnotationLink))
						continue;
					PDRectangle r = a.getRectangle();
					if (r == null)
						continue;
					PDAction action = ((PDAnnotationLink) a).getAction();
					String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
					float[] rect = { r.getLowerLeftX() - crop.getLowerLeftX(), r.getLowerLeftY() - crop.getLowerLeftY(),
							r.getUpperRightX() - crop.getLowerLeftX(), r.getUpperRightY() - crop.getLowerLeftY() };
					Page.Annotation annot = new Page.Annotation(this, pageno, 2, rect);
					annot.m_uri = uri;
					list.add(annot);
				}
			} catch (IOException e) {
			}
			m_annots[pageno] = list;
		}
		return m_annots[pageno];
	}

	private void loadText(int pageno) {
		if (m_texts[pageno] != null)
			return;
		final StringBuilder text = new StringBuilder();
		final ArrayList<Float> boxes = new ArrayList<Float>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String string, List<TextPosition> positions) throws IOException {
					for (TextPosition tp : positions) {
						float bottom = tp.getPageHeight() - tp.getYDirAdj();
						float top = bottom + tp.getHeightDir();
						String unicode = tp.getUnicode();
						for (int i = 0; i < unicode.length(); i++) {
							text.append(unicode.charAt(i));
							boxes.add(tp.getXDirAdj());
							boxes.add(bottom);
							boxes.add(tp.getXDirAdj() + tp.getWidthDirAdj());
							boxes.add(top);
						}
					}
				}

				@Override
				protected void writeWordSeparator() throws IOException {
					addSpace();
				}

				@Override
				protected void writeLineSeparator() throws IOException {
					addSpace();
				}

				/* A separator is a space with a zero-width box at the right edge of the last character. */
				private void addSpace() {
					int n = boxes.size();
					if (n == 0)
						return;
					float right = boxes.get(n - 2);
					text.append(' ');
					boxes.add(right);
					boxes.add(boxes.get(n - 3));
					boxes.add(right);
					boxes.add(boxes.get(n - 1));
				}
			};
			stripper.setStartPage(pageno + 1);
			stripper.setEndPage(pageno + 1);
			stripper.writeText(m_doc, new StringWriter());
		} catch (IOException e) {
			text.setLength(0);
			boxes.clear();
		}
		float[] array = new float[boxes.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = boxes.get(i);
		m_texts[pageno] = text.toString();
		m_boxes[pageno] = array;
	}
}
