// Stand-in for the Radaee PDF SDK (com.radaee.util.PDFFileStream), which no registry serves.
// Only the members the app calls, written from its callers.
package com.radaee.util;

import com.radaee.pdf.Document;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read-only stream over a plain (not encrypted) PDF file.
 */
public class PDFFileStream implements Document.PDFStream {

	private RandomAccessFile m_file;

	public boolean open(String path) {
		try {
			m_file = new RandomAccessFile(path, "r");
			return true;
		} catch (IOException e) {
			m_file = null;
			return false;
		}
	}

	public void close() {
		try {
			if (m_file != null)
				m_file.close();
		} catch (IOException e) {
		}
		m_file = null;
	}

	public boolean writeable() {
		return false;
	}

	public int get_size() {
		try {
			return m_file == null ? 0 : (int) m_file.length();
		} catch (IOException e) {
			return 0;
		}
	}

	public int read(byte[] buff) {
		try {
			if (m_file == null)
				return -1;
			int total = 0;
			while (total < buff.length) {
				int n = m_file.read(buff, total, buff.length - total);
				if (n < 0)
					break;
				total += n;
			}
			return total;
		} catch (IOException e) {
			return -1;
		}
	}

	public int write(byte[] buff) {
		return 0;
	}

	public void seek(int pos) {
		try {
			if (m_file != null)
				m_file.seek(pos);
		} catch (IOException e) {
		}
	}

	public int tell() {
		try {
			return m_file == null ? 0 : (int) m_file.getFilePointer();
		} catch (IOException e) {
			return 0;
		}
	}
}
