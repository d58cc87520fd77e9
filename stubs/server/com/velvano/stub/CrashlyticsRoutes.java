package com.velvano.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the crash reporting service (the real one can't be had), under {@code <root>/crashlytics/}: the
 * settings an app loads on start, the configure call that registers a new app with its name and icons, and crash
 * report submission. Apps, their settings and the posted reports are kept in memory for tests to set and read
 * ({@link #of(ApiServer)}). The encrypted identifier headers are neither read nor kept.
 */
public class CrashlyticsRoutes {

    public static class App {
        public String name;
        public String platform;
        public final Map<String, byte[]> icons = new LinkedHashMap<String, byte[]>();
    }

    public static class Report {
        public String app;
        public String identifier;
        public String fileName;
        public byte[] file;
    }

    private static final Pattern PATH = Pattern.compile(
            "/crashlytics/api/v1/([^/]+)/android/apps/([^/]+)/(d/[^/]+/settings\\.json|configure|reports)");
    private static final Map<ApiServer, CrashlyticsRoutes> BY_SERVER = new WeakHashMap<ApiServer, CrashlyticsRoutes>();

    /** The settings every app gets; tests may change them. */
    public final Map<String, Object> settings = new LinkedHashMap<String, Object>();
    /** Apps that have posted their configuration, by identifier. */
    public final Map<String, App> apps = new LinkedHashMap<String, App>();
    public final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

    private final ApiServer server;

    private CrashlyticsRoutes(ApiServer server) {
        this.server = server;
        settings.put("cache_duration", 3600);
        settings.put("collect_crash_reports", true);
        // Every run here is on Robolectric, which the client counts as a simulator.
        settings.put("collect_on_simulator", true);
        settings.put("enable_interactive_prompt", false);
    }

    public static synchronized void register(ApiServer server) {
        CrashlyticsRoutes routes = new CrashlyticsRoutes(server);
        BY_SERVER.put(server, routes);
        server.http().createContext("/crashlytics/", routes::handle);
    }

    public static synchronized CrashlyticsRoutes of(ApiServer server) {
        return BY_SERVER.get(server);
    }

    private void handle(HttpExchange ex) throws IOException {
        ApiServer.Call call = new ApiServer.Call(server, ex);
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        int status;
        String body;
        if (ex.getRequestHeaders().getFirst("X-CRASHLYTICS-DEVELOPER-TOKEN") == null) {
            status = 403;
            body = "{\"error\":\"developer token missing\"}";
        } else if (!m.matches()) {
            status = 404;
            body = "{\"error\":\"not found\"}";
        } else {
            String org = m.group(1);
            String app = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
            String what = m.group(3);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/crashlytics/api/v1/" + org
                    + "/android/apps/" + m.group(2);
            synchronized (this) {
                if (what.endsWith("settings.json") && ex.getRequestMethod().equals("GET")) {
                    JsonObject s = Json.obj("configure_url", base + "/configure", "crash_submission_url", base + "/reports");
                    for (Map.Entry<String, Object> e : settings.entrySet()) {
                        s.add(e.getKey(), Json.val(e.getValue()));
                    }
                    status = 200;
                    body = Json.obj("identifier", app, "status", apps.containsKey(app) ? "activated" : "new", "settings", s)
                            .toString();
                } else if (what.equals("configure") && ex.getRequestMethod().equals("POST")) {
                    App a = new App();
                    a.name = call.form.get("app[name]");
                    a.platform = call.form.get("app[platform]");
                    for (Map.Entry<String, ApiServer.Part> e : call.files.entrySet()) {
                        a.icons.put(e.getKey(), e.getValue().data);
                    }
                    apps.put(app, a);
                    status = 200;
                    body = "{}";
                } else if (what.equals("reports") && ex.getRequestMethod().equals("POST")
                        && call.files.containsKey("report[file]")) {
                    Report r = new Report();
                    r.app = app;
                    r.identifier = call.form.get("report[identifier]");
                    r.fileName = call.files.get("report[file]").fileName;
                    r.file = call.files.get("report[file]").data;
                    reports.add(r);
                    status = 202;
                    body = "{}";
                } else {
                    status = 400;
                    body = "{\"error\":\"bad request\"}";
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
        ex.close();
    }
}
