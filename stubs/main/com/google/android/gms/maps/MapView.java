/*
 * Stand-in for Google Play services' (play-services-maps) MapView. Google Play services is a
 * device host (not served by any registry), so this is a plain map area: a light background
 * with grid lines, each marker as a dot with its title, positioned from the camera
 * (equirectangular: 360 / (256 * 2^zoom) degrees per pixel, view centre = camera target). A
 * tap reports the LatLng under it to the map's OnMapClickListener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFE8ECEF;
    private static final int GRID_COLOR = 0xFFCFD6DB;
    private static final int MARKER_COLOR = 0xFFE53935;
    private static final int TEXT_COLOR = 0xFF212121;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint gridPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(density);
        markerPaint.setColor(MARKER_COLOR);
        markerPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(14 * density);
    }

    public void onCreate(Bundle savedInstanceState) {
        // The plain map keeps no saved state: markers and camera come from the app.
    }

    public void onResume() {
        invalidate();
    }

    /**
     * The callback runs at once inside this call. The library's MapView delivers the map later,
     * once the map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        int width = getWidth();
        int height = getHeight();
        CameraPosition camera = map.getCameraPosition();
        double degreesPerPixel = degreesPerPixel(camera.zoom);

        // Grid lines fixed to the world plane, so they move with the camera.
        float grid = 64 * density;
        double originX = (camera.target.longitude + 180) / degreesPerPixel - width / 2f;
        double originY = (90 - camera.target.latitude) / degreesPerPixel - height / 2f;
        for (double x = Math.ceil(originX / grid) * grid - originX; x < width; x += grid) {
            canvas.drawLine((float) x, 0, (float) x, height, gridPaint);
        }
        for (double y = Math.ceil(originY / grid) * grid - originY; y < height; y += grid) {
            canvas.drawLine(0, (float) y, width, (float) y, gridPaint);
        }

        float radius = 6 * density;
        for (MarkerOptions marker : map.getMarkers()) {
            LatLng position = marker.getPosition();
            if (position == null) {
                continue;
            }
            float x = (float) (width / 2f + (position.longitude - camera.target.longitude) / degreesPerPixel);
            float y = (float) (height / 2f - (position.latitude - camera.target.latitude) / degreesPerPixel);
            canvas.drawCircle(x, y, radius, markerPaint);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x + 2 * radius, y + textPaint.getTextSize() / 3, textPaint);
            }
        }
    }

    /**
     * Only a tap is acted on here: dragging does not pan and there is no pinch zoom. The library's
     * map supports both gestures by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                    map.dispatchMapClick(fromScreen(event.getX(), event.getY()));
                }
                return true;
            default:
                return true;
        }
    }

    private LatLng fromScreen(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double degreesPerPixel = degreesPerPixel(camera.zoom);
        return new LatLng(camera.target.latitude - (y - getHeight() / 2f) * degreesPerPixel,
                camera.target.longitude + (x - getWidth() / 2f) * degreesPerPixel);
    }

    private static double degreesPerPixel(float zoom) {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }
}
