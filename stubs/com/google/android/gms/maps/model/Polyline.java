// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services, absent from the host): a line
// the GoogleMap stand-in keeps in its list and draws on its view.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> polylines;
    private final View mapView;

    /** Made by GoogleMap.addPolyline: polylines is the map's list, mapView the view drawing it. */
    public Polyline(PolylineOptions options, List<Polyline> polylines, View mapView) {
        this.options = options;
        this.polylines = polylines;
        this.mapView = mapView;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public int getColor() {
        return options.getColor();
    }

    public void remove() {
        polylines.remove(this);
        mapView.invalidate();
    }
}
