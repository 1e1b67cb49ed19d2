package com.galvitra.app.interfaces;

/**
 * Told by SlidingImageAdapter which photo was tapped, by its URL.
 */
public interface PhotoClickedListener {
    void photoClicked(String urlPhoto);
}
