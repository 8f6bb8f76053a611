/*
 * When the GCM token changes, restarts MyService by stopping and starting it, so its worker
 * fetches a fresh token and sends it to the server again.
 */
package delivery24.myapplication.Backend.GCM;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import delivery24.myapplication.Backend.MyService;

public class GcmTokenRefreshService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intnal_service = new Intent(this, MyService.class);
        stopService(intnal_service);
        startService(intnal_service);
    }
}
