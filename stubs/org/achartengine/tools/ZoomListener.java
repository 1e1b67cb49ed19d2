// Stand-in for achartengine's ZoomListener (org.achartengine, not served): told by GraphicalView about zooms.
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
