/*
 * Runs the driver's main screen: two tabs (a job list and a map), a confirm-job card, and a
 * dispatcher that routes string commands to background server calls and to the two fragments.
 * Commands arrive from the fragments through setCommunication, from a local broadcast, and from
 * MyService through a result receiver. Each server call runs in loadDaTa, whose result is wrapped
 * as JSON and passed to responResult, which switches on the call type. The "service", "location",
 * "internet" and "login" SharedPreferences files hold the state shared across these paths, chiefly
 * the flags driverRecUser, orderCome and driverStartWorking.
 */
package delivery24.myapplication;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import delivery24.myapplication.Backend.ConnectServer;
import delivery24.myapplication.Backend.ConnectServer_Item.Martker_item;
import delivery24.myapplication.Backend.ConnectServer_Item.ReqOrder_Item;
import delivery24.myapplication.Backend.MyService;
import delivery24.myapplication.Backend.MyTestReceiver;
import delivery24.myapplication.Backend.Notifications;
import delivery24.myapplication.TapActionbar.Fragment_map;
import delivery24.myapplication.TapActionbar.Fragment_working;

import io.nlopez.smartlocation.SmartLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements Fragment_working.CommunicationChannel {

    /**
     * Request code passed to requestPermissions when callPhone finds CALL_PHONE not granted.
     */
    private static int PERMISSIONS_CALL_CODE = 200;
    private static String[] PERMISSIONS_CALL = {
            Manifest.permission.CALL_PHONE
    };

    /**
     * Set from the application context in onCreate, so it is null until this activity has been
     * created once.
     */
    public static String PACKAGE_NAME;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Guards registerReceiver so that onCreate and onResume can both call it without registering
     * the same receiver twice; unregisterReceiver resets it.
     */
    private boolean isReceiverRegistered;
    private Snackbar snackbar;
    /**
     * Holds the orders parsed from the last non-empty getReqOrder response, which is also the
     * object handed to the job-list fragment.
     */
    ReqOrder_Item item;

    private View rootView;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private ConnectServer mCon;
    private Notifications noti;
    private SharedPreferences prefs_serv, prefs_internet, prefs_location;
    private SharedPreferences.Editor editor_serv, editor_location, editor_internet, editor_login;

    private CardView mToolbar_confirm;
    private TextView tv_confirm_from, tv_confirm_to;
    private Button bt_confirm_done, bt_confirm_phone;

    public MyTestReceiver receiverForTest;
    Fragment_working recFragment;
    Fragment_map mapFragment;
    /**
     * Treats the "resultValue" extra of a "registrationComplete" local broadcast as a command name
     * and feeds it into setCommunication with an empty value, so a broadcast can trigger any
     * command that setCommunication handles.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String resultValue = intent.getStringExtra("resultValue");
            setCommunication(resultValue, "");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PACKAGE_NAME = getApplicationContext().getPackageName();
        rootView = findViewById(R.id.main_content);
        // The result receiver must exist before any "startService" command, because
        // setCommunication puts it into the service intent.
        setupServiceReceiver();
        snackbar = Snackbar.make(rootView, "เปิดใช้ GPS เพื่อระบุตำแหน่งแม่นยำขึ้น", Snackbar.LENGTH_INDEFINITE);

        mCon = new ConnectServer(getApplicationContext());
        // Editors and readers are opened separately for the same files; a value committed through
        // an editor is visible to the matching prefs reader, which callPhone relies on when it
        // reads the phone number right after it is stored.
        editor_serv = getSharedPreferences("service", MODE_PRIVATE).edit();
        editor_internet = getSharedPreferences("internet", MODE_PRIVATE).edit();
        editor_location = getSharedPreferences("location", MODE_PRIVATE).edit();
        editor_login = getSharedPreferences("login", MODE_PRIVATE).edit();
        prefs_serv = getSharedPreferences("service", MODE_PRIVATE);
        prefs_location = getSharedPreferences("location", MODE_PRIVATE);
        prefs_internet = getSharedPreferences("internet", MODE_PRIVATE);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        noti = new Notifications(getApplicationContext());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            // Runs on every scroll state change, not just on page selection. When the list page is
            // current and the driver has no accepted job, the map marker is closed. A missing
            // driverRecUser key defaults to true, so nothing is closed until that flag has been
            // written.
            @Override
            public void onPageScrollStateChanged(int state) {
                if (mViewPager.getCurrentItem() == 0) {
                    if (!prefs_serv.getBoolean("driverRecUser", true)) {
                        callFragmentMap("closeMartker", null);
                    }
                }
            }
        });

        mToolbar_confirm = (CardView) findViewById(R.id.toolbar_confirmwork);
        mToolbar_confirm.setVisibility(View.GONE);
        tv_confirm_from = (TextView) findViewById(R.id.tv_confirmform);
        tv_confirm_to = (TextView) findViewById(R.id.tv_confirmto);
        bt_confirm_done = (Button) findViewById(R.id.bt_confirmdone);
        // Finishing a job clears both job flags, hides the confirm card, returns to the list tab
        // and asks the map to show the orders around the driver.
        bt_confirm_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor_serv.putBoolean("driverRecUser", false);
                editor_serv.putBoolean("orderCome", false);
                editor_serv.commit();
                callFragmentMap("closeMartker", null);
                mToolbar_confirm.setVisibility(View.GONE);
                mViewPager.setCurrentItem(0);
                callFragmentMap("showOrderAround", null);

            }
        });
        bt_confirm_phone = (Button) findViewById(R.id.bt_confirmphone);
        bt_confirm_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone();
            }
        });
        // On startup the broadcast receiver is registered only when Play Services is usable;
        // onResume registers it anyway.
        if (checkPlayServices()) {
            registerReceiver();
        }
    }

    /**
     * Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
     * reach mRegistrationBroadcastReceiver.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
    }

    /**
     * Returns false for any result other than SUCCESS. For errors the user can resolve, it also
     * shows Google's error dialog with request code 9000.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            return false;
        }
        return true;
    }
    /**
     * Makes the "driverStartWorking" snackbar appear only once per working session. responResult
     * sets it, and "stopService" and "locationNotUpdate" clear it.
     */
    boolean firstWorking = false;
    /**
     * Dials the number stored under "phone" in the location prefs, for example "tel:0812345678".
     * Without CALL_PHONE it only requests the permission and shows a toast; the call is not placed
     * on that invocation, so the user has to trigger it again after granting.
     */
    public void callPhone() {
        String phone_num = "tel:" + prefs_location.getString("phone", "");
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(phone_num));
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_CALL, PERMISSIONS_CALL_CODE);
            Toast.makeText(getApplicationContext(), "กรุณาให้อนุญาติเข้าถึงการโทรออกก่อนใช้แอป", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "ระบบโทรหาลูกค้าอัตโนมัติ", Toast.LENGTH_SHORT).show();
            startActivity(callIntent);
        }
    }

    /**
     * Forwards a named command to the job-list fragment. The fragment is looked up once by its
     * pager tag (index 0) and cached. If the fragment does not exist yet, the lookup yields null,
     * the call throws, the exception is swallowed, and the lookup is retried next time. Unknown
     * method names do nothing.
     */
    public void callFragmentWorking(String method, Object params) {
        try {
            if (recFragment == null) {
                recFragment = (Fragment_working) getSupportFragmentManager().
                        findFragmentByTag(makeFragmentName(R.id.container, 0));
            }
            switch (method) {
                case "setDriverStatus":
                    recFragment.setDriverStatus(prefs_serv.getBoolean("driverStartWorking", false));
                    break;
                case "changList":
                    recFragment.changList((ReqOrder_Item) params);
                    break;
                case "refreshList":
                    recFragment.refreshList();
                    break;
                case "LoadDriverPlate":
                    recFragment.changePlate();
                    break;
                case "getUserInfomation":
                    recFragment.updateDriverInfomation();
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same lookup-and-dispatch scheme as callFragmentWorking, for the map fragment at pager index
     * 1. For "setMartker", the confirmReqOrder server call starts only after
     * mapFragment.setMartker returns. If that call throws, the exception is swallowed and the
     * order is never confirmed.
     */
    public void callFragmentMap(String method, Object params) {
        try {
            if (mapFragment == null) {
                mapFragment = (Fragment_map) getSupportFragmentManager().
                        findFragmentByTag(makeFragmentName(R.id.container, 1));
            }
            switch (method) {
                case "setMartker":
                    mapFragment.setMartker();
                    new loadDaTa().execute("confirmReqOrder");
                    break;
                case "closeMartker":
                    mapFragment.closeMartker();
                    break;
                case "setOrderAround":
                    mapFragment.setAllOrders((Martker_item) params);
                    break;
                case "showOrderAround":
                    mapFragment.showAllOrders();
                    break;
            }
        } catch (Exception e) {

        }
    }


    /**
     * The Handler is created here on the main thread, so onReceiveResult runs on the UI thread and
     * can touch views. Results not marked RESULT_OK are ignored.
     */
    public void setupServiceReceiver() {
        receiverForTest = new MyTestReceiver(new Handler());
        // This is where we specify what happens when data is received from the
        // service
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
     * Entry point for commands from the job-list fragment and the local broadcast. Server-bound
     * commands start a new loadDaTa; the others act on the UI or on MyService directly. The val
     * argument is used only by "changePlate", as the plate value.
     */
    @Override
    public void setCommunication(String msg, String val) {
        switch (msg) {
            case "getReqOrder":
                Log.e("MAIN", "CALL GET REQ");
                new loadDaTa().execute("getReqOrder");
                break;
            // Accepting an order: the map sets its marker and the order is confirmed with the
            // server. The pager then switches to the map tab at once, without waiting for the
            // confirmation.
            case "markMap":
                callFragmentMap("setMartker", null);
                mViewPager.setCurrentItem(1);

                break;
            case "startService":
                Intent i = new Intent(getApplicationContext(), MyService.class);
                i.putExtra("receiver", receiverForTest);
                startService(i);
                Log.d("SERVICES", "StartService");
                break;
            // Stopping resets firstWorking, so the next successful driverStartWorking result shows
            // the start snackbar again. The "stopWorking" response has no case in responResult and
            // falls to its default branch.
            case "stopService":
                firstWorking = false;
                stopService(new Intent(getApplicationContext(), MyService.class));
                Log.d("SERVICES", "StopService");
                new loadDaTa().execute("stopWorking");
                break;
            case "checkInternet":
                isOnline();
                break;
            case "changePlate":
                new loadDaTa().execute("changePlate", val);
                break;
            case "getUserInfomation":
                new loadDaTa().execute("getUserInfomation");
        }
    }

    /**
     * Expects {"type": <command>, "res": <object>} from either loadDaTa or MyService. An empty res
     * object, or any JSONException such as a missing key or a res that is not an object, leads to
     * a connectivity check instead of an update. Exceptions other than JSONException are not
     * caught here.
     */
    public void responResult(String in) {
        Log.e("responResult", "in : " + in);
        try {
            JSONObject main = new JSONObject(in);
            JSONObject res = main.getJSONObject("res");// main return
            if (res.length() == 0) {
                // empty response: check the connection
                isOnline();
            } else {
                switch (main.getString("type")) {
                    case "getReqOrder":
                        // Each order at index g is copied field by field into slot g of a
                        // ReqOrder_Item sized to the array. For example, three orders fill slots 0
                        // to 2. A non-empty list also sets orderCome, so the next onResume fetches
                        // orders again. An empty list clears the fragment's list, and a status
                        // other than "true" leaves it unchanged.
                        if (res.getString("status").equals("true")) {
                            JSONArray orders = res.getJSONArray("orders");
                            JSONObject order;
                            if (orders.length() > 0) {
                                item = new ReqOrder_Item(orders.length());
                                for (int g = 0; g < orders.length(); g++) {
                                    order = orders.getJSONObject(g);
                                    item.setID(g, order.getString("id"));
                                    item.setFromLat(g, order.getString("from_lat"));
                                    item.setFromLogn(g, order.getString("from_long"));
                                    item.setDestLat(g, order.getString("dest_lat"));
                                    item.setDestLong(g, order.getString("dest_long"));
                                    item.setFromDescrip(g, order.getString("from_descrip"));
                                    item.setDestDescrip(g, order.getString("dest_descrip"));
                                    item.setTimes(g, order.getString("times"));
                                }
                                callFragmentWorking("changList", item);
                                editor_serv.putBoolean("orderCome", true);
                                editor_serv.commit();
                            } else {
                                callFragmentWorking("changList", new ReqOrder_Item(0));
                            }
                        }
                        break;
                    case "confirmReqOrder":
                        if (res.getString("status").equals("true")) {
                            // A "cancel" status means the customer cancelled before the driver
                            // accepted; the list is refreshed and no job state changes. Any status
                            // other than "cancel" or "ok" is ignored.
                            if (res.getString("order_status").equals("cancel")) {
                                Log.e("MAIN", "Order User Cancel");
                                Toast.makeText(this, "ลูกค้าได้ยกเลิกงานไปก่อนแล้ว", Toast.LENGTH_LONG).show();
                                callFragmentWorking("refreshList", null);
                            } else if (res.getString("order_status").equals("ok")) {
                                String phone = res.getString("phone");
                                // Flags, toolbar and stored phone change, and the call is placed,
                                // only for a non-empty phone. The from/to text comes from
                                // "location" prefs, not from this response.
                                if(!phone.equals("")){
                                    editor_serv.putBoolean("driverRecUser", true);
                                    editor_serv.putBoolean("orderCome", false);
                                    editor_serv.commit();
                                    mToolbar_confirm.setVisibility(View.VISIBLE);
                                    tv_confirm_from.setText(prefs_location.getString("from_descrip", ""));
                                    tv_confirm_to.setText(prefs_location.getString("dest_descrip", ""));
                                    editor_location.putString("phone", phone);
                                    editor_location.commit();
                                    callFragmentWorking("refreshList", null);
                                    // callPhone reads the number just stored in "location" prefs.
                                    callPhone();
                                }
                                // Driver info is refetched after every "ok" confirmation, even
                                // when the phone is empty.
                                new loadDaTa().execute("getUserInfomation");
                            }
                        }
                        break;
                    case "driverStartWorking":
                        // Shows the start snackbar only for the first successful report after
                        // firstWorking was cleared; later reports in the same session are silent.
                        if (res.getString("status").equals("true") && !firstWorking) {
                            firstWorking = true;
                            Snackbar.make(rootView, "แอปเริ่มทำงานแล้ว รอรับงานได้เลย!!", Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    case "checkInternet":
                        isOnline();
                        break;
                    // Location reports are failing, so firstWorking is cleared. When no network
                    // location provider is available either, a dialog that cannot be dismissed
                    // directs the user to the location settings.
                    case "locationNotUpdate":
                        firstWorking = false;
                        Snackbar.make(rootView, "มีปัญหาไม่สามารถหาตำแหน่งของคุณได้กรุณาติดต่อเราก่อนใช้งาน!!", Snackbar.LENGTH_LONG).show();
                        if (!SmartLocation.with(getApplicationContext()).location().state().isNetworkAvailable()) {
                            // Build the alert dialog
                            googleNetworkProviderSetup();
                        }
                        break;
                    case "showOrderAround":
                        Log.e("MAP", "LOAD ALL ORDERS");
                        // Only the pickup coordinates (from_lat, from_long) of each order become
                        // map markers. A missing or empty "orders" array leaves the map unchanged.
                        if (res.getString("status").equals("true")) {
                            if (res.has("orders")) {
                                JSONArray markArray = res.getJSONArray("orders");
                                if (markArray.length() > 0) {
                                    Martker_item markItem = new Martker_item(markArray.length());
                                    for (int j = 0; j < markArray.length(); j++) {
                                        JSONObject mark = markArray.getJSONObject(j);
                                        markItem.addItem(j, mark.getString("from_lat"), mark.getString("from_long"));
                                    }
                                    callFragmentMap("setOrderAround", markItem);
                                }
                            }
                        }
                        break;
                    case "changePlate":
                        if (res.getString("status").equals("true")) {
                            Log.e("WORKING", "changePlate API");
                            callFragmentWorking("LoadDriverPlate", null);
                        }
                        break;

                    // Copies five driver fields into the "login" prefs and then lets the job-list
                    // fragment redraw from them. A missing "info" object skips both steps.
                    case "getUserInfomation":
                        Log.e("WORKING", "getUserInfomation");
                        if (res.getString("status").equals("true")) {
                            if (res.has("info")) {
                                JSONObject info = res.getJSONObject("info");
                                editor_login.putString("license", info.getString("license"));
                                editor_login.putString("rating", info.getString("rating"));
                                editor_login.putString("count_orders", info.getString("count_orders"));
                                editor_login.putString("payper_orders", info.getString("payper_orders"));
                                editor_login.putString("score", info.getString("score"));
                                editor_login.commit();
                                callFragmentWorking("getUserInfomation", null);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            isOnline();
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives each fragment it adds, "android:switcher:" +
     * container id + ":" + item id. Because getItemId returns the position, index 0 is the job
     * list and index 1 is the map.
     */
    private String makeFragmentName(int viewPagerId, int index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }

    /**
     * Supplies the two tabs: position 0 is Fragment_working and position 1 is Fragment_map. Each
     * is created with newInstance(position + 1), so they receive 1 and 2.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount is 2, so the null fallback for other positions is never reached by the
            // pager.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = Fragment_working.newInstance(position + 1);
                    break;
                case 1:
                    fragment = Fragment_map.newInstance(position + 1);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tt = null;
            switch (position) {
                case 0:
                    tt = "หน้ารับงาน";
                    break;
                case 1:
                    tt = "แผนที่";
                    break;
            }
            return tt;
        }

        @Override
        public long getItemId(int position) {
            // Keeping the superclass item id, which is the position, keeps the fragment tags in
            // step with makeFragmentName.
            return super.getItemId(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cost) {
            Intent intent = new Intent(this, WorkCostHistory.class);
            startActivity(intent);
        } else if (id == R.id.action_logout) {
            // Logging out clears the stored password, uuid and uptodate flag, clears all three job
            // flags, and stops MyService before opening Login.
            editor_login.putBoolean("uptodate", false);
            editor_login.putString("password", "");
            editor_login.putString("uuid", "");
            editor_login.commit();
            editor_serv.putBoolean("driverStartWorking", false);
            editor_serv.putBoolean("driverRecUser", false);
            editor_serv.putBoolean("orderCome", false);
            editor_serv.commit();
            stopService(new Intent(getApplicationContext(), MyService.class));
            Log.d("SERVICES", "StopService");
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
        isOnline();
        // When location services are off entirely, a dialog that cannot be dismissed is shown; the
        // GPS check below runs as well.
        if (!SmartLocation.with(getApplicationContext()).location().state().locationServicesEnabled()) {
            // Build the alert dialog
            locationProviderSetup();
        }
        if (SmartLocation.with(getApplicationContext()).location().state().isGpsAvailable() &&
                SmartLocation.with(getApplicationContext()).location().state().isAnyProviderAvailable()) {
            // GPS and a location provider are available
            snackbar.dismiss();
        } else {
            // ask user open GPS
            locationServiceUnavailabled();
        }
        // The flag is cleared right after the fetch starts, so a later resume does not fetch again
        // unless a non-empty order response sets it back.
        if (prefs_serv.getBoolean("orderCome", false)) {
            new loadDaTa().execute("getReqOrder");
            editor_serv.putBoolean("orderCome", false);
            editor_serv.commit();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Limits the GPS snackbar to the first failed check in this activity instance; later resumes
     * without GPS show nothing.
     */
    boolean firstTimeOpenApp = true;

    /**
     * The snackbar is LENGTH_INDEFINITE, so it stays until its action opens the location settings
     * or onResume dismisses it once GPS and a provider are available.
     */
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


    /**
     * Shown when location services are disabled. Cancelling is turned off, so the only way to
     * close the dialog is to go to the location settings.
     */
    private void locationProviderSetup() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        // Setting Dialog Title
        alertDialog.setTitle("เปิดใช้งาน Location ก่อน");
        // Setting Dialog Message
        alertDialog.setMessage("ไม่สามารถเริ่มงานได้ กรุณาเปิด GPS หรือ INTERNET");
        // On pressing the Settings button.
        alertDialog.setPositiveButton("เปิด", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        // dialog can't be dismissed without the button
        alertDialog.setCancelable(false);
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Shown after a location failure when no network provider is available; it also sends the user
     * to the location settings screen.
     */
    private void googleNetworkProviderSetup() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        // Setting Dialog Title
        alertDialog.setTitle("เปิดใช้งาน Google Location ก่อน");
        // Setting Dialog Message
        alertDialog.setMessage("เครื่องของคุณไม่รองรับ GPS กรุณาเปิด Google Location แทน");
        // On pressing the Settings button.
        alertDialog.setPositiveButton("เปิด", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        // dialog can't be dismissed without the button
        alertDialog.setCancelable(false);
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Records the result under "connection" in the internet prefs, committing on every call, and
     * then asks the job-list fragment to refresh the driver status, which reads
     * driverStartWorking. The fragment call is skipped silently if the fragment is not yet
     * attached.
     */
    public void isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        boolean connected = true;
        if (netInfo == null) {
            connected = false;
        } else if (!netInfo.isConnected()) {
            connected = false;
        } else if (!netInfo.isAvailable()) {
            connected = false;
        }
        // connected is true only when there is an active network that is both connected and
        // available. The warning snackbar appears only when it is false.
        if (connected) {
            editor_internet.putBoolean("connection", true);
        } else {
            Snackbar.make(rootView, "อินเทอร์เน็ตมีปัญหา!!", Snackbar.LENGTH_SHORT).show();
            editor_internet.putBoolean("connection", false);
        }
        editor_internet.commit();
        callFragmentWorking("setDriverStatus", null);
    }

    //exit double click
    private boolean doubleBack = false;

    /**
     * Back first closes the map marker when the driver has no accepted job. Off the list tab it
     * only returns to the list. On the list tab, a second press within two seconds clears all job
     * flags, stops MyService and finishes the activity; the snackbar and toast appear on both
     * presses.
     */
    @Override
    public void onBackPressed() {
        if (!prefs_serv.getBoolean("driverRecUser", true)) {
            callFragmentMap("closeMartker", null);
        }
        if (!(mViewPager.getCurrentItem() == 0)) {
            mViewPager.setCurrentItem(0, true);
        } else {
            Snackbar.make(rootView, "จะเลิกงานให้อัตโนมัติ! เมื่ออก", Snackbar.LENGTH_LONG).show();
            Toast.makeText(getApplicationContext(), "กดอีกครั้งเพื่อออก!", Toast.LENGTH_SHORT).show();
            if (doubleBack) {
                editor_serv.putBoolean("driverRecUser", false);
                editor_serv.putBoolean("driverStartWorking", false);
                editor_serv.putBoolean("orderCome", false);
                editor_serv.commit();
                stopService(new Intent(getApplicationContext(), MyService.class));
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
    }

    /**
     * Runs one server call off the UI thread. The first parameter selects the ConnectServer method
     * and becomes the "type" passed back to responResult; for changePlate, the second parameter is
     * the plate.
     */
    class loadDaTa extends AsyncTask<String, Integer, String[]> {
        private ProgressDialog pdia;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Creation or display failures are swallowed, leaving pdia null; the dismiss in
                // onPostExecute then throws, and that exception is caught there.
                pdia = new ProgressDialog(MainActivity.this);
                pdia.setMessage("กำลังรับข้อมูล...");
                pdia.show();
            } catch (Exception e) {

            }
        }


        @Override
        protected String[] doInBackground(String... param) {
            String[] out;
            switch (param[0]) {
                case "getReqOrder":
                    out = new String[]{"getReqOrder", mCon.getReqOrder()};
                    break;
                case "confirmReqOrder":
                    // Confirms the order whose id was stored under "id" in the location prefs,
                    // passing "0" as the second argument.
                    out = new String[]{"confirmReqOrder", mCon.confirmOrder(prefs_location.getString("id", ""), "0")};
                    break;
                case "stopWorking":
                    out = new String[]{"stopWorking", mCon.driverStartWorking("2", "", "")};
                    break;
                case "changePlate":
                    Log.e("MAIN", param[1]);
                    out = new String[]{"changePlate", mCon.changePlate(param[1])};
                    break;
                case "getUserInfomation":
                    out = new String[]{"getUserInfomation", mCon.getUserInfomation("")};
                    break;
                default:
                    // An unknown command yields "null" for both type and res; responResult then
                    // fails to read res as an object and falls back to the connectivity check.
                    out = new String[]{null, null};
                    break;
            }
            return out;
        }


        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            try {
                // The reply is spliced unquoted into a single-quoted wrapper that org.json's
                // lenient parser accepts, for example { 'type' : getReqOrder , 'res' : {...} }. So
                // result[1] must itself be a JSON object's text. The dialog is dismissed only
                // after responResult returns.
                responResult("{ 'type' : " + result[0] + " , 'res' : " + result[1] + "  }");
                pdia.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
