// Stand-in for Google Play services maps' GoogleMap: keeps markers, polylines, camera, padding, info window and listeners; draws nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private Marker infoWindowMarker;
    private View infoWindow;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
        BitmapDescriptorFactory.setInitialized();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        infoWindowMarker = null;
        infoWindow = null;
        markers.clear();
        polylines.clear();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        return new Projection(camera.target, camera.zoom,
                (paddingLeft + view.getWidth() - paddingRight) / 2.0,
                (paddingTop + view.getHeight() - paddingBottom) / 2.0, density);
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target;
        double zoom = update.zoom;
        if (update.bounds != null) {
            int width = update.width - 2 * update.padding;
            int height = update.height - 2 * update.padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("View size is too small after padding is applied.");
            }
            double west = Projection.worldX(update.bounds.southwest.longitude);
            double east = Projection.worldX(update.bounds.northeast.longitude);
            double north = Projection.worldY(update.bounds.northeast.latitude);
            double south = Projection.worldY(update.bounds.southwest.latitude);
            double worldAtZoom0 = 256.0 * view.getResources().getDisplayMetrics().density;
            zoom = Math.min(Math.log(width / ((east - west) * worldAtZoom0)), Math.log(height / ((south - north) * worldAtZoom0))) / Math.log(2);
            target = Projection.toLatLng((west + east) / 2, (north + south) / 2);
        } else if (Double.isNaN(zoom)) {
            zoom = camera.zoom;
        }
        camera = new CameraPosition(target, (float) Math.max(2.0, Math.min(21.0, zoom)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /**
     * Jumps straight to the new camera, whereas the real map animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Nothing animates: durationMs is ignored, the camera jumps at once and onFinish runs before
     * this returns, while the real map animates and calls onFinish afterwards; onCancel is never
     * called.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public void setInfoWindowMarker(Marker marker) {
        Marker previous = infoWindowMarker;
        infoWindowMarker = null;
        infoWindow = null;
        if (previous != null && previous != marker && infoWindowCloseListener != null) {
            infoWindowCloseListener.onInfoWindowClose(previous);
        }
        if (marker == null) {
            return;
        }
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        if (window != null) {
            window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            infoWindowMarker = marker;
            infoWindow = window;
        }
    }

    void onTap(float x, float y) {
        Projection projection = getProjection();
        // Hit areas are a fixed 48dp box above each position, whatever the marker's icon or
        // anchor, unlike the real map, which uses the drawn icon.
        int iconSize = (int) (48 * view.getResources().getDisplayMetrics().density);
        if (infoWindowMarker != null) {
            Point anchor = projection.toScreenLocation(infoWindowMarker.getPosition());
            int halfWidth = infoWindow.getMeasuredWidth() / 2;
            int bottom = anchor.y - iconSize;
            if (x >= anchor.x - halfWidth && x <= anchor.x + halfWidth && y <= bottom && y >= bottom - infoWindow.getMeasuredHeight()) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                }
                return;
            }
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point anchor = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(x - anchor.x) <= iconSize / 2 && y <= anchor.y && y >= anchor.y - iconSize) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        setInfoWindowMarker(null);
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
