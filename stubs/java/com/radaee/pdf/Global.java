// Stand-in for the Radaee PDF SDK (com.radaee.pdf.Global), which no registry serves. Only the
// members the app calls, written from its callers.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

/**
 * Library set-up: a writable temporary folder for the document cache.
 */
public class Global {

	/** Writable temporary folder, set by Init. */
	public static String tmp_path;

	/**
	 * Called with an Activity (MainActivity, PDFReaderAct); any Context will do.
	 */
	public static void Init(Context context) {
		File dir = new File(context.getCacheDir(), "rdtmp");
		dir.mkdirs();
		tmp_path = dir.getAbsolutePath();
	}

	/**
	 * Deletes the files in tmp_path, keeping the folder.
	 */
	public static void RemoveTmp() {
		if (tmp_path == null)
			return;
		File[] files = new File(tmp_path).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isFile())
				f.delete();
		}
	}
}
