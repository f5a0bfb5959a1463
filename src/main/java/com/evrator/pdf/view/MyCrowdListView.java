/*
 * Shows the annotations whose state is CROWD as a list, with one header row for each
 * annotation-manager key that has a match. init looks up the list and header views among this
 * layout's children, so it must run after they exist. It then fills currentItems once through
 * plainItems and attaches the inner adapter. The adapter and the click handler both index
 * currentItems by position and tell header rows (plain Items whose guid holds the key) from
 * annotation rows by instanceof. Tapping an annotation row passes its page index to the listener.
 */
package com.evrator.pdf.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.manager.AnnotationConfigManager;
import com.evrator.pdf.manager.GlobalManager;
import com.evrator.pdf.model.Annotation;
import com.evrator.pdf.model.Item;
import com.evrator.pdf.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCrowdListView extends LinearLayout implements AdapterView.OnItemClickListener {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Flat row list shared by the adapter and onItemClick: plain Item headers, each followed by
	 * its Annotation rows. Only plainItems fills it, so it is null until init runs.
	 */
	private ArrayList<Item> currentItems;

	/* Control local attributes */
	private ListView listView;
	private MyCrowdListAdapter adapter;

	private MyCrowdListViewInterface listener;

	private AnnotationConfigManager.StateType stateType;
	
	public interface MyCrowdListViewInterface {

		public void onMyCrowdItemClick(int pageIndex);

	}

	/**
	 * View-type ids returned by getItemViewType. They must stay in the range 0 to
	 * getViewTypeCount() - 1 that ListView expects.
	 */
	private int TYPE_SEP = 0;
	private int TYPE_ITEM = 1;

	public MyCrowdListViewInterface getListener() {
		return listener;
	}

	public void setListener(MyCrowdListViewInterface listener) {
		this.listener = listener;
	}

	public MyCrowdListView(Context context) {
		super(context);
		this.context = context;
	}

	public MyCrowdListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyCrowdListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void init() {

		listView = (ListView) findViewById(R.id.listview);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		stateType = AnnotationConfigManager.StateType.CROWD;

		plainItems(stateType);

		adapter = new MyCrowdListAdapter();

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		TextView textHeader = (TextView) findViewById(R.id.txt_header);

		textHeader.setTypeface(Config.getTypeFace(textHeader.getContext()));

	}

	/**
	 * Example: keys {"2", "7"}, where key "2" holds a CROWD and a NONE annotation and key "7"
	 * holds only NONE ones, gives [header "2", the CROWD annotation]. A key with no match gets no
	 * header. Every key must map to a list and every entry must be an Annotation, since each is
	 * read and cast without a check.
	 */
	private void plainItems(AnnotationConfigManager.StateType stateType) {

		currentItems = new ArrayList<Item>();

		HashMap<String, ArrayList<Item>> curItems = GlobalManager.getInstance().getAnnotatinoManager().getItems();
		String[] keys = GlobalManager.getInstance().getAnnotatinoManager().getKeys();
		for (int i = 0; i < keys.length; i++) {
			// Reset for each key, so a key gets at most one header, placed just before its first
			// matching annotation.
			boolean headerAdded = false;
			String key = keys[i];
			ArrayList<Item> list = curItems.get(key);
			if (list.size() > 0) {
				for (int j = 0; j < list.size(); j++) {
					Annotation annot = (Annotation) list.get(j);

					// Passing NONE yields an empty list, even for annotations whose state is NONE.
					if (annot.getStateType() == stateType && stateType != AnnotationConfigManager.StateType.NONE) {
						if (!headerAdded) {
							headerAdded = true;
							// Separator
							Item new_item = new Item();
							new_item.setGuid(key);
							currentItems.add(new_item);
						}
						// Mark
						currentItems.add(annot);
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {

			int type = adapter.getItemViewType(position);

			// Positions map one-to-one onto currentItems. Header rows are skipped here, and
			// annotation rows are read straight from the list, because getItem returns null.
			if (type != TYPE_SEP) {
				Annotation annot = (Annotation) currentItems.get(position);

				if (annot != null) {
					int pageno = annot.getPageIndex();
					listener.onMyCrowdItemClick(pageno);
				}
			}
		}
	}

	/**
	 * ListAdapter
	 */
	public class MyCrowdListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return currentItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			int type = getItemViewType(position);

			// ListView hands back a convertView made for the same view type, since
			// getViewTypeCount reports two types, so the casts below match the inflated layout.
			if (v == null) {
				if (type == TYPE_SEP) {
					v = inflater.inflate(R.layout.annotlist_separator, null);
					TextView textView = (TextView) v;
					textView.setTypeface(Config.getTypeFace(context));
				} else if (type == TYPE_ITEM) {
					v = inflater.inflate(R.layout.annotlist_item, null);
					TextView textView = (TextView) v.findViewById(R.id.textview);
					textView.setTypeface(Config.getTypeFace(context));
				}
			}
			if (type == TYPE_SEP) {

				Item item = currentItems.get(position);
				TextView textView = (TextView) v;
				if (item != null) {

					if (item.getGuid() != null) {
						// The header key is parsed as a whole number and shown one-based, so key
						// "4" reads as page 5. A non-numeric key throws NumberFormatException.
						int  pageno = Integer.valueOf(item.getGuid());
						pageno += 1;
						textView.setText("P\u00e1gina " + pageno);
					}
				}
			} else {

				Annotation annot = (Annotation) currentItems.get(position);
				RelativeLayout rel = (RelativeLayout) v;
				ImageView imageView = (ImageView) rel.findViewById(R.id.imageview);
				TextView textView = (TextView) rel.findViewById(R.id.textview);

				int color = annot.getColor();
				// Color type
				AnnotationConfigManager.ColorType ct = AnnotationConfigManager.getInstance().getColorType(color);
				// Color types other than the four listed set no background, so a reused row keeps
				// the icon it last showed.
				switch (ct) {

				case YELLOW:
					imageView.setBackgroundResource(R.drawable.bt_amarelo);
					break;
				case BLUE:
					imageView.setBackgroundResource(R.drawable.bt_azul);
					break;
				case RED:
					imageView.setBackgroundResource(R.drawable.bt_vermelho);
					break;
				case GREEN:
					imageView.setBackgroundResource(R.drawable.bt_verde);
					break;
				default:
					break;
				}

				AnnotationConfigManager.StateType st = annot.getStateType();

				String txt = AnnotationConfigManager.getInstance().getStateTypeName(st);
				if (txt != null) {
					textView.setText(txt);
				}

			}

			return v;
		}

		@Override
		public int getItemViewType(int position) {
			return currentItems.get(position) instanceof Annotation ? TYPE_ITEM : TYPE_SEP;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}

}
