/*
 * Shows crowd entries from a MedListCrowdService as a list, with a page separator before each run
 * of entries on the same page. init sets up the adapter and an empty items list, then buildItems
 * fills items and refreshes the adapter. Separators are ordinary Crowd objects with book id -90,
 * and getItemViewType tells them apart by that id. Tapping a non-separator row hands its Crowd to
 * the MedCrowdListViewInterface.
 */
package com.evrator.pdf.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.manager.AnnotationConfigManager;
import com.evrator.pdf.model.Crowd;
import com.evrator.pdf.model.MedListCrowdService;
import com.evrator.pdf.util.Config;

import java.util.ArrayList;

public class MedCrowdListView extends LinearLayout implements OnItemClickListener{

	private LayoutInflater inflater;
	private ListView listView;
	/**
	 * Mixed list of separator and real Crowd entries in display order. It is null until init, and
	 * the adapter's getCount allows for that.
	 */
	private ArrayList<Crowd> items;
    
	private int TYPE_SEP = 0;
	private int TYPE_ITEM = 1;
	
	private Context context;
	
	private MedCrowdListAdapter adapter;
	
	private AnnotationConfigManager.StateType stateType;
	
	private MedCrowdListViewInterface listener;
	
	public MedCrowdListView(Context context) {
		
		super(context);
		
		this.context = context;
		
	}
	
	public MedCrowdListView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		this.context = context;
		
	}
	
	public MedCrowdListView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		
		this.context = context;
		
	}

	public MedCrowdListViewInterface getListener() {
		return listener;
	}

	public void setListener(MedCrowdListViewInterface listener) {
		this.listener = listener;
	}

	/**
	 * Must run after the layout with these ids is attached. The list is created before buildItems
	 * so that entries can be appended to it.
	 */
	public void init(MedListCrowdService serviceCrowd){
		
		listView = (ListView)this.findViewById(R.id.listview);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		adapter = new MedCrowdListAdapter();
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		items = new ArrayList<Crowd>();
		buildItems(serviceCrowd);
	}

	/**
	 * Appends to items without clearing it, so a second call adds the new crowds after the
	 * existing rows. A null service or a null crowds list leaves items unchanged and skips the
	 * refresh.
	 */
	public void buildItems(MedListCrowdService serviceCrowd) {
		if(serviceCrowd == null)
			return;
		
		ArrayList<Crowd> crowds = serviceCrowd.getCrowds();
		
		if(crowds == null) {
			return;
		}
		
		// Starts at -1, so the first crowd gets a separator unless its page is -1.
		int currentPage = -1;
		
		// Only the previous entry's page is compared, so grouping depends on input order. Pages 2,
		// 2, 5 give [sep 2, crowd, crowd, sep 5, crowd], while pages 2, 5, 2 give three
		// separators.
		for (int i = 0; i < crowds.size(); i++) {
			
			Crowd crowd = crowds.get(i);
			
			// a page change inserts a separator entry, marked by book id -90
			if(crowd.getPage() != currentPage){
				currentPage = crowd.getPage();
				Crowd div = new Crowd(0, -90, currentPage, "");
				items.add(div);
			}
			
			items.add(crowd);			
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (listener != null){
		
			// Separator rows are ignored. The position indexes items directly, because the adapter
			// draws from the same list.
			int type = adapter.getItemViewType(position);
			
			if (type != TYPE_SEP){
				
				Crowd crowd = items.get(position);
				
				if (crowd != null){
					listener.onMedCrowdItemClick(crowd);
				}
				
			}
				
		}		
		
	}
	
	public class MedCrowdListAdapter extends BaseAdapter{
		
		public int getCount(){
			int size = 0;
			if(items != null) {
				size = items.size();
			}
			Log.i("MEDCROWD", "" + size);
			return size;
			
		}
		
		public Object getItem(int position){
			
			return null;
			
		}
		
		public long getItemId(int position){
			
			return 0;
			
		}
		
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent){			
			View view = null;
			int type = getItemViewType(position);
			// Read once and used for both the separator label and the crowd row.
			Crowd crowd = items.get(position);
			
			if (convertView == null){
				
				if (type == TYPE_SEP){
					
					view = inflater.inflate(R.layout.annotlist_separator, null);
					
					final TextView textView = (TextView)view;
					textView.setTypeface(Config.getTypeFace(context));
					
				}else if (type == TYPE_ITEM){
				
					view = inflater.inflate(R.layout.annotlist_item, null);					
					final TextView textView = (TextView)view.findViewById(R.id.textview);
					textView.setTypeface(Config.getTypeFace(context));
					
				}
				
			}else{
				
				view = convertView;
				
			}
			
			if (type == TYPE_SEP){
				
				TextView textView = (TextView)view;
				
				if (crowd != null){
					
					// The page is zero-based and shown one-based: page 4 is drawn as "Página 5".
					int pageno = Integer.valueOf(crowd.getPage());
					
					pageno += 1;
					
					textView.setText("Página " + pageno);
				}
				
			}else{
				
				RelativeLayout rel = (RelativeLayout)view;
				ImageView imageView = (ImageView)rel.findViewById(R.id.imageview);				
				TextView textView = (TextView)rel.findViewById(R.id.textview);
				
				// Every crowd row gets the blue swatch and empty text. No field of the Crowd is
				// displayed.
				imageView.setBackgroundResource(R.drawable.bt_azul);
				textView.setText("");
				
			}
			
			return view;
			
		}
		
		public int getItemViewType(int position){
			
			Crowd crowd = items.get(position);
			
			// The row type depends only on the book id, so any entry that buildItems marked with
			// -90 is drawn with the separator layout.
			return crowd.getBookId() == -90 ? TYPE_SEP : TYPE_ITEM;
			
		}
		
		public int getViewTypeCount(){
			
			return 2;
			
		}
		
		
	}

	public interface MedCrowdListViewInterface{
		
		public void onMedCrowdItemClick(Crowd crowd);
		
	}
	
}
