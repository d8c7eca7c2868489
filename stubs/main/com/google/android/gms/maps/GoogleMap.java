/*
 * Stand-in for Google Play services' (play-services-maps) GoogleMap. Google Play services is a
 * device host (not served by any registry), so this is a plain map area: it keeps the markers
 * and camera that its MapView draws and passes taps on to the app.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnMapClickListener onMapClickListener;
    private boolean myLocationEnabled;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public MarkerOptions addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
        return options;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        view.invalidate();
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    void dispatchMapClick(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }
}
