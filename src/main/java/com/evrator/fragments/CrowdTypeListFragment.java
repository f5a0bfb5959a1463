package com.evrator.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.model.CrowdDetail;

/**
 * Choice of the kind of detail to add to a crowd. A tap reports the detail type: 1 photo, 2 video,
 * 3 text, 4 audio (CrowdDetail.IMAGE to AUDIO).
 */
public class CrowdTypeListFragment extends Fragment implements AdapterView.OnItemClickListener {

	public interface CrowdTypeListFragmentListener {
		void onTypeClick(int type);
	}

	private static final int[] TYPES = { CrowdDetail.IMAGE, CrowdDetail.VIDEO, CrowdDetail.TEXT, CrowdDetail.AUDIO };

	private CrowdTypeListFragmentListener listener;

	public static CrowdTypeListFragment newInstance() {
		return new CrowdTypeListFragment();
	}

	public void setListener(CrowdTypeListFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_crowd_type_list, container, false);

		String[] rows = new String[TYPES.length];
		for (int i = 0; i < TYPES.length; i++) {
			rows[i] = getString(CrowdMenuFragment.typeLabel(TYPES[i]));
		}

		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			listener.onTypeClick(TYPES[position]);
		}
	}
}
