/*
 * Shows the slides of one theme item as swipeable, zoomable pages inside a ViewPager that it
 * builds and adds to itself. setItem stores the item and notifies the adapter, whose page count
 * follows the item's slide list and which rebuilds every page on each change. Each page loads its
 * slide through the shared ImageLoader when a network is available, and writes each loaded bitmap
 * to local storage under the MD5 of the raw slide string. That stored bitmap is read back when
 * loading fails or no network is present. A tap on a page reports the item and the slide index to
 * the listener.
 */
package com.evrator.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import br.com.medgrupo.medreader.R;

import com.evrator.beans.ThemeListItem;
import com.evrator.util.FileManager;
import com.evrator.util.Hash;
import com.evrator.util.UrlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoView;

public class GalleyView extends RelativeLayout implements AdapterView.OnItemClickListener {

	/**
	 * Callback for a tap on a slide page; selectedIndex is the page position of the tapped slide
	 * within the item's slide list.
	 */
	public interface OnItemClickListener {
		public void onItemClick(ThemeListItem item, int selectedIndex);
	}

	private Context context;

	private ThemeListItem item;

	private ViewPager viewPager;

	private GalleryAdapter adapter;

	/**
	 * Null by default, in which case slide taps are ignored.
	 */
	private OnItemClickListener onItemClickListener;

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public ThemeListItem getItem() {
		return item;
	}

	/**
	 * Passing null empties the pager, because getCount reports zero when no item is set.
	 */
	public void setItem(ThemeListItem item) {
		this.item = item;
		this.adapter.notifyDataSetChanged();
	}

	public GalleyView(Context context) {
		super(context);
		this.context = context;
		config();
	}

	public GalleyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		config();
	}

	public GalleyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		config();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GalleyView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		config();
	}

	/**
	 * Every constructor runs this, so the adapter and pager exist before setItem can be called.
	 * The pager is added at match-parent size and starts with no pages because item is still null.
	 */
	private void config() {
		adapter = new GalleryAdapter();
		viewPager = new ViewPager(context);
		viewPager.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		viewPager.setAdapter(adapter);
		addView(viewPager);
	}

	public class GalleryAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return item != null ? item.getSlides().size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages show the slides of the item they were built for, so a new item rebuilds them.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View layout = vi
					.inflate(R.layout.slide_galleryview, null, false);
			PhotoView photoView = (PhotoView) layout.findViewById(R.id.photoview);
			// The position travels on the view as a tag so the click handler and the image
			// callbacks, which only receive the view, can find which slide they belong to.
			photoView.setTag(pos);
			// Returning false leaves the event unconsumed, so the view's own onTouchEvent, which
			// dispatches clicks to the listener below, still runs.
			photoView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});

			photoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(item, position);
					}
				}
			});

			// The loader receives the value from UrlUtils.getMediaUrl, while the storage key is
			// computed from the raw slide string, so online writes and offline reads agree on the
			// same key.
			String imageUrl = item.getSlides().get(pos);
			imageUrl = UrlUtils.getMediaUrl(context, imageUrl);

            // Without a network the loader is skipped entirely and the page shows only a
            // previously stored bitmap, or stays blank if none was saved.
            if (UrlUtils.isNetworkAvailable(context)) {
                
                ImageLoader.getInstance().displayImage(imageUrl, photoView, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // The tag set above gives the slide index, from which the same raw-string
                        // MD5 key used in onLoadingComplete is rebuilt to fall back on the stored
                        // copy.
                        int p = (Integer) view.getTag();
                        String url = GalleyView.this.item.getSlides().get(p);
                        String md5 = Hash.md5(url);
                        if (md5 != null) {
                            Bitmap b = FileManager.readBitmap(context, md5);
                            if (b != null) {
                                PhotoView pv = (PhotoView) view;
                                pv.setImageBitmap(b);
                            }
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        int p = (Integer) view.getTag();
                        String url = GalleyView.this.item.getSlides().get(p);
                        String md5 = Hash.md5(url);
                        if (md5 != null) {
                            // Each successful load is saved as JPEG under that key, and that file
                            // is what later offline visits and failed loads read back.
                            FileManager.write(context, md5, loadedImage, Bitmap.CompressFormat.JPEG);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
            else {
                String md5 = Hash.md5(item.getSlides().get(pos));
                if (md5 != null) {
                    Bitmap b = FileManager.readBitmap(context, md5);
                    if (b != null) {
                        photoView.setImageBitmap(b);
                    }
                }
            }

			// The page is attached to the pager here and returned as its own key object, which is
			// why isViewFromObject compares by identity and destroyItem can remove it directly.
			container.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
	}
}
