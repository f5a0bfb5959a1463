/*
 * Lists bookmarked pages as one row per key from the global bookmark manager, and reports the
 * tapped page to a BookmarkListListener. The adapter keeps no copy of the data: getCount, getView
 * and onItemClick each call getKeys again, so a row's position is its index in the keys array at
 * that moment. init must run after the child views with these ids exist.
 */
package com.evrator.pdf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.manager.GlobalManager;
import com.evrator.pdf.util.Config;

public class BookmarkListView extends LinearLayout implements 
		OnItemClickListener {

	private LayoutInflater inflater;
	private ListView listView;
	private Context context;

	private BookmarkListAdapter adapter;

	private BookmarkListListener listener;

	public BookmarkListListener getListener() {
		return listener;
	}

	public void setListener(BookmarkListListener listener) {
		this.listener = listener;
	}

	public BookmarkListView(Context context) {

		super(context);

		this.context = context;

	}

	public BookmarkListView(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.context = context;

	}

	public BookmarkListView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		this.context = context;

	}

	public void init() {

		listView = (ListView) this.findViewById(R.id.listview);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		adapter = new BookmarkListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		TextView textHeader = (TextView) findViewById(R.id.txt_header);
		textHeader.setTypeface(Config.getTypeFace(textHeader.getContext()));

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (listener != null) {

			// The position indexes straight into the current keys, which must still match the
			// array the adapter used to draw the rows. Keys are zero-based page numbers as
			// strings, so key "7" reports page 7.
			String[] keys = GlobalManager.getInstance().getBookmarkManager()
					.getKeys();

			if (keys != null) {

				String key = keys[position];

				int pageno = Integer.valueOf(key);

				listener.onBookmarkItemClick(pageno);

			}

		}

	}

	public class BookmarkListAdapter extends BaseAdapter {

		public BookmarkListAdapter() {
		}

		@Override
		public int getCount() {

			String[] keys = GlobalManager.getInstance().getBookmarkManager()
					.getKeys();

			// A null keys array counts as no bookmarks, which gives an empty list.
			return keys != null ? keys.length : 0;

		}

		@Override
		public Object getItem(int position) {

			return null;

		}

		@Override
		public long getItemId(int position) {

			return 0;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			if (convertView == null) {

				// Every row uses the same annotation item layout, so a recycled convertView always
				// has the textview child.
				view = inflater.inflate(R.layout.annotlist_item, null);

				final TextView textView = (TextView) view
						.findViewById(R.id.textview);

				textView.setTypeface(Config.getTypeFace(textView.getContext()));

			} else {

				view = convertView;

			}

			String[] keys = GlobalManager.getInstance().getBookmarkManager()
					.getKeys();

			if (keys != null) {

				String key = keys[position];

				TextView textView = (TextView) view.findViewById(R.id.textview);

				// The page is shown one-based: key "0" is drawn as "Página 1". Integer.valueOf
				// throws NumberFormatException on a key that is not a number.
				int pageno = Integer.valueOf(key);

				pageno += 1;

				textView.setText("Página " + pageno);
			}

			return view;

		}

	}

	public interface BookmarkListListener {

		public void onBookmarkItemClick(int pageIndex);
		
	}

}
