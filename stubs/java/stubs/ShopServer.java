/*
 * ShopServer: a stand-in for the shop's HTTP server, which can't be had. Written from the app's
 * callers in src/main/java/ir/peltador: form POSTs to /admin/server.php (Routins.sendData), file
 * GETs under /admin/<folder>/ and /app.apk (Routins.downloadFile), and the multipart upload
 * (Routins.uploadFileTo). The app names it under several hosts; they are all this one server,
 * reached through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so it answers any Host and
 * absolute-form request lines.
 * State is kept in memory, seeded from stubs/shop.txt; the files it serves are in stubs/media (both
 * found relative to the working directory, the repo root). The SMS gateway is not stood in for:
 * set_mobile only prints "SMS to <mobile>: <code>" and keeps the code (lastSmsCode).
 * Run alone, from the repo root: java stubs/java/stubs/ShopServer.java [port]   (default 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.*;
import java.util.regex.Pattern;

public class ShopServer {
    private static final Path DIR = Path.of("stubs");
    private static final Set<String> FOLDERS = Set.of("brand", "sublist", "adver", "news", "message");
    private static final Set<String> USER_ACTIONS = Set.of("set_mobile", "check_received_sms", "save_data", "basket",
            "add_basket", "remove_basket", "order_basket", "like", "dislike", "message", "request", "upload");

    private final HttpServer http;
    private final Random random = new Random();
    private String sell = "1", version = "";
    private final List<String> catalog = new ArrayList<>();             // branch, brand, sublist, sublist_data lines
    private final Map<Integer, Integer> parents = new HashMap<>();       // sublist kindex -> parent_sublist
    private final Map<Integer, String[]> advers = new LinkedHashMap<>(); // kindex -> the 59 fields
    private final Map<Integer, String> images = new HashMap<>();         // adver kindex -> "image~id~id..."
    private final List<String[]> news = new ArrayList<>();               // news~note~des~d1~smalldes~sort_index~kind~kindex
    private final List<String[]> messages = new ArrayList<>();           // message~description~cdate~image~kindex
    private final Map<String, User> users = new HashMap<>();             // by password_code
    private final List<Basket> baskets = new ArrayList<>();
    private final Map<Integer, Request> requests = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();        // mobile -> last code sent
    private int nextUser = 1, nextBasket = 1, nextOrder = 1001, nextRequest = 1;

    private static class User {
        int index;
        String mobile, pendingMobile, pendingCode;
        final Map<String, String> profile = new HashMap<>();
        final Set<Integer> likes = new HashSet<>(), delivered = new HashSet<>();
    }

    private static class Basket {
        User user;
        int adver, kindex, dcount, price, shipment, discount, status, code;
        String cdate;
    }

    private static class Request {
        User user;
        String title, description, cgroup;
        byte[] upload;
    }

    private ShopServer(int port) throws IOException {
        load(DIR.resolve("shop.txt"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static ShopServer start(int port) throws IOException {
        ShopServer server = new ShopServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The code set_mobile "sent" by SMS to that mobile, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The file uploaded for the request with that id, or null. */
    public synchronized byte[] upload(int requestId) {
        Request request = requests.get(requestId);
        return request == null ? null : request.upload;
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ShopServer listening on 127.0.0.1:" + server.port());
    }

    public synchronized void load(Path file) throws IOException {
        String[] last = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("~", -1);
            switch (f[0]) {
                case "data" -> sell = f[1];
                case "new_version" -> version = f[1];
                case "branch", "brand", "sublist_data" -> catalog.add(line);
                case "sublist" -> {
                    catalog.add(line);
                    parents.put(num(f[5]), num(f[1]));
                }
                case "adver" -> {
                    if (f.length != 59)
                        throw new IOException("adver line with " + f.length + " fields, not 59: " + line);
                    advers.put(num(f[58]), last = f);
                }
                case "image" -> images.put(num(last[58]), line);
                case "news" -> news.add(f);
                case "message" -> messages.add(f);
                default -> throw new IOException("unknown line in " + file + ": " + line);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/admin/server.php")) {
                String type = Objects.toString(exchange.getRequestHeaders().getFirst("Content-Type"), "");
                Map<String, String> params = new HashMap<>();
                form(exchange.getRequestURI().getRawQuery(), params);
                params.remove("password_code"); // a secret counts only from the body
                byte[] secret = part(type, body, "password_code");
                if (!type.startsWith("multipart/"))
                    form(new String(body, StandardCharsets.UTF_8), params);
                else if (secret != null)
                    params.put("password_code", new String(secret, StandardCharsets.UTF_8));
                String reply;
                try {
                    synchronized (this) {
                        reply = action(params, type, body);
                    }
                } catch (NumberFormatException e) {
                    reply = "error~invalid.number";
                }
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = null;
            String[] parts = path.split("/");
            if (path.equals("/app.apk"))
                file = DIR.resolve("media/app.apk");
            else if (parts.length == 4 && parts[1].equals("admin") && FOLDERS.contains(parts[2])
                    && parts[3].matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*"))
                file = DIR.resolve("media").resolve(parts[2]).resolve(parts[3]);
            if (file != null && Files.isRegularFile(file)) {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
                send(exchange, 200, Files.readAllBytes(file));
            } else
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, ("error~" + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Adds application/x-www-form-urlencoded pairs; a repeated key keeps its last value. */
    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private String action(Map<String, String> p, String type, byte[] body) {
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "data":
                return "data~" + sell + (catalog.isEmpty() ? "" : "\n" + String.join("\n", catalog));
            case "adver":
                return adver(p);
            case "new_version":
                return version;
            case "signup": {
                User user = new User();
                user.index = nextUser++;
                user.profile.putAll(p);
                String code = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                users.put(code, user);
                return "signup~" + code + "~" + user.index;
            }
            case "news": {
                int kind = num(p.get("kind"));
                StringJoiner out = new StringJoiner("\n");
                news.stream().filter(n -> num(n[6]) == kind).sorted(Comparator.comparingInt(n -> num(n[5])))
                        .forEach(n -> out.add(String.join("~", "news", n[1], n[2], n[3], n[4], n[5], n[7])));
                return out.toString();
            }
            case "view": {
                int kindex = num(p.get("kindex"));
                for (String[] n : news)
                    if (num(n[7]) == kindex)
                        return String.join("~", n);
                return "error~invalid.kindex";
            }
        }
        if (!USER_ACTIONS.contains(action))
            return "error~unknown.action";
        User user = users.get(p.getOrDefault("password_code", ""));
        if (user == null)
            return "error~invalid.password_code";
        switch (action) {
            case "set_mobile": {
                String mobile = p.getOrDefault("mobile", "").trim();
                if (mobile.isEmpty())
                    return "error~invalid.mobile";
                user.profile.putAll(p);
                user.pendingMobile = mobile;
                user.pendingCode = String.format("%04d", random.nextInt(10000));
                smsCodes.put(mobile, user.pendingCode);
                System.out.println("SMS to " + mobile + ": " + user.pendingCode);
                return "ok";
            }
            case "check_received_sms": {
                if (user.pendingCode == null || !user.pendingCode.equals(p.getOrDefault("sms_code", "").trim()))
                    return "invalid.sms_code";
                for (User other : users.values())
                    if (user.pendingMobile.equals(other.mobile))
                        other.mobile = null;
                user.mobile = user.pendingMobile;
                user.pendingMobile = user.pendingCode = null;
                return "ok";
            }
            case "save_data":
                user.profile.putAll(p);
                return "ok";
            case "basket": {
                StringJoiner out = new StringJoiner("\n");
                for (Basket b : baskets)
                    if (b.user == user)
                        out.add("basket~" + b.adver + "~" + b.cdate + "~" + b.dcount + "~" + b.price + "~" + b.shipment
                                + "~" + b.status + "~" + b.code + "~" + b.kindex + "~" + b.discount);
                return out.toString();
            }
            case "add_basket": {
                int adverIndex = num(p.get("adver_index")), dcount = num(p.get("dcount"));
                String[] a = advers.get(adverIndex);
                if (a == null)
                    return "error~invalid.adver_index";
                if (!sell.equals("1"))
                    return "error~sell.disabled";
                if (dcount <= 0 || dcount > num(a[5]))
                    return "error~not_enough.exists_count";
                Basket b = openRows(user).stream().filter(r -> r.adver == adverIndex).findFirst().orElse(null);
                if (b == null) {
                    b = new Basket();
                    b.user = user;
                    b.adver = adverIndex;
                    b.kindex = nextBasket++;
                    baskets.add(b);
                }
                boolean second = num(a[13]) != 0 && num(a[18]) <= dcount && dcount <= num(a[19]);
                b.dcount = dcount;
                b.price = num(a[second ? 13 : 4]);
                b.discount = num(a[second ? 15 : 14]);
                b.shipment = num(a[second ? 21 : 20]);
                b.cdate = now();
                return "ok~" + b.cdate + "~" + b.kindex + "~" + b.dcount + "~" + b.price + "~" + b.shipment + "~" + b.discount;
            }
            case "remove_basket": {
                int kindex = num(p.get("basket_index"));
                return openRows(user).stream().filter(b -> b.kindex == kindex).findFirst()
                        .map(b -> baskets.remove(b) ? "ok" : "error").orElse("error~invalid.basket_index");
            }
            case "order_basket": {
                List<Basket> rows = openRows(user);
                if (rows.isEmpty())
                    return "error~empty.basket";
                for (Basket b : rows)
                    if (b.dcount > num(advers.get(b.adver)[5]))
                        return "error~not_enough.exists_count";
                int number = nextOrder++;
                for (Basket b : rows) {
                    String[] a = advers.get(b.adver);
                    a[5] = String.valueOf(num(a[5]) - b.dcount);
                    a[25] = String.valueOf(num(a[25]) + b.dcount);
                    b.code = number;
                    b.status = 1;
                }
                return "ok~" + number;
            }
            case "like", "dislike": {
                int kindex = num(p.get("kindex"));
                String[] a = advers.get(kindex);
                if (a == null)
                    return "error~invalid.kindex";
                boolean like = action.equals("like");
                if (like ? user.likes.add(kindex) : user.likes.remove(kindex))
                    a[9] = String.valueOf(num(a[9]) + (like ? 1 : -1));
                return "ok~" + a[9];
            }
            case "message": {
                StringJoiner out = new StringJoiner("\n");
                for (String[] m : messages)
                    if (user.delivered.add(num(m[4])))
                        out.add(String.join("~", m));
                return out.toString();
            }
            case "request": {
                Request r = new Request();
                r.user = user;
                r.title = p.getOrDefault("title", "");
                r.description = p.getOrDefault("description", "");
                r.cgroup = p.getOrDefault("cgroup", "");
                if (r.title.isBlank())
                    return "error~invalid.title";
                requests.put(nextRequest, r);
                return "ok~" + nextRequest++;
            }
            default: { // upload
                Request r = requests.get(num(p.get("kindex")));
                if (r == null || r.user != user)
                    return "error~invalid.kindex";
                byte[] file = part(type, body, "upload");
                if (file == null)
                    return "error~no.upload";
                r.upload = file;
                return "ok";
            }
        }
    }

    private String adver(Map<String, String> p) {
        StringJoiner out = new StringJoiner("\n");
        if (p.containsKey("selected_index")) {
            String[] a = advers.get(num(p.get("selected_index")));
            if (a != null) {
                a[12] = String.valueOf(num(a[12]) + 1);
                out.add(String.join("~", a)).add(images.getOrDefault(num(a[58]), "image"));
            }
            return out.toString();
        }
        int sublist = optional(p.get("sublist")), brand = optional(p.get("brand")), sellKind = optional(p.get("sell_kind"));
        String order = p.getOrDefault("order", "");
        int key = order.equals("sell_count") ? 25 : order.equals("kindex") ? 58 : 5;
        advers.values().stream()
                .filter(a -> (sublist == 0 || within(num(a[7]), sublist)) && (brand == 0 || num(a[10]) == brand)
                        && (sellKind == 0 || num(a[1]) == sellKind))
                .sorted(Comparator.comparingInt((String[] a) -> num(a[key])).reversed())
                .forEach(a -> out.add(String.join("~", a)).add(images.getOrDefault(num(a[58]), "image")));
        return out.toString();
    }

    /** Whether sublist is top or one of its descendants. */
    private boolean within(int sublist, int top) {
        for (int depth = 0; sublist != 0 && depth < 20; depth++, sublist = parents.getOrDefault(sublist, 0))
            if (sublist == top)
                return true;
        return false;
    }

    private List<Basket> openRows(User user) {
        return baskets.stream().filter(b -> b.user == user && b.code == 0).toList();
    }

    /** The content of the multipart part with that name (boundary from the Content-Type), or null. */
    private static byte[] part(String type, byte[] body, String name) {
        int at = type.indexOf("boundary=");
        if (at < 0)
            return null;
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !Pattern.compile("(?i)(?<![a-z_])name=\"" + name + "\"").matcher(part.substring(0, head)).find())
                continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static int num(String text) {
        return Integer.parseInt(text == null ? "" : text.trim());
    }

    private static int optional(String text) {
        return text == null || text.isBlank() ? 0 : num(text);
    }

    /** Now as yyyy/mm/dd-hh:mm in the Solar Hijri calendar, as the app shows dates. */
    private static String now() {
        LocalDateTime t = LocalDateTime.now();
        int gy = t.getYear(), gm = t.getMonthValue(), gd = t.getDayOfMonth();
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%04d/%02d/%02d-%02d:%02d", jy, jm, jd, t.getHour(), t.getMinute());
    }
}
