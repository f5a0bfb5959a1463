/*
 * Shows a crowd detail's photo with its description and lets the user pick another photo by
 * clicking or tapping the image. onCreateView decodes the detail's local file into the PhotoView,
 * and setDetail repeats this once the view exists, falling back to the detail's URL when no path
 * is available. Clicks go to the base class first for the confirm button. Clicks and taps on the
 * image then call onSelectPhoto on the listener, which must implement CrowdPhotoFragmentInterface.
 */
package com.evrator.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.model.CrowdDetail;
import com.evrator.util.FileManager;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CrowdPhotoFragment extends CrowdDetailFragment implements View.OnClickListener,
        PhotoViewAttacher.OnViewTapListener {

    public interface CrowdPhotoFragmentInterface extends CrowdDetailFragmentInterface {
        void onSelectPhoto(CrowdDetail detail);
    }

    //ImageView
    private PhotoView photoView;

    @Override
    public void onClick(View v) {

        super.onClick(v);

        // The cast throws ClassCastException if the listener implements only the base interface.
        if (v.getId() == R.id.imageBtnPhoto) {
            if (listener != null) {
                ((CrowdPhotoFragmentInterface) listener).onSelectPhoto(detail);
            }
        }
    }

    @Override
    public void onViewTap(View view, float x, float y) {

        // Taps on a PhotoView arrive here through its tap listener, so both the click and the tap
        // path give the same callback.
        if (view.getId() == R.id.imageBtnPhoto) {
            if (listener != null) {
                ((CrowdPhotoFragmentInterface) listener).onSelectPhoto(detail);
            }
        }
    }

    public static CrowdPhotoFragment newInstance(int detailType) {
        CrowdPhotoFragment fragment = new CrowdPhotoFragment();
        // A type of 0 creates no detail, so the image from the layout stays.
        if (detailType != 0) {
            CrowdDetail detail = new CrowdDetail();
            detail.setType(detailType);
            fragment.setDetail(detail);
        }
        return fragment;
    }

    public static CrowdPhotoFragment newInstance(CrowdDetail detail) {
        CrowdPhotoFragment fragment = new CrowdPhotoFragment();
        if (detail != null) {
            fragment.setDetail(detail);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_crowd_photo, container, false);

        //Confirm
        ImageButton btConfirma = (ImageButton) view.findViewById(R.id.bt_confirmar);
        btConfirma.setOnClickListener(this);

        editText = (EditText) view.findViewById(R.id.edittext);
        photoView = (PhotoView) view.findViewById(R.id.imageBtnPhoto);
        // Center-crop fills the view and trims the edges of images with a different aspect ratio.
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (detail != null && getActivity() != null) {
            if (detail.getDescription() != null) {
                editText.setText(detail.getDescription());
            }
            // Only the local file is decoded here; a file that is missing or unreadable gives a
            // null bitmap, and the layout's image stays.
            String fileName = FileManager.getWritablePath(getActivity(), detail.getFileName());
            if (fileName != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                }
            }
        }

        photoView.setOnClickListener(this);
        photoView.setOnViewTapListener(this);

        return view;
    }

    @Override
    public void setDetail(CrowdDetail newDetail) {
        super.setDetail(newDetail);

        // Before onCreateView the view is null, so only the stored detail changes, and
        // onCreateView shows it later.
        if (photoView != null) {
            if (detail != null && getActivity() != null) {
                String fileName = FileManager.getWritablePath(getActivity(), detail.getFileName());
                if (fileName != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                    if (bitmap != null) {
                        photoView.setImageBitmap(bitmap);
                    }
                } else if (detail.getUrl() != null) {
                    photoView.setImageURI(Uri.parse(detail.getUrl()));
                }
            }

            photoView.setOnClickListener(this);
            photoView.setOnViewTapListener(this);
        }
    }
}
