/*
 * Tests the Login screen against the server started by AppTest from stubs/server/data.txt. Covers
 * a good and a bad password, no server and no network, a stored session, the version check that
 * sends users to the store, and the call-to-register button. Most tests go through AppTest.login
 * and then read the queue of started activities with nextActivity.
 */
package delivery24.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    private String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getShortClassName();
    }

    @Test
    public void loginOpensHomeAndKeepsTheProfile() {
        login("somchai", "1234");
        assertEquals(".Main2Activity", nextActivity());
        assertEquals("Somchai Jaidee", prefs("login").getString("name", ""));
        assertEquals("KK-1234", prefs("login").getString("license", ""));
        assertTrue(prefs("login").getBoolean("uptodate", false));
        // The stored uuid has the 36-character length of a UUID's text form (32 hex digits and
        // four hyphens).
        assertEquals(36, prefs("login").getString("uuid", "").length());
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStays() {
        // A wrong password shows the failure text, opens nothing, and leaves "uptodate" unset.
        Login login = login("somchai", "0000");
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_loginFail).getVisibility());
        assertNull(nextActivity());
        assertFalse(prefs("login").getBoolean("uptodate", false));
    }

    @Test
    public void withoutServerOrNetworkASnackbarTells() throws Exception {
        // With the server stopped nothing listens on 8080, and with no active network the screen
        // reports an internet problem.
        stopServer();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.bt_submit).performClick();
        idle();
        assertTrue(shows(login, "อินเทอร์เน็ตมีปัญหา!!"));
        assertNull(nextActivity());
    }

    @Test
    public void reopeningAfterLoginKeepsTheSession() {
        login("somchai", "1234");
        nextActivity();
        // A second Login screen finds the stored session and opens home without a new submit.
        Robolectric.buildActivity(Login.class).setup();
        idle();
        assertEquals(".Main2Activity", nextActivity());
    }

    @Test
    public void newMajorVersionSendsToTheStoreOnly() throws Exception {
        // Restarts the server with its data file's version line set to "2.0".
        startServer("2.0");
        login("somchai", "1234");
        // A major version change opens only the store; the home screen is never started and
        // "uptodate" stays false.
        assertEquals("market://details?id=delivery24.myapplication", nextActivity());
        assertNull(nextActivity());
        assertFalse(prefs("login").getBoolean("uptodate", false));
    }

    @Test
    public void newMinorVersionOffersTheStoreAndGoesOn() throws Exception {
        // A minor change ("1.5") offers the store but still opens home, as the next assertions
        // show.
        startServer("1.5");
        login("somchai", "1234");
        // The most recent start comes first; the home screen opens once.
        assertEquals(".Main2Activity", nextActivity());
        assertEquals("market://details?id=delivery24.myapplication", nextActivity());
        assertNull(nextActivity());
    }

    @Test
    public void registerCallsOnceCallPhoneIsGranted() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View register = login.findViewById(R.id.registorWithUs);
        register.performClick();
        // Without CALL_PHONE the first click only asks for that permission and starts nothing.
        assertNull(nextActivity());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        register.performClick();
        // Once granted, the same button places an ACTION_CALL intent to the number checked below.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0123456789", call.getDataString());
    }
}
