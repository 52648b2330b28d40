// Stand-in for the backend API (connect-config, device register/disconnect, telemetry); test scope,
// not part of the app. Listens on 127.0.0.1 only.
package com.quavitor.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * GET /api/user/connect-config serves configFile (200) for "Bearer token", 401 otherwise.
 * POST /api/user/devices/register, /api/user/devices/disconnect and /api/telemetry/path answer
 * 200 for the token (401 otherwise); every POST is recorded in posts as "path body", every
 * request in requests as "METHOD PATH BODY -> STATUS".
 */
public final class ApiStandIn {
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** Each connect-config request, as "path?query status". */
    public final List<String> gets = Collections.synchronizedList(new ArrayList<String>());
    /** Each request, as "METHOD path?query body -> status" (no body: left out). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final String token;
    private final File configFile;

    private ApiStandIn(String token, File configFile) throws IOException {
        this.token = token;
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiStandIn start(String token, File configFile) {
        try {
            return new ApiStandIn(token, configFile);
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in did not start: " + e.getMessage(), e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean authorized = ("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"));
        String sent = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        byte[] body = new byte[0];
        int status;
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/api/user/connect-config")) {
            status = authorized ? 200 : 401;
            if (authorized) body = Files.readAllBytes(configFile.toPath());
            gets.add(ex.getRequestURI() + " " + status);
        } else if ("POST".equals(ex.getRequestMethod()) && (path.equals("/api/user/devices/register")
                || path.equals("/api/user/devices/disconnect") || path.equals("/api/telemetry/path"))) {
            posts.add(path + " " + sent);
            status = authorized ? 200 : 401;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
        }
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (sent.isEmpty() ? "" : " " + sent) + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
