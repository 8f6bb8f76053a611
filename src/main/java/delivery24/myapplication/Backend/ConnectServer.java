/*
 * A blocking HTTP client for the driver app: each public method names a server endpoint and passes
 * its fields as name/value pairs to post. post runs send on a new thread and waits for the reply.
 * send builds a URL-encoded form, always starting with the "uuid" read from the "login" prefs, and
 * POSTs it to server_url plus the endpoint name. The reply body comes back as a String. The
 * literal "404" comes back instead on any non-200 status or any exception.
 */
package delivery24.myapplication.Backend;

import android.content.Context;
import android.content.SharedPreferences;

import delivery24.myapplication.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The app's client of its server. Each call posts one form to server_url + its own name and
 * returns the reply body; "404" when the server can't be reached. The driver is known by the
 * "uuid" that Login stored in the "login" prefs.
 */
public class ConnectServer {
    private String serverUrl;
    /**
     * Kept as the prefs object, not the uuid value, so each request reads the uuid current at send
     * time; a login or logout after construction is seen.
     */
    private SharedPreferences prefs_login;

    public ConnectServer(Context context) {
        serverUrl = context.getString(R.string.server_url);
        prefs_login = context.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    public String login(String user, String password, String token) {
        // Sends "uuid=...&user=...&password=...&token=...". Before the first login the uuid part
        // is "uuid=" with an empty value.
        return post("login", "user", user, "password", password, "token", token);
    }

    public String getUserInfomation(String token) {
        return post("getUserInfomation", "token", token);
    }

    public String getReqOrder() {
        // Sends only the uuid field, as do getAroundDriver and showOrderAround.
        return post("getReqOrder");
    }

    public String confirmOrder(String id, String status) {
        return post("confirmOrder", "id", id, "status", status);
    }

    public String driverStartWorking(String status, String latitude, String longitude) {
        return post("driverStartWorking", "status", status, "lat", latitude, "long", longitude);
    }

    public String changePlate(String plate) {
        return post("changePlate", "plate", plate);
    }

    public String getAroundDriver() {
        return post("getAroundDriver");
    }

    public String showOrderAround() {
        return post("showOrderAround");
    }

    /**
     * The request runs on a thread of its own, so a call from the main thread works too; the
     * caller waits for its reply.
     */
    private String post(final String method, final String... params) {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws IOException {
                // An IOException thrown here reaches task.get wrapped in an ExecutionException,
                // which post turns into "404".
                return send(method, params);
            }
        });
        new Thread(task).start();
        try {
            // Blocks the calling thread until send returns or throws; the connect (5 s) and read
            // (10 s) timeouts in send limit how long that can take.
            return task.get();
        } catch (Exception e) {
            // Catches every failure alike: unreachable host, timeout, interruption, or a null
            // value that URLEncoder rejects.
            return "404";
        }
    }

    private String send(String method, String... params) throws IOException {
        // A missing uuid is sent as an empty value rather than left out, so the form always has
        // the same first field.
        StringBuilder form = new StringBuilder("uuid=" + URLEncoder.encode(prefs_login.getString("uuid", ""), "UTF-8"));
        // params must alternate name, value. Only values are encoded, so login("a b", "p&q", t)
        // sends "user=a+b&password=p%26q"; an odd count fails at params[i + 1] and ends as "404".
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(serverUrl + method).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        // Turning on output makes HttpURLConnection send a POST with the form as its body.
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        // Any non-200 status gives the same "404" as a failed connection, so callers cannot tell
        // them apart.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "404";
        }
        InputStream in = con.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which stops the loop; each chunk of up to 4096 bytes
        // is appended in order.
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
