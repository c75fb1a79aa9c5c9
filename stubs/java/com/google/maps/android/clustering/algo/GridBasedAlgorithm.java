// Stand-in for android-maps-utils' GridBasedAlgorithm: puts items into 100-unit grid cells of the Mercator world at the zoom.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridBasedAlgorithm<T extends ClusterItem> {
    private static final int GRID_SIZE = 100;

    private final Set<T> items = new LinkedHashSet<>();

    public void addItem(T item) {
        items.add(item);
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    public Collection<T> getItems() {
        return items;
    }

    public Set<? extends Cluster<T>> getClusters(double zoom) {
        long numCells = (long) Math.ceil(256 * Math.pow(2, zoom) / GRID_SIZE);
        Map<Long, StaticCluster<T>> clusters = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            double sin = Math.sin(Math.toRadians(position.latitude));
            long x = (long) Math.floor((position.longitude / 360 + 0.5) * numCells);
            long y = (long) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * numCells);
            StaticCluster<T> cluster = clusters.get(numCells * x + y);
            if (cluster == null) {
                double centerY = 0.5 - (y + 0.5) / numCells;
                cluster = new StaticCluster<>(new LatLng(90 - Math.toDegrees(Math.atan(Math.exp(-centerY * 2 * Math.PI)) * 2), ((x + 0.5) / numCells - 0.5) * 360));
                clusters.put(numCells * x + y, cluster);
            }
            cluster.items.add(item);
        }
        // Clusters come back in the order their first item was added, while the library returns
        // them from a HashSet with no set order.
        return new LinkedHashSet<>(clusters.values());
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng center;
        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng center) {
            this.center = center;
        }

        @Override
        public LatLng getPosition() {
            return center;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
