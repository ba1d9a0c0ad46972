/*
 * Stand-in for the app's server, for tests and tries on this machine. It answers the JSON commands
 * that the app POSTs to /User.ashx, /Customer.ashx, /District.ashx, /Unit.ashx and
 * /UnitSettings.ashx, computing each answer from the plain data file stubs/server/data.json; it
 * checks the credentials of every request, keeps the settings that UpdateUnitSettingsForUnit sends
 * for as long as it runs, and listens on loopback only. A GET gets the plain page that the app's
 * WebView opens: a unit's settings for mobile/units/{id}/settings, else links to those pages.
 */
package stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
    private static final Map<String, String> ENDPOINTS = new HashMap<>();
    private static final Pattern SETTINGS_PAGE = Pattern.compile("/mobile/units/(\\d+)/settings");

    static {
        ENDPOINTS.put("CheckPermissions", "/User.ashx");
        ENDPOINTS.put("GetCustomers", "/Customer.ashx");
        ENDPOINTS.put("GetDistricts", "/District.ashx");
        for (String command : new String[]{"GetUnitsForDistrict", "GetUnitStatusList", "CheckUnitStatus", "GetUnit", "GetUnitsBySerialNumbers"}) {
            ENDPOINTS.put(command, "/Unit.ashx");
        }
        ENDPOINTS.put("GetUnitSettingsForUnit", "/UnitSettings.ashx");
        ENDPOINTS.put("UpdateUnitSettingsForUnit", "/UnitSettings.ashx");
    }

    private final JSONObject data;
    private final HttpServer server;

    public StubServer(int port, String dataFile) throws IOException, ParseException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the port (8383, as server_url says) and the data file. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8383;
        new StubServer(port, args.length > 1 ? args[1] : "stubs/server/data.json").start();
        System.out.println("Listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        String type;
        if (exchange.getRequestMethod().equals("POST")) {
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                body = answer(path, (JSONObject) new JSONParser().parse(reader)).toJSONString();
            } catch (ParseException | ClassCastException e) {
                body = fail("Bad request: " + e).toJSONString();
            }
            type = "application/json; charset=UTF-8";
        } else {
            body = page(path);
            type = "text/html; charset=UTF-8";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    JSONObject answer(String path, JSONObject request) throws ParseException {
        String command = (String) request.get("command");
        JSONObject authentication = (JSONObject) request.get("authentication");
        JSONObject user = authentication == null ? null : find("users", "username", authentication.get("username"));
        if (user == null || !user.get("password").equals(authentication.get("password"))) {
            return fail("Wrong username or password");
        }
        if (!path.equals(ENDPOINTS.get(command))) {
            return fail("Unknown command " + command + " at " + path);
        }
        JSONObject result = new JSONObject();
        JSONObject unit = find("units", "unitId", request.get("unitId"));
        switch (command) {
            case "CheckPermissions":
                JSONObject permissions = new JSONObject();
                for (Object guid : (List) request.get("guids")) {
                    permissions.put(guid, Boolean.TRUE.equals(((JSONObject) user.get("permissions")).get(guid)));
                }
                result.put("permissions", permissions);
                break;
            case "GetCustomers":
                result.put("customers", data.get("customers"));
                break;
            case "GetDistricts":
                result.put("districts", data.get("districts"));
                break;
            case "GetUnitStatusList":
                result.put("status", data.get("statuses"));
                break;
            case "GetUnitsForDistrict":
                JSONArray units = new JSONArray();
                for (Object o : (JSONArray) data.get("units")) {
                    JSONObject each = (JSONObject) o;
                    if (String.valueOf(each.get("districtId")).equals(request.get("districtId"))) {
                        units.add(pick(each, "unitId", "productTypeName", "serialNumber", "alarmCode", "protocolType",
                                "settingsLocked", "unitSettingsUpToDate", "lastSettingsInfo", "status"));
                    }
                }
                result.put("units", units);
                break;
            case "CheckUnitStatus":
            case "GetUnitsBySerialNumbers":
                for (Object serial : (List) request.get("serialNumbers")) {
                    JSONObject known = find("units", "serialNumber", serial);
                    if (known == null) {
                        continue;
                    }
                    if (command.equals("CheckUnitStatus")) {
                        result.put(serial, pick(known, "status", "batteryLevel", "rssi"));
                    } else {
                        JSONObject found = pick(known, "unitId", "protocolType", "settingsLocked");
                        found.put("lastSettingInfo", known.get("lastSettingsInfo"));
                        result.put(serial, found);
                    }
                }
                if (command.equals("GetUnitsBySerialNumbers") && result.isEmpty()) {
                    return fail("No unit with that serial number");
                }
                break;
            case "GetUnit":
                if (unit == null) {
                    return fail("No unit " + request.get("unitId"));
                }
                result.put("unit", pick(unit, "serialNumber", "status", "lastContact"));
                break;
            case "GetUnitSettingsForUnit":
                if (unit == null || unit.get("settings") == null) {
                    return fail("No settings for unit " + request.get("unitId"));
                }
                result.put("settings", profile(unit));
                break;
            case "UpdateUnitSettingsForUnit":
                if (unit == null || unit.get("settings") == null) {
                    return fail("No settings for unit " + request.get("unitId"));
                }
                ((JSONObject) unit.get("settings")).putAll((JSONObject) new JSONParser().parse((String) request.get("settingValues")));
                break;
        }
        JSONObject answer = new JSONObject();
        answer.put("ok", true);
        answer.put("data", result);
        return answer;
    }

    /** The unit's settings as one list per setting type, each entry {id, name, value, readOnly}. */
    private JSONObject profile(JSONObject unit) {
        JSONObject profile = new JSONObject();
        for (Object o : (JSONArray) data.get("settingTypes")) {
            JSONObject settingType = (JSONObject) o;
            JSONObject setting = pick(settingType, "id", "name", "readOnly");
            setting.put("value", ((JSONObject) unit.get("settings")).get(String.valueOf(settingType.get("id"))));
            ((JSONArray) profile.computeIfAbsent(settingType.get("type"), type -> new JSONArray())).add(setting);
        }
        return profile;
    }

    private String page(String path) {
        StringBuilder html = new StringBuilder("<html><body>");
        Matcher matcher = SETTINGS_PAGE.matcher(path);
        JSONObject unit = matcher.matches() ? find("units", "unitId", matcher.group(1)) : null;
        if (unit != null && unit.get("settings") != null) {
            html.append("<h1>").append(unit.get("serialNumber")).append("</h1><table>");
            for (Object o : (JSONArray) data.get("settingTypes")) {
                JSONObject settingType = (JSONObject) o;
                html.append("<tr><td>").append(settingType.get("name")).append("</td><td>")
                        .append(((JSONObject) unit.get("settings")).get(String.valueOf(settingType.get("id")))).append("</td></tr>");
            }
            html.append("</table>");
        } else {
            for (Object o : (JSONArray) data.get("units")) {
                JSONObject each = (JSONObject) o;
                html.append("<p><a href=\"/mobile/units/").append(each.get("unitId")).append("/settings\">")
                        .append(each.get("serialNumber")).append("</a></p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /** The first entry of the named list whose key has the value, compared as text; null if none. */
    private JSONObject find(String list, String key, Object value) {
        for (Object o : (JSONArray) data.get(list)) {
            JSONObject entry = (JSONObject) o;
            if (value != null && String.valueOf(entry.get(key)).equals(String.valueOf(value))) {
                return entry;
            }
        }
        return null;
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            picked.put(key, from.get(key));
        }
        return picked;
    }

    private static JSONObject fail(String errorString) {
        JSONObject answer = new JSONObject();
        answer.put("ok", false);
        answer.put("data", new JSONObject());
        answer.put("errorString", errorString);
        return answer;
    }
}
