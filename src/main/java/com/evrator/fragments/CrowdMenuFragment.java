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

import com.evrator.pdf.model.Crowd;
import com.evrator.pdf.model.CrowdDetail;

import java.util.ArrayList;

/**
 * First screen of the crowd popover: one row per detail of the crowd, in the order of
 * crowd.getDetails(). A tap reports the row's index into that list.
 */
public class CrowdMenuFragment extends Fragment implements AdapterView.OnItemClickListener {

	public interface CrowdMenuFragmentListener {
		void onMenuClick(int position);
	}

	private Crowd crowd;
	private CrowdMenuFragmentListener listener;

	/**
	 * The crowd is kept by reference, so details added to it while a detail screen is on top show
	 * when the back stack returns here.
	 */
	public static CrowdMenuFragment newInstance(Crowd crowd) {
		CrowdMenuFragment fragment = new CrowdMenuFragment();
		fragment.crowd = crowd;
		return fragment;
	}

	public void setListener(CrowdMenuFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_crowd_menu, container, false);

		ArrayList<String> rows = new ArrayList<String>();
		if (crowd != null && crowd.getDetails() != null) {
			for (CrowdDetail detail : crowd.getDetails()) {
				String row = getString(typeLabel(detail.getType()));
				if (detail.getDescription() != null && detail.getDescription().length() > 0) {
					row = getString(R.string.crowd_menu_item, row, detail.getDescription());
				}
				rows.add(row);
			}
		}

		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setEmptyView(view.findViewById(R.id.textview));
		listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			listener.onMenuClick(position);
		}
	}

	static int typeLabel(int type) {
		switch (type) {
			case CrowdDetail.IMAGE:
				return R.string.crowd_type_photo;
			case CrowdDetail.VIDEO:
				return R.string.crowd_type_video;
			case CrowdDetail.AUDIO:
				return R.string.crowd_type_audio;
			default:
				return R.string.crowd_type_text;
		}
	}
}
