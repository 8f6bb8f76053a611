/* Stand-in for the directions library (com.akexorcist.googledirection): a reply of one route. */
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Direction {
    private final List<Route> routeList;

    public Direction(ArrayList<LatLng> points) {
        routeList = Collections.singletonList(new Route(new Leg(points)));
    }

    public boolean isOK() {
        return true;
    }

    public List<Route> getRouteList() {
        return routeList;
    }
}
