/*
 * Full-screen image viewer built from an inflated layout holding a PhotoView, a progress spinner
 * and a close button. setFilePath stores a path and starts loading. An existing local file is set
 * straight on the PhotoView, and anything else is handed to the shared ImageLoader as a URI while
 * the spinner shows. The close button detaches the viewer from its parent and then notifies the
 * dismiss listener.
 */
package com.evrator.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.com.medgrupo.medreader.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewer extends RelativeLayout {

	/**
	 * Called after the close button has removed the viewer from its parent.
	 */
	public interface OnPhotoViewerDismissListener {
		public void onDimiss();
	}

	private Context context;

	private Button btnclose;
	private ProgressBar progressbarviewer;
	private PhotoView photoview;

	// Dados externos
	private String filePath;
	private OnPhotoViewerDismissListener onPhotoViewerDismissListener;

	public PhotoViewer(Context context) {
		super(context);
		config(context);
	}

	public PhotoViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		config(context);
	}

	public PhotoViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		config(context);
	}

	/**
	 * Run by every constructor, so the child views exist before setFilePath can trigger a load.
	 * The layout is inflated without a parent and then added as this view's only child.
	 */
	protected void config(Context context) {
		this.context = context;
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) vi.inflate(
				R.layout.photoviewer, null);

		progressbarviewer = (ProgressBar) layout
				.findViewById(R.id.progressbar_viewer);
		photoview = (PhotoView) layout.findViewById(R.id.photoview);
		btnclose = (Button) layout.findViewById(R.id.btn_close);

		addView(layout);

		// Seta a ação para o botão que fecha a galeria
		btnclose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the viewer was never added to a ViewGroup, the close tap does nothing and the
				// listener is not called.
				ViewParent parent = getParent();
				if (parent instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup) parent;
					viewGroup.removeView(PhotoViewer.this);

					if (onPhotoViewerDismissListener != null) {
						onPhotoViewerDismissListener.onDimiss();
					}
				}
			}
		});
	}

	// ##################################################
	// # Getters/Setters #
	// ##################################################

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Each call starts a new load right away; a null path loads nothing.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
		tryLoadContent();
	}

	public OnPhotoViewerDismissListener getOnPhotoViewerDismissListener() {
		return onPhotoViewerDismissListener;
	}

	public void setOnPhotoViewerDismissListener(
			OnPhotoViewerDismissListener onPhotoViewerDismissListener) {
		this.onPhotoViewerDismissListener = onPhotoViewerDismissListener;
	}

	// ##################################################
	// # Independentes #
	// ##################################################

	private void tryLoadContent() {
		// A path that does not exist on disk is treated as a URI for the loader, such as a remote
		// URL. An existing file bypasses the loader, and no spinner is shown.
		if (photoview != null && filePath != null) {
			File file = new File(filePath);
			if (!file.exists()) {
				// The spinner is shown before the request and hidden by whichever terminal
				// callback fires: failure, completion or cancellation.
				progressbarviewer.setVisibility(VISIBLE);

				ImageLoader.getInstance().displayImage(filePath, photoview,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								progressbarviewer.setVisibility(GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								progressbarviewer.setVisibility(GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								progressbarviewer.setVisibility(GONE);
							}
						});
			} else {
				photoview.setImageURI(Uri.parse(filePath));
			}
		}
	}
}
