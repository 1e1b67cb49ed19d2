// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services, absent from the host): keeps the
// map type, camera, markers and polylines, and draws them on a plain view (no tiles: a background of the map
// type's colour, with the lines and markers placed by a Web Mercator projection around the camera target).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private final View view;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The markers on the map (stand-in only, not in the real API: lets tests read the map back). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The polylines on the map (stand-in only, not in the real API: lets tests read the map back). */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(60, 75, 60) : Color.rgb(242, 239, 233));
            for (Polyline polyline : polylines) {
                Path path = new Path();
                for (LatLng point : polyline.getPoints()) {
                    if (path.isEmpty()) {
                        path.moveTo(screenX(point), screenY(point));
                    } else {
                        path.lineTo(screenX(point), screenY(point));
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(polyline.getWidth());
                paint.setColor(polyline.getColor());
                canvas.drawPath(path, paint);
            }
            float density = getResources().getDisplayMetrics().density;
            paint.setTextSize(14 * density);
            for (Marker marker : markers) {
                float x = screenX(marker.getPosition());
                float y = screenY(marker.getPosition());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 8 * density, paint);
                if (marker.isInfoWindowShown()) {
                    String[] lines = { marker.getTitle(), marker.getSnippet() };
                    float textY = y - 12 * density - paint.getTextSize() * lines.length;
                    for (String line : lines) {
                        if (line != null) {
                            paint.setColor(Color.WHITE);
                            canvas.drawRect(x, textY - paint.getTextSize(), x + paint.measureText(line),
                                    textY + paint.getTextSize() / 4, paint);
                            paint.setColor(Color.BLACK);
                            canvas.drawText(line, x, textY, paint);
                        }
                        textY += paint.getTextSize() * 1.25f;
                    }
                }
            }
        }

        /** Pixels across the whole world at the camera's zoom. */
        private double worldSize() {
            return 256 * getResources().getDisplayMetrics().density * Math.pow(2, cameraPosition.zoom);
        }

        private float screenX(LatLng point) {
            return (float) ((mercatorX(point) - mercatorX(cameraPosition.target)) * worldSize() + getWidth() / 2);
        }

        private float screenY(LatLng point) {
            return (float) ((mercatorY(point) - mercatorY(cameraPosition.target)) * worldSize() + getHeight() / 2);
        }
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    private static double mercatorX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    /** Latitude as a fraction of the Web Mercator world's height, 0 at the top. */
    private static double mercatorY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
