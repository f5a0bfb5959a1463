/*
 * A card view that shows one ThemeListItem and reports the user's rating of it. Every constructor
 * runs config, which inflates the layout and routes the four rating images and the action button
 * to this view's onClick. setItem switches the card between a voting state, with photo, date,
 * professor, theme and rating row visible, and an already-evaluated state, with only a message
 * and, if the item has slides, the button. onClick turns the clicked view's id into a VoteValue
 * and hands it, with the current item, to the registered OnItemClickListener.
 */
package com.evrator.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.MedreaderApplication;
import com.evrator.beans.ThemeListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VoteView extends RelativeLayout implements View.OnClickListener{

    /**
     * Kept from the constructor and used for ImageLoader setup in config and for the message
     * string in setItem.
     */
    private Context context;

    private LayoutInflater inflater;

    private LinearLayout linlayVote;
    private RelativeLayout rellayHeader, rellayContent;

    private TextView nameTV, themesTV, dateTV, textMsg;

    private ImageView imageView;

    private Button voteBtn;

    /**
     * The item shown. onClick reads it without a null check, so setItem must have been given a
     * non-null item before any click.
     */
    private ThemeListItem item;

    /**
     * May be null, in which case clicks are silently dropped.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Values passed to the listener. NONE also stands for the action button and for any tap on an
     * item that was already rated. toInt returns 0 to 4 in declaration order.
     */
    public enum VoteValue {

        NONE(0),
        EXCELENTE(1),
        BOA(2),
        REGULAR(3),
        RUIM(4);

        private final int value;

        private VoteValue(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }

    }

    public interface OnItemClickListener {

        void onItemClick(ThemeListItem item, VoteValue vote);
    }

    public VoteView(Context context) {
        super(context);
        this.context = context;
        config();
    }

    public VoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        config();
    }

    public VoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        config();
    }

    /**
     * Only usable on API 21 and up, where the four-argument RelativeLayout constructor exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VoteView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.context = context;
        config();
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Run by every constructor, so all view fields are set before setItem or onClick can use them.
     */
    private void config() {

        // setItem calls displayImage, which needs an initialised ImageLoader, so it is initialised
        // here if the application has not done it yet.
        if (!ImageLoader.getInstance().isInited()) {
            MedreaderApplication.initImageLoader(this.context);
        }

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a null root the inflated layout's own layout_ attributes are not applied; addView
        // then gives it default RelativeLayout params.
        View layout = inflater.inflate(R.layout.view_voteview, null, false);

        addView(layout);

        linlayVote = (LinearLayout) layout.findViewById(R.id.linlayVote);

        rellayHeader = (RelativeLayout) layout.findViewById(R.id.rellayHeader);

        rellayContent = (RelativeLayout) layout.findViewById(R.id.rellayContent);

        textMsg = (TextView) layout.findViewById(R.id.text_msg);

        voteBtn = (Button) layout.findViewById(R.id.imageButton);

        dateTV = (TextView) layout.findViewById(R.id.textViewDate);

        nameTV = (TextView) layout.findViewById(R.id.textViewName);

        themesTV = (TextView) layout.findViewById(R.id.textViewTheme);

        imageView = (ImageView) layout.findViewById(R.id.imageViewPhoto);

        // The rating images are held only as locals; onClick tells them apart by id alone.
        ImageView btn1_1 = (ImageView) layout.findViewById(R.id.image_1_1);
        ImageView btn1_2 = (ImageView) layout.findViewById(R.id.image_1_2);
        ImageView btn2_1 = (ImageView) layout.findViewById(R.id.image_2_1);
        ImageView btn2_2 = (ImageView) layout.findViewById(R.id.image_2_2);

        btn1_1.setOnClickListener(this);
        btn1_2.setOnClickListener(this);
        btn2_1.setOnClickListener(this);
        btn2_2.setOnClickListener(this);

        voteBtn.setOnClickListener(this);

    }

    public ThemeListItem getItem() {
        return this.item;
    }

    /**
     * A null item only hides the button; every other child keeps whatever the previous item left.
     */
    public void setItem(ThemeListItem item) {

        this.item = item;

        // In the voting state this is the only visibility set for the button, so the not-rating
        // button appears only for items with slides. getSlides must not return null.
        if (item != null && item.getSlides().size() > 0)
            voteBtn.setVisibility(VISIBLE);
        else
            voteBtn.setVisibility(INVISIBLE);

        if (item != null) {

            // A positive getAvaliacaoID marks the item as already rated; zero or less gives the
            // voting state.
            if (item.getAvaliacaoID() > 0) {

                textMsg.setText(context.getString(R.string.message_already_evaluated));
                textMsg.setVisibility(VISIBLE);

                // INVISIBLE rather than GONE keeps the space of the hidden parts, so the card does
                // not change size between states.
                rellayContent.setVisibility(INVISIBLE);
                rellayHeader.setVisibility(INVISIBLE);
                linlayVote.setVisibility(INVISIBLE);

                if (item.getSlides().size() > 0) {
                    voteBtn.setVisibility(VISIBLE);
                    voteBtn.setText("Baixar Slide de Aula");
                    voteBtn.setBackgroundResource(R.drawable.bg_btn_darkgreen);
                } else {
                    voteBtn.setVisibility(INVISIBLE);
                }

            } else {

                // Text and background are reset here because a card reused after a rated item
                // would still show the download label and green background.
                voteBtn.setText("Não Avaliar");

                voteBtn.setBackgroundResource(R.drawable.bg_bt_darkred);

                rellayContent.setVisibility(VISIBLE);

                rellayHeader.setVisibility(VISIBLE);

                textMsg.setVisibility(GONE);

                linlayVote.setVisibility(VISIBLE);

                String url = item.getFoto();

                if (url != null)
                    ImageLoader.getInstance().displayImage(url, imageView);
                else {
                    // A recycled card drops the photo of its last item.
                    ImageLoader.getInstance().cancelDisplayTask(imageView);
                    imageView.setImageDrawable(null);
                }

                dateTV.setText(item.getDataApostila().toString());
                nameTV.setText(item.getNomeProfessor().toString());
                themesTV.setText(item.getNome().toString());
            }

        }
    }

    @Override
    public void onClick(View v) {

        // For a rated item the listener always gets NONE, whether the button or a hidden rating
        // image was the source.
        if (item.getAvaliacaoID() > 0) {

            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item, VoteValue.NONE);
            }

        } else {

            // NONE stays the result for the action button and for any id the switch does not list.
            VoteValue vote = VoteValue.NONE;

            switch (v.getId()) {

                case R.id.image_1_1:
                    vote = VoteValue.EXCELENTE;
                    break;
                case R.id.image_1_2:
                    vote = VoteValue.BOA;
                    break;
                case R.id.image_2_1:
                    vote = VoteValue.REGULAR;
                    break;
                case R.id.image_2_2:
                    vote = VoteValue.RUIM;
                    break;
                case R.id.imageButton:
                    vote = VoteValue.NONE;
                    break;
            }

            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item, vote);
            }

        }
    }

}
