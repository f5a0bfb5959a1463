/*
 * Adds an AnnotationAlertView to the given view group when the event_show_alert broadcast arrives.
 * It first searches the whole window's root view for a view tagged "10", so repeated broadcasts do
 * not stack a second alert while one is shown.
 */
package com.evrator.pdf.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evrator.views.AnnotationAlertView;
import com.orhanobut.logger.Logger;

public class AnnotationBroadcastReceiver extends BroadcastReceiver {

    protected Context context;
    protected  ViewGroup viewGroup;
    /**
     * Tag given to the added alert view and used to find it again; the search covers the root
     * view, not only viewGroup.
     */
    protected final String currentTag = "10";

    public AnnotationBroadcastReceiver(Context context, ViewGroup viewGroup) {
        this.context = context;
        this.viewGroup = viewGroup;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("event_show_alert".equals(action)) {
            View v = viewGroup.getRootView().findViewWithTag(currentTag);
            // A view tagged "10" that is not an AnnotationAlertView does not block adding a new
            // alert.
            if(v == null || !(v instanceof AnnotationAlertView)) {
                Logger.d("Adicionando AlertView");
                // Built with the context passed to onReceive, not the stored field.
                AnnotationAlertView newView = new AnnotationAlertView(context);
                newView.setTag(currentTag);
                viewGroup.addView(newView);
            }
        }

    }
}
