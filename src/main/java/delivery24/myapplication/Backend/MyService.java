/*
 * Runs the driver's background loop: on start it sets up server access, preferences and location
 * updates, then its worker thread registers a GCM token with the server and polls once a second
 * while the "service" preference driverStartWorking is true. On a timed schedule it reports the
 * driver's position and fetches nearby drivers and orders, handing every usable server reply to
 * triggerCode, which forwards it to the ResultReceiver of the starting intent. Location callbacks
 * fill the shared latitude and longitude fields those reports read. onStartCommand sets up mCon
 * and the preferences before the superclass queues the intent, so onHandleIntent always finds them
 * ready.
 */
package delivery24.myapplication.Backend;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import delivery24.myapplication.R;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class MyService extends IntentService implements OnLocationUpdatedListener {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    private static final String TAG = "SERVICE";
    /**
     * Each entry is subscribed as a topic for the token in subscribeTopics.
     */
    private static final String[] TOPICS = {"global"};

    private ConnectServer mCon;
    private Intent intU;
    private boolean start = false;
    private boolean driverStartWorking = false;
    private boolean driverRecUser = false;
    /**
     * Loop tick counter, one tick per second; it drives the schedule set by the TIME_ constants
     * below.
     */
    private int count = 0;
    private String latitude = "";
    private String longitude = "";
    /**
     * Example of one cycle: driverStartWorking runs at counts 0, 60, 120, 180, 240 and 300, the
     * around fetches at 0 and 300; counts 301 to 349 do nothing, then a tick at 350 only resets
     * count to 0, so a cycle spans 351 ticks.
     */
    int TIME_MAX = 350;
    int TIME_WORK = 60;
    int TIME_DRIVE = 300;
    private SharedPreferences prefs_serv;
    private SharedPreferences.Editor editor_login;
    private SharedPreferences.Editor prefs_mylocation_edit;
    /**
     * Set true only when the server answers the token with status "true"; cleared on each start
     * and on any registration failure.
     */
    boolean GCM_CHECK;
    boolean LOCATION_UPDATE = false;
    /**
     * Together with LOCATION_UPDATE this makes the loop send one extra position report after the
     * first fix; it is cleared once used and by onDestroy.
     */
    boolean LOCATION_CHECK = true;
    boolean firstWorking = false;
    public MyService() {
        super("Locations");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        intU = intent;
        gcmSetup();
        // wait(1000) needs the monitor of this object, so the loop must run inside this block or
        // it throws IllegalMonitorStateException.
        synchronized (this) {
            while (start) {
                // The preference is re-read on every pass, so the screens can pause and resume
                // work without restarting the service.
                driverStartWorking = prefs_serv.getBoolean("driverStartWorking", false);
                if (driverStartWorking) {

                    try {

                        if (count >= TIME_MAX)
                            count = 0;
                        else {
                            if(LOCATION_CHECK && LOCATION_UPDATE){
                                LOCATION_CHECK = false;
                                driverStartWorking();
                            }
                            if(count%TIME_WORK == 0){
                                driverStartWorking();
                            }
                            if(count%TIME_DRIVE == 0){
                                aroundDriver();
                                aroundWork();
                            }
                            count++;
                        }

                        // Paces the loop at about one tick a second while releasing the monitor;
                        // an interrupt ends the loop.
                        wait(1000);
                        Log.e(TAG, "count :" + count);

                    } catch (InterruptedException e) {
                        Log.e(TAG, "onHandle Error");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fetches a token for the sender ID in the resources, stores it and sends it to the server,
     * then subscribes to the topics; any failure along the way leaves GCM_CHECK false.
     */
    private void gcmSetup() {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);
            sendRegistrationToServer(token);
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            GCM_CHECK = false;
        }
    }

    private void sendRegistrationToServer(String token) {

        String res;
        Log.e(TAG, "Token : " + token);

        editor_login.putString("gcm", token);
        editor_login.commit();

        // The server replies with JSON, which refreshLogin reads for its status field.
        res = mCon.getUserInfomation(token);

        refreshLogin(res);
    }

    private void refreshLogin(String res) {
        String status;

        Log.e(TAG, "SENT TOKEN RES : " + res);

        try {
            JSONObject json = new JSONObject(res);
            status = json.getString("status");
            // Only the exact string "true" sets the flag; any other status leaves it unchanged.
            if(status.equals("true")){
                GCM_CHECK = true;
                Log.e(TAG, "getUserInfomation COMPLETE : " + GCM_CHECK);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            GCM_CHECK = false;
        }

    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each name gets the /topics/ prefix, so the entry global becomes /topics/global.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Service Start");

        mCon = new ConnectServer(getApplicationContext());
        start = true;
        GCM_CHECK = false;
        prefs_serv = getSharedPreferences("service", Context.MODE_PRIVATE);
        editor_login = getSharedPreferences("login", Context.MODE_PRIVATE).edit();
        prefs_mylocation_edit = getSharedPreferences("mylocation", Context.MODE_PRIVATE).edit();

        // Stops any earlier location request before the new one is configured.
        SmartLocation.with(getApplicationContext()).location().stop();
        boolean locationService = SmartLocation.with(this).location().state().locationServicesEnabled();

        if(locationService){
            // High accuracy, an update every 60 seconds and no minimum distance; each fix arrives
            // in onLocationUpdated.
            SmartLocation.with(getApplicationContext()).location(new LocationGooglePlayServicesWithFallbackProvider(getApplicationContext()))
                    .config(new LocationParams.Builder()
                            .setAccuracy(LocationAccuracy.HIGH)
                            .setDistance(0)
                            .setInterval(60*1000)
                            .build()).start(this);
        }else{
            // Without location services no fix ever arrives, so the loop keeps running but
            // driverStartWorking only reports locationNotUpdate.
            Toast.makeText(getApplicationContext(),
                    "MoveTaxi โทรศัพท์ไม่สามารถหางานได้ กรุณาติดต่อ CALL CENTER ด่วน",
                    Toast.LENGTH_LONG).show();
        }


        // The superclass call queues the intent for onHandleIntent on the worker thread, after all
        // the setup above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy(){
        // Clearing start makes the worker loop exit at its next check, and count starts again from
        // 0.
        LOCATION_CHECK = false;
        start = false;
        count = 0;
        Log.e(TAG, "Service Destroy");
        // check permission location
        if ( ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) ||
                ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )){

            stopSelf();
        }
        SmartLocation.with(getApplicationContext()).location().stop();
        super.onDestroy();
    }

    /**
     * Drops replies that are "404" or empty; otherwise wraps type and the raw reply into text such
     * as { 'type' : showOrderAround, 'res' : <reply> } and sends it with RESULT_OK.
     */
    public void triggerCode(String type, String val){
        Log.d("SERVERS", "val IS : " + val);
        if(val.equals("404") || val.contentEquals("")) {
            Log.d("SERVERS", type+" : CAN'T CONNECT TO SERVERS ");
        }else {
            // Results go to the ResultReceiver passed as the "receiver" extra of the starting
            // intent. A restart by GcmTokenRefreshService carries none, and then nothing is sent.
            final ResultReceiver rec = intU.getParcelableExtra("receiver");
            Bundle bundle = new Bundle();
            bundle.putString("resultValue", "{ 'type' : " + type + ", 'res' : " + val + "  }");
            if (rec != null) rec.send(Activity.RESULT_OK, bundle);
        }
    }

    private void aroundDriver(){
        String res = mCon.getAroundDriver();
        triggerCode("showAroundDriver", res);
    }
    private void aroundWork(){
        String res = mCon.showOrderAround();
        triggerCode("showOrderAround", res);
    }
    public void driverStartWorking(){

        // Both coordinates stay empty until the first fix, so before then the server is not called
        // and only a locationNotUpdate result goes out.
        if(latitude.equals("") || longitude.equals("")){
            triggerCode("locationNotUpdate", "{ status : null }");
        }else {
            Log.e(TAG, "driverStartWorking");
            String res;
            // driverRecUser sends "0", otherwise "1". It is read, like driverStartWorking, from
            // the "service" prefs that the screens write.
            driverRecUser = prefs_serv.getBoolean("driverRecUser", false);
            if(driverRecUser) {
                res = mCon.driverStartWorking("0", latitude, longitude);
            } else {
                res = mCon.driverStartWorking("1", latitude, longitude);
            }
            triggerCode("driverStartWorking",res);
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        Log.e(TAG, "LOCATION UPDATE");
        // Coordinates are kept as decimal strings, the same form sent to the server and written to
        // the "mylocation" preferences.
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        LOCATION_UPDATE = true;

        prefs_mylocation_edit.putString("latitude", latitude);
        prefs_mylocation_edit.putString("longitude", longitude);
        prefs_mylocation_edit.commit();

        // The first fix sends a report at once instead of waiting for the loop's next multiple of
        // TIME_WORK.
        if(!firstWorking){
            driverStartWorking();
            firstWorking = true;
        }



    }
}
