/*
 * Final survey page that shows the chosen rating as an icon, together with a completion message
 * naming the teacher and the class. The layout is inflated once in config(), and then setVoteValue
 * and setItem fill in the icon and the text.
 */
package com.evrator.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.beans.ThemeListItem;

public class CompleteVoteView extends RelativeLayout {
    private Context context;
    private LayoutInflater inflater;
    private ThemeListItem item;
    private VoteView.VoteValue voteValue;

    private ImageView selectedImage;
    private TextView text;

    public CompleteVoteView(Context context) {
        super(context);
        this.context = context;
        config();
    }

    public CompleteVoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        config();
    }

    public CompleteVoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        config();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompleteVoteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        config();
    }

    private void config() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null root drops the root element's layout_ attributes; addView then
        // gives it this RelativeLayout's default layout parameters.
        View rootView = inflater.inflate(R.layout.completevote_view, null, false);
        selectedImage = (ImageView) rootView.findViewById(R.id.evaluate_completed_selected_option);
        text = (TextView) rootView.findViewById(R.id.evaluated_complete_teacher_class);

        addView(rootView);
    }

    public VoteView.VoteValue getVoteValue() {
        return voteValue;
    }

    public void setVoteValue(VoteView.VoteValue value) {
        this.voteValue = value;

        // Ratings map in reverse order to icon numbers: EXCELENTE uses ic_option_1 and RUIM uses
        // ic_option_4. A constant outside the four cases leaves resourceId at 0, and that 0 is
        // still passed to setImageResource.
        int resourceId = 0;
        switch (value) {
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
        }

        selectedImage.setImageResource(resourceId);
    }

    public ThemeListItem getItem() {
        return item;
    }

    public void setItem(ThemeListItem item) {
        this.item = item;

        // Text is set only for a non-null item with a non-empty teacher name; otherwise the
        // layout's own text stays. The format receives the teacher name and then the item name,
        // and the scrolling movement method lets long text scroll inside the TextView.
        if (item != null && item.getNomeProfessor() != null && !"".equals(item.getNomeProfessor())) {
            text.setMovementMethod(new ScrollingMovementMethod());
            text.setText(context.getString(R.string.label_evaluate_completed, item.getNomeProfessor(), item.getNome()));
        }
    }
}
