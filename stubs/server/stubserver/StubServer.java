// Stand-in for the app's backend server (settings, album lists/tags/details, download/collect counters,
// feedback, focus banners and the images themselves), serving from data.json: every answer is computed
// from stubs/server/data.json (relative to the working directory, or -Dstub.data=PATH) and the request.
// Answers use the app's envelope {"err_code":0|-1,"data":...[,"totalPage":T,"currentPage":P]} and the
// JSON field names of the app's model classes (Cate, Album, Photo, PhotoBean, SettingBean, CustomAd).
// Image paths come from the data file's "image_path" pattern ({album}, {n}; n=0 is the album cover)
// and are answered as absolute URLs on this server (base() + path); GET on such a path draws a JPEG.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    // ---- shapes of the data file ----
    static class Data {
        String ad_name = "gdt";
        String image_path = "/img/{album}/{n}.jpg";
        List<Map<String, String>> ads = List.of();
        List<String> tags = List.of();
        List<CateD> cates = List.of();
        List<AlbumD> albums = List.of();
    }
    static class CateD { String id; String name; int position; List<Integer> focus = List.of(); }
    static class AlbumD { int id; String cate; int w, h; long date; List<String> tags = List.of(); List<int[]> photos = List.of(); }

    // ---- shapes of the answers (field names = the app's model fields) ----
    record Cate(String id, String name, int position) {}
    record Album(int id, int listId, String url, int width, int height, int count, long date) {}
    record Photo(int id, int albumId, String url, int width, int height, long date) {}
    record PhotoBean(List<Photo> images, List<String> thumbs, List<String> tags) {}
    record SettingBean(long server_time, String ad_name, List<Map<String, String>> ads, List<Cate> site, List<String> tags) {}

    /** An answer with err_code -1 and this text as data. */
    static class Fail extends RuntimeException { private static final long serialVersionUID = 1L; Fail(String msg) { super(msg); } }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String FEEDBACK = "/api/v1/feedback/create", FOCUS = "/focus";
    private static final Set<String> ROUTES = Set.of("/api/v1/server/setting", "/api/v1/album/list", "/api/v1/album/tag",
            "/api/v1/album/view", "/api/v1/album/download-counter", "/api/v1/album/collect-counter", FEEDBACK, FOCUS);

    private final Data data;
    private final Map<String, CateD> cates = new LinkedHashMap<>();
    private final Map<Integer, AlbumD> albums = new LinkedHashMap<>();
    private final Map<String, int[]> images = new HashMap<>();          // path -> {width, height, albumId, n}
    private final Map<String, byte[]> jpegs = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> downloads = new ConcurrentHashMap<>(), collects = new ConcurrentHashMap<>();
    private final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path feedbackLog;
    private HttpServer server;
    private ExecutorService pool;

    private StubServer(Data d, Path feedbackLog) {
        this.data = d;
        this.feedbackLog = feedbackLog;
        if (!d.image_path.startsWith("/") || !d.image_path.contains("{album}") || !d.image_path.contains("{n}"))
            throw new IllegalStateException("image_path must start with / and contain {album} and {n}");
        for (CateD c : d.cates) { Integer.parseInt(c.id); cates.put(c.id, c); }
        for (AlbumD a : d.albums) {
            if (!cates.containsKey(a.cate)) throw new IllegalStateException("album " + a.id + ": unknown category " + a.cate);
            if (albums.put(a.id, a) != null) throw new IllegalStateException("duplicate album " + a.id);
            images.put(imagePath(a.id, 0), new int[]{a.w, a.h, a.id, 0});
            for (int i = 0; i < a.photos.size(); i++)
                images.put(imagePath(a.id, i + 1), new int[]{a.photos.get(i)[0], a.photos.get(i)[1], a.id, i + 1});
        }
        for (CateD c : d.cates)
            for (int id : c.focus)
                if (!albums.containsKey(id)) throw new IllegalStateException("focus of " + c.id + ": unknown album " + id);
    }

    /** Reads the data file and starts serving on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        Path file = Path.of(System.getProperty("stub.data", "stubs/server/data.json"));
        Data d;
        try (Reader r = Files.newBufferedReader(file, UTF_8)) {
            d = GSON.fromJson(r, Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file.toAbsolutePath(), e);
        }
        StubServer s = new StubServer(d, Path.of(System.getProperty("stub.feedback", "target/feedback.log")));
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    public int downloadCount(int albumId) { return downloads.getOrDefault(albumId, 0); }
    public int collectCount(int albumId) { return collects.getOrDefault(albumId, 0); }
    /** Feedback received so far (content, contact, useragent), oldest first. */
    public List<Map<String, String>> feedback() { return List.copyOf(feedback); }
    /** Every request seen, as "METHOD /raw/path?rawQuery". */
    public List<String> requests() { return List.copyOf(requests); }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stub server listening on " + s.base());
    }

    // ---- request handling ----
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            if (path.startsWith("/&")) { // focus banner URL ".../&id=S": the path carries the parameters
                query = path.substring(1) + (query == null ? "" : "&" + query);
                path = FOCUS;
            }
            if (!ROUTES.contains(path) && !images.containsKey(path)) { send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(UTF_8)); return; }
            String want = path.equals(FEEDBACK) ? "POST" : "GET";
            if (!want.equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", want);
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes(UTF_8));
                return;
            }
            if (images.containsKey(path)) { send(ex, 200, "image/jpeg", jpeg(path)); return; }
            Map<String, Object> answer;
            try {
                Map<String, String> q = parseForm(query);
                answer = switch (path) {
                    case "/api/v1/server/setting" -> ok(new SettingBean(System.currentTimeMillis(), data.ad_name, data.ads,
                            cates.values().stream().map(c -> new Cate(c.id, c.name, c.position)).toList(), data.tags));
                    case "/api/v1/album/list" -> page("hot".equals(q.get("site_id")) ? related(num(q, "album_id", null)) : category(text(q, "site_id")), q);
                    case "/api/v1/album/tag" -> page(tagged(text(q, "tag")), q);
                    case "/api/v1/album/view" -> ok(view(num(q, "album_id", null)));
                    case "/api/v1/album/download-counter" -> ok(count(downloads, num(q, "album_id", null)));
                    case "/api/v1/album/collect-counter" -> ok(count(collects, num(q, "album_id", null)));
                    case FEEDBACK -> ok(feedback(ex));
                    default -> list(focus(text(q, "id")), 1, 1);
                };
            } catch (Fail | IllegalArgumentException e) { // IllegalArgumentException: malformed %-escapes
                answer = new LinkedHashMap<>();
                answer.put("err_code", -1);
                answer.put("data", String.valueOf(e.getMessage()));
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("err_code", 0);
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> list(List<Album> items, int totalPage, int currentPage) {
        Map<String, Object> m = ok(items);
        m.put("totalPage", totalPage);
        m.put("currentPage", currentPage);
        return m;
    }

    private static Map<String, Object> page(List<Album> all, Map<String, String> q) {
        int size = num(q, "pageSize", 20), page = num(q, "page", 1);
        if (size < 1 || page < 1) throw new Fail("pageSize and page must be positive");
        int from = (int) Math.min((long) (page - 1) * size, all.size()), to = Math.min(from + size, all.size());
        return list(new ArrayList<>(all.subList(from, to)), Math.max(1, (all.size() + size - 1) / size), page);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8);
            if (!k.isEmpty()) m.put(k, i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static String text(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new Fail("缺少参数 " + name);
        return v;
    }

    private static int num(Map<String, String> q, String name, Integer dflt) {
        String v = q.get(name);
        if ((v == null || v.isEmpty()) && dflt != null) return dflt;
        try {
            return Integer.parseInt(text(q, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail("参数 " + name + " 不是数字: " + v);
        }
    }

    // ---- answers computed from the data ----
    private String imagePath(int album, int n) { return data.image_path.replace("{album}", "" + album).replace("{n}", "" + n); }
    private String url(int album, int n) { return base() + imagePath(album, n); }
    private Album album(AlbumD a) { return new Album(a.id, Integer.parseInt(a.cate), url(a.id, 0), a.w, a.h, a.photos.size(), a.date); }

    private AlbumD albumOrFail(int id) {
        AlbumD a = albums.get(id);
        if (a == null) throw new Fail("相册不存在: " + id);
        return a;
    }

    private CateD cateOrFail(String id) {
        CateD c = cates.get(id);
        if (c == null) throw new Fail("分类不存在: " + id);
        return c;
    }

    private List<Album> category(String id) {
        cateOrFail(id);
        return albums.values().stream().filter(a -> a.cate.equals(id)).map(this::album).toList();
    }

    /** Albums sharing a tag with album id (itself left out), most shared tags first, then data order. */
    private List<Album> related(int id) {
        AlbumD self = albumOrFail(id);
        Map<AlbumD, Long> shared = new LinkedHashMap<>();
        for (AlbumD a : albums.values()) {
            long n = a.tags.stream().filter(self.tags::contains).count();
            if (a.id != id && n > 0) shared.put(a, n);
        }
        return shared.entrySet().stream().sorted(Map.Entry.<AlbumD, Long>comparingByValue(Comparator.reverseOrder()))
                .map(e -> album(e.getKey())).toList();
    }

    private List<Album> tagged(String tag) {
        return albums.values().stream().filter(a -> a.tags.contains(tag)).map(this::album).toList();
    }

    private List<Album> focus(String cateId) {
        return cateOrFail(cateId).focus.stream().map(id -> album(albums.get(id))).toList();
    }

    private PhotoBean view(int id) {
        AlbumD a = albumOrFail(id);
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < a.photos.size(); i++)
            photos.add(new Photo(a.id * 100 + i + 1, a.id, url(a.id, i + 1), a.photos.get(i)[0], a.photos.get(i)[1], a.date));
        return new PhotoBean(photos, photos.stream().map(Photo::url).toList(), a.tags);
    }

    private int count(Map<Integer, Integer> counter, int id) {
        albumOrFail(id);
        return counter.merge(id, 1, Integer::sum);
    }

    private String feedback(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> f = type.startsWith("multipart/") ? multipart(body, type) : parseForm(new String(body, UTF_8));
        if (f.getOrDefault("content", "").isBlank()) throw new Fail("反馈内容不能为空");
        Map<String, String> entry = new LinkedHashMap<>();
        for (String k : List.of("content", "contact", "useragent")) entry.put(k, f.getOrDefault(k, ""));
        synchronized (feedbackLog) {
            if (feedbackLog.toAbsolutePath().getParent() != null) Files.createDirectories(feedbackLog.toAbsolutePath().getParent());
            Files.writeString(feedbackLog, Instant.now() + "\t" + GSON.toJson(entry) + "\n", UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            feedback.add(entry);
        }
        return "ok";
    }

    /** Minimal multipart/form-data reader for text fields (in case the client sends the form that way). */
    private static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> m = new LinkedHashMap<>();
        String boundary = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) continue;
            String value = part.substring(split + 4).replaceFirst("\r\n$", "");
            m.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), UTF_8));
        }
        return m;
    }

    /** A gradient at the image's size with "album/n" written on it (n=0: cover); cached per path. */
    private byte[] jpeg(String path) {
        return jpegs.computeIfAbsent(path, p -> {
            int[] im = images.get(p);
            BufferedImage img = new BufferedImage(im[0], im[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            float hue = (im[2] * 37 % 360) / 360f;
            g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.35f, 0.98f), im[0], im[1], Color.getHSBColor(hue + 0.1f * im[3], 0.6f, 0.7f)));
            g.fillRect(0, 0, im[0], im[1]);
            try {
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, im[0] / 7)));
                g.drawString(im[2] + "/" + im[3], 6, im[1] / 2);
            } catch (Throwable noFonts) { // headless box without fonts: the plain gradient will do
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
