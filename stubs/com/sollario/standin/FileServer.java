// Stand-in for the outside content hosts (reader content, puzzle files, consent data, video
// catalogue): a plain HTTP server on this machine that serves the files under one folder
// (examples/content by default) at their relative paths.
package com.sollario.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class FileServer {
    /** The port the app's settings name for this server (e.g. urls_endPoints_configPublication). */
    public static final int PORT = 8790;
    public static final String URL = "http://127.0.0.1:" + PORT;

    private static FileServer running;

    private final File root;
    private final List<String> requests = new ArrayList<>();

    private FileServer(File root) {
        this.root = root;
    }

    /** Starts the server on PORT serving examples/content, or returns the one already running. */
    public static synchronized FileServer start() throws IOException {
        if (running == null) {
            FileServer server = new FileServer(new File("examples/content").getAbsoluteFile());
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                File file = new File(server.root, path);
                synchronized (server.requests) {
                    server.requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                }
                boolean ok = file.isFile() && file.getCanonicalPath().startsWith(server.root.getCanonicalPath());
                byte[] body = ok ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
            running = server;
        }
        return running;
    }

    /** The requests received so far ("GET /path?query"), in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }
}
