// Stand-in for the wallpaper web service (api.php and the image pages): serves the catalogue and
// images in stubs/server/data on localhost.
package wallpaperserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

public class WallpaperServer {
    public static final int PORT = 8765;
    private static final List<String> TYPES = List.of("ico_v", "ico_h", "pic_v", "orsrc");
    private static WallpaperServer running;

    record Category(int id, String name, List<Category> subcategories) {}
    record Wallpaper(int id, String file, String image, int[] cats, String tags, boolean featured, String date) {}
    record Catalogue(List<Category> categories, List<Wallpaper> wallpapers) {}
    record Previews(int count, List<Preview> previews) {}
    record Preview(int id, String url, String tags, int width, int height) {}
    record Info(String category, int category_id, int width, int height) {}
    record Count(int count) {}

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final int port;
    private final Catalogue catalogue;
    private final Map<String, Wallpaper> byFile = new HashMap<>();
    private final Map<Integer, Wallpaper> byId = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    private final Map<Integer, Set<Integer>> covers = new HashMap<>();
    private final Map<String, byte[]> bytes = new HashMap<>();
    private final Map<String, int[]> sizes = new HashMap<>();
    private final Map<Integer, Integer> downloads = new ConcurrentHashMap<>();
    private final List<Wallpaper> shuffled;
    private final Comparator<Wallpaper> newest =
            Comparator.comparing(Wallpaper::date).thenComparingInt(Wallpaper::id).reversed();
    private HttpServer server;
    private ExecutorService executor;

    public WallpaperServer(int port, File dataDir) {
        this.port = port;
        try {
            catalogue = gson.fromJson(Files.readString(new File(dataDir, "catalogue.json").toPath()), Catalogue.class);
            for (Category c : catalogue.categories()) {
                names.put(c.id(), c.name());
                Set<Integer> ids = new HashSet<>(Set.of(c.id()));
                for (Category s : c.subcategories() == null ? List.<Category>of() : c.subcategories()) {
                    names.put(s.id(), s.name());
                    covers.put(s.id(), Set.of(s.id()));
                    ids.add(s.id());
                }
                covers.put(c.id(), ids);
            }
            for (Wallpaper w : catalogue.wallpapers()) {
                byFile.put(w.file(), w);
                byId.put(w.id(), w);
                if (!bytes.containsKey(w.image())) {
                    byte[] b = Files.readAllBytes(new File(dataDir, "images/" + w.image()).toPath());
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(b));
                    bytes.put(w.image(), b);
                    sizes.put(w.image(), new int[]{image.getWidth(), image.getHeight()});
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        shuffled = new ArrayList<>(catalogue.wallpapers());
        Collections.shuffle(shuffled);
    }

    public static synchronized WallpaperServer startDefault() {
        if (running == null) {
            running = new WallpaperServer(PORT, new File("stubs/server/data"));
            running.start();
        }
        return running;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (WallpaperServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new WallpaperServer(port, new File(args.length > 1 ? args[1] : "stubs/server/data")).start();
        System.out.println("API:   http://localhost:" + port + "/api.php");
        System.out.println("Pages: http://localhost:" + port + "/pages");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = path.split("/");
            Wallpaper w = p.length == 4 && p[1].equals("pages") && TYPES.contains(p[2]) ? byFile.get(p[3]) : null;
            Object answer = path.equals("/api.php") ? api(query(ex.getRequestURI().getRawQuery())) : null;
            if (w != null) {
                body = bytes.get(w.image());
                type = w.image().endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (answer != null) {
                body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            body = gson.toJson(Map.of("error", String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static int number(Map<String, String> q, String key) {
        return Integer.parseInt(q.get(key));
    }

    private Object api(Map<String, String> q) {
        String action = String.valueOf(q.get("action"));
        switch (action) {
            case "categories":
                return catalogue.categories();
            case "previews":
                return previews(q);
            case "info": {
                Wallpaper w = byId.get(number(q, "id"));
                if (w == null) {
                    return List.of();
                }
                int[] size = sizes.get(w.image());
                return IntStream.of(w.cats()).mapToObj(c -> new Info(names.get(c), c, size[0], size[1]))
                        .collect(Collectors.toList());
            }
            case "download": {
                int id = number(q, "id");
                return byId.containsKey(id) ? new Count(downloads.merge(id, 1, Integer::sum)) : null;
            }
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private Previews previews(Map<String, String> q) {
        int page = number(q, "page");
        int limit = number(q, "limit");
        String type = q.get("type");
        if (page < 1 || limit < 1 || !TYPES.contains(type)) {
            throw new IllegalArgumentException("bad page, limit or type");
        }
        List<Wallpaper> list;
        if (q.containsKey("category")) {
            int c = number(q, "category");
            Set<Integer> ids = covers.getOrDefault(c, Set.of());
            list = switch (c) {
                case 0 -> shuffled;
                case 10 -> select(w -> true, newest);
                case 11 -> select(Wallpaper::featured, newest);
                case 12 -> select(w -> true, Comparator.comparingInt(
                        (Wallpaper w) -> downloads.getOrDefault(w.id(), 0)).reversed().thenComparing(newest));
                default -> select(w -> IntStream.of(w.cats()).anyMatch(ids::contains), newest);
            };
        } else if (q.containsKey("text")) {
            String text = q.get("text").toLowerCase();
            list = select(w -> w.tags().toLowerCase().contains(text), newest);
        } else {
            throw new IllegalArgumentException("category or text needed");
        }
        int from = (int) Math.min((long) (page - 1) * limit, list.size());
        int to = (int) Math.min((long) from + limit, list.size());
        List<Preview> previews = new ArrayList<>();
        for (Wallpaper w : list.subList(from, to)) {
            int[] size = sizes.get(w.image());
            previews.add(new Preview(w.id(), "http://localhost:" + port + "/pages/" + type + "/" + w.file(),
                    w.tags(), size[0], size[1]));
        }
        return new Previews(list.size(), previews);
    }

    private List<Wallpaper> select(Predicate<Wallpaper> filter, Comparator<Wallpaper> order) {
        return catalogue.wallpapers().stream().filter(filter).sorted(order).collect(Collectors.toList());
    }
}
