/*
 * Builds the video detail screen: onCreateView binds the description field, a placeholder
 * PhotoView and a FullscreenVideoLayout. Both onCreateView and setDetail resolve the detail's file
 * name to a writable path. A local file at that path is loaded with setVideoPath; otherwise a
 * non-null URL is loaded with setVideoURI. In either case the placeholder becomes INVISIBLE and
 * the video layout VISIBLE. Clicks pass through the base class for the confirm button, and clicks
 * or taps on the placeholder call onSelectVideo on the listener, which must implement
 * CrowdVideoFragmentInterface.
 */
package com.evrator.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.medgrupo.medreader.R;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.evrator.pdf.model.CrowdDetail;
import com.evrator.util.FileManager;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows the detail's local video, or its URL, or a photo placeholder whose tap asks the listener to
 * pick a video.
 */
public class CrowdVideoFragment extends CrowdDetailFragment implements View.OnClickListener,
        PhotoViewAttacher.OnViewTapListener {

    /**
     * Adds a request to choose a video to the save callback; the base listener is cast to this
     * type.
     */
    public interface CrowdVideoFragmentInterface extends CrowdDetailFragmentInterface {
        void onSelectVideo(CrowdDetail detail);
    }

    private FullscreenVideoLayout videoLayout;
    private PhotoView photoView;

    public static CrowdVideoFragment newInstance(int detailType) {
        CrowdVideoFragment fragment = new CrowdVideoFragment();
        // A type of 0 creates no detail, so the placeholder stays shown.
        if (detailType != 0) {
            CrowdDetail detail = new CrowdDetail();
            detail.setType(detailType);
            fragment.setDetail(detail);
        }
        return fragment;
    }

    public static CrowdVideoFragment newInstance(CrowdDetail detail) {
        CrowdVideoFragment fragment = new CrowdVideoFragment();
        if (detail != null) {
            fragment.setDetail(detail);
        }
        return fragment;
    }

    @Override
    public void setDetail(CrowdDetail detail) {

        super.setDetail(detail);

        // The video layout is null before onCreateView, so earlier calls only store the detail,
        // and onCreateView loads it later.
        if (videoLayout != null && detail != null && getActivity() != null) {

            String uri = FileManager.getWritablePath(getActivity(), detail.getFileName());
            File f = new File(uri);

            // The local file is shown when it exists, else the detail's URL. The placeholder is
            // then hidden but keeps its space, because it is INVISIBLE rather than GONE.
            if (f.exists() || detail.getUrl() != null) {
                if (f.exists()) {
                    try {
                        // Visibility is switched before loading, so if setVideoPath throws, the
                        // IOException is printed and the video layout stays visible.
                        photoView.setVisibility(View.INVISIBLE);
                        videoLayout.setVisibility(View.VISIBLE);
                        videoLayout.setVideoPath(uri);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (detail.getUrl() != null) {
                            // Same ordering as the file branch: the layout is already visible if
                            // parsing or loading the URL fails.
                            photoView.setVisibility(View.INVISIBLE);
                            videoLayout.setVisibility(View.VISIBLE);
                            videoLayout.setVideoURI(Uri.parse(detail.getUrl()));
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_crowd_video, container, false);

        editText = (EditText) view.findViewById(R.id.edittext);
        photoView = (PhotoView) view.findViewById(R.id.imageBtnVideo);
        videoLayout = (FullscreenVideoLayout) view.findViewById(R.id.videoView);
        ImageButton btConfirma = (ImageButton) view.findViewById(R.id.bt_confirmar);

        // The video is hidden until a local file or URL is found, and the placeholder receives taps
        // in the meantime.
        videoLayout.setVisibility(View.GONE);
        photoView.setOnClickListener(this);
        photoView.setOnViewTapListener(this);
        btConfirma.setOnClickListener(this);

        // Repeats the lookup in setDetail, so a detail given to newInstance is shown as soon as
        // the view is built.
        if (detail != null && getActivity() != null) {

            if (detail.getDescription() != null) {
                editText.setText(detail.getDescription());
            }

            String uri = FileManager.getWritablePath(getActivity(), detail.getFileName());
            File f = new File(uri);

            // When there is neither a file nor a URL, nothing changes: the video stays GONE and
            // the placeholder stays visible so that a video can be chosen.
            if (f.exists() || detail.getUrl() != null){
                if (f.exists()) {
                    try {
                        photoView.setVisibility(View.INVISIBLE);
                        videoLayout.setVisibility(View.VISIBLE);
                        videoLayout.setVideoPath(uri);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (detail.getUrl() != null) {
                            photoView.setVisibility(View.INVISIBLE);
                            videoLayout.setVisibility(View.VISIBLE);
                            videoLayout.setVideoURI(Uri.parse(detail.getUrl()));
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // After the base class handles confirm, a placeholder click asks the listener to choose a
        // video for the current detail, which may be null.
        super.onClick(v);

        if (v.getId() == R.id.imageBtnVideo) {

            if (listener != null) {
                ((CrowdVideoFragmentInterface)listener).onSelectVideo(detail);
            }
        }
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // Taps on the PhotoView come through this tap listener and give the same onSelectVideo
        // call; the cast throws ClassCastException if the listener lacks the video interface.
        if (view.getId() == R.id.imageBtnVideo) {
            if (listener != null) {
                ((CrowdVideoFragmentInterface)listener).onSelectVideo(detail);
            }
        }
    }
}
