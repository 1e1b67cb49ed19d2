package com.galvitra.app.interfaces;

/**
 * Told by FullScreenMediaController when its full-screen button is pressed, with the mode asked
 * for.
 */
public interface FullScreenListener {
    void fullScreenButtonClicked(boolean isFullScreen);
}
