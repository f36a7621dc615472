// Stand-in for the app's three remote services (accounts, missed-call sign-in, operators and
// comments) in one small HTTP server on this machine. Sign-in is a plain stand-in: /login hands out
// a number prefix and /verify accepts a code that begins with it; no call is made.
package com.app.griddatamanager.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridServer {

    private final HttpServer server;
    private final JSONArray operators;
    private final Random random = new Random();
    private final Map<String, String[]> keys = new HashMap<>();       // keymatch -> mobile, prefix
    private final Map<String, String> users = new HashMap<>();        // mobile -> user id
    private final Map<String, JSONObject> accounts = new HashMap<>(); // user id -> email, country
    private final List<String> tokens = new ArrayList<>();
    public final List<JSONObject> comments = new ArrayList<>();

    public GridServer(int port, File operatorsFile) throws IOException, JSONException {
        operators = new JSONObject(new String(Files.readAllBytes(operatorsFile.toPath()),
                StandardCharsets.UTF_8)).getJSONArray("operators");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (path.equals("/login")) {
                String mobile = body.optString("mobile");
                if (mobile.isEmpty()) {
                    send(exchange, 200, answer("true", 400).put("message", "Enter a mobile number."));
                    return;
                }
                String keymatch = UUID.randomUUID().toString();
                String prefix = "+1555" + (100 + random.nextInt(900));
                keys.put(keymatch, new String[]{mobile, prefix});
                send(exchange, 200, answer("false", 200).put("acct_status", 0)
                        .put("keymatch", keymatch).put("otp_start", prefix));
            } else if (path.equals("/verify")) {
                String[] key = keys.get(body.optString("keymatch"));
                String code = body.optString("code");
                if (key == null || !code.startsWith(key[1]) || code.length() <= key[1].length()) {
                    send(exchange, 200, answer("true", 401)
                            .put("message", "The number does not match the missed call."));
                    return;
                }
                if (!users.containsKey(key[0]))
                    users.put(key[0], String.valueOf(1001 + users.size()));
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, answer("false", 200).put("jwt", token).put("user_id", users.get(key[0])));
            } else if (path.startsWith("/images/")) {
                sendImage(exchange, path);
            } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Auth"))
                    .replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, new JSONObject().put("error", "true").put("message", "Sign in again."));
            } else if (path.startsWith("/api/v1/account/details/")) {
                JSONObject account = accounts.get(path.substring(path.lastIndexOf('/') + 1));
                send(exchange, 200, new JSONObject().put("error", "false")
                        .put("email", account == null ? "" : account.getString("email"))
                        .put("country", account == null ? "" : account.getString("country")));
            } else if (path.startsWith("/api/v1/account/setup/")) {
                accounts.put(path.substring(path.lastIndexOf('/') + 1), new JSONObject()
                        .put("email", body.optString("email")).put("country", body.optString("country")));
                send(exchange, 200, new JSONObject().put("error", "false"));
            } else if (path.equals("/api/v1/operators")) {
                send(exchange, 200, new JSONObject().put("error", "false").put("operators", operators));
            } else if (path.equals("/api/v1/comment")) {
                if (body.optString("comment").trim().isEmpty()) {
                    send(exchange, 200, new JSONObject().put("error", "true")
                            .put("message", "The comment is empty."));
                    return;
                }
                comments.add(body);
                send(exchange, 200, new JSONObject().put("error", "false")
                        .put("message", "Thank you, your comment was sent."));
            } else {
                send(exchange, 404, new JSONObject().put("error", "true").put("message", "Not found."));
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"true\",\"message\":\"Bad request.\"}");
        }
    }

    private static JSONObject answer(String error, int code) throws JSONException {
        return new JSONObject().put("error", error).put("code", code);
    }

    /** A small square in a colour of the operator's own, for an image URL that the data names. */
    private void sendImage(HttpExchange exchange, String path) throws IOException, JSONException {
        for (int i = 0; i < operators.length(); i++) {
            JSONObject operator = operators.getJSONObject(i);
            if (operator.getString("opt_url").endsWith(path)) {
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                int colour = operator.getString("opt_name").hashCode() & 0xFFFFFF;
                for (int x = 0; x < 48; x++)
                    for (int y = 0; y < 48; y++)
                        image.setRGB(x, y, colour);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
        }
        send(exchange, 404, new JSONObject().put("error", "true").put("message", "Not found."));
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Runs the server alone: [port, default 8080] [operators file, default stubs/operators.json]. */
    public static void main(String[] args) throws Exception {
        GridServer server = new GridServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/operators.json"));
        System.out.println("Grid stand-in server on " + server.getUrl());
    }
}
