/*
 * Builds a directions answer with no road data at all: unlike a real directions service, which
 * follows streets, it always returns one route with one step, an L-shaped polyline that first
 * keeps the origin's latitude while moving to the destination's longitude, then goes to the
 * destination. A missing or unparseable point gives INVALID_REQUEST.
 */
package shopserver;

import java.util.Arrays;

/** Stands in for the maps directions service: a walking route from origin to destination, east-west first, then north-south. */
final class Directions {

    private Directions() {
    }

    static Object route(ShopServer.Req r) {
        double[] from = point(r.form.get("origin"));
        double[] to = point(r.form.get("destination"));
        if (from == null || to == null) {
            return Json.o("status", "INVALID_REQUEST", "routes", Json.arr(Arrays.asList()));
        }
        String points = encode(new double[][]{from, {from[0], to[1]}, to});
        Object step = Json.o("polyline", Json.o("points", points));
        Object leg = Json.o("steps", Json.arr(Arrays.asList(step)));
        Object route = Json.o("legs", Json.arr(Arrays.asList(leg)));
        return Json.o("status", "OK", "routes", Json.arr(Arrays.asList(route)));
    }

    private static double[] point(String latLng) {
        String[] parts = latLng == null ? new String[0] : latLng.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The encoded polyline format: each coordinate as a delta of 1e-5 degrees, zigzag, in 5-bit groups plus 63. */
    private static String encode(double[][] path) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : path) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }
}
