/* Stand-in for the directions library (com.akexorcist.googledirection): a leg's points. */
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Leg {
    private final ArrayList<LatLng> points;

    Leg(ArrayList<LatLng> points) {
        this.points = points;
    }

    public ArrayList<LatLng> getDirectionPoint() {
        return points;
    }
}
