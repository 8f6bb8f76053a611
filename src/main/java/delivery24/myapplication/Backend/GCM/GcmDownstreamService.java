/*
 * Handles incoming GCM messages: it shows the title and body of the message's notification bundle,
 * saves the order fields type, phone and info in the "orders" preferences with orderNews set, and
 * then tells local listeners through a broadcast. onCreate must run first so that the notifier and
 * the preferences editor exist.
 */
package delivery24.myapplication.Backend.GCM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import delivery24.myapplication.Backend.Notifications;

public class GcmDownstreamService extends GcmListenerService {

    private static final String TAG = "DcmDownstreamService";
    private SharedPreferences.Editor editor_orders;
    private Notifications noti;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    @Override
    public void onCreate() {
        super.onCreate();
        noti = new Notifications(getApplicationContext());
        editor_orders = getSharedPreferences("orders", Context.MODE_PRIVATE).edit();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.e(TAG, "Message GCM Incoming");
        // res stays empty unless every step in the try block succeeds, so a message without a
        // notification bundle still broadcasts, but with an empty resultValue and nothing saved.
        String res = "";
        try{
            Bundle b = data.getBundle("notification");
            Log.e(TAG, "NOTIFICATION IS COME ");
            noti.showNotify(b.getString("title"), b.getString("body"));
            editor_orders.putBoolean("orderNews", true);

            editor_orders.putString("type", data.getString("type"));
            editor_orders.putString("phone", data.getString("phone"));
            editor_orders.putString("info", data.getString("info"));
            editor_orders.commit();

            res = data.getString("type");

        } catch (Exception e){Log.e(TAG, "ERR LOAD GCM DATA " );}

        // The broadcast is sent whether or not the message could be read, under the action string
        // REGISTRATION_COMPLETE.
        Intent BroadIntent = new Intent(REGISTRATION_COMPLETE);
        BroadIntent.putExtra("resultValue", res);
        LocalBroadcastManager.getInstance(this).sendBroadcast(BroadIntent);
    }

}
