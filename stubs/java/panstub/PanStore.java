/*
 * Stand-in for the cloud-drive server (not the real one): its store and rules. It holds the users,
 * sessions, QR codes, file trees, favourites, recent views, video positions, subtitle choices and
 * version info loaded from a JSON data file (stubs/pan-data.json by default), and computes every
 * answer from them. PanServer puts it on HTTP.
 */
package panstub;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

final class PanStore {
    static final int OK = 10200, BAD_TOKEN = 20003, BAD_PARAM = 10400, BAD_SIGN = 10403, NOT_FOUND = 10404;
    static final int QR_SCANNED = 10411, QR_EXPIRED = 10412, QR_WAITING = 10413, QR_CANCELLED = 10416, QR_INVALID = 10418;
    private static final int NEW = 0, SCANNED = 1, CONFIRMED = 2, CANCELLED = 3;
    private static final long DAY = 86_400_000L;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One answer: code, message and data of the {"code","message","data"} envelope. */
    static final class Reply {
        final int code;
        final String message;
        final Object data;

        Reply(int code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    // ---- the data file's shape ----
    static final class Data {
        int qrTtlSeconds = 120;
        long maxPreviewSize = Long.MAX_VALUE;
        Version version = new Version();
        List<String> photoTypes = new ArrayList<>();
        Map<String, List<String>> fileTypes = new LinkedHashMap<>();
        Map<String, Map<String, Object>> packs = new LinkedHashMap<>();
        List<User> users = new ArrayList<>();
    }

    static final class Version {
        String latest = "1.0.0";
        @SerializedName("case") String updateCase = "none";
        String note = "";
        String apk = "target/resources.apk";
    }

    static final class User {
        String userId, nickName, phoneBind, userPassport, pack = "none", color;
        int packDays = 365, vipDays, previewCount;
        boolean centuryVip, privilegedUser;
        long quota;
        Node root;
        transient String defaultBitrateId = "0";
        transient long defaultBandwidth;
    }

    static final class Node {
        String id, name, time, color;
        int dirType, hidden, duration, status = 4, segment = 10;
        long size, offsetMs;
        boolean fav;
        Integer viewed;
        List<Node> children;
        List<Quality> qualities;
        List<Audio> audio;
        List<Sub> subtitles;
        transient User owner;
        transient Node parent;
        transient String uid, ext, selectedSub;
        transient int type;
        transient long created, favTime, viewTime;
        transient boolean subOff;

        boolean isDir() {
            return children != null;
        }
    }

    static final class Quality {
        int id;
        String name, resolution;
        long bandwidth;
        @SerializedName("default") boolean isDefault;
    }

    static final class Audio {
        String name, language;
    }

    static final class Sub {
        String name, text;
        transient String id;
        transient Node video;
    }

    static final class Session {
        String token, openId, tempToken;
        User user;
    }

    private static final class Qr {
        long expires;
        int state;
        User user;
        Session session;
    }

    final Data data;
    private final long started = System.currentTimeMillis();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Node> byId = new HashMap<>(), byUid = new HashMap<>();
    private final Map<String, Sub> subs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Qr> qrs = new HashMap<>();
    private long nextId = 100001, lastTick, lastQr;

    private PanStore(Data data) {
        this.data = data;
        for (User u : data.users) {
            users.put(u.userId, u);
            walk(u, u.root, null);
        }
    }

    /** Loads a data file: a path, else the same name on the class path; null means stubs/pan-data.json. */
    static PanStore load(String path) throws IOException {
        String p = path == null ? "stubs/pan-data.json" : path;
        String text;
        if (new File(p).isFile()) {
            text = new String(Files.readAllBytes(new File(p).toPath()), StandardCharsets.UTF_8);
        } else {
            InputStream in = PanStore.class.getResourceAsStream("/" + p);
            if (in == null) in = PanStore.class.getResourceAsStream("/" + new File(p).getName());
            if (in == null) throw new IOException("no data file " + p);
            try (InputStream is = in) {
                text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new PanStore(new Gson().fromJson(text, Data.class));
    }

    private void walk(User u, Node n, Node parent) {
        n.owner = u;
        n.parent = parent;
        n.id = n.id != null ? n.id : String.valueOf(nextId++);
        n.uid = md5Hex(("pan:" + u.userId + ":" + n.id).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
        n.created = n.time != null ? parseTime(n.time) : parseTime("2024-01-02 09:00:00") + nextId % 1000 * 2_220_000L;
        int dot = n.name.lastIndexOf('.');
        n.ext = !n.isDir() && dot > 0 ? n.name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        n.type = n.isDir() ? 0 : data.photoTypes.contains(n.ext) ? 1 : isVideoExt(n.ext) ? 2
                : data.fileTypes.values().stream().anyMatch(l -> l.contains(n.ext)) ? 3 : 0;
        if (n.fav) n.favTime = n.created;
        if (n.viewed != null) n.viewTime = started - n.viewed * 60_000L;
        byId.put(n.id, n);
        byUid.put(n.uid, n);
        if (n.subtitles != null) {
            for (Sub s : n.subtitles) {
                s.id = String.valueOf(nextId++);
                s.video = n;
                subs.put(s.id, s);
            }
        }
        if (n.isDir()) for (Node c : n.children) walk(u, c, n);
    }

    private boolean isVideoExt(String ext) {
        for (String k : new String[] {"videoEnable", "videoDisable"}) {
            List<String> l = data.fileTypes.get(k);
            if (l != null && l.contains(ext)) return true;
        }
        return false;
    }

    // ---- QR login ----
    synchronized Reply newQr(String base) {
        long code;
        do {
            code = ThreadLocalRandom.current().nextLong(1_000_000_000L, 10_000_000_000L);
        } while (qrs.containsKey(code));
        Qr q = new Qr();
        q.expires = System.currentTimeMillis() + data.qrTtlSeconds * 1000L;
        qrs.put(code, q);
        lastQr = code;
        return ok(map("url", base + "/stub/qr/scan?code=" + code, "code", code));
    }

    synchronized long lastQr() {
        return lastQr;
    }

    synchronized Reply pollQr(String codeText, String base) {
        Qr q = qrs.get(num(codeText, -1L));
        if (q == null) return fail(QR_INVALID, "二维码验证失败");
        if (q.state == CONFIRMED) {
            Session s = q.session;
            return ok(map("token", s.token, "open_id", s.openId, "temp_token", s.tempToken,
                    "user_id", Long.parseLong(s.user.userId), "user", map("icon", base + "/img/avatar/" + s.user.userId + ".png",
                            "phoneBind", s.user.phoneBind, "userPassport", s.user.userPassport)));
        }
        if (q.state == CANCELLED) return fail(QR_CANCELLED, "您已在手机上取消登录");
        if (System.currentTimeMillis() > q.expires) return fail(QR_EXPIRED, "二维码已过期");
        return q.state == SCANNED ? fail(QR_SCANNED, "已扫码，请在手机上确认") : fail(QR_WAITING, "等待扫码");
    }

    /** The phone's part: scan (user null = the first user), confirm, cancel. False when the state forbids it. */
    synchronized boolean scanQr(long code, String userId) {
        Qr q = live(code, NEW);
        User u = userId == null || userId.isEmpty() ? data.users.get(0) : users.get(userId);
        if (q == null || u == null) return false;
        q.user = u;
        q.state = SCANNED;
        return true;
    }

    synchronized boolean confirmQr(long code) {
        Qr q = live(code, SCANNED);
        if (q == null) return false;
        sessions.values().removeIf(s -> s.user == q.user);   // one TV session per account
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.tempToken = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        s.openId = "oid" + md5Hex(q.user.userId.getBytes(StandardCharsets.UTF_8)).substring(0, 13);
        s.user = q.user;
        sessions.put(s.token, s);
        q.session = s;
        q.state = CONFIRMED;
        return true;
    }

    synchronized boolean cancelQr(long code) {
        Qr q = qrs.get(code);
        if (q == null || q.state > SCANNED || System.currentTimeMillis() > q.expires) return false;
        q.state = CANCELLED;
        return true;
    }

    private Qr live(long code, int state) {
        Qr q = qrs.get(code);
        return q != null && q.state == state && System.currentTimeMillis() <= q.expires ? q : null;
    }

    // ---- sessions and account ----
    /** The session of an auth POST (access_token, open_id, user_id), or null. */
    synchronized Session auth(Map<String, String> p) {
        Session s = sessions.get(p.get("access_token"));
        return s != null && s.user.userId.equals(p.get("user_id")) && s.openId.equals(p.get("open_id")) ? s : null;
    }

    synchronized Reply logout(String token, String userId) {
        Session s = sessions.get(token);
        if (s == null || !s.user.userId.equals(userId)) return fail(BAD_TOKEN, "登录已失效，请重新登录");
        sessions.remove(token);
        return ok(null);
    }

    synchronized void setVersionCase(String c) {
        data.version.updateCase = c;
    }

    synchronized void setApk(String path) {
        data.version.apk = path;
    }

    synchronized boolean setUserQuota(String userId, long bytes) {
        User u = users.get(userId);
        if (u != null) u.quota = bytes;
        return u != null;
    }

    synchronized boolean setUserPack(String userId, String pack) {
        User u = users.get(userId);
        if (u == null) return false;
        u.centuryVip = pack.equals("century");
        u.privilegedUser = pack.equals("privileged");
        u.pack = u.centuryVip || u.privilegedUser ? "svip" : pack;
        return true;
    }

    synchronized Reply version(String local, String base, byte[] apk) {
        Version v = data.version;
        int flag = compareVersions(local == null ? "0" : local, v.latest) >= 0 ? 0
                : Math.max(0, Arrays.asList("none", "small", "big", "forced").indexOf(v.updateCase));
        return ok(map("flag", flag, "version", v.latest, "url", base + "/download/pantv-" + v.latest + ".apk",
                "md5", md5Hex(apk), "note", v.note));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? num(x[i], 0L) : 0, i < y.length ? num(y[i], 0L) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** The authenticated /user/* and /cfi/* paths; null for an unknown path. */
    synchronized Reply api(String path, Session s, Map<String, String> p, String base) {
        User u = s.user;
        switch (path) {
            case "/user/get": return userInfo(u, base);
            case "/cfi/fs/getFileTypes": return ok(data.fileTypes);
            case "/cfi/fs/dir/resources": {
                String pid = p.get("parent_id");
                Node d = pid == null || pid.isEmpty() ? u.root : own(u, pid);
                if (d == null || !d.isDir()) return fail(NOT_FOUND, "文件夹不存在");
                List<Object> crumbs = new ArrayList<>();
                for (Node n = d; n != null; n = n.parent) crumbs.add(map("name", n.name, "dirId", n.id));
                return page(d.children, p.get("order"), "1".equals(p.get("desc")), p, crumbs, base);
            }
            case "/cfi/fs/recentView/list":
                return page(select(u, true), "viewTime", true, p, new ArrayList<>(), base);
            case "/cfi/fs/collect/list":
                return page(select(u, false), p.get("order"), "1".equals(p.get("desc")), p, new ArrayList<>(), base);
            case "/cfi/fs/collect/add":
            case "/cfi/fs/collect/cancel": {
                List<Node> hit = new ArrayList<>();
                for (String id : (p.getOrDefault("file_ids", "") + "," + p.getOrDefault("dir_ids", "")).split(",")) {
                    if (id.trim().isEmpty()) continue;
                    Node n = own(u, id.trim());
                    if (n == null || n == u.root) return fail(NOT_FOUND, "文件不存在");
                    hit.add(n);
                }
                if (hit.isEmpty()) return fail(BAD_PARAM, "参数错误");
                for (Node n : hit) n.favTime = path.endsWith("add") ? tick() : 0;
                return ok(null);
            }
            case "/cfi/fs/img/view/url": {
                Map<String, String> urls = new LinkedHashMap<>();
                for (String uid : p.getOrDefault("file_uids", "").split(",")) {
                    Node n = byUid.get(uid.trim());
                    if (n != null && n.owner == u && n.type == 1) urls.put(n.uid, base + "/img/view/" + n.uid + ".png");
                }
                return ok(urls);
            }
            case "/cfi/videoTranscode/getVideoP1080": return video(u, p, base);
            case "/cfi/videoTranscode/saveVideoView": {
                Node n = own(u, p.get("resource_id"));
                if (n == null || n.isDir()) return fail(NOT_FOUND, "文件不存在");
                n.offsetMs = num(p.get("view_offset_mills"), 0L);
                n.viewTime = tick();
                return ok(null);
            }
            case "/cfi/videoTranscode/saveDefaultVideoOpt":
                u.defaultBitrateId = p.getOrDefault("bitrate_id", "0");
                u.defaultBandwidth = num(p.get("band_width"), 0L);
                return ok(null);
            case "/cfi/video/subtitles/getList": {
                Node v = own(u, p.get("file_id"));
                if (v == null || v.type != 2) return fail(NOT_FOUND, "视频不存在");
                List<Object> list = new ArrayList<>();
                for (Sub sub : v.subtitles == null ? new ArrayList<Sub>() : v.subtitles) {
                    list.add(map("name", sub.name, "subtitlesFileId", sub.id, "selection", sub.id.equals(selectedSub(v)) ? "1" : "0",
                            "url", base + "/subtitle/" + sub.id + ".srt"));
                }
                return ok(list);
            }
            case "/cfi/video/subtitles/selection": {
                Node v = own(u, p.get("vfile_id"));
                if (v == null || v.type != 2) return fail(NOT_FOUND, "视频不存在");
                switch ((int) num(p.get("type"), 0L)) {
                    case 1:
                        Sub sub = subs.get(p.get("sfile_id"));
                        if (sub == null || sub.video != v) return fail(NOT_FOUND, "字幕不存在");
                        v.selectedSub = sub.id;
                        return ok(null);
                    case 2: v.subOff = false; return ok(null);
                    case 3: v.subOff = true; return ok(null);
                    default: return fail(BAD_PARAM, "参数错误");
                }
            }
            default: return null;
        }
    }

    private Reply userInfo(User u, String base) {
        long now = System.currentTimeMillis(), used = 0;
        for (Node n : byId.values()) if (n.owner == u) used += n.isDir() ? 0 : n.size;
        long expire = "none".equals(u.pack) ? 0 : started + u.packDays * DAY;
        Map<String, Object> pv = new LinkedHashMap<>(data.packs.getOrDefault(u.pack, new LinkedHashMap<>()));
        Object remark = pv.get("privilegedRemark");
        if (remark instanceof String && ((String) remark).startsWith("/")) pv.put("privilegedRemark", base + remark);
        pv.put("packCode", u.pack);
        pv.put("packExpireMills", expire);
        pv.put("packRemainMills", Math.max(0, expire - now));
        pv.put("vipExpire", u.vipDays > 0 ? started + u.vipDays * DAY : 0);
        pv.put("centuryVip", u.centuryVip);
        pv.put("privilegedUser", u.privilegedUser);
        pv.put("privilegedType", u.privilegedUser);
        pv.put("cloudVideoPlayCountRemain", u.previewCount);
        return ok(map("userId", u.userId, "rootDirId", u.root.id, "nickName", u.nickName, "phoneBind", u.phoneBind,
                "userPassport", u.userPassport, "icon", base + "/img/avatar/" + u.userId + ".png",
                "createTime", format(u.root.created), "userQuota", u.quota, "userQuotaUsed", used, "privilege", pv));
    }

    private Reply video(User u, Map<String, String> p, String base) {
        Node v = own(u, p.get("fileId"));
        if (v == null) v = byUid.get(p.get("fileUid"));
        if (v == null || v.owner != u || v.type != 2) return fail(NOT_FOUND, "视频不存在");
        if (v.size > data.maxPreviewSize) return fail(535, "视频超过" + data.maxPreviewSize / (1L << 30) + "G，暂不支持在线预览");
        if (v.status == 4 && !Boolean.TRUE.equals(data.packs.getOrDefault(u.pack, new HashMap<>()).get("cloudVideoPlay"))) {
            if (u.previewCount <= 0) return fail(534, "今日视频预览次数已用完");
            u.previewCount--;
        }
        return ok(map("name", v.name, "status", v.status, "m3u8Url", v.status == 4 ? base + "/video/" + v.uid + "/master.m3u8" : "",
                "bitrateId", (int) num(u.defaultBitrateId, 0L), "bandwidth", u.defaultBandwidth, "playDuration", v.duration,
                "viewOffsetMills", v.offsetMs, "subtitlesSwitch", !v.subOff && selectedSub(v) != null ? "1" : "0"));
    }

    private static String selectedSub(Node v) {
        return v.selectedSub != null ? v.selectedSub : v.subtitles == null || v.subtitles.isEmpty() ? null : v.subtitles.get(0).id;
    }

    private List<Node> select(User u, boolean recent) {
        List<Node> l = new ArrayList<>();
        for (Node n : byId.values()) if (n.owner == u && (recent ? n.viewTime > 0 && !n.isDir() : n.favTime > 0)) l.add(n);
        return l;
    }

    /** One page after the cursor ("sort" = the last item's sort key) in the given order; folders first. */
    private Reply page(List<Node> items, String order, boolean desc, Map<String, String> p, List<Object> crumbs, String base) {
        String cursor = p.getOrDefault("sort", "");
        int limit = (int) Math.max(1, num(p.get("limit"), 30L));
        List<String[]> keyed = new ArrayList<>();
        for (Node n : items) keyed.add(new String[] {sortKey(n, order, desc), n.id});
        keyed.sort((a, b) -> desc ? b[0].compareTo(a[0]) : a[0].compareTo(b[0]));
        List<Object> out = new ArrayList<>();
        boolean more = false;
        for (String[] k : keyed) {
            if (!cursor.isEmpty() && (desc ? k[0].compareTo(cursor) >= 0 : k[0].compareTo(cursor) <= 0)) continue;
            if (out.size() == limit) {
                more = true;
                break;
            }
            out.add(item(byId.get(k[1]), k[0], base));
        }
        return ok(map("first", cursor.isEmpty(), "hasNext", more, "fileList", out, "crumbsList", crumbs));
    }

    private static String sortKey(Node n, String order, boolean desc) {
        String field;
        switch (order == null ? "" : order) {
            case "name": field = n.name.toLowerCase(Locale.ROOT); break;
            case "size": field = String.format("%020d", n.size); break;
            case "viewTime": field = String.format("%015d", n.viewTime); break;
            default: field = String.format("%015d", n.created);   // createTime, updateTime
        }
        return (n.isDir() != desc ? "0" : "1") + field + "/" + n.id;
    }

    private Map<String, Object> item(Node n, String sort, String base) {
        return map("collect", n.favTime > 0 ? 1 : 0, "createTime", format(n.created), "updateTime", format(n.created),
                "name", n.name, "resourceId", n.id, "resourceUid", n.uid, "parentId", n.parent == null ? "0" : n.parent.id,
                "resourceType", n.isDir() ? 1 : 2, "dirType", n.dirType, "type", n.type, "size", n.size, "sort", sort,
                "src", n.type == 1 || n.type == 2 ? base + "/img/thumb/" + n.uid + ".png" : "", "extName", n.ext,
                "hidden", n.hidden, "viewOffsetMills", n.offsetMs, "viewTime", n.viewTime > 0 ? format(n.viewTime) : null);
    }

    // ---- lookups for the media paths ----
    synchronized Node node(String uid) {
        return byUid.get(uid);
    }

    synchronized User user(String userId) {
        return users.get(userId);
    }

    synchronized Sub subtitle(String id) {
        return subs.get(id);
    }

    /** Fetching a photo's full view counts as viewing it. */
    synchronized void viewed(Node n) {
        if (n.type == 1) n.viewTime = tick();
    }

    private Node own(User u, String id) {
        Node n = id == null ? null : byId.get(id);
        return n != null && n.owner == u ? n : null;
    }

    private long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    // ---- small helpers ----
    static Reply ok(Object data) {
        return new Reply(OK, "success", data);
    }

    static Reply fail(int code, String message) {
        return new Reply(code, message, null);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static long num(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static long parseTime(String t) {
        return LocalDateTime.parse(t, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String format(long millis) {
        return TIME.format(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
