/*
 * Shows the document's annotations as a list grouped by page, with a separator row before each
 * page's entries, and lets the user narrow the list by annotation kind and by color. init wires
 * the filter buttons and builds the first list. Each button press in onClick updates stateType or
 * colorType and calls filter, which rebuilds currentItems from the global annotation manager and
 * refreshes the adapter. The adapter and onItemClick both index into currentItems, so a row
 * position is the same as a list position. Tapping an annotation row reports its page index
 * through AnnotationListListener.
 */
package com.evrator.pdf.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.manager.AnnotationConfigManager;
import com.evrator.pdf.manager.AnnotationConfigManager.ColorType;
import com.evrator.pdf.manager.AnnotationConfigManager.StateType;
import com.evrator.pdf.manager.GlobalManager;
import com.evrator.pdf.model.Annotation;
import com.evrator.pdf.model.Item;
import com.evrator.pdf.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

public class AnnotationListView extends LinearLayout implements OnClickListener, OnItemClickListener  {

	private LayoutInflater inflater;
	private ListView listView;
	
	/**
	 * View type codes. getItemViewType returns TYPE_SEP for page header Items and TYPE_ITEM for
	 * Annotations, and getView picks the layout to inflate from them.
	 */
	private int TYPE_SEP = 0;
	private int TYPE_ITEM = 1;
	
	private RelativeLayout header;
	private RelativeLayout cmdBar;
	
	private Context context;
	
	private AnnotationListAdapter adapter;
	
	/**
	 * Current filters, both NONE after init. onClick changes one of them per press, so a kind and
	 * a color can combine, for example HIGHTLIGHT plus YELLOW.
	 */
	private ColorType colorType;
	private StateType stateType;
	
	/**
	 * Flat rows that the adapter shows: a header Item whose guid is the page key, followed by that
	 * page's matching Annotations. plainItems replaces the whole list on each call.
	 */
	private ArrayList<Item> currentItems;
	
	private AnnotationListListener listener;
	
	public AnnotationListView(Context context) {
		
		super(context);
		
		this.context = context;
		
	}
	
	public AnnotationListView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		this.context = context;
		
	}
	
	public AnnotationListView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		
		this.context = context;
		
	}

	public AnnotationListListener getListener() {
		return listener;
	}

	public void setListener(AnnotationListListener listener) {
		this.listener = listener;
	}

	/**
	 * Must run after the layout with these ids is attached as children, because each lookup
	 * searches this view's hierarchy. Both filters are reset to NONE, so the first list holds
	 * every annotation that is not of the CROWD kind.
	 */
	public void init(){
		
		stateType = StateType.NONE;
		colorType = ColorType.NONE;
		
		listView = (ListView)this.findViewById(R.id.listview);
		
		final Button bt_highlight = (Button)findViewById(R.id.bt_highlight);
		final Button bt_ts = (Button)findViewById(R.id.bt_ts);
		final Button bt_t2 = (Button)findViewById(R.id.bt_t2);
		final Button bt_note = (Button)findViewById(R.id.bt_note);
		final Button bt_sound = (Button)findViewById(R.id.bt_sound);
		final Button bt_doubt = (Button)findViewById(R.id.bt_doubt);
		
		ImageButton bt_todos = (ImageButton)findViewById(R.id.bt_todos);
		
		Button bt_amarelo = (Button)findViewById(R.id.bt_amarelo);
		Button bt_azul = (Button)findViewById(R.id.bt_azul);
		Button bt_verde = (Button)findViewById(R.id.bt_verde);
		Button bt_vermelho = (Button)findViewById(R.id.bt_vermelho);
		Button marcador_all = (Button)findViewById(R.id.marcador_all);
		
		Config.buttonEffect(bt_amarelo);
		Config.buttonEffect(bt_azul);
		Config.buttonEffect(bt_verde);
		Config.buttonEffect(bt_vermelho);
		Config.buttonEffect(marcador_all);
		Config.buttonEffect(bt_todos);

		bt_highlight.setOnClickListener(this);
		bt_ts.setOnClickListener(this);
		bt_t2.setOnClickListener(this);
		bt_note.setOnClickListener(this);
		bt_sound.setOnClickListener(this);
		bt_doubt.setOnClickListener(this);
		bt_todos.setOnClickListener(this);
		
		bt_amarelo.setOnClickListener(this);
		bt_azul.setOnClickListener(this);
		bt_verde.setOnClickListener(this);
		bt_vermelho.setOnClickListener(this);
		marcador_all.setOnClickListener(this);
		
		// The inflater must be set before the adapter is attached, because getView inflates rows
		// with it.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Builds currentItems before the adapter exists, so getCount has a list the first time the
		// ListView asks.
		plainItems(stateType, 0);
		
		adapter = new AnnotationListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		final TextView textHeader = (TextView)findViewById(R.id.txt_header);
		textHeader.setTypeface(Config.getTypeFace(context));
		
		// The doubt button keeps the click handler set above but is hidden, so StateType.DOUBT
		// cannot be chosen from this view.
		bt_doubt.setVisibility(GONE);
		
	}
	
	/**
	 * Maps colorType to the stored integer color through AnnotationConfigManager, rebuilds the
	 * rows, and notifies the adapter so the ListView redraws.
	 */
	public void filter(){
		
		int color = AnnotationConfigManager.getInstance().getColorType(colorType);
		
		this.plainItems(stateType, color);
		adapter.notifyDataSetChanged();
		
	}
    
	@Override
	public void onClick(View v) {
		
		// Kind buttons set stateType and color buttons set colorType, and each leaves the other
		// filter as it was. bt_todos and marcador_all clear only their own filter. Any other id
		// still reaches filter, which rebuilds the same list.
		switch (v.getId()) {
		case R.id.bt_doubt:
			stateType = StateType.DOUBT;
			break;
		case R.id.bt_sound:
			stateType = StateType.SOUND;			
			break;
		case R.id.bt_note:
			stateType = StateType.NOTE;			
			break;
		case R.id.bt_ts:
			stateType = StateType.UNDERLINE;			
			break;
		case R.id.bt_t2:
			stateType = StateType.STRIKEOUT;			
			break;
		case R.id.bt_highlight:
			stateType = StateType.HIGHTLIGHT;			
			break;
		case R.id.bt_todos:
			stateType = StateType.NONE;			
			break;
		case R.id.bt_vermelho:
			colorType = ColorType.RED;			
			break;
			
		case R.id.bt_verde:
			colorType = ColorType.GREEN;			
			break;
			
		case R.id.bt_azul:
			colorType = ColorType.BLUE;			
			break;
			
		case R.id.bt_amarelo:
			colorType = ColorType.YELLOW;			
			break;
		case R.id.marcador_all:
			colorType = ColorType.NONE;			
			break;

		default:
			break;
		}
		
		this.filter();
		
	}
	
	/**
	 * Walks the manager's keys in the order getKeys returns them and reads each page's list from
	 * the map. Every entry is cast to Annotation, so these lists must hold only Annotations. A
	 * header Item is added once per page, just before the first entry that passes, so a page with
	 * no match gets no header.
	 */
	private void plainItems(StateType stateType, int color){
		
		currentItems = new ArrayList<Item>();
		
		HashMap<String, ArrayList<Item>> curItems = GlobalManager.getInstance().getAnnotatinoManager().getItems();
		String[] keys = GlobalManager.getInstance().getAnnotatinoManager().getKeys();
		
		for (int i = 0; i < keys.length; i++) {
			
			boolean headerAdded = false;
			
			String key = keys[i];
			ArrayList<Item> list = curItems.get(key);
			
			if (list.size() > 0){
			
				// With neither filter set, every annotation except those of StateType.CROWD is
				// listed.
				if (stateType == StateType.NONE && colorType == ColorType.NONE) {
					
					for (int j = 0; j < list.size(); j++) {
						
						Annotation annot = (Annotation) list.get(j);
						if (annot.getStateType() != StateType.CROWD){
						
							if (!headerAdded){
								
								headerAdded = true;
								Item new_item = new Item();
								new_item.setGuid(key);
									
								currentItems.add(new_item);
									
							}
							
							currentItems.add(annot);
						
						}
					}
					
				}else{
				
					for (int j = 0; j < list.size(); j++) {
						
						Annotation annot = (Annotation) list.get(j);
						
						// Each test passes when its filter is off: stateType NONE accepts any kind
						// and color 0 accepts any color. Example: with stateType NOTE and color 0,
						// page key "3" holding a yellow highlight and a red note gives the rows
						// [header "3", red note].
						if (((annot.getStateType() == stateType && stateType != StateType.NONE) || (stateType == StateType.NONE)) && ((annot.getColor() == color && color != 0) || (color == 0))){
							
							if (!headerAdded){
								
								headerAdded = true;
								Item new_item = new Item();
								new_item.setGuid(key);
									
								currentItems.add(new_item);
								
							}
							
							currentItems.add(annot);
							
						}
						
					}
					
				}
			
			}
			
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (listener != null){
		
			int type = adapter.getItemViewType(position);
			
			if (type != TYPE_SEP){
				
				Annotation annot = (Annotation) currentItems.get(position);
				
				if (annot != null){
					
					int pageno = annot.getPageIndex();
					
					listener.onItemSelected(pageno);
					
				}
				
			}
				
		}		
		
	}
	
	/**
	 * getItem and getItemId return fixed values. getView and getItemViewType read rows from
	 * currentItems by position instead.
	 */
	public class AnnotationListAdapter extends BaseAdapter{
		
		public int getCount(){
			
			return currentItems.size();
			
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
				
				Item item = currentItems.get(position);
				
				TextView textView = (TextView)view;
				if (item != null && item.getGuid() != null){
					
					// The header guid is the page key as a zero-based number and is shown
					// one-based: key "3" is drawn as "Página 4". A non-numeric key makes
					// Integer.valueOf throw NumberFormatException.
					int pageno = Integer.valueOf(item.getGuid());
					
					pageno += 1;
					
					textView.setText("Página " + pageno);
				}
				
			}else{
				
				Annotation annot = (Annotation)currentItems.get(position);
				RelativeLayout rel = (RelativeLayout)view;
				ImageView imageView = (ImageView)rel.findViewById(R.id.imageview);				
				TextView textView = (TextView)rel.findViewById(R.id.textview);
				
				// The stored integer color is mapped back to a ColorType to choose the swatch
				// drawable. A color that maps to none of the four listed types sets no background
				// here.
				int color = annot.getColor();
				
				ColorType ct = AnnotationConfigManager.getInstance().getColorType(color);
				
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
				
				StateType st = annot.getStateType();
				
				// The row text is the display name for the annotation's kind. When the manager
				// returns null, the text view is left as it was.
				String txt = AnnotationConfigManager.getInstance().getStateTypeName(st);
				
				if (txt != null){
					
					textView.setText(txt);
					
				}
				
			}
			
			return view;
			
		}
		
		public int getItemViewType(int position){
			
			// Classifies by runtime type: any entry that is an Annotation is a row, and any other
			// Item is a page header.
			return currentItems.get(position) instanceof Annotation ? TYPE_ITEM : TYPE_SEP;
			
		}
		
		public int getViewTypeCount(){
			
			return 2;
			
		}
		
		
	}
	
	/**
	 * Implemented by the host to jump to a page. pageIndex is the zero-based value from
	 * Annotation.getPageIndex.
	 */
	public interface AnnotationListListener{
		
		public void onItemSelected(int pageIndex);
		
	}
	
}
