/*
 * Confirmation page for a chosen rating that shows the rating icon, an observation field and a
 * confirm button. On confirm it sends the vote with an HTTP GET when the network is available, and
 * otherwise stores it as a formatted string in preferences. A failed request also falls back to
 * that stored form. The listener is told of the confirmation straight away, with the item, the
 * vote and the observation text, without waiting for the request.
 */
package com.evrator.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.beans.ThemeListItem;
import com.evrator.core.RestClient;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.orhanobut.logger.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

public class ConfirmVoteView extends RelativeLayout implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    private ThemeListItem item;
    private VoteView.VoteValue voteValue;

    private ImageView selectedImage;
    private TextView textTitle;
    private View loading;
    private Button confirmBtn;

    private EditText editTextObs;

    /**
     * May be null, in which case a click still saves the vote but no page change follows.
     */
    private OnConfirmListener onConfirmListener;

    public interface OnConfirmListener {
        public void onConfirm(ThemeListItem item, VoteView.VoteValue value, String obs);
    }

    public ConfirmVoteView(Context context) {
        super(context);
        this.context = context;
        config();
    }

    public ConfirmVoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        config();
    }

    public ConfirmVoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        config();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConfirmVoteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        config();
    }

    public OnConfirmListener getOnConfirmListener() {
        return onConfirmListener;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public ThemeListItem getItem() {
        return item;
    }

    /**
     * Needs config() to have run, which every constructor ensures. INVISIBLE keeps the button's
     * space in the layout.
     */
    public void setItem(ThemeListItem item) {
        this.item = item;

        if (item != null) {
            confirmBtn.setVisibility(VISIBLE);
        } else {
            confirmBtn.setVisibility(INVISIBLE);
        }
    }

    public VoteView.VoteValue getVoteValue() {
        return voteValue;
    }

    /**
     * Uses the same reversed mapping as CompleteVoteView, with EXCELENTE showing ic_option_1 and
     * RUIM ic_option_4. Any other constant hides the icon and the title, and the image itself is
     * left unchanged because resourceId stays 0.
     */
    public void setVoteValue(VoteView.VoteValue value) {
        this.voteValue = value;

        int resourceId = 0;
        switch (voteValue) {
            case RUIM:
                resourceId = R.drawable.ic_option_4;
                break;
            case REGULAR:
                resourceId = R.drawable.ic_option_3;
                break;
            case BOA:
                resourceId = R.drawable.ic_option_2;
                break;
            case EXCELENTE:
                resourceId = R.drawable.ic_option_1;
                break;
            default:
                selectedImage.setVisibility(GONE);
                textTitle.setVisibility(GONE);
                break;
        }

        if (resourceId != 0) {
            selectedImage.setImageResource(resourceId);
        }
    }

    private void config() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The lookups below search rootView directly; in config() only confirmBtn registers this
        // view as its click listener.
        View rootView = inflater.inflate(R.layout.confirmvote_view, null, false);
        addView(rootView);

        editTextObs = (EditText) rootView.findViewById(R.id.editText);
        textTitle = (TextView) rootView.findViewById(R.id.text_title);
        loading = rootView.findViewById(R.id.loading);
        selectedImage = (ImageView) rootView.findViewById(R.id.confirm_evaluate_selected_option);
        confirmBtn = (Button) rootView.findViewById(R.id.confirm_evaluate_button_confirm);
        confirmBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both ids take the same path. The listener call comes right after the save step, which
        // only starts the request and returns, so the popover may change pages while the request's
        // result is still pending in the handler.
        switch (view.getId()) {
            case R.id.confirm_evaluate_button_confirm:
            case R.id.bt_send:
                if (UrlUtils.isNetworkAvailable(context)) {
                    saveSelectedOption();
                } else {
                    saveSelectedOptionOffline();
                }

                // FInaliza, indicando que o voto foi confirmado!
                if (onConfirmListener != null) {
                    onConfirmListener.onConfirm(item, voteValue, editTextObs.getText().toString());
                }

                break;
            default:
                break;
        }

    }

    /**
     * Needs item and voteValue to be set, since the URL is built from both; the observation is
     * read at click time.
     */
    private void saveSelectedOption() {
        if (loading != null) {
            loading.setVisibility(VISIBLE);
        }
        String deviceToken = Util.getDevice(context);
        String userCPF = MyPreferences.getCPF(context, "");
        String userToken = MyPreferences.getToken(context, "");
        String product = context.getResources().getBoolean(R.bool.isTablet) ? "MEDREADERANDROID" : "MEDREADERANDROID_PHONE";
        String note = String.valueOf(voteValue.toInt());
        String obs = editTextObs.getText().toString();
        String url = UrlUtils.getVoteByThemeUrl(deviceToken, userCPF, userToken, note, obs, product, item);


        Logger.d("Voting");
        RestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                Logger.d("onSuccess %d", statusCode);

            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable e, JSONObject response) {
                Logger.d("onFailure %d", statusCode);

                saveSelectedOptionOffline();
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable e) {
                Logger.d("onFailure %d", statusCode);

                saveSelectedOptionOffline();
            }

            @Override
            public void onFinish() {
                if (loading != null) {
                    loading.setVisibility(GONE);
                }
                super.onFinish();
            }
        });
    }

    private void saveSelectedOptionOffline() {


        // Builds one record from the book id, note, product, teacher, theme and class ids and the
        // observation, joined by hyphens and ending in a comma. For example, book B, note 3, ids
        // 1, 2, 3 and 4 and the text ok give B-3-1-2-3-4-ok followed by a comma. The numeric ids
        // are cast to int for the %d slots, and the record is passed to saveSavedVotes.
        String savedVote = String.format("%s-%s-%d-%d-%d-%d-%s,", item.getBookID(), String.valueOf(voteValue.toInt()), item.getProdutoID(), (int) item.getProfessorID(), (int) item.getTemaId(), (int) item.getAulaId(), editTextObs.getText().toString());
        Logger.d("Saving Offline: %s", savedVote);
        MyPreferences.saveSavedVotes(context, savedVote);
    }
}
