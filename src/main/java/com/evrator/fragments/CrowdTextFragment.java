/*
 * Edits a crowd detail's plain-text description. The detail's text is copied into the EditText
 * when the view is built, or when a new detail is set after that, and the base class's confirm
 * handler writes it back and notifies the listener.
 */
package com.evrator.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.model.CrowdDetail;

public class CrowdTextFragment extends CrowdDetailFragment implements View.OnClickListener {
    
    public static CrowdTextFragment newInstance(int detailType) {
        CrowdTextFragment fragment = new CrowdTextFragment();
        if (detailType != 0) {

            CrowdDetail detail = new CrowdDetail();
            detail.setType(detailType);
            fragment.setDetail(detail);
        }
        return fragment;
    }

    public static CrowdTextFragment newInstance(CrowdDetail detail) {
        CrowdTextFragment fragment = new CrowdTextFragment();
        if (detail != null) {
            fragment.setDetail(detail);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_crowd_text, container, false);

        //Confirm
        ImageButton btConfirma = (ImageButton) view.findViewById(R.id.bt_confirmar);
        btConfirma.setOnClickListener(this);

        editText = (EditText) view.findViewById(R.id.edittext);
        // An instance made with type 0 has no detail, so the field starts empty.
        if (detail != null && detail.getDescription() != null) {
            editText.setText(detail.getDescription());
        }
        return view;
    }
    
    /**
     * Reads the field directly, so it throws NullPointerException if called before onCreateView
     * has bound editText.
     */
    public String getText() {
        return editText.getText().toString();
    }
    
    public void setText(String text) {
        // Before the view exists, the text is dropped rather than stored.
        if (editText != null) {
            editText.setText(text);
        }
    }

    @Override
    public void setDetail(CrowdDetail detail) {
        super.setDetail(detail);
        // Before onCreateView the detail is only stored, and onCreateView then fills the field
        // from it.
        if (detail != null && editText != null) {
            if (detail.getDescription() != null) {
                editText.setText(detail.getDescription());
            }
        }
    }
}
