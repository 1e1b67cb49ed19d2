// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services, absent from the host): a marker
// the GoogleMap stand-in keeps in its list and draws on its view.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public class Marker {
    private final MarkerOptions options;
    private final List<Marker> markers;
    private final View mapView;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker: markers is the map's list, mapView the view drawing it. */
    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.options = options;
        this.markers = markers;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** Shows the title and snippet beside the marker. */
    public void showInfoWindow() {
        infoWindowShown = true;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        markers.remove(this);
        mapView.invalidate();
    }
}
