/*
 * Tests MainActivity, the tabs screen: a working tab with the driver's data and the list of open
 * orders, and a map tab. Each test logs in as somchai against the server on 8080, then builds the
 * screen. Results MyService would send are injected through receiverForTest. Other drivers'
 * actions are made with raw POSTs from post, the same form format ConnectServer sends. Map state
 * is read from the fields of Robolectric's GoogleMap object.
 */
package delivery24.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import delivery24.myapplication.Backend.MyService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tabs screen, after a login as somchai against the server stand-in. */
public class MainTest extends AppTest {
    /**
     * Kept so tests can pause and resume the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * The same flow as openTabsWithoutLocation, with location permission granted first.
     */
    private void openTabs() {
        grantLocation();
        openTabsWithoutLocation();
    }

    private void openTabsWithoutLocation() {
        // Accepting an order places a call, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        login("somchai", "1234");
        // Drops the home start made by login, so started-activity checks see only this screen's
        // starts.
        shadowOf(app).clearNextStartedActivities();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs work the screen posted to the main looper during setup.
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.listView1);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row each call, so a row reflects the
        // adapter's current data.
        return list().getAdapter().getView(position, null, list());
    }

    /** Hands a result to the screen the way MyService does, through its receiver. */
    private void reportFromService(String resultValue) {
        Bundle result = new Bundle();
        result.putString("resultValue", resultValue);
        // The receiver was created with a main-thread Handler, so delivery is posted; idle runs it
        // before the caller checks.
        main.receiverForTest.send(android.app.Activity.RESULT_OK, result);
        idle();
    }

    private void goOnDuty() {
        // bt_working toggles duty, so two calls go on duty and off again.
        main.findViewById(R.id.bt_working).performClick();
        idle();
    }

    /** What another driver's phone asks of the server. */
    private static String post(String method, String form) throws Exception {
        // Posts only the given form; no uuid is added unless the caller includes it.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:8080/" + method).openConnection();
        con.setDoOutput(true);
        con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void maleeTakesOrder1() throws Exception {
        // Logs in as malee to get her uuid from the JSON reply.
        String uuid = new JSONObject(post("login", "user=malee&password=5678")).getString("uuid");
        // Confirming order id 1 as malee takes it on the server, so somchai's list entry for it
        // becomes stale.
        post("confirmOrder", "uuid=" + uuid + "&id=1&status=0");
    }

    private int starOf(int id) {
        // Gives the drawable resource the star image was created from, to tell full, half and
        // empty stars apart.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void workingTabShowsTheDriver() {
        openTabs();
        assertEquals("Somchai Jaidee", text(R.id.text_drivername));
        assertEquals("KK-1234", text(R.id.text_idplate));
        assertEquals("4", text(R.id.tv_travelCount));
        assertEquals("120", text(R.id.tv_discount));
        assertEquals("60฿", text(R.id.tv_expendCorperate));
        // rating 2.5: two full stars and a half one
        assertEquals(R.drawable.star, starOf(R.id.start1));
        assertEquals(R.drawable.star, starOf(R.id.start2));
        assertEquals(R.drawable.star_half, starOf(R.id.start3));
    }

    @Test
    public void onDutyListsTheOpenOrdersAndOffDutyClearsThem() {
        openTabs();
        // This position is a few metres from order 1's pickup at 16.432906, 102.8233932, which the
        // first row shows as "ระยะห่าง 11m.".
        prefs("mylocation").edit().putString("latitude", "16.4330").putString("longitude", "102.8234").commit();
        goOnDuty();
        // The server's data file has two open orders for this driver to see.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("ระยะห่าง 11m.", ((TextView) row(0).findViewById(R.id.tv_times)).getText().toString());
        assertTrue(shows(row(0), "Central Plaza"));
        assertTrue(shows(row(0), "Khon Kaen University"));
        assertTrue(shows(row(1), "ระยะห่าง 2km."));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs("service").getBoolean("driverStartWorking", false));

        // Going off duty empties the list, clears the flag and stops MyService.
        goOnDuty();
        assertEquals(0, list().getAdapter().getCount());
        assertFalse(prefs("service").getBoolean("driverStartWorking", true));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void acceptingAnOrderConfirmsItMarksTheMapAndCalls() {
        openTabs();
        goOnDuty();
        // Row 0 is order 1, whose id is then stored in the "location" prefs.
        row(0).findViewById(R.id.acceptWork).performClick();
        idle();
        assertEquals("1", prefs("location").getString("id", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_confirmwork).getVisibility());
        assertEquals("Central Plaza", text(R.id.tv_confirmform));
        assertEquals("Khon Kaen University", text(R.id.tv_confirmto));
        // This flag makes MyService report the driver as busy (status=0).
        assertTrue(prefs("service").getBoolean("driverRecUser", false));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0899999991", call.getDataString());
        // The travel count goes from 4 to 5 and the taken order leaves the list.
        assertEquals("5", text(R.id.tv_travelCount));
        assertEquals(1, list().getAdapter().getCount());

        GoogleMap map = map(main);
        // The pager moves to the map tab, page 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        Marker pickup = map.infoWindowMarker;
        assertTrue(pickup.isVisible());
        assertEquals(new LatLng(16.432906, 102.8233932), pickup.getPosition());
        // Point 1 of the route line is the order's destination.
        assertEquals(new LatLng(16.4428144, 102.8272053), map.polylines.get(0).getPoints().get(1));
        // The camera is moved far off first, so bt_moveCamera must really bring it back to the
        // pickup.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(0, 0), 2)));
        main.findViewById(R.id.bt_moveCamera).performClick();
        assertEquals(pickup.getPosition(), map.getCameraPosition().target);

        main.findViewById(R.id.bt_confirmphone).performClick();
        assertEquals("tel:0899999991", shadowOf(app).getNextStartedActivity().getDataString());
        // Done hides the bar and the pickup marker, removes the route line, clears "driverRecUser"
        // and returns to page 0.
        main.findViewById(R.id.bt_confirmdone).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_confirmwork).getVisibility());
        assertFalse(pickup.isVisible());
        assertTrue(map.polylines.isEmpty());
        assertFalse(prefs("service").getBoolean("driverRecUser", true));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());

        // A confirmation without a phone calls no one, not even the last customer.
        reportFromService("{ 'type' : confirmReqOrder, 'res' : {\"status\":\"true\",\"order_status\":\"ok\",\"phone\":\"\"} }");
        // Nothing is queued, since the phone field in the injected reply is empty.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutLocationPermissionAnAcceptedOrderIsStillConfirmedAndMarked() {
        // Location permission is not granted; the order is still confirmed and its pickup marked.
        openTabsWithoutLocation();
        goOnDuty();
        row(0).findViewById(R.id.acceptWork).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_confirmwork).getVisibility());
        assertEquals(new LatLng(16.432906, 102.8233932), map(main).infoWindowMarker.getPosition());
    }

    @Test
    public void anOrderAlreadyTakenIsCancelled() throws Exception {
        openTabs();
        goOnDuty();
        maleeTakesOrder1();
        // The list still shows order 1, but the server now refuses it.
        row(0).findViewById(R.id.acceptWork).performClick();
        idle();
        // The refusal shows a toast, no confirm bar, and a refreshed list of one, with the travel
        // count left at 4.
        assertEquals("ลูกค้าได้ยกเลิกงานไปก่อนแล้ว", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_confirmwork).getVisibility());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("4", text(R.id.tv_travelCount));
    }

    @Test
    public void comingBackWithOrdersPendingFetchesThemAgain() throws Exception {
        openTabs();
        goOnDuty();
        // malee takes order 1 while the screen is paused; resuming must fetch the list again.
        controller.pause();
        maleeTakesOrder1();
        controller.resume();
        idle();
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void changedPlateGoesToTheServer() throws Exception {
        openTabs();
        main.findViewById(R.id.im_changePlateID).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText is the first child of its custom view area.
        EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("KK-1234", input.getText().toString());
        input.setText("KK-9999");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("KK-9999", text(R.id.text_idplate));
        assertEquals("KK-9999", prefs("login").getString("license", ""));
        String uuid = prefs("login").getString("uuid", "");
        // Asks the server for somchai's record by uuid to show the new plate was stored there.
        assertTrue(post("getUserInfomation", "uuid=" + uuid).contains("\"license\":\"KK-9999\""));
    }

    @Test
    public void mapSwitchesTypeAndInfoWindowsAndShowsTheServiceMarkers() {
        openTabs();
        GoogleMap map = map(main);
        // The map starts hybrid, with my-location on and two markers, both hidden.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isMyLocationEnabled());
        assertEquals(2, map.markers.size());
        assertFalse(map.markers.get(0).isVisible() || map.markers.get(1).isVisible());
        // imbt_terrian toggles between normal and hybrid.
        main.findViewById(R.id.imbt_terrian).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        main.findViewById(R.id.imbt_terrian).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        // Clicks on the map move the info window between the two markers in turn.
        map.mapClickListener.onMapClick(new LatLng(0, 0));
        assertEquals(map.markers.get(0), map.infoWindowMarker);
        map.mapClickListener.onMapClick(new LatLng(0, 0));
        assertEquals(map.markers.get(1), map.infoWindowMarker);

        // An injected showOrderAround result adds a third marker at the order's pickup.
        reportFromService("{ 'type' : showOrderAround, 'res' : {\"status\":\"true\",\"orders\":[{\"from_lat\":\"16.5\",\"from_long\":\"102.9\"}]} }");
        Marker order = map.markers.get(2);
        assertEquals(new LatLng(16.5, 102.9), order.getPosition());
        order.setVisible(false);
        // Done shows the order markers again, even one that was hidden.
        main.findViewById(R.id.bt_confirmdone).performClick();
        assertTrue(order.isVisible());

        // A page whose view is built again gets one new map, set up like the first.
        FragmentManager fm = main.getSupportFragmentManager();
        // "android:switcher:" plus the pager id and page index is the tag FragmentPagerAdapter
        // gives its pages, so this is the map page.
        Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.container + ":1");
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        idle();
        GoogleMap rebuilt = map(main);
        assertNotSame(map, rebuilt);
        // Only one SupportMapFragment may remain after the rebuild.
        int maps = 0;
        for (Fragment f : fm.getFragments()) {
            maps += f instanceof SupportMapFragment ? 1 : 0;
        }
        assertEquals(1, maps);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, rebuilt.getMapType());
        assertEquals(2, rebuilt.markers.size());
    }

    @Test
    public void backGoesToTheFirstTabThenLeavesOffDuty() {
        openTabs();
        goOnDuty();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        // Back on the map tab returns to tab 0 instead of leaving.
        main.onBackPressed();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        // On tab 0 the first press only arms the exit; the next finishes the screen and goes off
        // duty.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(prefs("service").getBoolean("driverStartWorking", true));
    }

    @Test
    public void logoutReturnsToLogin() {
        openTabs();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Logout leaves the uuid empty, not removed, as the "-" default shows.
        assertEquals("", prefs("login").getString("uuid", "-"));
    }
}
