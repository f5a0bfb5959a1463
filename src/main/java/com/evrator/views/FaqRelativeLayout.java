/*
 * Provides a panel that slides horizontally over its parent to show a FAQ list and the chosen
 * question with its answer. loadFaq fetches the list through DoubtManager and keeps it in
 * faqService for the adapter and the click handler. It then switches to CLOSED or HIDDEN,
 * depending on whether any entries came back. setCurrentState moves the panel: CLOSED leaves only
 * the help tab on screen, SEMI_OPENED also reveals the list, OPENED slides fully in, and HIDDEN
 * removes it. A touch listener on the help tab drags the panel, toggles on short taps and snaps to
 * a state on release. onFinishInflate binds the views and creates the adapter, so it must run
 * before loadFaq or setCurrentState.
 */
package com.evrator.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.beans.Doubt;
import com.evrator.beans.DoubtService;
import com.evrator.pdf.util.DoubtManager;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class FaqRelativeLayout extends RelativeLayout {

	private ScrollView scrollDetail;
	private LinearLayout linBox;
	private ListView listViewFaq;
	private RelativeLayout relLayAnswer;

	TextView doubtTitle;
	TextView doubtDate;
	TextView doubtText;

	TextView ansTitle;
	TextView ansDate;
	TextView ansText;
	
	private DoubtAdapter doubtAdapter;
	private DoubtService faqService;
	private Context context;
	/**
	 * Position of the highlighted row; -1 means none, and the adapter compares each row against
	 * it.
	 */
	private int mFAQSelectedIndex;
	private RelativeLayout btHelp;
	private FaqRelativeLayout currentLayout = this;
	private TextView textCounter;
	private OpenState currentState = OpenState.CLOSED;
	
	public FaqRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public FaqRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FaqRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public OpenState getCurrentState() {
		return currentState;
	}

	/**
	 * Each visible state animates translationX over 300 ms from the current x to a target computed
	 * from current widths, so the views must already be laid out. With width 800, help tab 60,
	 * list 300, 14 dp as 28 px and 7 dp as 14 px, SEMI_OPENED targets 800-60-300+28 = 468 and
	 * CLOSED targets 800-60+14 = 754.
	 */
	public void setCurrentState(OpenState currentState) {
		this.currentState = currentState;

		switch(currentState) {

		case OPENED:
			currentLayout.setVisibility(View.VISIBLE);
			ObjectAnimator transAnimation = ObjectAnimator.ofFloat(currentLayout, "translationX", currentLayout.getX(), 0);
			transAnimation.setDuration(300);
			transAnimation.start();
			break;

		case SEMI_OPENED:
			int offset = (int) Util.convertDpToPixel(14.0f, context);
			currentLayout.setVisibility(View.VISIBLE);
			float newX = currentLayout.getWidth() - btHelp.getWidth() - listViewFaq.getWidth() + offset;
			transAnimation = ObjectAnimator.ofFloat(currentLayout, "translationX", currentLayout.getX(), newX);
			transAnimation.setDuration(300);
			transAnimation.start();
			break;

		case CLOSED:
			offset = (int) Util.convertDpToPixel(7.0f, context);
			// Closing and hiding both clear the selection and refresh the adapter so no row stays
			// highlighted.
			mFAQSelectedIndex = -1;
			currentLayout.setVisibility(View.VISIBLE);
			newX = currentLayout.getWidth() - btHelp.getWidth() + offset;
			transAnimation = ObjectAnimator.ofFloat(currentLayout, "translationX", currentLayout.getX(), newX);
			transAnimation.setDuration(300);
			transAnimation.start();
			doubtAdapter.notifyDataSetChanged();
			break;
			
		// HIDDEN changes only visibility and leaves the translation where it was.
		case HIDDEN:
			mFAQSelectedIndex = -1;
			currentLayout.setVisibility(View.GONE);
			doubtAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * A successful response replaces faqService; on failure only a log line is written, and the
	 * state and the list stay as they were.
	 */
	public void loadFaq(String produto, String bookID, int faqType) {
		DoubtManager.getFAQList(getContext(), produto, bookID, faqType, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(response != null) {
					faqService = new DoubtService(response);
					if(faqService != null) {
						ArrayList<Doubt> doubt = faqService.getDoubt();
						if(doubt != null && doubt.size() > 0) {
							doubtAdapter.notifyDataSetChanged();
							
							// The counter shows the entry count, e.g. "5" for five entries, and
							// becomes INVISIBLE rather than GONE when empty, so it keeps its space
							// in the layout.
							textCounter.setText(String.valueOf(doubt.size()));
							textCounter.setVisibility(View.VISIBLE);
							
							setCurrentState(OpenState.CLOSED);
						} else {
							textCounter.setVisibility(View.INVISIBLE);
							
							setCurrentState(OpenState.HIDDEN);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i("PDFReaderActivity", "faqService NOK");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.i("PDFReaderActivity", "faqService NOK");
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mFAQSelectedIndex = -1;
		
		btHelp = (RelativeLayout)findViewById(R.id.btHelp);
		btHelp.setOnTouchListener(new TouchListener(this));
		
		doubtTitle = (TextView) findViewById(R.id.text_question_title);
		doubtDate = (TextView) findViewById(R.id.text_question_date);
		doubtText = (TextView) findViewById(R.id.text_question_text);

		ansTitle = (TextView) findViewById(R.id.text_answer_title);
		ansDate = (TextView) findViewById(R.id.text_answer_date);
		ansText = (TextView) findViewById(R.id.text_answer_text);

		listViewFaq = (ListView)findViewById(R.id.listViewFaq);
		relLayAnswer = (RelativeLayout)findViewById(R.id.relLayAnswer);
		linBox = (LinearLayout)findViewById(R.id.lin_box);
		scrollDetail = (ScrollView)findViewById(R.id.scroll_detail);

		textCounter = (TextView)findViewById(R.id.text_counter);
		
		doubtAdapter = new DoubtAdapter(context);

		listViewFaq.setAdapter(doubtAdapter);
		// position indexes straight into faqService's list, the same list the adapter counts, so
		// rows and entries line up.
		listViewFaq.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Doubt doubt = faqService.getDoubt().get(position);
				if(doubt != null) {
					doubtDate.setText(doubt.getCreated());
					doubtText.setText(doubt.getDoubt());
					ansDate.setText(doubt.getProfessor());
					ansText.setText(doubt.getAnswer());
					
					setCurrentState(OpenState.OPENED);
					
					// setCurrentState(OPENED) leaves the index alone, so it is set here and the
					// following notify redraws the highlight.
					mFAQSelectedIndex = position;
					
					doubtAdapter.notifyDataSetChanged();
				}
			}

		});
		
		// Start collapsed once the layout is measured, leaving only the help button visible
		ViewTreeObserver vto = getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
		    	setX(getWidth() - btHelp.getWidth());
				// Removing the listener after its first call keeps later layout passes from moving
				// the panel back.
				FaqRelativeLayout.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} 
		});
	}

	/**
	 * HIDDEN has no case, so a tap while hidden changes nothing.
	 */
	private void toggle() {
		switch(getCurrentState()) {
		case OPENED:
			setCurrentState(OpenState.CLOSED);
			break;

		case SEMI_OPENED:
			setCurrentState(OpenState.CLOSED);
			break;

		case CLOSED:
			setCurrentState(OpenState.SEMI_OPENED);
			break;
		}
	}
	
	private class DoubtAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public DoubtAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// There are zero rows until a response has been parsed, so the list can be attached
			// before loadFaq returns.
			return faqService != null && faqService.getDoubt() != null ? faqService.getDoubt().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// The click handler and getView read faqService by position instead of going through
			// these two methods.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = view;
			if(rowView == null) {
				rowView = inflater.inflate(R.layout.faq_item, null);
			}

			Doubt doubt = faqService.getDoubt().get(position);

			TextView textTitle = (TextView)rowView.findViewById(R.id.text_title);
			
			String doubtText = doubt.getDoubt();
			if(doubtText != null) {
				// Questions longer than 67 characters are cut to 67 and given "...", so a
				// 100-character question shows as 70 characters. One of exactly 67 is left whole,
				// and null shows as empty.
				if(doubtText.length() > 67) {
					int maxLength = 67;

					doubtText = doubtText.substring(0, maxLength);
					doubtText += "...";
				}
			} else {
				doubtText = "";
			}
			
			textTitle.setText(doubtText);

			// The background is set on every call because a recycled row may still carry an
			// earlier highlight.
			if(position == mFAQSelectedIndex)
				rowView.setBackgroundResource(R.color.faq_listitem_selected);
			else
				rowView.setBackgroundResource(R.color.faq_listitem_normal);

			return rowView;
		}

	}

	public static enum OpenState {
		HIDDEN,
		OPENED,
		SEMI_OPENED,
		CLOSED;
	}

	private class TouchListener implements OnTouchListener {

		private RelativeLayout frame = null;
		private RelativeLayout button = null;

		private static final int INVALID_POINTER_ID = -1;
		private int mActivePointerId = INVALID_POINTER_ID;

		/**
		 * aPosX and aPosY hold the panel's x and the tab's y during a drag; aLastAPosX and
		 * aLastAPosY hold them at ACTION_DOWN for tap detection.
		 */
		private float aLastTouchX;
		private float aLastTouchY;
		private float aPosX;
		private float aPosY;
		private float aLastAPosX;
		private float aLastAPosY;
		
		public TouchListener(RelativeLayout frame) {
			this.frame = frame; 
			button = (RelativeLayout) frame.findViewById(R.id.btHelp); 
		}

		@Override 
		public boolean onTouch(View v, MotionEvent event) { 

			final int action = event.getAction(); 

			switch (action & MotionEvent.ACTION_MASK) { 

			case MotionEvent.ACTION_DOWN: { 

				Log.d("", "action down");
				
				mActivePointerId = event.getPointerId(0); 
				
				final float x = event.getX(mActivePointerId); 
				final float y = event.getY(mActivePointerId); 

				// Remember where we started 

				aLastTouchX = x; 
				aLastTouchY = y; 
				
				// Zero counts as unset, so the position is read from the views. reset() zeroes
				// aPosX after each release, while aPosY is kept so the tab stays at its dragged
				// height.
				if(aPosX == 0)
					aPosX = frame.getX();
				
				if(aPosY == 0)
					aPosY = button.getY();
				
				aLastAPosX = aPosX;
				aLastAPosY = aPosY;
				
				Log.d("", "action up = " + aLastAPosX);
				break; 
			} 

			case MotionEvent.ACTION_MOVE: { 

				int pointerIndex = event.findPointerIndex(mActivePointerId); 
				
				
				// Calculate the distance moved 
				
				final float x = event.getX(pointerIndex); 
				final float y = event.getY(pointerIndex); 
				
				// Coordinates are relative to the help tab, which moves with the panel. So dx and
				// dy measure how far the finger has drifted from its grab point, and adding them
				// to the stored position keeps the tab under the finger.
				final float dx = x - aLastTouchX; 
				final float dy = y - aLastTouchY; 
				
				// Vertical moves up to 10 px and horizontal moves up to 5 px are ignored as
				// jitter. The tab moves only while it stays more than 40 px inside the box's top
				// and bottom.
				if(Math.abs(dy) > 10.0f) {
					aPosY += dy;
					if(aPosY > linBox.getTop() + 40 && aPosY + button.getHeight() < linBox.getBottom() - 40) {
						button.setY(aPosY);
					}
				}
				
				if(Math.abs(dx) > 5.0f) {
					aPosX += dx; 
					
					int offset = (int) Util.convertDpToPixel(14.0f, context);
					// Unless OPENED, the panel cannot go further left than the SEMI_OPENED
					// position, and the halved offset caps the right side at the CLOSED position.
					// With the numbers above, x stays within 468..754, or 0..754 when OPENED.
					if(getCurrentState() != OpenState.OPENED) {
						int newOffset = currentLayout.getWidth() - btHelp.getWidth() - listViewFaq.getWidth() + offset;
						if(aPosX <= newOffset) {
							aPosX = newOffset;
						}
					}
					
					offset /= 2;
					if(aPosX < 0) {
						aPosX = 0;
					}
					if(aPosX > currentLayout.getWidth() - btHelp.getWidth() + offset) {
						aPosX = currentLayout.getWidth() - btHelp.getWidth() + offset;
					}
					
					
					frame.setX(aPosX); 
				}
				
				break; 
			} 

			case MotionEvent.ACTION_UP: { 
				
				boolean clicked = false;
				
				// A release within 10 px of the X and Y at ACTION_DOWN counts as a tap and toggles
				// the state. Any larger drag falls through to the snap logic below.
				if(aPosX > aLastAPosX) {
					if(aPosX - aLastAPosX < 10.0f && aPosX - aLastAPosX >= 0.0f && Math.abs(aPosY - aLastAPosY) < 10.0f) {
						clicked = true;
						toggle();
					}
				} else {
					if(aLastAPosX - aPosX < 10.0f && aLastAPosX - aPosX >= 0.0f && Math.abs(aPosY - aLastAPosY) < 10.0f) {
						clicked = true;
						toggle();
					}
				}
				
				// From here aLastAPosX holds the release position, which the snap logic uses.
				aLastAPosX = aPosX;
				
				
				if(!clicked) {
					if(getCurrentState() == OpenState.OPENED) {
						// offset is how far the panel reaches left of the tab. When OPENED, the
						// panel closes if that is under half the panel width; otherwise it closes
						// if under half the list width. For example, width 800, tab 60, list 300
						// and a release at 600 give 140 < 150, so CLOSED; a release at 500 gives
						// 240, so SEMI_OPENED.
						float offset = currentLayout.getWidth() - aLastAPosX - btHelp.getWidth();
						if(offset < currentLayout.getWidth()/2) {
							setCurrentState(OpenState.CLOSED);
						} else {
							setCurrentState(OpenState.OPENED);
						}
						
					} else {
						float offset = currentLayout.getWidth() - aLastAPosX - btHelp.getWidth();
						if(offset < listViewFaq.getWidth()/2) {
							setCurrentState(OpenState.CLOSED);
						} else {
							setCurrentState(OpenState.SEMI_OPENED);
						}
						
					}
				}
				
				// Clearing aPosX makes the next ACTION_DOWN read the panel's position again, since
				// setCurrentState has moved it.
				reset();
				break;
			} 

			case MotionEvent.ACTION_CANCEL: { 
				// Only the pointer is cleared; the panel stays where the drag left it, with no
				// snapping.
				mActivePointerId = INVALID_POINTER_ID; 
				break; 
			} 

			
			case MotionEvent.ACTION_POINTER_UP: { 

				// The index of the lifted pointer is packed into the action bits.
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) 
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT; 
				final int pointerId = event.getPointerId(pointerIndex); 

				if (pointerId == mActivePointerId) { 
					// This was our active pointer going up. Choose a new 
					// active pointer and adjust accordingly. 
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0; 
					mActivePointerId = event.getPointerId(newPointerIndex); 
				} 
				break; 
			} 
			} 

			// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
			// coming to this listener.
			return true; 
		} 
		
		private void reset() {
			aPosX = 0;
			aLastTouchX = 0.0f;
		}
	}

}
