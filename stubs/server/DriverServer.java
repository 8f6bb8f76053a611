/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server, JDK only, that keeps
 * drivers and orders in memory, read at start from data.txt beside it. Each request is a form POST
 * to /<ConnectServer method>, the driver known by its "uuid" field; each reply is the JSON that
 * shared/JOBS.md's server contract gives.
 * Start it from the project's folder: java stubs/server/DriverServer.java [port] [data file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DriverServer {
    static final String[] DRIVER = {"user", "password", "name", "phone", "license", "rating", "count_orders", "payper_orders", "score"};
    static final String[] ORDER = {"id", "from_lat", "from_long", "dest_lat", "dest_long", "from_descrip", "dest_descrip", "times", "phone"};
    static final String[] INFO = {"name", "phone", "license", "rating", "count_orders", "payper_orders", "score", "version"};

    static String version = "1.0";
    static final Map<String, Map<String, String>> drivers = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/server/data.txt"))) {
            String[] f = line.split("\t");
            if (f[0].equals("version")) {
                version = f[1];
            } else if (f[0].equals("driver")) {
                drivers.put(f[1], record(DRIVER, f));
            } else if (f[0].equals("order")) {
                orders.put(f[1], record(ORDER, f));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", DriverServer::handle);
        server.start();
        System.out.println("DriverServer listening on port " + port);
    }

    static Map<String, String> record(String[] names, String[] fields) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            r.put(names[i], fields[i + 1]);
        }
        return r;
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String reply = answer(ex.getRequestURI().getPath().substring(1), form);
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static synchronized String answer(String method, Map<String, String> form) {
        if (method.equals("login")) {
            Map<String, String> driver = drivers.get(form.getOrDefault("user", ""));
            if (driver == null || !driver.get("password").equals(form.get("password"))) {
                return "{\"status\":\"true\",\"err\":\"150\"}";
            }
            String uuid = UUID.randomUUID().toString();
            sessions.put(uuid, driver.get("user"));
            keepToken(driver, form);
            return "{\"status\":\"true\",\"uuid\":\"" + uuid + "\",\"info\":" + info(driver) + "}";
        }
        Map<String, String> driver = drivers.get(sessions.get(form.getOrDefault("uuid", "")));
        if (driver == null) {
            return "{\"status\":\"false\"}";
        }
        switch (method) {
            case "getUserInfomation":
                keepToken(driver, form);
                return "{\"status\":\"true\",\"info\":" + info(driver) + "}";
            case "getReqOrder":
                return "{\"status\":\"true\",\"orders\":" + openOrders(Arrays.copyOf(ORDER, ORDER.length - 1)) + "}";
            case "showOrderAround":
                return "{\"status\":\"true\",\"orders\":" + openOrders("from_lat", "from_long") + "}";
            case "confirmOrder":
                Map<String, String> order = orders.get(form.getOrDefault("id", ""));
                if (order == null || order.containsKey("driver")) {
                    return "{\"status\":\"true\",\"order_status\":\"cancel\"}";
                }
                order.put("driver", driver.get("user"));
                driver.put("count_orders", String.valueOf(Integer.parseInt(driver.get("count_orders")) + 1));
                return "{\"status\":\"true\",\"order_status\":\"ok\",\"phone\":" + quote(order.get("phone")) + "}";
            case "driverStartWorking":
                driver.put("status", form.getOrDefault("status", ""));
                if (!form.getOrDefault("lat", "").isEmpty() && !form.getOrDefault("long", "").isEmpty()) {
                    driver.put("from_lat", form.get("lat"));
                    driver.put("from_long", form.get("long"));
                }
                return "{\"status\":\"true\"}";
            case "changePlate":
                driver.put("license", form.getOrDefault("plate", ""));
                return "{\"status\":\"true\"}";
            case "getAroundDriver":
                List<String> around = new ArrayList<>();
                for (Map<String, String> other : drivers.values()) {
                    String status = other.getOrDefault("status", "2");
                    if (other != driver && !status.equals("2") && other.containsKey("from_lat")) {
                        around.add(object(other, "from_lat", "from_long"));
                    }
                }
                return "{\"status\":\"true\",\"drivers\":" + around + "}";
            default:
                return null;
        }
    }

    /** The orders that no driver has taken, each with the fields named. */
    static String openOrders(String... names) {
        List<String> open = new ArrayList<>();
        for (Map<String, String> order : orders.values()) {
            if (!order.containsKey("driver")) {
                open.add(object(order, names));
            }
        }
        return open.toString();
    }

    static void keepToken(Map<String, String> driver, Map<String, String> form) {
        if (!form.getOrDefault("token", "").isEmpty()) {
            driver.put("token", form.get("token"));
        }
    }

    static String info(Map<String, String> driver) {
        Map<String, String> info = new LinkedHashMap<>(driver);
        info.put("version", version);
        return object(info, INFO);
    }

    static String object(Map<String, String> record, String... names) {
        StringBuilder s = new StringBuilder("{");
        for (String name : names) {
            s.append(s.length() > 1 ? "," : "").append(quote(name)).append(':').append(quote(record.get(name)));
        }
        return s.append('}').toString();
    }

    static String quote(String value) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < ' ') {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }
}
