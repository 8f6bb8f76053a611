/*
 * Tests the home screen Main2Activity after a real login against the server started by AppTest.
 * Covers the duty button that starts and stops MyService, the menu that leads to WorkCostHistory
 * and MainActivity, and logout from two screens clearing the session. Also covers the two-press
 * back exit and the dialog shown when location is off. Menu items are fed straight to
 * onOptionsItemSelected as RoboMenuItems, so no menu is inflated.
 */
package delivery24.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import delivery24.myapplication.Backend.MyService;
import delivery24.myapplication.Backend.MyTestReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    private Main2Activity home() {
        // Login starts Main2Activity itself; clearing that start lets later getNextStartedActivity
        // calls see only what the home screen starts.
        login("somchai", "1234");
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(Main2Activity.class).setup().get();
    }

    @Test
    public void homeGoesOnDutyAndTheButtonTogglesIt() {
        Main2Activity home = home();
        // The first queued service start is the one made while the home screen was set up, which
        // goes on duty at once.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getParcelableExtra("receiver") instanceof MyTestReceiver);
        assertTrue(prefs("service").getBoolean("driverStartWorking", false));
        // The phone saved by login must be on screen. The "-" default stops an absent value from
        // matching an empty text.
        assertTrue(shows(home, prefs("login").getString("phone", "-")));

        // The first click goes off duty: snackbar, flag false, and MyService stopped. The second
        // click below reverses all three.
        home.findViewById(R.id.bt_working).performClick();
        assertTrue(shows(home, "หยุดรับงานแล้ว!!"));
        assertFalse(prefs("service").getBoolean("driverStartWorking", true));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        home.findViewById(R.id.bt_working).performClick();
        assertTrue(shows(home, "กำลังรอรับงาน!!"));
        assertTrue(prefs("service").getBoolean("driverStartWorking", false));
    }

    @Test
    public void menuReachesTheTabsScreenThroughCost() {
        Main2Activity home = home();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_cost));
        Intent cost = shadowOf(app).getNextStartedActivity();
        assertEquals(WorkCostHistory.class.getName(), cost.getComponent().getClassName());
        // The tabs screen is built from the exact intent the cost screen started.
        WorkCostHistory history = Robolectric.buildActivity(WorkCostHistory.class, cost).setup().get();
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_main));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutFromEachMenuClearsTheSession() {
        Main2Activity home = home();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A logout leaves the uuid empty rather than removed, so the "-" default would reveal a
        // missing key.
        assertEquals("", prefs("login").getString("uuid", "-"));
        assertFalse(prefs("login").getBoolean("uptodate", true));

        login("somchai", "1234");
        // Built without an intent, to show its logout also ends duty and stops MyService.
        Robolectric.buildActivity(WorkCostHistory.class).setup().get().onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertEquals("", prefs("login").getString("uuid", "-"));
        assertFalse(prefs("service").getBoolean("driverStartWorking", true));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeaves() {
        // No login is needed; only the back handling is under test.
        ActivityController<Main2Activity> home = Robolectric.buildActivity(Main2Activity.class).setup();
        home.get().onBackPressed();
        // The first press only arms the exit; the second finishes the activity.
        assertFalse(home.get().isFinishing());
        home.get().onBackPressed();
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void locationOffAsksForTheSettings() {
        // Location mode off in secure settings should make the home screen show its dialog during
        // setup.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Robolectric.buildActivity(Main2Activity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // button1 is the dialog's positive button, which should open the system location settings.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
