package com.galvitra.app.crouton;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A bar laid over the top of an activity's content. Each toggle shows or hides it; it stays until
 * toggled again.
 */
public class PermanentCrouton {

    private final Activity activity;
    private final View view;

    private PermanentCrouton(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public static PermanentCrouton make(Activity activity, View view) {
        return new PermanentCrouton(activity, view);
    }

    public View getView() {
        return view;
    }

    public void toggle() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        } else {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }
}
