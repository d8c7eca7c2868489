/*
 * Shows one business as a marker on a map. The map view is built in code and set as the whole
 * screen. The title comes from the "bus_title" extra, and the position from the "lat" and "lang"
 * extras. Once the map is ready, it places the marker with the title and the "bus_address"
 * snippet, then animates the camera to it.
 */
package com.syrilix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one business on the map, from the "lat" and "lang" extras.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A MapView only works if the activity forwards its lifecycle calls, which is why onCreate
        // and onResume pass them on.
        mapView = new MapView(this);
        setContentView(mapView);
        setTitle(getIntent().getStringExtra("bus_title"));
        // Must run before getMapAsync, with the same saved state, so the view restores its own
        // state.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Both extras must be numeric strings: "12.5" parses to 12.5, but a missing extra gives
        // null and Double.parseDouble throws.
        LatLng latLng = new LatLng(Double.parseDouble(getIntent().getStringExtra("lat")),
                Double.parseDouble(getIntent().getStringExtra("lang")));
        googleMap.addMarker(new MarkerOptions().position(latLng)
                .title(getIntent().getStringExtra("bus_title"))
                .snippet(getIntent().getStringExtra("bus_address")));
        // Zoom 14 centred on the marker; animateCamera moves there smoothly from the default view.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
