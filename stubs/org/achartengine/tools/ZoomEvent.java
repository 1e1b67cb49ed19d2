// Stand-in for achartengine's ZoomEvent (org.achartengine, not served): one finished pinch on a GraphicalView.
package org.achartengine.tools;

public class ZoomEvent {
    private final boolean zoomIn;

    public ZoomEvent(boolean zoomIn) {
        this.zoomIn = zoomIn;
    }

    public boolean isZoomIn() {
        return zoomIn;
    }
}
