package com.galvitra.app.customViews;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.galvitra.app.R;
import com.galvitra.app.interfaces.FullScreenListener;

/**
 * MediaController with a full-screen button in its top right corner. The button asks the listener
 * for the other mode than the one the controller was made in.
 */
public class FullScreenMediaController extends MediaController {

    private final FullScreenListener listener;
    private final boolean isFullScreen;

    public FullScreenMediaController(Context context, FullScreenListener listener, boolean isFullScreen) {
        super(context);
        this.listener = listener;
        this.isFullScreen = isFullScreen;
    }

    /**
     * The base class rebuilds its content here (VideoView calls it again once the video opens),
     * so the button is added back each time.
     */
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        Button fullScreenButton = new Button(getContext());
        fullScreenButton.setText(isFullScreen ? R.string.fullscreen_exit : R.string.fullscreen_enter);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.fullScreenButtonClicked(!isFullScreen);
            }
        });
        addView(fullScreenButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
    }
}
