/*
 * Shows an overlay alert inflated into itself, whose message comes from alerts JSON stored in
 * preferences or, failing that, from a string resource. The yes button records a preference flag
 * and the current time, then closes. The no button records the same two values but keeps the view
 * open, hiding the footer and showing an OK button that closes it. Closing clears the annotation
 * uploader's listener and detaches the view from its parent.
 */
package com.evrator.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.medgrupo.medreader.R;

import com.evrator.MedreaderApplication;
import com.evrator.data.Alerts;
import com.evrator.utils.MyPreferences;

public class AnnotationAlertView extends RelativeLayout{
    private TextView textmsg;
    private TextView textcounter;
    private RelativeLayout relMsg;
    private LinearLayout linfooter;
    private ImageView btnao;
    private ImageView btsim;
    private Button btok;
    private Looper mainLooper;
    private Alerts alerts;
    private Context context;

    /**
     * Every constructor stores the context before calling config(), because config() reads it to
     * get the inflater and the preferences.
     */
    public AnnotationAlertView(Context context) {
        super(context);
        this.context = context;
        config();
    }

    public AnnotationAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        config();
    }

    public AnnotationAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        config();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnnotationAlertView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        config();
    }

    /**
     * The uploader's listener is set to null first, then the view removes itself from its parent;
     * the cast means the view must sit inside a ViewGroup when this runs.
     */
    public void close() {
        MedreaderApplication.getInstance().getAnnotationUploader().setListener(null);
        ViewGroup vg = (ViewGroup)this.getParent();
        vg.removeView(this);
    }

    public void config() {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated layout becomes this view's children, which is why
        // findViewById below can be called on this view.
        View rootView = inflater.inflate(R.layout.annotation_alert_view, this, true);
        mainLooper = Looper.getMainLooper();

        textmsg = (TextView) findViewById(R.id.text_msg);
        // The resource text is only the fallback; when stored alerts JSON exists it is replaced by
        // the alerts' annotation message.
        textmsg.setText(R.string.alert_annot_pending);
        String jsonAlert = MyPreferences.getAlerts(context, null);
        if (jsonAlert != null) {
            alerts = new Alerts(jsonAlert);
            if(alerts != null)
                textmsg.setText(alerts.getMr_annotation_c3());
        }

        textcounter = (TextView) findViewById(R.id.text_counter);
        relMsg = (RelativeLayout) findViewById(R.id.rel_msg);
        linfooter = (LinearLayout) findViewById(R.id.lin_footer);
        btnao = (ImageView) findViewById(R.id.bt_nao);
        btsim = (ImageView) findViewById(R.id.bt_sim);
        ImageView imgview = (ImageView) findViewById(R.id.img_view);
        RelativeLayout rellayout = (RelativeLayout) findViewById(R.id.header);
        btok = (Button) findViewById(R.id.bt_ok);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressbar);

        btok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        btnao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline string is shown only when no alerts were loaded in config();
                // otherwise the alerts' message replaces it, so with stored JSON the text stays
                // the same and only the footer swaps for the OK button.
                btok.setVisibility(View.VISIBLE);
                linfooter.setVisibility(View.GONE);
                textmsg.setText(R.string.alert_annot_offline);
                if (alerts != null)
                    textmsg.setText(alerts.getMr_annotation_c3());

                MyPreferences.saveAnnotationAlert(context, true);
                MyPreferences.saveCurrentTime(context);
            }
        });
        btsim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same two preference writes as the no button, but the view closes at once instead
                // of switching to the OK footer.
                MyPreferences.saveAnnotationAlert(context, true);
                MyPreferences.saveCurrentTime(context);
                close();
            }
        });


        // Registering a listener makes this view clickable, so taps on its background are consumed
        // here rather than passing to views behind the overlay.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Alert", "Click");
            }
        });
    }
}
