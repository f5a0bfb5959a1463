/*
 * Shows a popover for one item, fetches and lists its topics, and can delete the item's local
 * file. Only the constructors that take the inflated popover View look up the title, text,
 * loading, delete and OK views and wire their clicks. The layoutID constructors keep just the
 * context, so start and onClick depend on one of the former. start stores produtoId, bookId and
 * filePath, then sends an asynchronous GET whose success handler fills the text view. onClick
 * later reads those stored values to remove the file and its annotation path before dismissing.
 */
package com.evrator.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.daniel.lupianez.casares.PopoverView;
import com.evrator.beans.Details;
import com.evrator.beans.Temas;
import com.evrator.core.RestClient;
import com.evrator.util.UrlUtils;
import com.evrator.util.UserPreferences;
import com.evrator.utils.AnalyticsManager;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class DetailPopoverView extends PopoverView implements View.OnClickListener {
	
	private void config() {
		btnOk.setOnClickListener(this);
		imageButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == btnOk) {
			dissmissPopover(true);
		} else if(v == imageButton) {
			// Without a filePath from start, the delete button only dismisses the popover.
			if(filePath != null) {
				Log.i("Detail", "File = " + filePath);
				File f = new File(filePath);
				if(f.exists()) {
					
					// The event label comes from the ids stored by start, e.g. produtoId "12" and
					// bookId "7" give "produto/12/apagar/7"; it is sent only when the file exists.
					AnalyticsManager.sendEvent(context, "estante", "ui" ,String.format("produto/%s/apagar/%s", produtoId, bookId), null);
					
					f.delete();
					// Stores -1 as the installed value for bookId right after the file is removed,
					// so the preference follows the deletion.
					UserPreferences.setDocumentInstalled(context, bookId, -1); 
				}
				// The annotation path, externalFilesDir/apostilas/<produtoId>/<bookId>/annots, is
				// checked whether or not the main file existed.
				File annots = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/apostilas/" + produtoId + "/" + bookId + "/" + "annots");
				if(annots.exists()) {
					annots.delete();
				}
			}
			dissmissPopover(true);
		}
		
	}

	private Context context;
	private View loading;
	private TextView title;
	private TextView text;
	private ImageButton imageButton;
	private Button btnOk;
	private String bookId;
	private String produtoId;
	private String filePath;

	public DetailPopoverView(Context context, int layoutID) {
		super(context, layoutID);
		this.context = context;
	}

	public DetailPopoverView(Context context, AttributeSet attrs, int layoutID) {
		super(context, attrs, layoutID);
		this.context = context;
	}

	public DetailPopoverView(Context context, AttributeSet attrs, int defStyle, int layoutID) {
		super(context, attrs, defStyle, layoutID);
		this.context = context;
	}

	public DetailPopoverView(Context context, View popoverView) {
		super(context, popoverView);
		loading = popoverView.findViewById(R.id.loading);
		title = (TextView)popoverView.findViewById(R.id.textviewTitle);
		text = (TextView)popoverView.findViewById(R.id.textview);
		imageButton = (ImageButton)popoverView.findViewById(R.id.bt_delete);
		btnOk = (Button)popoverView.findViewById(R.id.bt_ok);
		this.context = context;
		config();
	}

	public DetailPopoverView(Context context, AttributeSet attrs, View popoverView) {
		super(context, attrs, popoverView);
		loading = popoverView.findViewById(R.id.loading);
		title = (TextView)popoverView.findViewById(R.id.textviewTitle);
		text = (TextView)popoverView.findViewById(R.id.textview);
		imageButton = (ImageButton)popoverView.findViewById(R.id.bt_delete);
		btnOk = (Button)popoverView.findViewById(R.id.bt_ok);
		this.context = context;
		config();
	}

	public DetailPopoverView(Context context, AttributeSet attrs, int defStyle, View popoverView) {
		super(context, attrs, defStyle, popoverView);
		loading = popoverView.findViewById(R.id.loading);
		title = (TextView)popoverView.findViewById(R.id.textviewTitle);
		text = (TextView)popoverView.findViewById(R.id.textview);
		imageButton = (ImageButton)popoverView.findViewById(R.id.bt_delete);
		btnOk = (Button)popoverView.findViewById(R.id.bt_ok);
		this.context = context;
		config();
	}

	/**
	 * Must follow one of the view-binding constructors. showDelete only controls whether the
	 * delete button appears; the text view keeps its old content until a response with topics
	 * arrives.
	 */
	public void start(String title, String produtoId, String bookId, String filePath, boolean showDelete) {
		this.bookId = bookId;
		this.produtoId = produtoId;
		this.filePath = filePath;
		this.title.setText(title);
		imageButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
		
        // The device id and these two preference values go into the detail URL along with
        // produtoId and bookId.
        final String android_id = Util.getDevice(context);
        final String token = MyPreferences.getToken(context, "%20");
        final String cpf = MyPreferences.getCPF(context, "%20");
        
        final String url = UrlUtils.getApostilaDetailUrl(android_id, cpf, token, produtoId, bookId);
    	
        RestClient.get(url, null, new JsonHttpResponseHandler() {
        	
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// The loading view is hidden here as well as in onFinish, so it disappears as
					// soon as content arrives.
					if(loading != null) {
						loading.setVisibility(View.GONE);
					}
					
					if(response != null) {
						Details details = new Details(response);
						if(details != null && details.getTemas() != null) {
							ArrayList<Temas> temas = details.getTemas();
							// Texts are joined with commas and no spaces, e.g. topics "A", "B",
							// "C" become "A,B,C"; an empty list leaves the text view unchanged.
							if(temas.size() > 0) {
								String temasStr = temas.get(0).getTexto();
								for(int i = 1; i < temas.size(); i++) {
									Temas tema = temas.get(i);
									temasStr += "," + tema.getTexto();
								}

								DetailPopoverView.this.text.setText(temasStr);
							}
						}
					}
					
				} catch (Exception e) {
					// Any exception while parsing the response is only printed, leaving the text
					// as it was.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// On failure the text is unchanged, and onFinish hides the loading view.
				Log.i("DetailPop", "NOK");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.i("DetailPop", "NOK");
			}

			@Override
			public void onFinish() {
				// onFinish runs after success and failure alike, so the loading view is hidden
				// either way.
				if(loading != null) {
					loading.setVisibility(View.GONE);
				}
				super.onFinish();
			}
		});
	}

}
