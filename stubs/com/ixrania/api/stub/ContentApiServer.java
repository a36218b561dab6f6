/*
 * A small working replacement for the content API server, which can't be had. It serves only the
 * device-check endpoint, on this machine (loopback, a free port), with the JDK's built-in HTTP
 * server:
 * GET /api/device/verify?device_id=ID answers 200 {"user_exist": true|false}, from its own record
 * of devices that belong to registered users (empty at start; registerDevice adds one); without a
 * device id it answers 400 {"code": 400, "message": "device_id is required"}.
 * Point the content host at it: Target's isContentApiSecured() false, getContentHost() getHost().
 */
package com.ixrania.api.stub;

import com.ixrania.api.requests.device_check.VerifyDeviceRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ContentApiServer {

    private final Set<String> registeredDevices = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer server;

    /**
     * Starts serving on a free local port.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(VerifyDeviceRequest.PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                verify(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The content host for Target: host:port.
     */
    public String getHost() {
        return server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /**
     * Records that the device belongs to a registered user.
     */
    public void registerDevice(String deviceId) {
        registeredDevices.add(deviceId);
    }

    private void verify(HttpExchange exchange) throws IOException {
        String deviceId = getParameter(exchange.getRequestURI().getRawQuery(), "device_id");
        if (deviceId == null || deviceId.isEmpty()) {
            answer(exchange, 400, "{\"code\": 400, \"message\": \"device_id is required\"}");
        } else {
            answer(exchange, 200, "{\"user_exist\": " + registeredDevices.contains(deviceId) + "}");
        }
    }

    private static String getParameter(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                }
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
