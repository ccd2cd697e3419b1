/*
 * Stand-in for the maker's update server, which can't be had. A small HTTP server on this machine
 * (127.0.0.1, a free port): the app reaches it only through the server-address settings its code
 * already reads. Every reply is worked out from what the request carries and from the files the
 * server is given to serve; nothing is canned. Requests whose parameters the security SDK sealed
 * into jvq_param are opened with the SDK's cipher for this install (the server shares the install's
 * keys, as the real one shares the device's), and replies that the app opens again are sealed the
 * same way. The endpoints live beside this class, one class per group of the app's requests.
 */
package updateserver;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vivo.seckeysdk.SecurityKeyCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {

    /** One request, with its parameters from the query and the form body, jvq_param opened. */
    public static class Request {
        public final String method, path;
        public final Headers headers;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final String body;
        /** Whether the parameters came sealed in jvq_param. */
        public boolean sealed;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    /** An answer: a body, or a file sent whole or from the Range the request asks for. */
    public static class Reply {
        final int status;
        final byte[] body;
        final File file;
        /** Sealed with the install's cipher, as the app opens this reply with decryptResponse. */
        boolean seal;

        Reply(int status, byte[] body, File file) {
            this.status = status;
            this.body = body;
            this.file = file;
        }

        public static Reply json(String json) {
            return new Reply(200, json.getBytes(StandardCharsets.UTF_8), null);
        }

        public static Reply sealedJson(String json) {
            Reply reply = json(json);
            reply.seal = true;
            return reply;
        }

        public static Reply file(File file) {
            return new Reply(200, null, file);
        }

        public static Reply status(int status) {
            return new Reply(status, new byte[0], null);
        }
    }

    public interface Endpoint {
        Reply answer(Request request) throws IOException;
    }

    private final HttpServer server;
    private final Context context;
    private final File root;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    /** Serves the files under root (see each endpoint class for its layout). */
    public UpdateServer(Context context, File root) throws IOException {
        this.context = context.getApplicationContext();
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        PackageEndpoints.register(this);
        BetaEndpoints.register(this);
        SelfUpgradeEndpoints.register(this);
        ReportEndpoints.register(this);
        TipsEndpoints.register(this);
        server.start();
    }

    public UpdateServer on(String pathPrefix, Endpoint endpoint) {
        endpoints.put(pathPrefix, endpoint);
        return this;
    }

    public File root() {
        return root;
    }

    /** http://127.0.0.1:port/ */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Request last(String pathPrefix) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.startsWith(pathPrefix)) {
                return requests.get(i);
            }
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(), body);
            readParams(request, exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // the app posts its forms as text/plain as well
            if (type == null || type.startsWith("application/x-www-form-urlencoded") || type.startsWith("text/plain")) {
                readParams(request, body);
            }
            requests.add(request);
            Endpoint endpoint = null;
            int best = -1;
            for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
                if (request.path.startsWith(e.getKey()) && e.getKey().length() > best) {
                    best = e.getKey().length();
                    endpoint = e.getValue();
                }
            }
            send(exchange, endpoint == null ? Reply.status(404) : endpoint.answer(request));
        } catch (RuntimeException e) {
            send(exchange, Reply.status(500));
        } finally {
            exchange.close();
        }
    }

    private void readParams(Request request, String form) {
        if (form == null || form.isEmpty() || form.startsWith("{")) {
            return;
        }
        // with a scheme, a ':' in a value (a JSON sheet) is not read as one
        Uri parsed = Uri.parse("http://127.0.0.1/?" + form);
        for (String name : parsed.getQueryParameterNames()) {
            String value = parsed.getQueryParameter(name);
            if ("jvq_param".equals(name)) {
                String opened = open(value);
                if (opened != null) {
                    request.sealed = true;
                    readParams(request, opened);
                    continue;
                }
            }
            request.params.put(name, value);
        }
    }

    private SecurityKeyCipher cipher() {
        return SecurityKeyCipher.getInstance(context, null);
    }

    /** The parameters sealed in jvq_param, or null when they can't be opened. */
    private String open(String sealed) {
        try {
            SecurityKeyCipher cipher = cipher();
            return cipher == null ? null : new String(cipher.aesDecryptString(sealed), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.file != null) {
            sendFile(exchange, reply.file);
            return;
        }
        byte[] body = reply.body;
        if (reply.seal && cipher() != null) {
            try {
                String sealed = cipher().aesEncryptToString(body);
                body = URLEncoder.encode(sealed, "UTF-8").getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                reply = Reply.status(500);
                body = reply.body;
            }
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Sends the file, or the part that a "Range: bytes=from-" header asks for. */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
            from = start.isEmpty() ? 0 : Long.parseLong(start.trim());
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
