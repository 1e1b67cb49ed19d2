// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services, absent from the host).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
