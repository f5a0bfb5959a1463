package com.evrator.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.beans.Curso;
import com.evrator.utils.SurveyManager;

import java.util.ArrayList;

/**
 * First page of the slides popover: the user's stored slide courses, after a "todos" row. A tap
 * reports the course, or null for "todos".
 */
public class ProductListView extends LinearLayout implements AdapterView.OnItemClickListener {

	public interface OnItemClickListener {
		public void onItemClick(Curso curso);
	}

	private Context context;

	private ListView listView;
	private ItemAdapter adapter;

	/**
	 * Index 0 is null, the "todos" row; the stored courses follow.
	 */
	private ArrayList<Curso> items;
	private OnItemClickListener onItemClickListener;

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(items.get(position));
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public ProductListView(Context context) {
		super(context);
		this.context = context;
		config();
	}

	public ProductListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		config();
	}

	public ProductListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		config();
	}

	private void config() {
		// The caller passes no data: the courses come from the user's stored slides.
		items = new ArrayList<Curso>();
		items.add(null);
		ArrayList<Curso> cursos = SurveyManager.getCursos(context);
		if (cursos != null) {
			items.addAll(cursos);
		}

		adapter = new ItemAdapter();
		listView = new ListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		addView(listView);
	}

	public class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				v = LayoutInflater.from(ProductListView.this.context).inflate(
						R.layout.menu_theme_item, null);
				// Course rows show a name only.
				v.findViewById(R.id.img_view).setVisibility(View.GONE);
				((TextView) v.findViewById(R.id.text_date)).setText("");
				((TextView) v.findViewById(R.id.text_description)).setText("");
			}

			Curso curso = items.get(position);
			TextView textName = (TextView) v.findViewById(R.id.text_title);
			if (curso == null) {
				textName.setText(R.string.slides_todos);
			} else {
				textName.setText(curso.getNome());
			}

			return v;
		}
	}
}
