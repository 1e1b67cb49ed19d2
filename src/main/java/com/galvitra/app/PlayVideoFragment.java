/*
 * Plays the video named by the "video_url" argument in a VideoView, using a media controller that
 * calls back here when its full-screen button is pressed. onCreateView restores the saved position
 * and full-screen flag, applies the full-screen layout if needed, then starts loading the video,
 * which resumes from the saved position once prepared. Full screen hides the action bar and the
 * host's fragment_left view and requests landscape; the resulting recreation carries both values
 * across through onSaveInstanceState. isOrientationChanged tells onStop whether a stop comes from
 * such a toggle or from leaving the screen, in which case portrait and the normal layout are
 * restored.
 */
package com.galvitra.app;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.galvitra.app.customViews.FullScreenMediaController;
import com.galvitra.app.interfaces.FullScreenListener;

public class PlayVideoFragment extends Fragment implements FullScreenListener {

    private VideoView mVideoView;
    FullScreenMediaController mediaController;
    ConstraintLayout mParent;
    private String mediaUrl;
    /**
     * Playback position in milliseconds, taken in onPause and restored from the saved state.
     */
    private int mCurrentPosition = 0;
    private static final String PLAYBACK_TIME = "play_time";
    private static final String IS_FULL_SCREEN = "is_full_screen";
    ProgressBar mProgressBar;
    boolean isFullScreen;
    /**
     * The activity's fragment_left view; null when the activity has none, so it is checked before
     * each use.
     */
    View masterView ;
    /**
     * Set by a full-screen toggle that changes orientation, so that onStop leaves orientation and
     * layout alone.
     */
    boolean isOrientationChanged;

    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_video, container, false);
        // initView must run first: it restores isFullScreen, which initializePlayer passes to the
        // controller.
        initView(view, savedInstanceState);
        initData();
        return view;
    }

    private void initView(View view, Bundle savedInstanceState) {
        mVideoView = view.findViewById(R.id.video_view);
        mProgressBar = view.findViewById(R.id.progress);
        mParent = view.findViewById(R.id.cl_parent);
        if (getActivity() != null)
            masterView = getActivity().findViewById(R.id.fragment_left);
        mProgressBar.setVisibility(View.VISIBLE); //show the progress bar until video loads
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(PLAYBACK_TIME);
            isFullScreen = savedInstanceState.getBoolean(IS_FULL_SCREEN);
        }
        if (isFullScreen) {
            setupFullScreenMode();
        }

    }

    private void initData() {
        // Requires arguments holding "video_url"; without any arguments this throws.
        mediaUrl = getArguments().getString("video_url");
        initializePlayer();
    }

    //init the player
    private void initializePlayer() {

        // The controller gets the current full-screen state so it starts in the matching mode, and
        // it reports toggles to fullScreenButtonClicked.
        mediaController = new FullScreenMediaController(getActivity(), this, isFullScreen);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController); //set the media controller in the VideoView
        mVideoView.setVideoPath(mediaUrl); //set the uri of the video to be played
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressBar.setVisibility(View.GONE); //hide the progress bar if the video is ready to play the media
                mVideoView.start();
                // A position of zero means nothing was saved, so playback seeks to 1 ms instead.
                if (mCurrentPosition > 0) {
                    mVideoView.seekTo(mCurrentPosition);
                } else {
                    mVideoView.seekTo(1); //play the video from beginning
                }
                mVideoView.start(); //start playing the video
            }
        });
    }


    //release the media player in any case
    private void releasePlayer() {
        mVideoView.stopPlayback();
    }

    @Override
    public void fullScreenButtonClicked(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        isOrientationChanged = true;
        if (isFullScreen) {
            // Already in landscape, no recreation follows: the full-screen layout is applied here.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isOrientationChanged = false;
                setupFullScreenMode();
            }
            // If the orientation really changes, the activity is recreated and the new instance
            // applies full screen in initView from the saved flag.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // The recreated fragment then reads false from the saved state and skips
            // setupFullScreenMode.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void setupFullScreenMode() {
        // The host must be MainActivity; the cast fails otherwise.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        ConstraintLayout.LayoutParams layoutParams =
        new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        // Makes the video fill its ConstraintLayout parent.
        mVideoView.setLayoutParams(layoutParams);
        if (masterView != null)
            masterView.setVisibility(View.GONE);
    }

    public void setupNormalMode() {
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.show();
        if (masterView != null)
            masterView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Kept for onSaveInstanceState, which from API 28 comes after onStop has stopped the player.
        mCurrentPosition = mVideoView.getCurrentPosition();
        // From API 24 (N) the player keeps running while paused and stops only in onStop.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            mVideoView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops playback on every stop; the position was already taken in onPause.
        releasePlayer();
        // A stop not caused by a toggle means the screen is being left, so portrait is forced back
        // and the hidden views reappear.
        if(!isOrientationChanged) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setupNormalMode();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PLAYBACK_TIME, mCurrentPosition);
        outState.putBoolean(IS_FULL_SCREEN, isFullScreen);
    }
}
