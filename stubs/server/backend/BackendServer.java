/*
 * A stand-in for the app's backend server, made for this project: the tests and the start run it on
 * 127.0.0.1 (R.string.baseUrl) so that the app talks to nothing else. It keeps its own state in memory
 * (SMS codes, users, profiles, avatars, feedback, plans, banners, paid items, app version) and speaks the
 * app's protocol: POST bodies are Base64 of a flat JSON map of strings, replies are plain JSON.
 * The question-bank calls and the bank zip are answered by BankService. It never grants membership; only a
 * test's own call (grantMembership, grantPurchase) does.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class BackendServer {
    public static final int DEFAULT_PORT = 18920;
    private static final String ROOT = "/answer/";
    private static final String TOURIST = "000000";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final String DEFAULT_AVATAR = "avatar-default.png";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String base;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final BankService bank = new BankService();
    private final byte[] apk;

    private final Map<String, String> authCodes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final User tourist;
    private int nextUserId = 100001;
    private final List<Feedback> feedback = new ArrayList<>();
    private int nextBugId = 1;
    private int nextFile = 1;
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Plan> plans = Arrays.asList(
            new Plan("限时特惠", 30, "月度会员"), new Plan("", 78, "季度会员"), new Plan("", 198, "年度会员"));
    private final Map<String, List<Purchase>> purchases = new HashMap<>();
    private String latestApp = "1.0.0";
    private int updateStatus = 1;
    private String updateMsg = "发现新版本，是否立即更新？";

    private static class User {
        String id, phone, mac, nickName, createDate, memberDate, avatar, inviteCode, invitedBy;
        int role = 1, visits;
    }

    private static class Feedback {
        int bugId;
        String userId, content, createDate, reply;
        List<String> icons = new ArrayList<>();
    }

    private static class Plan {
        final String name, detail;
        final double rate;

        Plan(String name, double rate, String detail) {
            this.name = name;
            this.rate = rate;
            this.detail = detail;
        }
    }

    private static class Purchase {
        int itemId;
        String createDate, memberDate;
    }

    private BackendServer(int port) throws IOException {
        apk = makeApk();
        files.put(DEFAULT_AVATAR, makeDefaultAvatar());
        tourist = new User();
        tourist.id = TOURIST;
        tourist.phone = "";
        tourist.nickName = "游客";
        tourist.createDate = now(0);
        tourist.memberDate = now(-1);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
        server.createContext(ROOT, this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend stand-in serving " + s.base);
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(ROOT.length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("files/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path.substring("files/".length()));
                }
                if (data == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
            } else if (path.equals("download/answer_android.zip")) {
                sendRange(ex, bank.bankZip(), "application/zip");
            } else if (path.equals("download/et.apk")) {
                sendRange(ex, apk, "application/vnd.android.package-archive");
            } else if (path.equals("page/vip") || path.equals("page/invite") || path.equals("page/score")) {
                String html;
                synchronized (this) {
                    html = path.equals("page/vip") ? vipPage(query.get("userId"))
                            : path.equals("page/invite") ? invitePage(query.get("userId")) : scorePage(query.get("userId"));
                }
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                Object reply;
                Map<String, String> req = body(ex.getRequestBody());
                synchronized (this) {
                    reply = api(path, req);
                }
                if (reply == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private Object api(String path, Map<String, String> req) throws IOException {
        switch (path) {
            case "android/101": return sendCode(req.get("mobile"), req.get("mac"));
            case "android/102": return login(req.get("mobile"), req.get("mac"), req.get("BeInviteCode"));
            case "android/103":
            case "user/103": return profile(req.get("userId"));
            case "user/104": return uploadAvatar(req.get("userId"), req.get("iconString"));
            case "user/105": return rename(req.get("userId"), req.get("nickName"));
            case "user/106": return map("items", planList());
            case "android/108": return feedbackList(req.get("userId"));
            case "android/109": return replyFeedback(req.get("userId"), req.get("bugId"), req.get("content"));
            case "android/110": return newFeedback(req.get("userId"), req.get("content"), req.get("imgs"));
            case "user/111": return deleteFeedback(req.get("userId"), req.get("bugId"));
            case "user/112": return logout(req.get("userId"));
            case "user/114": return visit(req.get("userId"));
            case "android/115": return appVersion(req.get("versionName"));
            case "user/116": return map("status", 0, "BannerInviteBean", Collections.singletonList(map(
                    "InviteUrl", base + "page/invite", "title", "邀请好友", "content", "邀请好友注册，一起备考",
                    "status", 0, "id", 3)));
            case "user/119": return paidItems(req.get("userId"), req.get("subjectId"));
            case "user/s101_3": return bank.createDate();
            case "user/s101_4": return bank.wrapKey(req);
            case "user/s102": return bank.bankVersion(req);
            default: return null;
        }
    }

    private Map<String, Object> sendCode(String phone, String mac) {
        if (isEmpty(phone)) return map("status", "1", "authCode", "", "userStatus", "0");
        String code = String.valueOf(random.nextInt(999000) + 1000);
        authCodes.put(phone, code);
        User u = userByPhone(phone);
        boolean elsewhere = u != null && u.mac != null && !u.mac.equals(mac);
        return map("status", "0", "authCode", code, "userStatus", elsewhere ? "1" : "0");
    }

    private Map<String, Object> login(String phone, String mac, String inviteCode) {
        if (isEmpty(phone) || isEmpty(mac)) return map("status", "1");
        User u = userByPhone(phone);
        if (u == null) {
            u = new User();
            u.id = String.valueOf(nextUserId++);
            u.phone = phone;
            u.nickName = "用户" + u.id;
            u.createDate = now(0);
            u.memberDate = now(-1);
            u.inviteCode = newInviteCode();
            for (User inviter : users.values()) {
                if (inviter.inviteCode.equalsIgnoreCase(inviteCode)) u.invitedBy = inviter.id;
            }
            users.put(u.id, u);
        }
        u.mac = mac;
        return map("status", "0", "userId", u.id);
    }

    private Map<String, Object> profile(String userId) {
        User u = TOURIST.equals(userId) ? tourist : users.get(userId);
        Map<String, Object> reply = map("status", u == null ? 1 : 0, "newDate", now(0));
        reply.put("usermember", map("member_date", u == null ? now(-1) : u.memberDate));
        if (u == null) return reply;
        reply.put("menuList", map("createDate", u.createDate,
                "faceImg", base + "files/" + (u.avatar == null ? DEFAULT_AVATAR : u.avatar),
                "id", Integer.parseInt(u.id), "phone", u.phone, "model", 0, "role", u.role, "status", 0,
                "nickName", u.nickName, "userAccount", u.phone));
        return reply;
    }

    private Map<String, Object> uploadAvatar(String userId, String iconString) {
        User u = users.get(userId);
        if (u == null || isEmpty(iconString)) return map("status", "1");
        byte[] image = Base64.getMimeDecoder().decode(iconString.replace("%2B", "+"));
        if (u.avatar != null) files.remove(u.avatar);
        u.avatar = "avatar-" + u.id + "-" + nextFile++ + ".jpg";
        files.put(u.avatar, image);
        return map("status", "0");
    }

    private Map<String, Object> rename(String userId, String nickName) {
        User u = users.get(userId);
        if (u == null || isEmpty(nickName)) return map("status", "1");
        u.nickName = nickName;
        return map("status", "0");
    }

    private List<Object> planList() {
        List<Object> items = new ArrayList<>();
        for (Plan p : plans) items.add(map("name", p.name, "rate", p.rate, "detail", p.detail));
        return items;
    }

    private Map<String, Object> feedbackList(String userId) {
        User u = users.get(userId);
        List<Object> results = new ArrayList<>();
        if (u == null) return map("status", 1, "results", results);
        for (int i = feedback.size() - 1; i >= 0; i--) {
            Feedback f = feedback.get(i);
            if (u.role != 2 && !f.userId.equals(u.id)) continue;
            List<Object> replies = new ArrayList<>();
            if (f.reply != null) replies.add(map("content", f.reply));
            results.add(map("content", f.content, "status", f.reply == null ? 1 : 2, "imgs", replies,
                    "createDate", f.createDate, "bugId", f.bugId, "Iconimgs", String.join("|", f.icons)));
        }
        return map("status", 0, "results", results);
    }

    private Map<String, Object> replyFeedback(String userId, String bugId, String content) {
        User u = users.get(userId);
        Feedback f = feedbackById(bugId);
        if (u == null || u.role != 2 || f == null || isEmpty(content)) return map("status", "1");
        f.reply = content;
        return map("status", "0");
    }

    private Map<String, Object> newFeedback(String userId, String content, String imgs) {
        User u = users.get(userId);
        if (u == null || isEmpty(content)) return map("status", "1");
        Feedback f = new Feedback();
        f.bugId = nextBugId++;
        f.userId = u.id;
        f.content = content;
        f.createDate = now(0);
        for (String img : (imgs == null ? "" : imgs).split("\\|")) {
            if (img.isEmpty()) continue;
            String name = "feedback-" + f.bugId + "-" + nextFile++ + ".jpg";
            files.put(name, Base64.getMimeDecoder().decode(img));
            f.icons.add(base + "files/" + name);
        }
        feedback.add(f);
        return map("status", "0");
    }

    private Map<String, Object> deleteFeedback(String userId, String bugId) {
        User u = users.get(userId);
        Feedback f = feedbackById(bugId);
        if (u == null || f == null || (u.role != 2 && !f.userId.equals(u.id))) return map("status", "1");
        feedback.remove(f);
        return map("status", "0");
    }

    private Map<String, Object> logout(String userId) {
        User u = users.get(userId);
        if (u != null) u.mac = null;
        return map("status", "0");
    }

    private Map<String, Object> visit(String userId) {
        User u = users.get(userId);
        if (u == null) return map("status", "1");
        u.visits++;
        return map("status", "0");
    }

    private Map<String, Object> appVersion(String versionName) {
        int status = latestApp.equals(versionName) ? 0 : updateStatus;
        return map("status", 0, "userBean", map("status", status, "id", Integer.parseInt(latestApp.replace(".", "")),
                "versionName", latestApp, "msg", status == 0 ? "已是最新版本" : updateMsg));
    }

    /** The paid items of a subject: a morning and an afternoon paper for each year of its questions. */
    private Map<String, Object> paidItems(String userId, String subjectId) {
        List<Object> items = new ArrayList<>();
        Set<Integer> itemIds = new HashSet<>();
        int subject = subjectId != null && subjectId.matches("\\d+") ? Integer.parseInt(subjectId) : -1;
        List<String> years = bank.yearNames(subject);
        String[] halves = {"上午", "下午"};
        for (int year = 0; year < years.size(); year++) {
            for (int half = 0; half < 2; half++) {
                int id = subject * 10000 + (year + 1) * 10 + half + 1;
                itemIds.add(id);
                items.add(map("id", id, "yearName", years.get(year) + halves[half], "subjectId", subjectId, "status", 0));
            }
        }
        List<Object> bought = new ArrayList<>();
        List<Purchase> own = purchases.get(userId);
        for (Purchase p : own == null ? Collections.<Purchase>emptyList() : own) {
            if (itemIds.contains(p.itemId)) {
                bought.add(map("createDate", p.createDate, "member_date", p.memberDate, "subject_memberId", p.itemId));
            }
        }
        return map("status", 0, "resultList", items, "userYearMember", bought);
    }

    private String vipPage(String userId) {
        StringBuilder html = new StringBuilder(page("会员中心"));
        if (!users.containsKey(userId)) {
            return html.append("<p>请先登录后再开通会员</p></body></html>").toString();
        }
        html.append("<h3>开通会员，查看全部解析</h3><ul>");
        for (Plan p : plans) {
            String prepayId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            html.append("<li><b>").append(p.detail).append("</b> ￥").append(p.rate).append(' ')
                    .append(p.name).append(" <a href=\"weixin://wap/pay?prepay_id=").append(prepayId)
                    .append("\">微信支付</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private String invitePage(String userId) throws IOException {
        StringBuilder html = new StringBuilder(page("邀请好友"));
        User u = users.get(userId);
        if (u == null) {
            return html.append("<p>请先登录后查看邀请码</p></body></html>").toString();
        }
        String text = "我的邀请码：" + u.inviteCode + "，注册时填写即可，下载地址：";
        html.append("<p>我的邀请码</p><h2>").append(u.inviteCode).append("</h2>")
                .append("<p>好友注册时填写您的邀请码</p><a href=\"").append(base).append("user/154?text=")
                .append(URLEncoder.encode(text, "UTF-8")).append(base).append("page/invite\">复制邀请信息</a>");
        return html.append("</body></html>").toString();
    }

    private String scorePage(String userId) {
        StringBuilder html = new StringBuilder(page("成绩查询"));
        User u = users.get(userId);
        if (u == null) {
            return html.append("<p>请先登录后查询成绩</p></body></html>").toString();
        }
        return html.append("<p>考生：").append(u.nickName).append("（").append(u.phone)
                .append("）</p><p>暂无考试成绩</p></body></html>").toString();
    }

    private static String page(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body>";
    }

    // ---- the methods below are for tests only ----

    /** Makes the user a member until memberDate ("yyyy-MM-dd HH:mm:ss"); the server itself never does. */
    public synchronized void grantMembership(String userId, String memberDate) {
        users.get(userId).memberDate = memberDate;
    }

    /** Records a purchase of a paid item (an id from user/119's resultList). */
    public synchronized void grantPurchase(String userId, int itemId, String createDate, String memberDate) {
        Purchase p = new Purchase();
        p.itemId = itemId;
        p.createDate = createDate;
        p.memberDate = memberDate;
        purchases.computeIfAbsent(userId, k -> new ArrayList<>()).add(p);
    }

    public synchronized void setRole(String userId, int role) {
        users.get(userId).role = role;
    }

    /** status 0: no newer app; 1: optional update; 2: forced update, with the dialog's message. */
    public synchronized void setAppUpdate(int status, String msg) {
        latestApp = status == 0 ? "1.0.0" : "1.0.1";
        updateStatus = status;
        updateMsg = msg;
    }

    public synchronized String userIdOf(String phone) {
        User u = userByPhone(phone);
        return u == null ? null : u.id;
    }

    public synchronized String authCodeOf(String phone) {
        return authCodes.get(phone);
    }

    public synchronized String macOf(String userId) {
        return users.get(userId).mac;
    }

    public synchronized String nicknameOf(String userId) {
        return users.get(userId).nickName;
    }

    public synchronized byte[] avatarOf(String userId) {
        User u = users.get(userId);
        return u.avatar == null ? null : files.get(u.avatar);
    }

    public synchronized int visitsOf(String userId) {
        return users.get(userId).visits;
    }

    public synchronized String inviteCodeOf(String userId) {
        return users.get(userId).inviteCode;
    }

    public synchronized String inviterOf(String userId) {
        return users.get(userId).invitedBy;
    }

    /** The user's feedback entries as android/108 lists them. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> feedbackOf(String userId) {
        return (List<Map<String, Object>>) feedbackList(userId).get("results");
    }

    // ---- helpers ----

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) return u;
        }
        return null;
    }

    private Feedback feedbackById(String bugId) {
        for (Feedback f : feedback) {
            if (String.valueOf(f.bugId).equals(bugId)) return f;
        }
        return null;
    }

    private String newInviteCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(letters.charAt(random.nextInt(letters.length())));
        return code.toString();
    }

    private static String now(int seconds) {
        return LocalDateTime.now().plusSeconds(seconds).format(DATE);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private Map<String, String> body(InputStream in) throws IOException {
        String text = new String(readAll(in), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new HashMap<>();
        String json = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
        Map<String, String> map = gson.fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
        return map == null ? new HashMap<String, String>() : map;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** "Range: bytes=N-" gives 206 with the rest (416 when N is past the end); no Range gives 200 whole. */
    private static void sendRange(HttpExchange ex, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (!m.matches()) {
            send(ex, 200, type, data);
            return;
        }
        long from = Long.parseLong(m.group(1));
        if (from >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        send(ex, 206, type, Arrays.copyOfRange(data, (int) from, data.length));
    }

    /** A small zip under the APK's name: what the app downloads and hands to the installer. */
    private static byte[] makeApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\nCreated-By: backend stand-in\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The avatar of users who uploaded none: a grey figure on a light disc, as PNG. */
    private static byte[] makeDefaultAvatar() throws IOException {
        int size = 96;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x - 47.5, dy = y - 47.5;
                boolean disc = dx * dx + dy * dy < 48 * 48;
                boolean head = dx * dx + (y - 36) * (y - 36) < 16 * 16;
                boolean body = dy > 18 && dx * dx + (y - 90) * (y - 90) < 34 * 34;
                image.setRGB(x, y, !disc ? 0 : head || body ? 0xFFB0B8C0 : 0xFFE8ECF0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
