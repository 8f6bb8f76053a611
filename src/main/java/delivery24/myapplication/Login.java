/*
 * Runs a login screen that sends the typed username and password to a backend on a background
 * task, wraps the raw reply with its request type into one JSON string, and routes it through
 * responResult. A successful reply stores the returned id and profile fields in the "login"
 * preferences and opens Main2Activity, unless a server-supplied version check sends the user to
 * the store instead. When the "uptodate" flag was saved by an earlier success, onResume fires a
 * "checkUUID" request so a returning user can skip the form. An empty or unparseable reply
 * triggers a connectivity check that shows a snackbar only when no usable network is found.
 */
package delivery24.myapplication;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import delivery24.myapplication.Backend.ConnectServer;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private Button bt_submit;
    private EditText et_username;
    private EditText et_password;

    private TextView tv_loginFail;

    private View rootView;


    /**
     * prefs_login reads and editor_login writes the same "login" file, and the editor's puts reach
     * the file only when commit() runs on it.
     */
    private SharedPreferences prefs_login;
    private SharedPreferences.Editor editor_login;
    private static String[] PERMISSIONS_CALL = {
            android.Manifest.permission.CALL_PHONE
    };
    /**
     * Request code passed with PERMISSIONS_CALL when asking for CALL_PHONE.
     */
    private static int PERMISSIONS_CALL_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        rootView = findViewById(R.id.main);

        prefs_login = getSharedPreferences("login", MODE_PRIVATE);
        editor_login = getSharedPreferences("login", MODE_PRIVATE).edit();

        tv_loginFail = (TextView) findViewById(R.id.tv_loginFail);

        bt_submit = (Button) findViewById(R.id.bt_submit);

        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);

        TextView registor = (TextView) findViewById(R.id.registorWithUs);
        registor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = "tel:0123456789";
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                // Without CALL_PHONE granted, this click only asks for the permission; the
                // ACTION_CALL intent built above is started only when the permission is already
                // held.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Login.this, PERMISSIONS_CALL, PERMISSIONS_CALL_CODE);
                } else {
                    startActivity(intent);
                }
            }
        });
        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("LOGIN", "LOGIN");
                // Arguments are read by index in doInBackground: 0 is the request type, 1 the
                // username, 2 the password.
                new LoginSent().execute("login",et_username.getText().toString(),et_password.getText().toString());
            }
        });

    }


    /**
     * Expects text of the form {type, res} where res is a JSON object, and picks a branch by type.
     * For "login", status "true" with err "150" shows the failure label, and status "true" without
     * err saves the profile and navigates. Any other status changes nothing on screen.
     */
    public void responResult(String in) {
        Log.e("responResult", "in : " + in);
        String type = "";
        JSONObject res;
        try {
            res = new JSONObject(in);
            // Keeps the top-level object because res is reassigned to the nested object, while
            // "type" is read from the top level.
            JSONObject main = res;
            res = res.getJSONObject("res");
            // An empty res object ({}) is treated like a connection problem, the same as text that
            // fails to parse in the outer catch.
            if(res.length() == 0){
                isOnline();
            }else{
                type = main.getString("type");
                switch (type) {
                    case "login" :
                        try {
                            Log.e("LOGIN","LOGIN NEWS");
                            // A missing "status" key throws here and is only logged by the inner
                            // catch, so the user sees no message.
                            if(res.getString("status").equals("true")) {
                                if(res.has("err")) {
                                    // Only err "150" shows the failure label; any other err value
                                    // leaves the screen unchanged.
                                    if(res.getString("err").equals("150")) {
                                        tv_loginFail.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    // This put and the ones below stay pending in the editor until
                                    // a commit() runs.
                                    editor_login.putString("uuid", res.getString("uuid"));
                                    if(res.has("info")){
                                        res = res.getJSONObject("info");
                                        editor_login.putString("name", res.getString("name"));
                                        editor_login.putString("phone", res.getString("phone"));
                                        editor_login.putString("license", res.getString("license"));
                                        editor_login.putString("rating", res.getString("rating"));
                                        editor_login.putString("count_orders", res.getString("count_orders"));
                                        editor_login.putString("payper_orders", res.getString("payper_orders"));
                                        editor_login.putString("score", res.getString("score"));
                                        // The version check may open the store listing; only a
                                        // true result sets "uptodate", commits and opens
                                        // Main2Activity.
                                        if(checkVersionAllowsUse(res.getString("version"))){
                                            editor_login.putBoolean("uptodate",true);
                                            editor_login.commit();
                                            Intent intent = new Intent(this, Main2Activity.class);
                                            startActivity(intent);
                                        }
                                    }else{
                                        // A reply without "info" skips the version check and
                                        // proceeds directly.
                                        editor_login.putBoolean("uptodate",true);
                                        editor_login.commit();
                                        Intent intent = new Intent(this, Main2Activity.class);
                                        startActivity(intent);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case "checkUUID" :
                        try {
                            Log.e("LOGIN","CHECKUUID");
                            if(res.getString("status").equals("true")) {
                                if(res.has("info")){
                                    res = res.getJSONObject("info");
                                    // For a returning user only the phone is refreshed, and only
                                    // when the version check allows use.
                                    if(checkVersionAllowsUse(res.getString("version"))){
                                        editor_login.putString("phone", res.getString("phone"));
                                        editor_login.commit();
                                        Intent intent = new Intent(this, Main2Activity.class);
                                        startActivity(intent);
                                    }
                                }else{
                                    Intent intent = new Intent(this, Main2Activity.class);
                                    startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        } catch (JSONException e1) {
            // Reached for non-JSON text or when "res" is missing or not an object.
            isOnline();
            e1.printStackTrace();
        }
    }
    /**
     * Checks the active network in three steps, none, not connected, not available, and any
     * failing step leaves check false. Nothing is returned; the only effect is the snackbar on
     * rootView.
     */
    public void isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        boolean check = false;
        if (networkInfo == null) {
            check = false;
        } else {
            if (!networkInfo.isConnected()) {

                check = false;

            } else {
                if (!networkInfo.isAvailable()) {

                    check = false;
                } else {
                    check = true;
                }
            }
        }

        if(!check){
            Snackbar.make(rootView, "อินเทอร์เน็ตมีปัญหา!!", Snackbar.LENGTH_SHORT).show();
        }
    }


    /**
     * onPreExecute runs first on the UI thread, creating mCon and showing the progress dialog
     * before doInBackground uses mCon. The result is a pair of request type and raw server reply.
     */
    class LoginSent extends AsyncTask<String, Integer, String[]> {

        private ProgressDialog pdia;
        private ConnectServer mCon;

        @Override
        protected String[] doInBackground(String... param) {
            String type = "";
            String[] rs = null;

            type = param[0];
            switch (type) {
                case "login":
                    // The third argument to login is always an empty string here.
                    rs = new String[] {type, mCon.login(param[1], param[2], "")};
                    break;

                case "checkUUID":
                    rs = new String[] {type, mCon.getUserInfomation("")};
                    break;

                default:
                    // An unknown type yields {null, null}, which onPostExecute turns into a "res"
                    // of null. getJSONObject then throws, and the user gets the connectivity
                    // check.
                    rs = new String[] {null, null};
                    break;
            }
            return rs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCon = new ConnectServer(getApplicationContext());
            pdia = new ProgressDialog(Login.this);
            pdia.setMessage("กำลังรับ/ส่งข้อมูล...");
            pdia.show();
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            try {
                String type = result[0];

                // Relies on org.json accepting single quotes and unquoted words. Type "login" with
                // reply {"status":"true"} gives { 'type' : login , 'res' : {"status":"true"} }.
                // result[1] must itself be object text for responResult to proceed.
                String re = "{ 'type' : " + type +" , 'res' : "+  result[1] +"  }";
                responResult(re);
                // Dismissed after responResult, which may already have started Main2Activity.
                pdia.dismiss();
            } catch (Exception e) {
                // A reply that could not be handled still closes the dialog.
                pdia.dismiss();
                e.printStackTrace();
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag defaults to false, so a first launch shows the form and only a previously
        // successful login triggers the automatic check.
        if(prefs_login.getBoolean("uptodate",false)){
            // Only the type is passed, because the checkUUID branch reads param[0] alone.
            new LoginSent().execute("checkUUID");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // Back moves the task to the background and finishes this activity; returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    /**
     * Returns true when the app may proceed. Equal strings pass; otherwise
     * only the integer parts are compared, e.g. app "1.2" and server "1.5" both give 1, so the
     * user is prompted but let through, while "1.9" against "2.0" gives 1 vs 2 and forces the
     * store update with false returned.
     */
    private boolean checkVersionAllowsUse(String newVersion){
        // Stays false unless one of the two allowing branches below sets it.
        boolean allowed = false;
        PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info = null;
        String v = "";
        int num = 0;
        int num2 = 0;
        try {
            info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            v = info.versionName;
            // Both version strings are parsed as doubles and truncated toward zero, so "2.7"
            // becomes 2.
            num =(int) Double.parseDouble(v);
            num2 = (int) Double.parseDouble(newVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.e("LOGIN","NEW:" + newVersion + "  APP:"+v);
        // An exact string match is checked first; integer parts are compared only when the strings
        // differ.
        if(!newVersion.equals(v)){
            if(num != num2){
                Log.e("LOGIN","NEED TO UPDATE APP NOW");
                Snackbar.make(rootView, "กรุณาอัปเดทเวอร์ชั่น", Snackbar.LENGTH_LONG).show();
                // Both mismatch branches open the store listing, but only the branch where integer
                // parts match returns true.
                startUpdateVersion();
            }else{
                Log.e("LOGIN","HAVE NEWS VERSION");
                Snackbar.make(rootView, "APP มีเวอร์ชั่นใหม่แล้วนะ", Snackbar.LENGTH_LONG).show();
                startUpdateVersion();
                // Returning true lets the caller open Main2Activity.
                allowed = true;
            }
        }else{
            Log.e("LOGIN","NOT UPDATE APP");
            allowed = true;
        }
        return allowed;
    }

    /**
     * Tries the store app's market: URI first. If no activity handles it, it falls back to the web
     * listing URL for the same package.
     */
    private void startUpdateVersion(){
        final String appPackageName =  getPackageName(); // getPackageName() from Context or Activity object
        Log.e("LOGIN",appPackageName);
        try {
            Log.e("LOGIN","do2");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            Log.e("LOGIN","do3");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

}
