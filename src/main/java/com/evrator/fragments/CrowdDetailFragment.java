/*
 * Base for the crowd detail editors: it holds the edited CrowdDetail, the description EditText
 * that subclasses bind in onCreateView, and the save listener. A confirm click copies the text
 * into the detail and then calls onSave, and every subclass passes its clicks here first through
 * super.onClick.
 */
package com.evrator.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import br.com.medgrupo.medreader.R;

import com.evrator.pdf.model.CrowdDetail;

public class CrowdDetailFragment extends Fragment implements View.OnClickListener {

    protected EditText editText;
    protected CrowdDetail detail;

    public interface CrowdDetailFragmentInterface {
        void onSave();
    }

    /**
     * Subclasses cast this to their own extended interface, so it must implement that interface
     * for photo or video selection to work.
     */
    protected CrowdDetailFragmentInterface listener;

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.bt_confirmar) {

            if (detail != null && editText != null) {
                detail.setDescription(editText.getText().toString());
            }
            if (listener != null) {
                listener.onSave();
            }
        }
    }

    public CrowdDetailFragmentInterface getListener() {
        return listener;
    }

    public void setListener(CrowdDetailFragmentInterface listener) {
        this.listener = listener;
    }

    public CrowdDetail getDetail() {
        return detail;
    }

    public void setDetail(CrowdDetail newDetail) {
        detail = newDetail;
    }
}
