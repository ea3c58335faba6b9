/*
 * Stand-in for the cloud-drive server (not the real one), for tests and the start. It serves every
 * path the app's requests call on the JDK's com.sun.net.httpserver, checks signs and session
 * tokens, and answers from PanStore. The phone's part of the QR login is a stub-only path
 * (/stub/qr/scan, /stub/qr/confirm, /stub/qr/cancel, /stub/qr/last) and a Java hook.
 *
 * The app may send its GET queries unencoded, and `platform` holds '|', which the JDK server
 * refuses in a request line. A small front on the public port therefore percent-encodes such
 * characters before handing each connection to the HttpServer; query values are percent-decoded
 * again, so signs are checked on the values the app signed, whether it encoded them or not.
 */
package panstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PanServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final PanStore store;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "panstub");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final ServerSocket front;

    private PanServer(int port, PanStore store) throws IOException {
        this.store = store;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        front = new ServerSocket(port, 50, loopback);
        http.start();
        pool.execute(this::acceptLoop);
    }

    /** Starts on 127.0.0.1 (port 0 = a free port) with the given data file, null = stubs/pan-data.json. */
    public static PanServer start(int port, String dataJsonPathOrNull) {
        System.setProperty("java.awt.headless", "true");
        try {
            return new PanServer(port, PanStore.load(dataJsonPathOrNull));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return front.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** The code of the QR most recently issued by /loginServer/getQRCode, 0 before any. */
    public long lastQrCode() {
        return store.lastQr();
    }

    /** The phone scans the code as the user (null = the data file's first user). */
    public boolean scanQr(long code, String userId) {
        return store.scanQr(code, userId);
    }

    public boolean confirmQr(long code) {
        return store.confirmQr(code);
    }

    public boolean cancelQr(long code) {
        return store.cancelQr(code);
    }

    /** "none", "small", "big" or "forced": the update offered to an older local_version. */
    public void setVersionCase(String versionCase) {
        store.setVersionCase(versionCase);
    }

    /** The file served as the update APK from now on (the version info gives its md5), as when a new build replaces it. */
    public void setApk(String path) {
        store.setApk(path);
    }

    /** The user's quota in bytes; the used space stays the sum of the user's files. */
    public boolean setUserQuota(String userId, long bytes) {
        return store.setUserQuota(userId, bytes);
    }

    /**
     * "svip", "vip" or "none": the user's pack and with it the privileges of the data file's packs;
     * "century" or "privileged": the svip pack as a century member or as a privileged user.
     */
    public boolean setUserPack(String userId, String pack) {
        return store.setUserPack(userId, pack);
    }

    /** Starts alone on 127.0.0.1: port from args[0] or -Dpantv.port (18080), data file from args[1]. */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("pantv.port", "18080"));
        PanServer server = start(port, args.length > 1 ? args[1] : null);
        System.out.println("PanTV stand-in server on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- the front: one request per connection, target made URI-safe ----
    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client; Socket back = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int ch, newlines = 0; newlines < 2 && (ch = in.read()) >= 0; ) {
                head.write(ch);
                newlines = ch == '\n' ? newlines + 1 : ch == '\r' ? newlines : 0;
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r?\n");
            String[] request = lines[0].split(" ", 3);
            if (request.length < 3) return;
            String target = uriSafe(request[1]);
            StringBuilder sb = new StringBuilder(request[0] + " " + target + " " + request[2] + "\r\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].isEmpty() && !lines[i].regionMatches(true, 0, "connection:", 0, 11)) sb.append(lines[i]).append("\r\n");
            }
            OutputStream toBack = back.getOutputStream();
            toBack.write(sb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            toBack.flush();
            pool.execute(() -> {
                try {
                    in.transferTo(toBack);
                } catch (IOException ignored) {
                    // the exchange is over
                }
            });
            back.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String uriSafe(String target) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char ch = target.charAt(i);
            boolean keep = ch < 128 && (Character.isLetterOrDigit(ch) || "-._~:/?@!$&'()*+,;=".indexOf(ch) >= 0
                    || ch == '%' && i + 2 < target.length() && isHex(target.charAt(i + 1)) && isHex(target.charAt(i + 2)));
            sb.append(keep ? String.valueOf(ch) : String.format("%%%02X", ch & 0xff));
        }
        return sb.toString();
    }

    private static boolean isHex(char ch) {
        return Character.digit(ch, 16) >= 0;
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            if (ex.getRequestURI().getRawQuery() != null) parse(p, ex.getRequestURI().getRawQuery(), false);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parse(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
            }
            route(ex, ex.getRequestURI().getPath(), p);
        } catch (RuntimeException e) {
            json(ex, 500, PanStore.fail(500, "stub error: " + e));
        } finally {
            ex.close();
        }
    }

    /** Split on '&' only; a query keeps '+' (only %XX is decoded), a form body is fully decoded. */
    private static void parse(Map<String, String> p, String text, boolean form) {
        for (String kv : text.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            p.put(decode(eq < 0 ? kv : kv.substring(0, eq), form), decode(eq < 0 ? "" : kv.substring(eq + 1), form));
        }
    }

    private static String decode(String s, boolean form) {
        try {
            return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String base = baseUrl();
        String[] seg = path.split("/");
        switch (path) {
            case "/loginServer/getQRCode":
                json(ex, 200, signed(ex, p, "app_id", "platform", "timestamp") ? store.newQr(base) : badSign());
                return;
            case "/loginServer/getQRCodeInfo":
                json(ex, 200, signed(ex, p, "app_id", "code", "platform", "status", "timestamp")
                        ? store.pollQr(p.get("code"), base) : badSign());
                return;
            case "/loginServer/logout":
                json(ex, 200, signed(ex, p, "app_id", "platform", "timestamp", "token", "user_id")
                        ? store.logout(p.get("token"), p.get("user_id")) : badSign());
                return;
            case "/ver/getLatestVersion":
                json(ex, 200, store.version(p.get("local_version"), base, PanMedia.apk(store.data.version.apk)));
                return;
            case "/agreement.html":
                send(ex, 200, "text/html; charset=UTF-8", PanMedia.AGREEMENT.getBytes(StandardCharsets.UTF_8));
                return;
            case "/stub/qr/last":
                json(ex, 200, PanStore.ok(PanStore.map("code", store.lastQr())));
                return;
            case "/stub/qr/scan":
            case "/stub/qr/confirm":
            case "/stub/qr/cancel": {
                long code = PanStore.num(p.get("code"), -1L);
                boolean done = path.endsWith("scan") ? store.scanQr(code, p.get("user_id"))
                        : path.endsWith("confirm") ? store.confirmQr(code) : store.cancelQr(code);
                json(ex, 200, done ? PanStore.ok(PanStore.map("code", code)) : PanStore.fail(PanStore.BAD_PARAM, "二维码状态不允许此操作"));
                return;
            }
            default:
        }
        if (path.startsWith("/user/") || path.startsWith("/cfi/")) {
            PanStore.Session s = store.auth(p);
            PanStore.Reply r = s == null ? PanStore.fail(PanStore.BAD_TOKEN, "登录已失效，请重新登录") : store.api(path, s, p, base);
            if (r != null) {
                json(ex, 200, r);
                return;
            }
        } else if (seg.length == 4 && seg[1].equals("img") && seg[3].endsWith(".png")) {
            String id = seg[3].substring(0, seg[3].length() - 4);
            PanStore.Node n = store.node(id);
            PanStore.User u = store.user(id);
            byte[] png = null;
            if (seg[2].equals("thumb") && n != null) png = PanMedia.png(320, 180, PanMedia.color(n.color, n.uid));
            if (seg[2].equals("view") && n != null && n.type == 1) {
                png = PanMedia.png(960, 540, PanMedia.color(n.color, n.uid));
                store.viewed(n);
            }
            if (seg[2].equals("avatar") && u != null) png = PanMedia.png(128, 128, PanMedia.color(u.color, u.userId));
            if (seg[2].equals("mark")) png = PanMedia.png(48, 48, PanMedia.color("#e0b040", id));
            if (png != null) {
                send(ex, 200, "image/png", png);
                return;
            }
        } else if (seg.length >= 4 && seg[1].equals("video")) {
            PanStore.Node v = store.node(seg[2]);
            if (v != null && v.type == 2 && v.status == 4 && v.qualities != null) {
                if (seg.length == 4 && seg[3].equals("master.m3u8")) {
                    send(ex, 200, "application/vnd.apple.mpegurl", PanMedia.master(v, base).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (seg.length == 4 && seg[3].endsWith(".m3u8")) {
                    int q = (int) PanStore.num(seg[3].substring(0, seg[3].length() - 5), -1L);
                    if (v.qualities.stream().anyMatch(x -> x.id == q)) {
                        send(ex, 200, "application/vnd.apple.mpegurl", PanMedia.media(v, q, base).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                if (seg.length == 5 && seg[4].endsWith(".ts")) {
                    send(ex, 200, "video/mp2t", PanMedia.segment());
                    return;
                }
            }
        } else if (seg.length == 3 && seg[1].equals("subtitle") && seg[2].endsWith(".srt")) {
            PanStore.Sub sub = store.subtitle(seg[2].substring(0, seg[2].length() - 4));
            if (sub != null) {
                send(ex, 200, "text/plain; charset=UTF-8", sub.text.getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (seg.length == 3 && seg[1].equals("download") && seg[2].endsWith(".apk")) {
            send(ex, 200, "application/vnd.android.package-archive", PanMedia.apk(store.data.version.apk));
            return;
        }
        json(ex, 404, PanStore.fail(PanStore.NOT_FOUND, "no such path: " + path));
    }

    /** md5, lower hex, of the alphabetically sorted "k=v&k=v" of the present keys, then the secret. */
    private static boolean signed(HttpExchange ex, Map<String, String> p, String... keys) {
        Map<String, String> sorted = new TreeMap<>();
        for (String k : keys) {
            String v = p.containsKey(k) ? p.get(k) : ex.getRequestHeaders().getFirst(k);
            if (v != null) sorted.put(k, v);
        }
        StringBuilder sb = new StringBuilder();
        sorted.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v));
        sb.append(System.getProperty("pantv.appSecret", "pantv-secret"));
        return PanStore.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(p.getOrDefault("sign", ""));
    }

    private static PanStore.Reply badSign() {
        return PanStore.fail(PanStore.BAD_SIGN, "签名错误");
    }

    private static void json(HttpExchange ex, int status, PanStore.Reply r) throws IOException {
        String body = GSON.toJson(PanStore.map("code", r.code, "message", r.message, "data", r.data));
        send(ex, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
