/*
 * Shows a gallery for the ThemeListItem passed as a serializable extra under EXTRA_ITEM, applies
 * the configured typeface to the title, and reports analytics. Without an intent or item, the
 * gallery gets no item and only the generic page view is sent.
 */
package com.evrator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.beans.ThemeListItem;
import com.evrator.pdf.util.Config;
import com.evrator.utils.AnalyticsManager;
import com.evrator.views.GalleyView;

public class GalleryActivity extends Activity {

    /**
     * Intent key the caller must use for the serialized ThemeListItem.
     */
    public static String EXTRA_ITEM = "extra_item";
    private GalleyView galleryview;
    private ThemeListItem item;

    private RelativeLayout relheader;

    private TextView texttitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);

		galleryview = (GalleyView) findViewById(R.id.galleryview);
        relheader = (RelativeLayout)findViewById(R.id.rel_header);

        texttitle = (TextView)findViewById(R.id.text_title);

        Intent it = getIntent();
        if(it != null) {
            item = (ThemeListItem)it.getSerializableExtra(EXTRA_ITEM);

            if(item != null) {
                galleryview.setItem(item);
            }
        }

        texttitle.setTypeface(Config.getTypeFace(texttitle.getContext()));

        AnalyticsManager.sendPageView(getApplicationContext(), "slide_de_aula");
        if(item != null) {
            // The theme id is cast to int before formatting, so an id of 42 gives the event label
            // "tema/42/slide" and the page view "slide_de_aula/tema/42/slide/0"; the slide index
            // is always 0 here.
            AnalyticsManager.sendEvent(this, "slide_de_aula", "ui", "tema/" + String.format("%d", (int) item.getTemaId()) + "/slide", null);
            AnalyticsManager.sendPageView(this, "slide_de_aula/tema/" + String.format("%d", (int) item.getTemaId()) + "/slide/" + String.format("%s", 0));
        }

	}
	
	
}
