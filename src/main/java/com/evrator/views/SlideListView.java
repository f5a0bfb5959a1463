/*
 * Lists theme items in a ListView that it creates and adds to itself, one row per item with three
 * text fields and an optional photo. setItems stores the list and refreshes the adapter, which
 * reads that list directly for its count and its rows. A row tap is mapped back through the same
 * list to the item and passed to the listener. Construction also makes sure the shared ImageLoader
 * is initialized before any row requests a photo.
 */
package com.evrator.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.MedreaderApplication;
import com.evrator.beans.ThemeListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SlideListView extends LinearLayout implements AdapterView.OnItemClickListener {

	public interface OnItemClickListener {
		public void onItemClick(ThemeListItem item);
	}

	private Context context;

	private ListView listView;
	private ItemAdapter adapter;

	private ArrayList<ThemeListItem> items;
	private OnItemClickListener onItemClickListener;

	private int total = 0;

	/**
	 * The position indexes items directly because the adapter's getItem returns null. With no list
	 * set or no listener, the tap is dropped.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		if (onItemClickListener != null) {
			if (items != null) {
				ThemeListItem item = items.get(position);
				onItemClickListener.onItemClick(item);
			}
		}
	}

	public ArrayList<ThemeListItem> getItems() {
		return items;
	}

	/**
	 * Stores the caller's list itself rather than a copy; rows only refresh after a notify, so
	 * later changes to that list need another setItems call.
	 */
	public void setItems(ArrayList<ThemeListItem> items) {
		this.items = items;
		this.adapter.notifyDataSetChanged();
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public SlideListView(Context context) {
		super(context);
		this.context = context;
		config();
	}

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		config();
	}

	public SlideListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		config();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SlideListView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		config();
	}

	/**
	 * Runs from every constructor. The view registers itself as the list's click listener, which
	 * is how row taps reach onItemClick above.
	 */
	private void config() {
		adapter = new ItemAdapter();
		listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		addView(listView);

		// Initializes the ImageLoader singleton only if that has not happened yet, since getView
		// calls displayImage and the loader has to be initialized first.
		if (!ImageLoader.getInstance().isInited()) {
			MedreaderApplication.initImageLoader(context);
		}
	}

	public class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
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

			View v = convertView;

			// A null convertView means no recycled row is available, so a new row is inflated;
			// otherwise the recycled row's fields are overwritten below.
			if (v == null) {
				v = LayoutInflater.from(SlideListView.this.context).inflate(
						R.layout.menu_theme_item, null);
			}

			if (items != null) {

				ThemeListItem item = items.get(position);

				TextView textDate = (TextView) v.findViewById(R.id.text_date);
				TextView textName = (TextView) v.findViewById(R.id.text_title);
				TextView textTheme = (TextView) v
						.findViewById(R.id.text_description);
				ImageView imageView = (ImageView) v.findViewById(R.id.img_view);

				// Rows without a photo URL skip the image request, and a recycled row drops the
				// photo of its last item.
				if (item.getFoto() != null) {
					ImageLoader.getInstance().displayImage(item.getFoto(),
							imageView);
				} else {
					ImageLoader.getInstance().cancelDisplayTask(imageView);
					imageView.setImageDrawable(null);
				}

				textDate.setText(item.getDataApostila());
				textName.setText(item.getNomeProfessor());
				textTheme.setText(item.getNome());

			}

			return v;

		}
	}
}
