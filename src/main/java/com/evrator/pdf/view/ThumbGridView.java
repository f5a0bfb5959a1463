/*
 * Shows one grid cell per page of a PDF document, with its thumbnail, its one-based page number
 * and a mark when the page is bookmarked, and reports taps by page index. Nothing is shown until
 * setDocument runs; it creates the bitmap cache and the adapter and fixes the cell size from the
 * first page. Each cell looks for its thumbnail first in the in-memory LRU cache, then in a file
 * named by an MD5 of the document name plus the page index. RenderThumbRunnable fills both stores:
 * it renders a page, caches the bitmap, writes the file on a new thread and posts a grid refresh
 * to the UI thread.
 */
package com.evrator.pdf.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.manager.GlobalManager;
import com.evrator.pdf.util.BitmapOutputRunnable;
import com.evrator.pdf.util.Config;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.io.File;

public class ThumbGridView extends GridView {

	/********************************************************************************/
	/* Data local attributes */
	protected Document m_doc = null;
	private float thumbScale = 0;
	private int thumbWidth = 0;
	protected int m_totalPages;
	protected String m_documentName;
	/**
	 * Static, so all instances share it, and each constructor overwrites it with 220 dp in pixels:
	 * densityDpi 320 gives scale 2 and 440 px.
	 */
	private static int thumbHeight = 220;

	private Context context;

	/********************************************************************************/
	/* Control local attributes */
	protected ThumbGridAdapter m_adapter;
	protected ThumbGridViewListener m_listener;

	public ThumbGridView(Context context) {
		super(context);
		this.context = context;

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		float scale = metrics.densityDpi / 160f;
		thumbHeight = (int) (220f * scale);

	}

	public ThumbGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		float scale = metrics.densityDpi / 160f;
		thumbHeight = (int) (220f * scale);
	}

	public ThumbGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		float scale = metrics.densityDpi / 160f;
		thumbHeight = (int) (220f * scale);
	}

	public interface ThumbGridViewListener {
		public void OnThumbGridClicked(int pageIndex);
	}

	public ThumbGridViewListener getListener() {
		return m_listener;
	}

	public void setListener(ThumbGridViewListener m_listener) {
		this.m_listener = m_listener;
	}

	public Document getDocument() {
		return m_doc;
	}

	/**
	 * Must run before the grid is shown or refreshed, because the cache and adapter are created
	 * here. Calling it again replaces the cache and drops every cached thumbnail.
	 */
	public void setDocument(Document m_doc) {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// Example: a 340 x 440 ARGB_8888 bitmap has 1360 row bytes, so it counts as 1360 * 440 /
		// 1024 = 584 KB. A 256 MB heap gives a 32768 KB cache.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		this.m_doc = m_doc;

		// The thumbnail keeps the first page's aspect ratio at the fixed height: a 612 x 792 page
		// at height 440 gives a scale of about 0.556 and a width of 340.
		thumbScale = (float) thumbHeight / m_doc.GetPageHeight(0);
		thumbWidth = (int) (thumbScale * m_doc.GetPageWidth(0));
		this.m_documentName = m_doc.getName();
		this.m_totalPages = this.m_doc.GetPageCount();

		m_adapter = new ThumbGridAdapter(getContext());

		setAdapter(m_adapter);

		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (m_listener != null)
					m_listener.OnThumbGridClicked(position);
			}
		});
	}

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Keeps the first bitmap stored for a key; a later one for the same page is dropped.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Checks the memory cache only and returns null on a miss; the disk lookup is left to the
	 * adapter.
	 */
	public Bitmap loadBitmap(int pageno) {
		final String imageKey = String.valueOf(pageno);

		final Bitmap bitmap = getBitmapFromMemCache(imageKey);
		if (bitmap == null) {
			return null;
		} else {
			return bitmap;
		}
	}

	/**
	 * currentPage is not used; every visible cell is rebound.
	 */
	public void refresh(int currentPage) {
		m_adapter.notifyDataSetChanged();
	}

	/********************************************************************************/
	public class ThumbGridAdapter extends BaseAdapter {

		/********************************************************************************/
		/* Data local attributes */
		private LayoutInflater m_inflater;

		/********************************************************************************/
		/* Constructor */
		public ThumbGridAdapter(Context context) {
			m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Read from the document on each call rather than from m_totalPages.
			return m_doc.GetPageCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			if (result == null) {
				result = m_inflater.inflate(R.layout.thumb_item, null);
				ImageView imageview = (ImageView) result.findViewById(R.id.imagebutton);

				// The size is applied only when a cell is inflated, since every cell shares
				// thumbWidth and thumbHeight.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbWidth, thumbHeight);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imageview.setLayoutParams(params);

			}

			ImageView bookmarkView = (ImageView) result.findViewById(R.id.bookmarkimg);
			ImageView imageview = (ImageView) result.findViewById(R.id.imagebutton);

			if (GlobalManager.getInstance().getBookmarkManager().hasBookmark(position)) {
				bookmarkView.setVisibility(View.VISIBLE);
			} else {
				bookmarkView.setVisibility(View.GONE);
			}

			Bitmap bitmap = ThumbGridView.this.loadBitmap(position);

			if (bitmap != null) {
				imageview.setImageBitmap(bitmap);
			} else {

				// A bitmap decoded from the file is shown but not put in the memory cache.
				String guid = Config.md5(m_documentName + String.valueOf(position));
				String filePath = GlobalManager.getInstance().getApostila().getThumbnailFilePath(context) + guid;

				File file = new File(filePath);

				if (file.exists()) {
					bitmap = BitmapFactory.decodeFile(filePath);
					if (bitmap != null) {
						imageview.setImageBitmap(bitmap);
					}
				} else {
					// bitmap is null here, so this clears any thumbnail left in a reused cell
					// until the page is rendered.
					imageview.setImageBitmap(bitmap);
				}

			}

			TextView textView = (TextView) result.findViewById(R.id.textview);
			textView.setText(String.valueOf(position + 1));

			return result;

		}
	}

	/********************************************************************************/

	/********************************************************************************/
	class RenderThumbRunnable implements Runnable {
		/**
		 * run closes page after rendering, so each instance renders its page once.
		 */
		private int pageno;
		private int h;
		private int w;
		private Page page;

		public RenderThumbRunnable(Page page, int pageno, int w, int h) {
			this.pageno = pageno;
			this.h = h;
			this.w = w;
			this.page = page;
		}

		@Override
		public void run() {

			// The scales come from page 0's size, not this page's. Using the smaller of the two
			// fits the page inside w x h without stretching.
			final float scalex = (float) w / m_doc.GetPageWidth(0);
			final float scaley = (float) h / m_doc.GetPageHeight(0);

			if (this.page != null) {
				final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				// The negative y scale with offset h puts page y = 0 on bitmap row h, and higher
				// page y moves up the bitmap.
				final Matrix matrix = new Matrix(Math.min(scalex, scaley), -Math.min(scalex, scaley), 0, h);
				page.RenderToBmp(bitmap, matrix);
				page.Close();
				matrix.Destroy();

				// Cached before the file write starts, so the refresh below finds the bitmap in
				// memory.
				addBitmapToMemoryCache(String.valueOf(this.pageno), bitmap);

				String guid = Config.md5(m_documentName + String.valueOf(this.pageno));

				String fileName = GlobalManager.getInstance().getApostila().getThumbnailFilePath(context) + guid;
				// The file write runs on its own thread, so disk output does not hold up
				// rendering.
				Thread t = new Thread(new BitmapOutputRunnable(fileName, bitmap));
				t.start();

				// post queues the refresh on the view's UI thread, so run may be called from a
				// worker thread.
				post(new Runnable() {
					@Override
					public void run() {
						m_adapter.notifyDataSetChanged();
					}
				});

			}
		}
	}
}
