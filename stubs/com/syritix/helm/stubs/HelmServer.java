/*
 * Stand-in for the Helm server, which commands other machines and is not rebuilt here. It serves
 * only what ReminderJob loads: GET /api/mobile/reminders answers {"items": rows} with the rows it
 * was given, and only to the Authorization header it was given; anything else gets 401 or 404.
 * It listens on loopback. Start by hand:
 *   java stubs/com/syritix/helm/stubs/HelmServer.java <port> <authorization> '<rows JSON array>'
 */
package com.syritix.helm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class HelmServer implements AutoCloseable {
    private final HttpServer server;
    private final String authorization;
    private volatile String rows;

    public HelmServer(int port, String authorization, String rows) throws IOException {
        this.authorization = authorization;
        this.rows = rows;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that a session's server URL points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Replaces the rows served from now on, as the server's state changes. */
    public void rows(String rows) {
        this.rows = rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        if (!"GET".equals(exchange.getRequestMethod())
                || !"/api/mobile/reminders".equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            status = 200;
            body = "{\"items\":" + rows + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        HelmServer server = new HelmServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Helm server stand-in at " + server.url());
    }
}
