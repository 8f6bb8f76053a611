/*
 * Shows the work cost screen with the shared main menu, which either opens MainActivity or logs
 * out. Logout here clears more than Main2Activity's: it also empties username and password and
 * clears the "driverRecUser" flag, then stops MyService directly without sending a stop request to
 * the server.
 */
package delivery24.myapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import delivery24.myapplication.Backend.MyService;

public class WorkCostHistory extends AppCompatActivity {
    /**
     * Obtained in onCreate and used only when logging out.
     */
    private SharedPreferences.Editor editor_login, editor_serv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workcost);

        editor_serv = getSharedPreferences("service", MODE_PRIVATE).edit();
        editor_login = getSharedPreferences("login", MODE_PRIVATE).edit();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true; //true for menu to visible
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        // Returns true for the main and logout items; any other item is passed to the superclass.
        if (id == R.id.action_main) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_logout) {
            editor_login.putBoolean("uptodate", false);
            editor_login.putString("username", "");
            editor_login.putString("password", "");
            editor_login.putString("uuid", "");
            editor_login.commit();

            // Both service flags are committed before the service is stopped.
            editor_serv.putBoolean("driverStartWorking", false);
            editor_serv.putBoolean("driverRecUser", false);
            editor_serv.commit();
            stopService(new Intent(getApplicationContext(), MyService.class));
            Log.d("SERVICES", "StopService");

            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }


}
