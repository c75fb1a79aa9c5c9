// Stand-in for Google Play services maps' Projection: Web Mercator between LatLng and the map view's pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final double scale;

    /**
     * Ignores bearing and tilt, unlike Google's projection, so points match only an unrotated,
     * untilted camera.
     */
    Projection(LatLng target, float zoom, double centerX, double centerY, float density) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.targetX = worldX(target.longitude);
        this.targetY = worldY(target.latitude);
        this.scale = 256.0 * density * Math.pow(2.0, zoom);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (worldX(location.longitude) - targetX) * scale),
                (int) Math.round(centerY + (worldY(location.latitude) - targetY) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return toLatLng(targetX + (point.x - centerX) / scale, targetY + (point.y - centerY) / scale);
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }
}
