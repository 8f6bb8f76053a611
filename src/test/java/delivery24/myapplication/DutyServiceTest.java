/*
 * Runs MyService under Robolectric with the intent the home screen passed to startService. A
 * recording HTTP server on port 8080 replaces the usual server and notes every request as "method
 * form". Tests check what the service reports (duty status, location, push token) and what it
 * hands back to the home screen and its map. Each test starts with superclass setup (recording
 * server), then openHome, then startService; stopAll tears everything down.
 */
package delivery24.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import delivery24.myapplication.Backend.GCM.GcmTokenRefreshService;
import delivery24.myapplication.Backend.MyService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * MyService started from the intent that the home screen gave to startService, against a server
 * double on the app's port that records each request, so the status the service reports is seen.
 */
public class DutyServiceTest extends AppTest {
    /**
     * Written by the HttpServer's handler thread while requested() iterates on the test thread; a
     * copy-on-write list lets both run without locking.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer recorder;
    private Main2Activity home;
    private ServiceController<MyService> service;

    /** The recorder takes the place of the stand-in that AppTest would start. */
    @Override
    protected void startServer(String version) throws Exception {
        // Overrides AppTest.startServer, so AppTest's @Before starts this recorder on loopback
        // port 8080 instead of launching the process. AppTest's own server field stays null, so
        // its @After has nothing to stop.
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        recorder.createContext("/", ex -> {
            // The endpoint name is the path without its leading slash: "/driverStartWorking" gives
            // "driverStartWorking".
            String method = ex.getRequestURI().getPath().substring(1);
            // With no login done, a recorded line reads like "driverStartWorking
            // uuid=&status=1&lat=16.44&long=102.81".
            requests.add(method + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every endpoint gets the same reply, one driver and one order at 16.5, 102.9. That
            // shared latitude is what hasMarker looks for.
            String list = "[{\"from_lat\":\"16.5\",\"from_long\":\"102.9\"}]";
            byte[] body = ("{\"status\":\"true\",\"drivers\":" + list + ",\"orders\":" + list + "}").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as Content-Length before the body is written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        recorder.start();
    }

    @Before
    public void openHome() {
        // Permission is granted before the screen is built, since setup runs its whole start-up at
        // once.
        grantLocation();
        home = Robolectric.buildActivity(Main2Activity.class).setup().get();
    }

    @After
    public void stopAll() {
        // service is still null when a test fails before startService.
        if (service != null) {
            service.destroy();
        }
        // A zero delay frees port 8080 at once for the next test's recorder.
        recorder.stop(0);
    }

    private void startService() {
        // Pops the intent Main2Activity gave to startService. The intent carries its result
        // receiver, so the service reports back to this home screen.
        Intent intent = shadowOf(app).getNextStartedService();
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, as the system would on a
        // first start.
        service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    private void simulateLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(16.44);
        location.setLongitude(102.81);
        location.setTime(System.currentTimeMillis());
        // Robolectric's location manager delivers this GPS fix to the listeners the service
        // registered.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private boolean requested(String method, String form) {
        for (String request : requests) {
            // The trailing space in the prefix stops one endpoint name from matching a longer one
            // that starts the same way. The form part may match anywhere in the body.
            if (request.startsWith(method + " ") && request.contains(form)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMarker(GoogleMap map, int icon) {
        for (Marker marker : map.markers) {
            // Reads the fields of the map object Robolectric provides. A marker counts only when
            // it has the wanted icon, is visible and sits on the recorder's latitude 16.5.
            if (marker.icon.resourceId == icon && marker.isVisible() && marker.getPosition().latitude == 16.5) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dutyServiceReportsTheLocationAndFeedsHomeAndMap() throws Exception {
        startService();
        simulateLocation();
        // With "driverRecUser" unset the report carries status=1, then the simulated fix in the
        // order status, lat, long.
        await("free driver's report", () -> requested("driverStartWorking", "status=1&lat=16.44&long=102.81"));
        assertEquals("16.44", prefs("mylocation").getString("latitude", ""));
        await("started snackbar", () -> shows(home, "แอปเริ่มทำงานแล้ว รอรับงานได้เลย!!"));
        GoogleMap map = map(home);
        // Drivers and orders come from the same list, so one point should bear both the taxi icon
        // and the order icon.
        await("taxi and order markers", () -> hasMarker(map, R.drawable.taxi) && hasMarker(map, R.drawable.frequency2));
    }

    @Test
    public void driverWithACustomerIsReportedBusy() throws Exception {
        // commit writes synchronously, so the flag is stored before the service reads it; the
        // report then carries status=0.
        prefs("service").edit().putBoolean("driverRecUser", true).commit();
        startService();
        simulateLocation();
        await("busy driver's report", () -> requested("driverStartWorking", "status=0&lat=16.44"));
    }

    @Test
    public void withoutALocationTheScreenIsTold() throws Exception {
        startService();
        // No fix is ever simulated here, so the service has to tell the screen instead of
        // reporting.
        await("no location snackbar", () -> shows(home, "มีปัญหาไม่สามารถหาตำแหน่งของคุณได้กรุณาติดต่อเราก่อนใช้งาน!!"));
        assertTrue(!requested("driverStartWorking", "status=1"));
    }

    @Test
    public void startSendsThePushTokenAndARefreshRestartsTheService() throws Exception {
        startService();
        await("token sent", () -> requested("getUserInfomation", "token=" + prefs("login").getString("gcm", "-")));
        await("first reports", () -> requested("showOrderAround", ""));

        // Starting the token refresh service must stop MyService and start it again.
        Robolectric.buildService(GcmTokenRefreshService.class).create().startCommand(0, 1);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // peek leaves the intent queued, so startService below can pop it and run the restarted
        // service.
        assertEquals(MyService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // The restarted service has no screen to report to, and goes on reporting to the server.
        service.destroy();
        // Clearing the log makes the next await count only requests from the new instance.
        requests.clear();
        startService();
        await("restarted service's reports", () -> requested("showOrderAround", ""));
    }
}
