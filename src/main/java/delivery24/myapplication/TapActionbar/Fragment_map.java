/*
 * Shows a Google map inside this fragment and draws an order's pickup point, destination and
 * driving route on it. The map loads asynchronously, so gb_map stays null until onMapReady runs
 * and setUpMap creates the hidden pickup and destination markers. The host then calls the public
 * methods: setAllOrders and showAllOrders place or re-show order markers, showAroundDriver adds
 * taxi markers, setMartker reads coordinates saved under "location" and asks the Directions
 * service for a route, and closeMartker hides it again. The route arrives later in
 * onDirectionSuccess, which draws it as a polyline.
 */
package delivery24.myapplication.TapActionbar;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import delivery24.myapplication.Backend.ConnectServer_Item.Martker_item;
import delivery24.myapplication.R;

import java.util.ArrayList;

public class Fragment_map extends Fragment implements OnMapReadyCallback, DirectionCallback {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private SharedPreferences prefs_location;
    private LatLng from;
    private LatLng to;
    private GoogleMap gb_map;
    private Marker marker_from;
    private Marker marker_to;
    Polyline allPoly;
    private ImageButton imbt_terrian;
    private Button bt_camera;
    /**
     * Index for the camera button's three-step cycle. 0 targets pickup next, 1 targets
     * destination, 2 targets the bounds view.
     */
    private int state;
    /**
     * initMap allows only the first location fix to move the camera. checkTerrian is true while
     * the map is hybrid. checkDES true selects the three-step camera cycle, and setMartker sets it
     * false for single-job mode.
     */
    private boolean initMap = true,checkTerrian = true,checkDES = true;
    private LatLngBounds bounds;
    /**
     * Tracks which info window a map click shows next: true shows the destination, false shows the
     * pickup.
     */
    private boolean infoOne;
    private String serverKey = "YOUR_SERVER_KEY";
    /**
     * Order markers from the latest setAllOrders call, hidden by setMartker and shown again by
     * showAllOrders.
     */
    ArrayList<Marker> myMarkers;
    ArrayList<Marker> myMarkersDriver;

    public Fragment_map() {
    }

    /**
     * The section number is only stored in the arguments bundle; this class never reads it back.
     */
    public static Fragment_map newInstance(int sectionNumber) {
        Fragment_map mFragment_map = new Fragment_map();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        mFragment_map.setArguments(args);
        return mFragment_map;
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // Opens the same preferences file that setMartker later reads pickup and destination
        // coordinates from.
        prefs_location = getActivity().getSharedPreferences("location", Context.MODE_PRIVATE);
        //MAP
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // Puts a new SupportMapFragment into the R.id.map container. getMapAsync calls onMapReady
        // later, which is why every click handler checks gb_map for null.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map, mapFragment);
        fragmentTransaction.commit();
        mapFragment.getMapAsync(this);
        initMap = true;
        // BUTTON ทำแหน่ง
        bt_camera = (Button) view.findViewById(R.id.bt_moveCamera);
        // Hidden until setMartker has a job to show.
        bt_camera.setVisibility(View.GONE);
        bt_camera.setText("ตำแหน่งรับ");
        state = 0;
        bt_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gb_map != null) {
                    if (checkDES) {
                        if (bounds != null) {
                            // Each press moves one step through the cycle. Starting at 0: the
                            // first press shows the pickup, the second shows the destination, the
                            // third fits bounds, and state returns to 0.
                            switch (state) {
                                case 0:
                                    gb_map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(from).zoom(13).build()));
                                    state = 1;
                                    marker_from.showInfoWindow();
                                    bt_camera.setText("ตำแหน่งส่ง");
                                    break;
                                case 1:
                                    gb_map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(to).zoom(13).build()));
                                    state = 2;
                                    marker_to.showInfoWindow();
                                    bt_camera.setText("ตำแหน่งรวม");
                                    break;
                                case 2:
                                    // Fits bounds into a 200 by 200 pixel area with zero padding.
                                    gb_map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200, 200, 0));
                                    state = 0;
                                    marker_from.showInfoWindow();
                                    bt_camera.setText("ตำแหน่งรับ");
                            }
                        }
                    }else{
                        // Single-job mode. marker_from must exist; setUpMap creates it once the
                        // map is ready.
                        gb_map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(from).zoom(13).build()));
                        marker_from.showInfoWindow();
                    }
                }
            }
        });
//TERRIAN
        imbt_terrian = (ImageButton) view.findViewById(R.id.imbt_terrian);
        imbt_terrian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gb_map != null) {
                    // setUpMap starts the map in hybrid mode, so the first press switches to
                    // normal and the next press switches back.
                    if (checkTerrian) {
                        gb_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        checkTerrian = false;
                    } else {
                        gb_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        checkTerrian = true;
                    }
                }
            }
        });
        return view;
    }

    /**
     * Stores the map and adds the location listener before setUpMap runs, so a fix that arrives
     * during setup can still move the camera.
     */
    public void onMapReady(GoogleMap map) {
        //LOAD MAP ALREET
        gb_map = map;
        //MY LOCATION LISTENER
       gb_map.setOnMyLocationChangeListener(myLocationChangeListener());
        //CALL SETUP
        setUpMap();
    }

    /**
     * @return listener that moves the camera to the first known location
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener() {
        return new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                    // Only the first fix moves the camera. Clearing initMap stops later fixes from
                    // pulling the view back after the user pans.
                    if (initMap && gb_map != null) {
                        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                        gb_map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(loc).zoom(13).build()));
                        initMap = false;
                    }
                }
        };
    }

    /**
     * Runs once per map. It must finish before setMartker, closeMartker or the camera button use
     * marker_from and marker_to.
     */
    public void setUpMap() {
        try {
            gb_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            //PERMISION & MYLOCATION
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gb_map.setMyLocationEnabled(true);
                gb_map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(16.4471261, 102.8092014)).zoom(13).build()));
            }

                //SETTING MAKER
                    MarkerOptions markerOp_from = new MarkerOptions();
                    markerOp_from.position(new LatLng(16.432906, 102.8233932));
                    markerOp_from.title("รับคนที่นี่");
                    markerOp_from.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    MarkerOptions markerOp_to = new MarkerOptions();
                    markerOp_to.position(new LatLng(16.4428144, 102.8272053));
                    markerOp_to.title("ส่งคนที่นี่");
                    markerOp_to.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
                    // The markers are created hidden at fixed coordinates. setMartker later moves
                    // marker_from and shows it.
                    marker_from = gb_map.addMarker(markerOp_from);
                    marker_to = gb_map.addMarker(markerOp_to);
                    marker_from.setVisible(false);
                    marker_to.setVisible(false);

                //Click To Show Martker
                gb_map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if( marker_to!=null && marker_from!=null) {
                            if (infoOne) {
                                marker_to.showInfoWindow();
                                infoOne = false;
                            } else {
                                marker_from.showInfoWindow();
                                infoOne = true;
                            }
                        }
                    }
                });
        }
        catch(Exception e){
            Log.e("MAP","ERROR GBMAP");
        }
    }

    /**
     * Adds one taxi-icon marker for each item in postitionMarker. The list is replaced on every
     * call, so it only holds markers from the latest call.
     */
    public void showAroundDriver(Martker_item postitionMarker){
            Log.e("MAP","showAroundDriver");
            myMarkersDriver = new ArrayList<Marker>();
            for(int i=0;i<postitionMarker.getLength();i++) {
                myMarkersDriver.add(gb_map.addMarker(new MarkerOptions().position(postitionMarker.getItem(i)).icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi))));
        }
    }

    /**
     * Hides the job markers, the camera button and the route line. Order markers and driver
     * markers are left as they are.
     */
    public void closeMartker(){
        Log.e("MAP","CLEAR MARKER");
        marker_from.setVisible(false);
        marker_to.setVisible(false);
        bt_camera.setVisibility(View.GONE);
        if (allPoly != null) {
            allPoly.remove();
        }
    }

    /**
     * Adds one marker per item with the default visible state. The list is rebuilt on each call.
     */
    public void setAllOrders(Martker_item postitionMarker){
            myMarkers = new ArrayList<Marker>();
            for(int i=0;i<postitionMarker.getLength();i++) {
               myMarkers.add(gb_map.addMarker(new MarkerOptions().position(postitionMarker.getItem(i)).icon(BitmapDescriptorFactory.fromResource(R.drawable.frequency2))));
        }
    }

    public void showAllOrders(){
        if(myMarkers==null){
            Log.e("MAP","AllOrderShow Not Loading");
        }
        else {
            for (Marker m : myMarkers) {
                m.setVisible(true);
            }
        }
        }

    /**
     * Switches the map to one job. It hides the order markers, shows the camera button, reads
     * pickup and destination from preferences and requests the route. A missing key falls back to
     * "0", which gives latitude or longitude 0. A stored value that is not a number makes
     * parseDouble throw.
     */
    public void setMartker() {
        if(myMarkers==null){
            Log.e("MAP","AllOrderShow Not Loading");
        }
        else {
            for (Marker m : myMarkers) {
                m.setVisible(false);
            }
        }
        bt_camera.setVisibility(View.VISIBLE);
        Double fromlat = Double.parseDouble(prefs_location.getString("from_lat", "0"));
        Double fromlong = Double.parseDouble(prefs_location.getString("from_long", "0"));
        from = new LatLng(fromlat, fromlong);
        Double destLat = Double.parseDouble(prefs_location.getString("dest_lat", "0"));
        Double destLong = Double.parseDouble(prefs_location.getString("dest_long", "0"));
        to = new LatLng(destLat, destLong);
        // The request runs asynchronously. The polyline is drawn later, in onDirectionSuccess or
        // not at all if onDirectionFailure is called.
        GoogleDirection.withServerKey(serverKey).from(from).to(to).execute(this);
        marker_from.setPosition(from);
        marker_from.setVisible(true);
        marker_from.showInfoWindow();
        infoOne = true;
        Log.e("MAP", "LOCATION  " + fromlat + ":" + destLat + " " + fromlong + ":" + destLong);
        // Puts the camera button into single-job mode, where each press just returns to the
        // pickup.
        checkDES = false;
        gb_map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(from).zoom(13).build()));
    }

    /**
     * Draws only the first leg of the first route, as a blue line of width 3. The line is kept in
     * allPoly so that closeMartker can remove it.
     */
    @Override
    public void onDirectionSuccess(Direction direction, String rawBody) {
        if (direction.isOK()) {
            Log.e("MAP","LINE SUCCESS");
            Route route = direction.getRouteList().get(0);
            //SHOW LINE
            Leg leg = route.getLegList().get(0);
            ArrayList<LatLng> directionPositionList = leg.getDirectionPoint();
            PolylineOptions polylineOptions = DirectionConverter.createPolyline(getContext(), directionPositionList, 3, Color.BLUE);
            allPoly = gb_map.addPolyline(polylineOptions);
        }
    }


    @Override
    public void onDirectionFailure(Throwable throwable) {
        // No line is drawn on failure. Only the log records it.
        Log.e("MAP", "LINE FAIL");
    }

}
