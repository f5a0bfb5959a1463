// Stand-in for the Radaee PDF SDK (com.radaee.pdf.Matrix), which no registry serves. Only the
// members the app calls, written from its callers.
package com.radaee.pdf;

/**
 * Maps PDF points to bitmap pixels: x' = x * sx + x0, y' = y * sy + y0. Callers pass
 * (s, -s, 0, h) so the page's bottom-up y axis becomes bitmap rows.
 */
public class Matrix {

	final float m_sx;
	final float m_sy;
	final float m_x0;
	final float m_y0;

	public Matrix(float sx, float sy, float x0, float y0) {
		m_sx = sx;
		m_sy = sy;
		m_x0 = x0;
		m_y0 = y0;
	}

	float mapX(float x) {
		return x * m_sx + m_x0;
	}

	float mapY(float y) {
		return y * m_sy + m_y0;
	}

	/**
	 * Nothing is held outside the Java heap.
	 */
	public void Destroy() {
	}
}
