/*
 * Stand-in for the outside HTTP servers the plug-ins talk to (the crash, error and stats upload
 * hosts, the QA server, the monitor's config server, image hosts). They cannot be had here, so one
 * small HTTP server on 127.0.0.1 takes their place: it keeps every request it receives (in memory
 * and as a file on disk) and answers through the handler registered for the request's path. A path
 * with no handler is taken as an upload: it is kept and answered 200.
 * JDK only (com.sun.net.httpserver). Each part registers its own paths with on(path, handler).
 */
package com.zallarix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StubServer {

    /** One request as received. */
    public static final class Request {
        public final String method, path, query, contentType;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        /** Where the body was kept on disk. */
        public final File file;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body, File file) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.contentType = headers.containsKey("Content-type") ? headers.get("Content-type").get(0) : null;
            this.body = body;
            this.file = file;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /** A file with the content type its name suggests (image and GIF hosts); 404 if it is missing. */
        public static Response file(File file) throws IOException {
            if (!file.isFile()) {
                return text(404, "Not Found");
            }
            String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
            return new Response(200, type == null ? "application/octet-stream" : type, java.nio.file.Files.readAllBytes(file.toPath()));
        }
    }

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private HttpServer server;
    private String baseUrl;
    private final File dir;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final List<Request> received = new ArrayList<Request>();

    /** Bodies are kept under dir (made if missing). */
    public StubServer(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port); returns the base URL, ending in "/". */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public File dir() {
        return dir;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Answers requests whose path equals path, or starts with it when path ends in "/". */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Serves the files under folder at path (ending in "/"): path + "a/b.gif" answers folder/a/b.gif. */
    public void serveFiles(final String path, final File folder) {
        on(path, request -> Response.file(new File(folder, request.path.substring(path.length()))));
    }

    public void remove(String path) {
        handlers.remove(path);
    }

    /** Every request received so far, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<Request>(received);
        }
    }

    /** The requests received on one path. */
    public List<Request> received(String path) {
        List<Request> out = new ArrayList<Request>();
        for (Request r : received()) {
            if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    public void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    private Handler find(String path) {
        Handler h = handlers.get(path);
        String best = null;
        if (h == null) {
            for (String p : handlers.keySet()) {
                if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
            }
            if (best != null) h = handlers.get(best);
        }
        return h;
    }

    private void serve(HttpExchange ex) throws IOException {
        Response res;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            File file;
            synchronized (received) {
                file = new File(dir, (received.size() + 1) + "-" + ex.getRequestMethod()
                        + path.replaceAll("[^A-Za-z0-9._-]", "_") + ".body");
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(body);
            }
            Request req = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders(), body, file);
            synchronized (received) {
                received.add(req);
            }
            Handler h = find(path);
            res = h == null ? Response.text(200, "OK") : h.handle(req);
        } catch (Exception e) {
            res = Response.text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(res.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
