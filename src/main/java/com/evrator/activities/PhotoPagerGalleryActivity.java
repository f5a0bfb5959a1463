/*
 * Shows a swipeable, zoomable gallery of images for the content id passed in the intent. onCreate
 * requests the gallery JSON through AsyncHttp; a successful response is saved in preferences under
 * the content id and handed to mountGallery, and on error the saved response is reused or the
 * activity closes. mountGallery builds a PhotoPageAdapter over the "ItemMidias" array and keeps
 * the header and caption texts in step with the selected page. Each page loads its image through
 * ImageLoader, saving every downloaded bitmap to a file named by the MD5 of its URL and reading
 * that file back when a later download fails. Tapping a photo slides the header and caption out or
 * in, and the animation listeners set their final visibility.
 */
package com.evrator.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.medgrupo.medreader.R;

import com.evrator.MedreaderApplication;
import com.evrator.customComponets.ViewPagerFixed;
import com.evrator.http.AsyncHttp;
import com.evrator.http.HttpOnPostExecute;
import com.evrator.pdf.util.Config;
import com.evrator.util.FileManager;
import com.evrator.util.Hash;
import com.evrator.util.UrlUtils;
import com.evrator.utils.AnalyticsManager;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerGalleryActivity extends Activity {

	private ViewPagerFixed viewPager;
	private ProgressBar progressBar;
	private PhotoPageAdapter photoPageAdapter;
	private CirclePageIndicator indicator;
	private TextView textTitle;
	private TextView textViewTitle;
	private TextView labelTitle;
	private TextView textViewSubTitle;
	private String contentId;
	private LinearLayout topLinearLayout;
	private Animation slideDownBottom;
	private Animation slideDownTop;
	private Animation slideUpBottom;
	private Animation slideUpTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_pager_gallery);

		// FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is applied
		// only from API 17 upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		AnalyticsManager.sendPageView(this, "galeria");
		// The intent must carry extras with "content_id"; the same id selects the gallery to fetch
		// and is the preferences key for its cached response.
		contentId = getIntent().getExtras().getString("content_id");
		viewPager = (ViewPagerFixed) findViewById(R.id.photoPager);
		progressBar = (ProgressBar) findViewById(R.id.photo_gallery_progressBar);
		textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setTypeface(Config.getTypeFace(textTitle.getContext()));
		textViewTitle = (TextView) findViewById(R.id.text_view_title);
		textViewTitle
				.setTypeface(Config.getTypeFace(textViewTitle.getContext()));
		labelTitle = (TextView) findViewById(R.id.label_title);
		labelTitle.setTypeface(Config.getTypeFace(labelTitle.getContext()));
		textViewSubTitle = (TextView) findViewById(R.id.text_view_subtitle);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		topLinearLayout = (LinearLayout) findViewById(R.id.top_linear_layout);

		slideDownBottom = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_down_bottom);
		// Hides the caption; paired with slideUpTop when a tap finds the caption visible, and
		// leaves the caption GONE so the next tap takes the show branch.
		slideDownBottom.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				textViewSubTitle.setVisibility(View.GONE);
			}
		});

		slideDownTop = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_down_top);
		// Shows the header: it stays INVISIBLE, keeping its layout space, while the animation runs
		// and becomes VISIBLE when it ends.
		slideDownTop.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				topLinearLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topLinearLayout.setVisibility(View.VISIBLE);
			}
		});

		// Hides the header, leaving it GONE at the end.
		slideUpTop = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up_top);
		slideUpTop.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topLinearLayout.setVisibility(View.GONE);
			}
		});

		slideUpBottom = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up_bottom);
		// Shows the caption. While this runs the caption reports INVISIBLE, so onPhotoTap still
		// treats it as hidden until the animation ends.
		slideUpBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				textViewSubTitle.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				textViewSubTitle.setVisibility(View.VISIBLE);
			}
		});

		// Exactly one of these callbacks runs for the request below, so mountGallery is called at
		// most once per onCreate.
		HttpOnPostExecute onPostExec = new HttpOnPostExecute() {

			@Override
			public void onSuccess(String result) {
				// The raw text is stored before parsing, so any response that reaches onSuccess,
				// even one with a non-zero "Code", becomes the offline copy.
				MyPreferences.saveString(PhotoPagerGalleryActivity.this, contentId,
						result);
				mountGallery(result);
			}

			@Override
			public void onGenericError() {
				// Fall back to the last response stored for this content
				String result = MyPreferences.getString(PhotoPagerGalleryActivity.this,
						contentId, "");
				// The stored default is an empty string, meaning no earlier response was saved for
				// this content id.
				if (!result.equals("")) {
					mountGallery(result);
				} else {
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(
							PhotoPagerGalleryActivity.this,
							"Conteúdo ainda não está disponível off-line",
							Toast.LENGTH_LONG).show();
					// With neither a network result nor a cached one there is nothing to show, so
					// the gallery closes after the toast.
					finish();
				}
			}
		};

		String android_id = Util.getDevice(this);
		// When no token or CPF is stored, "%20", a URL-encoded space, is passed into the URL
		// instead.
		String key = MyPreferences.getToken(this, "%20");
		String cpf = MyPreferences.getCPF(this, "%20");

		new AsyncHttp(onPostExec)
				.execute(UrlUtils.getPhotoGalleryUrl(android_id, cpf, key,
						contentId));
	}

	/**
	 * Parses a gallery response: a "Code" of 0 means success and supplies the "ItemMidias" array,
	 * while any other code only shows "Message". Parse errors are just printed, leaving the
	 * spinner hidden and the pager empty.
	 */
	private void mountGallery(String result) {
		progressBar.setVisibility(View.INVISIBLE);

		try {
			JSONObject object = new JSONObject(result);

			if (object.getInt("Code") != 0) {
				Toast.makeText(PhotoPagerGalleryActivity.this,
						object.getString("Message"), Toast.LENGTH_SHORT).show();
			} else {
				final JSONArray array = object.getJSONArray("ItemMidias");
				photoPageAdapter = new PhotoPageAdapter(
						PhotoPagerGalleryActivity.this, array);
				viewPager.setAdapter(photoPageAdapter);
				indicator.setViewPager(viewPager);
				// The first item fills the header and caption here. On an empty array get(0)
				// throws and the catch below skips the listener, though the empty adapter is
				// already attached.
				JSONObject itemMidias = (JSONObject) array.get(0);
				textViewSubTitle.setText(itemMidias.getString("Comentario"));
				// onPageSelected is not fired for the initial page, so its "Autor" is set here.
				textViewTitle.setText(itemMidias.getString("Autor"));
				viewPager
						.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageScrolled(int position,
									float positionOffset,
									int positionOffsetPixels) {
							}

							@Override
							public void onPageSelected(int position) {
								JSONObject itemMidias;
								try {
									// position indexes the same array the adapter pages over, so
									// the texts match the image shown.
									itemMidias = (JSONObject) array.get(position);
									textViewTitle.setText(itemMidias.getString("Autor"));
									textViewSubTitle.setText(itemMidias.getString("Comentario"));
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onPageScrollStateChanged(int state) {
							}
						});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages over the JSON items, one page per element, building each page's view on demand in
	 * instantiateItem.
	 */
	class PhotoPageAdapter extends PagerAdapter {
		Context mContext;
		LayoutInflater mLayoutInflater;
		JSONArray objectArray;

		public PhotoPageAdapter(Context context, JSONArray objectArray) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.objectArray = objectArray;

			// displayImage needs an initialized ImageLoader, so it is set up here if the
			// application has not done it yet.
			if (!ImageLoader.getInstance().isInited()) {
				MedreaderApplication.initImageLoader(context);
			}
		}

		@Override
		public int getCount() {
			return this.objectArray.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key object for each page is the inflated view itself, returned from
			// instantiateItem; the cast assumes the item layout's root is a LinearLayout.
			return (view == (LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			String url;
			// Inflated without a parent; it is attached to the container below and removed again
			// in destroyItem.
			final View itemView = mLayoutInflater.inflate(
					R.layout.view_photo_page_item, null, false);

			try {
				JSONObject jsonObject = (JSONObject) objectArray.get(position);
				final ProgressBar progressBar = (ProgressBar) itemView
						.findViewById(R.id.photo_gallery_progressBar);
				final PhotoView photoView = (PhotoView) itemView.findViewById(R.id.photoViewItem);
				// The tag records the page position on the image view.
				photoView.setTag(position);
				url = jsonObject.getString("Conteudo");
				// "Conteudo" holds the media path, which UrlUtils turns into the full URL; that
				// URL is also the key for the saved copy.
				url = UrlUtils.getMediaUrl(PhotoPagerGalleryActivity.this, url);
				ImageLoader.getInstance().displayImage(url, photoView,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// Show the locally saved copy when the download fails
								String fileName = Hash.md5(imageUri);
								if (fileName != null) {
									Bitmap bmp = FileManager
											.readBitmap(
													PhotoPagerGalleryActivity.this,
													fileName);
									if (bmp != null) {
										photoView.setImageBitmap(bmp);
									}
								}
								// Each of the failed, completed and cancelled callbacks ends the
								// same way, hiding the page spinner and showing the photo.
								progressBar.setVisibility(View.GONE);
								photoView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								Log.e("PhotoGallery", "Sucesso");
								// Every successful download is written to storage as JPEG under
								// its hash, overwriting any earlier copy.
								String fileName = Hash.md5(imageUri);
								if (fileName != null) {
									FileManager
											.write(PhotoPagerGalleryActivity.this,
													fileName, loadedImage,
													Bitmap.CompressFormat.JPEG);
								}
								progressBar.setVisibility(View.GONE);
								photoView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								Log.e("PhotoGallery", "Cancelado");
								progressBar.setVisibility(View.GONE);
								photoView.setVisibility(View.VISIBLE);
							}
						});
				photoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});

				// The attacher adds pinch zoom and tap detection to the view; CENTER_INSIDE fits
				// the whole image inside the page without enlarging it.
				PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(
						photoView);
				photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				photoViewAttacher
						.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

							@Override
							public void onPhotoTap(View view, float x, float y) {
								// The caption's visibility decides the direction: when it is
								// visible, header and caption both slide away, otherwise both
								// slide back in together.
								if (textViewSubTitle.getVisibility() == View.VISIBLE) {
									topLinearLayout
											.startAnimation(slideUpTop);
									textViewSubTitle
											.startAnimation(slideDownBottom);
								} else {
									topLinearLayout
											.startAnimation(slideDownTop);
									textViewSubTitle
											.startAnimation(slideUpBottom);
								}
							}
						});
			} catch (JSONException e) {
				// On a JSON error the page keeps its blank inflated layout and is still added, so
				// the page count matches getCount.
				e.printStackTrace();
			}

			container.addView(itemView);

			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added for this position.
			container.removeView((LinearLayout) object);
		}
	}
}
