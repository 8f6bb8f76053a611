/*
 * Sends a "sentOrder" push message through the push listener service and checks what the home
 * screen, Main2Activity, does with it: a system notification, the order's phone saved in the
 * "orders" preferences, the detail panel with the pickup text and phone, a pickup marker and a
 * route line on the map. The first test keeps the screen in front, then presses the done button
 * and expects the working panel with the marker hidden and the line gone. The second pauses the
 * screen before the push and expects the panel only after resume. Helpers such as grantLocation,
 * map, prefs, shows, idle and app come from AppTest.
 */
package delivery24.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import delivery24.myapplication.Backend.GCM.GcmDownstreamService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTest {

    /** A "sentOrder" message as the push service brings it. */
    private void pushOrder() {
        Bundle notification = new Bundle();
        notification.putString("title", "งานใหม่");
        notification.putString("body", "Central Plaza");
        // The listener service acts only on this action. It takes the "from" extra out and hands
        // the remaining extras, including "type", "phone" and the JSON "info", to
        // onMessageReceived.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890")
                .putExtra("notification", notification)
                .putExtra("type", "sentOrder")
                .putExtra("phone", "0899999991")
                .putExtra("info", "{\"status\":\"true\",\"from_lat\":\"16.43\",\"from_long\":\"102.82\","
                        + "\"dest_lat\":\"16.44\",\"dest_long\":\"102.83\",\"from_descrip\":\"Central Plaza\"}");
        // startCommand calls onStartCommand directly, so the message is handled before this
        // returns.
        Robolectric.buildService(GcmDownstreamService.class, message).create().startCommand(0, 1);
    }

    /**
     * Gives the first marker with that title, or null. A missing pickup marker then fails the test
     * with a NullPointerException rather than an assertion.
     */
    private Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.markers) {
            if (title.equals(marker.title)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void orderMessageNotifiesAndShowsTheOrderOnHome() {
        grantLocation();
        Main2Activity home = Robolectric.buildActivity(Main2Activity.class).setup().get();
        GoogleMap map = map(home);
        pushOrder();
        // get(0) assumes the push made the first notification. With none, this throws
        // IndexOutOfBoundsException.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("งานใหม่", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0899999991", prefs("orders").getString("phone", ""));
        // The direction stub answers through a post to the main looper, so queued work has to run
        // before the panel and route line can be checked.
        idle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.main_detail).getVisibility());
        assertTrue(shows(home, "Central Plaza"));
        assertTrue(shows(home, "0899999991"));
        Marker pickup = marker(map, "รับคนที่นี่");
        assertTrue(pickup.isVisible());
        assertEquals(new LatLng(16.43, 102.82), pickup.getPosition());
        // The direction stub's route runs straight from origin to destination, so the line is
        // exactly the two points from "info": 16.43,102.82 then 16.44,102.83.
        assertEquals(Arrays.asList(new LatLng(16.43, 102.82), new LatLng(16.44, 102.83)), map.polylines.get(0).getPoints());

        home.findViewById(R.id.bt_detail_done).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_working).getVisibility());
        assertFalse(pickup.isVisible());
        assertTrue(map.polylines.isEmpty());
    }

    @Test
    public void orderMessageWhileAwayIsShownOnReturn() {
        ActivityController<Main2Activity> home = Robolectric.buildActivity(Main2Activity.class).setup().pause();
        pushOrder();
        idle();
        // While paused, the screen does not open the detail panel.
        assertEquals(View.GONE, home.get().findViewById(R.id.main_detail).getVisibility());
        home.resume();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.main_detail).getVisibility());
        // The default is true, so this passes only if resuming stored false.
        assertFalse(prefs("orders").getBoolean("orderNews", true));
    }
}
