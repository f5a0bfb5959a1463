/*
 * Shows a Crowd's details as swipeable pages, one MedCrowdFragment per detail, inside a
 * HackyViewPager from the layout. init builds MedCrowdAdapter, whose constructor attaches it to
 * the pager, and makes sure the shared ImageLoader is initialised. Clicks inside a fragment go to
 * the adapter, which passes them on to this view's OnItemClickListener if one is set. The page
 * change callbacks only log.
 */
package com.evrator.pdf.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.medgrupo.medreader.R;

import com.evrator.MedreaderApplication;
import com.evrator.fragments.MedCrowdFragment;
import com.evrator.pdf.model.Crowd;
import com.evrator.pdf.model.CrowdDetail;
import com.evrator.views.HackyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MedCrowdGalleryView extends RelativeLayout implements
		ViewPager.OnPageChangeListener {

	private static final String TAG = "MedCrowdGalleryView";

	private Context context;
	
	private MedCrowdAdapter adapter;
	
	private OnItemClickListener onItemClickListener;
	
	public MedCrowdGalleryView(Context context) {
		super(context);
		this.context = context;
	}

	public MedCrowdGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public MedCrowdGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	public void init(FragmentActivity act, Crowd crowd) {
		
		HackyViewPager mViewPager = (HackyViewPager) findViewById(R.id.viewPager);
		
		// The adapter constructor calls setAdapter on the pager itself, so no separate call is
		// needed here.
		adapter = new MedCrowdAdapter(act, mViewPager, crowd);
		
		mViewPager.setOnPageChangeListener(this);
		
		// ImageLoader is a process-wide singleton. It is initialised here only if nothing has done
		// so yet.
		if(!ImageLoader.getInstance().isInited()){
			MedreaderApplication.initImageLoader(context);
		}
	}

	public class MedCrowdAdapter extends FragmentStatePagerAdapter implements
		MedCrowdFragment.OnItemClickListener{
		
		private final ViewPager mViewPager;
		private Crowd crowd;

		public MedCrowdAdapter(FragmentActivity activity, ViewPager pager, Crowd crowd) {
			// Fragments come from the activity's support FragmentManager.
			// FragmentStatePagerAdapter keeps saved state for off-screen pages and recreates their
			// fragments through getItem.
			super(activity.getSupportFragmentManager());
			this.crowd = crowd;
			
			mViewPager = pager;
			mViewPager.setAdapter(this);
		}

		@Override
		public int getCount() {
			// One page per CrowdDetail. A null crowd or a null details list gives zero pages.
			int count = 0;

			if (crowd != null) {

				ArrayList<CrowdDetail> details = crowd.getDetails();

				if (details != null) {

					count = details.size();

				}

			}
			return count;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {

			// Called for the page that becomes current, so loadContent runs on the visible
			// fragment. A null object is skipped.
			MedCrowdFragment fragment = (MedCrowdFragment) object;

			if (fragment != null) {

				fragment.loadContent();

			}

			super.setPrimaryItem(container, position, object);

		}

		@Override
		public Fragment getItem(int position) {

			// Each call creates a new fragment for that index and routes its clicks back to this
			// adapter.
			MedCrowdFragment fragment = MedCrowdFragment.newInstance(crowd, position);
			fragment.setOnItemClickListener(this);
			return fragment;

		}

		@Override
		public void onItemClick(Crowd crowd, int selectedPosition) {	
			if(onItemClickListener != null) {
				onItemClickListener.onItemClick(crowd, selectedPosition);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
		Log.d(TAG, "onPageScrolled = " + position);
	
		
	}

	@Override
	public void onPageSelected(int position) {
		Log.d(TAG, "onPageSelected = " + position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	/**
	 * Implemented by the host. It receives the crowd and the position that the fragment reports.
	 */
	public interface OnItemClickListener {
		public void onItemClick(Crowd crowd, int selectedPosition);
	}
}
