/*
 * Stand-in for the directions library (com.akexorcist.googledirection), whose routes come from
 * Google's server: the request answers on the main thread with one route of one leg, straight from
 * the origin to the destination it was given.
 */
package com.akexorcist.googledirection;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.model.Direction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

public class GoogleDirection {
    private LatLng origin;
    private LatLng destination;

    public static GoogleDirection withServerKey(String serverKey) {
        return new GoogleDirection();
    }

    public GoogleDirection from(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public GoogleDirection to(LatLng destination) {
        this.destination = destination;
        return this;
    }

    public void execute(final DirectionCallback callback) {
        final Direction direction = new Direction(new ArrayList<>(Arrays.asList(origin, destination)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onDirectionSuccess(direction, "{\"status\":\"OK\"}");
            }
        });
    }
}
