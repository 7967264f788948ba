/*
 * Stand-in of the app's own server, for tests and the start example: the JDK's HTTP server on
 * loopback with an in-memory store. The app reaches it through the host string shop_service_host
 * (res/values/urls.xml) and the paths there; each path is "/" + the string's name. One handler
 * file per part registers the paths its jobs call (see PARTS).
 */
package selnotia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    /** The port of shop_service_host; the address is what "localhost" resolves to (stubs/hosts). */
    public static final int PORT = 18765;
    /** The handler classes of the parts, each with a static register(StubServer). */
    private static final String[] PARTS = {
            "selnotia.stub.StartHandlers", "selnotia.stub.PostHandlers", "selnotia.stub.AccountHandlers",
            "selnotia.stub.BoardHandlers", "selnotia.stub.PeopleHandlers", "selnotia.stub.ShopAppHandlers",
            "selnotia.stub.OutsideHandlers", "selnotia.stub.SelnotiaBaseHandlers",
    };

    /** A request as the handlers see it: query, form and multipart text fields in params. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();

        public String get(String name) {
            return params.get(name);
        }
    }

    /** A reply: a String or byte[] body as it is, or any other object as JSON. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static StubServer instance;

    public final Store store = new Store();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();

    /** Starts the server once per process and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            StubServer s = new StubServer();
            for (String part : PARTS) {
                try {
                    Class.forName(part).getMethod("register", StubServer.class).invoke(null, s);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(part, e);
                }
            }
            s.listen(InetAddress.getByName("localhost"), PORT);
            // the fixed outside hosts of the code (stubs/hosts points them here), on their port 80
            s.listen(InetAddress.getByName("apis.juhe.cn"), 80);
            instance = s;
        }
        return instance;
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /**
     * Listens on one more address (the fixed outside hosts that stubs/hosts points here). Each
     * Robolectric sandbox loads its own copy of this class: the JDK server on an address is kept
     * in the system properties, and a later copy takes it over.
     */
    public void listen(InetAddress address, int port) throws IOException {
        String key = "selnotia.stub.server " + address.getHostAddress() + ":" + port;
        HttpServer http = (HttpServer) System.getProperties().get(key);
        if (http != null) {
            http.removeContext("/");
        } else {
            http = HttpServer.create(new InetSocketAddress(address, port), 50);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            System.getProperties().put(key, http);
        }
        http.createContext("/", this::serve);
    }

    private void serve(HttpExchange ex) throws IOException {
        Request req = new Request();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
        parseQuery(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = req.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type, req);
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), req.params);
        }
        Handler h = routes.get(req.path);
        if (h == null) {
            h = routes.get(ex.getRequestHeaders().getFirst("Host") + req.path);
        }
        int status = 200;
        Object out;
        try {
            out = h == null ? null : h.handle(req);
            if (h == null) {
                status = 404;
                out = "{\"ret\":\"failed\",\"msg\":\"no such path\"}";
            }
        } catch (Exception e) {
            status = 500;
            out = "{\"ret\":\"failed\",\"msg\":\"" + e + "\"}";
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out
                : (out instanceof String ? (String) out : Json.write(out)).getBytes(StandardCharsets.UTF_8);
        if (!(out instanceof byte[])) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        in.transferTo(bos);
        return bos.toByteArray();
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String type, Request req) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                req.files.put(name.group(1), bytes);
            } else {
                req.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
