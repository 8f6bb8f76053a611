/*
 * Runs the driver's main screen: it hosts a map fragment, switches a background service on and
 * off, and turns JSON results into snackbars, map markers and an order detail panel. Results
 * arrive in two ways, through the result receiver passed to MyService or through a local
 * "registrationComplete" broadcast, and both end in responResult. State is shared with other
 * components through the "login", "service", "location" and "orders" preference files. onResume
 * registers the broadcast receiver, checks network and location, and replays a stored order
 * flagged by "orderNews"; onPause unregisters it again.
 */
package delivery24.myapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import delivery24.myapplication.Backend.ConnectServer;
import delivery24.myapplication.Backend.ConnectServer_Item.Martker_item;
import delivery24.myapplication.Backend.ConnectServer_Item.ReqOrder_Item;
import delivery24.myapplication.Backend.MyService;
import delivery24.myapplication.Backend.MyTestReceiver;
import delivery24.myapplication.TapActionbar.Fragment_map;

import io.nlopez.smartlocation.SmartLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity {
    /**
     * main_working and main_detail are shown one at a time: the working panel while waiting for
     * jobs, the detail panel after a "sentOrder" result.
     */
    private RelativeLayout main_working, main_detail;
    private TextView tv_phone, bt_status, bt_workingTxt, detail_phone, detail_from_desc;
    private ImageView bt_workingImg;
    private LinearLayout bt_working, detail_done;
    private SharedPreferences prefs_login, prefs_orders;
    private SharedPreferences.Editor editor_login, editor_serv, editor_location, editor_orders;
    private View rootView;
    private Snackbar snackbar;
    /**
     * Starts true because onCreate ends by calling startServices; the working button flips it on
     * each click.
     */
    private boolean checkServiceStart = true;
    /**
     * Makes sure the start snackbar appears once per start; stopServices and a "locationNotUpdate"
     * result clear it again.
     */
    boolean firstWorking = false;
    private boolean isReceiverRegistered;
    Fragment_map mapFragment;
    public MyTestReceiver receiverForTest;
    private ConnectServer mCon;
    ReqOrder_Item item;
    /**
     * The broadcast carries only the type, so the body is read from the stored "info" string. For
     * example, type sentOrder with info {...} builds "{ 'type' : sentOrder,'res'  : {...}  }",
     * which org.json accepts because it allows single quotes and unquoted values. If "info" is
     * empty there is no value after 'res', so parsing fails and responResult falls back to
     * isOnline.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("resultValue");
            responResult("{ 'type' : "+type+","+"'res'  : " + prefs_orders.getString("info", "") + "  }");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        rootView = findViewById(R.id.main2head);
        // This must run before the startServices call at the end of onCreate, because
        // startServices puts receiverForTest into the service intent.
        setupServiceReceiver();

        main_working = (RelativeLayout) findViewById(R.id.main_working);
        main_detail = (RelativeLayout) findViewById(R.id.main_detail);
        main_working.setVisibility(View.VISIBLE);
        main_detail.setVisibility(View.GONE);
        detail_phone = (TextView) findViewById(R.id.tv_detail_phone);
        detail_from_desc = (TextView) findViewById(R.id.tv_detail_from_desc);

        detail_done = (LinearLayout)findViewById(R.id.bt_detail_done);
        detail_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main_working.setVisibility(View.VISIBLE);
                main_detail.setVisibility(View.GONE);

                // Clears the order marker from the map as the screen goes back to waiting.
                callFragmentMap("closeMartker",null);

            }
        });

        // Used by loadDaTa on a background thread to send the stop request.
        mCon = new ConnectServer(getApplicationContext());

        // Built once so onResume can dismiss it or show it again; locationServiceUnavailabled adds
        // its settings action.
        snackbar = Snackbar
                .make(rootView, "เปิดใช้ GPS เพื่อระบุตำแหน่งแม่นยำขึ้น", Snackbar.LENGTH_LONG);

        prefs_login = getSharedPreferences("login", MODE_PRIVATE);
        prefs_orders = getSharedPreferences("orders", MODE_PRIVATE);

        // These write to the same files that prefs_login and prefs_orders read, so anything
        // committed here is seen by later reads.
        editor_login = getSharedPreferences("login", MODE_PRIVATE).edit();
        editor_serv = getSharedPreferences("service", MODE_PRIVATE).edit();
        editor_location = getSharedPreferences("location", MODE_PRIVATE).edit();
        editor_orders = getSharedPreferences("orders", MODE_PRIVATE).edit();

        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_phone.setText(prefs_login.getString("phone", "เบอร์ไม่ถูกต้องกรุณาติดต่อ Call"));

        // Every later map call goes through callFragmentMap, which checks that this field is not
        // null.
        mapFragment = new Fragment_map();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.layout_fragment_container, mapFragment);
        transaction.commit();

        bt_working = (LinearLayout) findViewById(R.id.bt_working);
        bt_workingTxt = (TextView) findViewById(R.id.bt_workingText);
        bt_status = (TextView) findViewById(R.id.tv_status);
        bt_workingImg = (ImageView) findViewById(R.id.bt_workingImg);

        bt_working.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkServiceStart true means the service is running, so a click stops it and
                // shows the red stopped state; otherwise it restarts and shows green.
                if (checkServiceStart) {
                    stopServices();
                    Snackbar.make(rootView, "แอปหยุดทำงานแล้ว", Snackbar.LENGTH_SHORT).show();
                    bt_workingTxt.setText("กดที่นี่เพื่อเริ่มรับงาน");
                    bt_status.setText("หยุดรับงานแล้ว!!");
                    bt_status.setTextColor(0xffd50000);
                    bt_working.setBackgroundColor(0xffd50000);
                    bt_workingImg.setImageResource(R.drawable.delete);
                    checkServiceStart = false;
                } else {
                    startServices();
                    bt_workingTxt.setText("กดที่นี่เพื่อหยุดรับงาน");
                    bt_status.setText("กำลังรอรับงาน!!");
                    bt_status.setTextColor(0xff00c853);
                    bt_working.setBackgroundColor(0xff00c853);
                    bt_workingImg.setImageResource(R.drawable.checkmark);
                    checkServiceStart = true;
                }
            }
        });

        startServices();
    }
    /**
     * Stops first so any running instance is replaced. Because stopServices also sends a
     * "stopWorking" request, every start is preceded by that request. The flag is committed with
     * commit() so it is stored before the service is started.
     */
    private void startServices() {
        stopServices();
        editor_serv.putBoolean("driverStartWorking", true);
        editor_serv.commit();
        Intent serviceIntent = new Intent(getApplicationContext(), MyService.class);
        // Passes the result receiver so the service can hand results back to responResult.
        serviceIntent.putExtra("receiver", receiverForTest);
        startService(serviceIntent);
    }

    private void stopServices() {
        firstWorking = false;
        editor_serv.putBoolean("driverStartWorking", false);
        editor_serv.commit();
        stopService(new Intent(getApplicationContext(), MyService.class));
        Log.d("SERVICES", "StopService");
        // The network call runs in an AsyncTask so it stays off the main thread.
        new loadDaTa().execute("stopWorking");
    }

   /**
    * Sends a call to the map fragment chosen by name; unknown names do nothing. Any exception is
    * swallowed, including a ClassCastException when obj is not a Martker_item.
    */
   public void callFragmentMap(String method, Object obj){
        try {
            if(mapFragment != null){
                switch (method){
                    case "setMartker" : mapFragment.setMartker(); break;
                    case "showAroundDriver" : mapFragment.showAroundDriver((Martker_item)obj); break;
                    case "closeMartker" : mapFragment.closeMartker(); break;
                    case "setOrderAround" : mapFragment.setAllOrders((Martker_item)obj); break;
                    case "showOrderAround" : mapFragment.showAllOrders(); break;
                }
            }
        }catch (Exception e){}

    }

    public void setupServiceReceiver() {
        // The Handler is created on the thread that runs onCreate, and only results with RESULT_OK
        // reach responResult.
        receiverForTest = new MyTestReceiver(new Handler());
        receiverForTest.setReceiver(new MyTestReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == RESULT_OK) {
                    String resultValue = resultData.getString("resultValue");
                    responResult(resultValue);
                }
            }
        });
    }

    /**
     * Expects an object with "type" and "res". An empty "res" only triggers the connectivity
     * check. Otherwise the type string is first mapped to a number and then handled, so {type:
     * "checkInternet", res: {...}} becomes code 4 and calls isOnline. Unknown types map to -1 and
     * nothing happens.
     */
    public void responResult(String in) {
        Log.e("responResult", "in : " + in);
        try {
            int requestCode;
            JSONObject main = new JSONObject(in);
            JSONObject res = main.getJSONObject("res");
            if (res.length() == 0) {
                isOnline();
            } else {
                String type = main.getString("type");

                switch (type) {
                    case "driverStartWorking":
                        requestCode = 0;
                        break;
                    case "sentOrder":
                        requestCode = 1;
                        break;
                    case "showAroundDriver":
                        requestCode = 2;
                        break;
                    case "showOrderAround":
                        requestCode = 3;
                        break;
                    case "checkInternet":
                        requestCode = 4;
                        break;
                    case "locationNotUpdate":
                        requestCode = 5;
                        break;
                    default:
                        requestCode = -1;
                        break;
                }
                switch (requestCode) {
                    case 0:
                        if (res.getString("status").equals("true")) {
                            // Only the first successful result after each start shows the
                            // snackbar; repeated results from the service stay silent.
                            if (!firstWorking) {
                                firstWorking = true;
                                Snackbar.make(rootView, "แอปเริ่มทำงานแล้ว รอรับงานได้เลย!!", Snackbar.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 1:
                        if (res.getString("status").equals("true")) {
                            Log.e("responResult", "sentOrder");

                            // Coordinates are stored as the raw strings from the response and
                            // committed before the marker is placed.
                            editor_location.putString("from_lat",res.getString("from_lat"));
                            editor_location.putString("from_long",res.getString("from_long"));
                            editor_location.putString("dest_lat",res.getString("dest_lat"));
                            editor_location.putString("dest_long",res.getString("dest_long"));
                            editor_location.commit();

                            // Clearing orderNews stops onResume from replaying this same order on
                            // the next resume.
                            editor_orders.putBoolean("orderNews",false);
                            editor_orders.commit();

                            callFragmentMap("setMartker",null);

                            detail_from_desc.setText(res.getString("from_descrip"));
                            // The phone comes from the stored order preferences, not from this
                            // response.
                            detail_phone.setText(prefs_orders.getString("phone",""));

                            main_working.setVisibility(View.GONE);
                            main_detail.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (res.getString("status").equals("true")) {
                            Log.e("responResult", "showAroundDriver");
                            // Builds one marker entry per driver, using its index. For example, 3
                            // drivers give entries 0, 1 and 2. A missing or empty array leaves the
                            // map unchanged.
                            if (res.has("drivers")) {
                                JSONArray markArray = res.getJSONArray("drivers");
                                if (markArray.length() > 0) {
                                    Martker_item markItem = new Martker_item(markArray.length());
                                    for (int index = 0; index < markArray.length(); index++) {
                                        JSONObject mark = markArray.getJSONObject(index);
                                        markItem.addItem(index, mark.getString("from_lat"), mark.getString("from_long"));
                                    }
                                    callFragmentMap("showAroundDriver",markItem);
                                }
                            }
                        }
                        break;
                    case 3:
                        if (res.getString("status").equals("true")) {
                            Log.e("responResult", "showOrderAround");

                            // Same building step as for drivers, but the entries go to
                            // setAllOrders through "setOrderAround"; "showOrderAround" is not
                            // called here.
                            if (res.has("orders")) {
                                JSONArray markArray = res.getJSONArray("orders");
                                if (markArray.length() > 0) {
                                    Martker_item markItem = new Martker_item(markArray.length());
                                    for (int index = 0; index < markArray.length(); index++) {
                                        JSONObject mark = markArray.getJSONObject(index);
                                        markItem.addItem(index, mark.getString("from_lat"), mark.getString("from_long"));
                                    }
                                    callFragmentMap("setOrderAround",markItem);
                                }
                            }
                        }
                        break;
                    case 4:
                        isOnline();
                        break;
                    case 5:
                        // Resetting firstWorking means the next successful start result shows its
                        // snackbar again.
                        firstWorking = false;
                        Snackbar.make(rootView, "มีปัญหาไม่สามารถหาตำแหน่งของคุณได้กรุณาติดต่อเราก่อนใช้งาน!!", Snackbar.LENGTH_LONG).show();
                        // Offers the location settings dialog only when the network location
                        // provider is unavailable.
                        if (!SmartLocation.with(getApplicationContext()).location().state().isNetworkAvailable())
                            googleNetworkProviderSetup();
                        break;
                }
            }
        } catch (JSONException e) {
            // Input that cannot be parsed or lacks a field is handled as a possible connection
            // problem.
            isOnline();
            e.printStackTrace();
        }
    }


    /**
     * Has no return value; a snackbar appears only when there is no active network or it is not
     * connected or not available.
     */
    public void isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        boolean check = false;
        if (networkInfo == null || !networkInfo.isConnected() || !networkInfo.isAvailable()) {
            check = false;
        } else
            check = true;
        if (!check) {
            Snackbar.make(rootView, "อินเทอร์เน็ตมีปัญหา!!", Snackbar.LENGTH_SHORT)
                    .show();
        }

    }

    private void locationProviderSetup() {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setTitle("เปิดใช้งาน Location ก่อน");
        alertDialog.setMessage("ไม่สามารถเริ่มงานได้ กรุณาเปิด GPS หรือ INTERNET");
        // The dialog cannot be cancelled, so it stays until the button sends the user to the
        // location settings.
        alertDialog.setCancelable(false);
        alertDialog
                .setPositiveButton("เปิด", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    private void googleNetworkProviderSetup() {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setTitle("เปิดใช้งาน Google Location ก่อน");
        alertDialog.setMessage("เครื่องของคุณไม่รองรับ GPS กรุณาเปิด Google Location แทน");
        alertDialog.setCancelable(false);
        alertDialog
                .setPositiveButton("เปิด", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.show();
    }

    /**
     * Only "stopWorking" is handled and returns the pair {type, server response}; any other
     * argument gives {null, null}. onPostExecute does nothing with the result.
     */
    class loadDaTa extends AsyncTask<String, Integer, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(String... param) {
            String response[];
            String type;
            switch (param[0]) {

                case "stopWorking":
                    type = "stopWorking";
                    response = new String[]{
                            type,
                            mCon.driverStartWorking("2", "16.3636636", "102.4673181")};
                    break;
                default:
                    response = new String[]{null, null};
            }
            return response;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
        }
    }

    private void registerReceiver() {
        // The flag prevents registering the same receiver twice when onResume runs again.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
    }

    /**
     * Limits the GPS snackbar to one showing per activity instance.
     */
    boolean firstTimeOpenApp = true;

    private void locationServiceUnavailabled() {

        if (firstTimeOpenApp) {
            snackbar.setAction("ตกลง", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            snackbar.show();
            firstTimeOpenApp = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true; //true for menu to visible
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        // action_cost opens WorkCostHistory, as MainActivity's menu does.
        if (id == R.id.action_cost) {
            Intent intent = new Intent(this, WorkCostHistory.class);
            startActivity(intent);
        } else if (id == R.id.action_logout) {
            // Logout clears "uptodate" and "uuid", stops the service, and opens Login without
            // finishing this activity.
            editor_login.putBoolean("uptodate", false);
            editor_login.putString("uuid", "");
            editor_login.commit();

            stopServices();
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
            return true;
        }
        // action_cost falls through to here, so it is reported as not consumed; only logout
        // returns true directly.
        return super.onOptionsItemSelected(item);
    }

    private boolean doubleBack = false;

    @Override
    public void onBackPressed() {
        // The toast appears on every press. The first press arms doubleBack for 2000 ms, and a
        // second press within that time sends the task to the back and finishes.
        Toast.makeText(getApplicationContext(), "กดอีกครั้งเพื่อออก!", Toast.LENGTH_SHORT).show();
        if (doubleBack) {
            moveTaskToBack(true);
            finish();
        }
        doubleBack = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBack = false;
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver();
        isOnline();

        // A disabled location service gets the blocking dialog. Separately, the snackbar is
        // dismissed only when GPS and some provider are both available; otherwise it is shown
        // once.
        if (!SmartLocation.with(getApplicationContext()).location().state().locationServicesEnabled()) {
            locationProviderSetup();
        }
        if (SmartLocation.with(getApplicationContext()).location().state().isGpsAvailable()
                && SmartLocation.with(getApplicationContext()).location().state().isAnyProviderAvailable()) {
            snackbar.dismiss();
        } else {
            locationServiceUnavailabled();
        }

        // Replays an order stored while this screen was not receiving results, using the same JSON
        // form as the broadcast receiver.
        if(prefs_orders.getBoolean("orderNews",false)) {
            responResult("{ 'type' : "+prefs_orders.getString("type","")+","+"'res'  : " + prefs_orders.getString("info", "") + "  }");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are not received; the orderNews replay in onResume is the
        // path that picks up a stored order.
        unregisterReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
