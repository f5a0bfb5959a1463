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

import com.evrator.beans.Especialidade;

import java.util.ArrayList;

/**
 * Slides popover page listing areas or sub-specialties. A tap reports the tapped item.
 */
public class EspecialidadeListView extends LinearLayout implements AdapterView.OnItemClickListener {

	public interface OnItemClickListener {
		public void onItemClick(Especialidade especialidade);
	}

	private Context context;

	private ListView listView;
	private ItemAdapter adapter;

	private ArrayList<Especialidade> especialidades;
	private OnItemClickListener onItemClickListener;

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (onItemClickListener != null) {
			if (especialidades != null) {
				onItemClickListener.onItemClick(especialidades.get(position));
			}
		}
	}

	public void setEspecialidades(ArrayList<Especialidade> especialidades) {
		this.especialidades = especialidades;
		this.adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public EspecialidadeListView(Context context) {
		super(context);
		this.context = context;
		config();
	}

	public EspecialidadeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		config();
	}

	public EspecialidadeListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		config();
	}

	private void config() {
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
			return especialidades != null ? especialidades.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return especialidades.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				v = LayoutInflater.from(EspecialidadeListView.this.context).inflate(
						R.layout.menu_theme_item, null);
				// Area rows show a name only.
				v.findViewById(R.id.img_view).setVisibility(View.GONE);
				((TextView) v.findViewById(R.id.text_date)).setText("");
				((TextView) v.findViewById(R.id.text_description)).setText("");
			}

			TextView textName = (TextView) v.findViewById(R.id.text_title);
			textName.setText(especialidades.get(position).getNome());

			return v;
		}
	}
}
