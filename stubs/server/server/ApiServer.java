// Stand-in for the app's API server (BaseURL.BASE_URL, https://classifieds.example/), which can't be had here.
// All data is kept in memory and seeded at start. It speaks HTTPS with the stand-in's own certificate for
// classifieds.example (api-stand-in.p12, password "stand-in"); clients reach it as their HTTPS proxy, which
// tunnels each CONNECT to it.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final String API = "/index.php/api/";
    private static final String UPLOADS = "/uploads/admin/";
    private static final String NO_DATE = "0000-00-00 00:00:00";
    private static final int[] PALETTE = {0xE53935, 0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1, 0x6D4C41, 0xFDD835};

    private static final String[] BUSINESS_KEYS = {"bus_id", "bus_title", "user_fullname", "bus_address",
            "bus_description", "avg_rating", "bus_contact", "bus_logo", "bus_latitude", "bus_longitude",
            "city_name", "is_featured", "bus_email", "category_id", "city_id"};
    private static final String[] CATEGORY_KEYS = {"id", "title", "slug", "parent", "leval", "description",
            "image", "banner_image", "status"};
    private static final String[] ITEM_KEYS = {"id", "category_id", "catalog_title", "catalog_description",
            "image_name", "status"};
    /** Form parameter name -> business column. */
    private static final String[][] BUSINESS_FIELDS = {{"bus_title", "bus_title"}, {"parent", "category_id"},
            {"bus_city", "city_id"}, {"bus_email", "bus_email"}, {"bus_address", "bus_address"},
            {"bus_contact", "bus_contact"}, {"bus_descri", "bus_description"},
            {"bus_latitude", "bus_latitude"}, {"bus_longitude", "bus_longitude"}};
    private static final String[] ITEM_FIELDS = {"category_id", "catalog_title", "catalog_description", "status"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>(); // "business/<name>" -> bytes
    private final Table users = new Table("user_id");
    private final Table cities = new Table("id");
    private final Table categories = new Table("id");
    private final Table businesses = new Table("bus_id");
    private final Table reviews = new Table("review_id");
    private final Table messages = new Table("message_id");
    private final Table catalogCategories = new Table("id");
    private final Table catalogItems = new Table("id");
    private int uploadCount;

    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();

    private final HttpsServer http;
    private final ServerSocket proxy;
    private final ExecutorService executor;

    private ApiServer(int port) throws IOException {
        seed();
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls(true)));
        proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        server.executor.execute(server::acceptTunnels);
        return server;
    }

    /**
     * Starts on a free port and points this JVM's HTTPS proxy at it, trusting the stand-in's
     * certificate, so the app's URLs reach it.
     */
    public static ApiServer startAsProxy() throws IOException {
        ApiServer server = start(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls(false).getSocketFactory());
        return server;
    }

    /** The proxy's port. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
            // already closed
        }
        executor.shutdownNow();
    }

    /** The stand-in's certificate: as the server's key, or as what a client trusts. */
    private static SSLContext tls(boolean server) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("api-stand-in.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            if (server) {
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, KEYSTORE_PASSWORD);
                context.init(keys.getKeyManagers(), null, null);
            } else {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                context.init(null, trust.getTrustManagers(), null);
            }
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- proxy

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    /** Answers a CONNECT and then carries the bytes both ways between the client and the HTTPS server. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString("ISO-8859-1").startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            executor.execute(() -> pipe(server, c));
            pipe(c, server);
        } catch (IOException ignored) {
            // the other side went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side went away
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in (HTTPS proxy) listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed data

    private void seed() {
        Map<String, String> owner = users.insert("user_fullname", "Olivia Owner", "user_email", "owner@example.com",
                "user_phone", "9876543210", "user_password", "secret");
        Map<String, String> visitor = users.insert("user_fullname", "Victor Visitor", "user_email", "visitor@example.com",
                "user_phone", "9123456780", "user_password", "secret");
        String o = owner.get("user_id");
        String v = visitor.get("user_id");

        String ahmedabad = cities.insert("city_name", "Ahmedabad").get("id");
        String surat = cities.insert("city_name", "Surat").get("id");
        String vadodara = cities.insert("city_name", "Vadodara").get("id");

        String restaurants = addCategory("Restaurants", "0", "Places to eat and drink");
        String shopping = addCategory("Shopping", "0", "Shops and stores");
        String hotels = addCategory("Hotels", "0", "Places to stay");
        String cafes = addCategory("Cafes", restaurants, "Coffee, tea and snacks");
        String pizza = addCategory("Pizza", restaurants, "Pizzerias");
        String clothing = addCategory("Clothing", shopping, "Fashion and apparel");
        addCategory("Electronics", shopping, "Gadgets and appliances");

        String cafe = addBusiness(o, "Brew & Bean Cafe", "hello@brewbean.example", "9876500001",
                "12 CG Road, Navrangpura, Ahmedabad", "Specialty coffee and fresh bakes.", cafes, ahmedabad,
                "23.0225", "72.5714", "1");
        String morning = addBusiness(o, "Morning Cup Cafe", "info@morningcup.example", "9876500002",
                "45 Ghod Dod Road, Surat", "Breakfast, tea and coffee all day.", cafes, surat,
                "21.1702", "72.8311", "0");
        String napoli = addBusiness(o, "Napoli Pizza House", "order@napoli.example", "9876500003",
                "8 Alkapuri Main Road, Vadodara", "Wood-fired pizza and pasta.", pizza, vadodara,
                "22.3072", "73.1812", "1");
        String palace = addBusiness(o, "Grand Palace Hotel", "stay@grandpalace.example", "9876500004",
                "101 Ashram Road, Ahmedabad", "Comfortable rooms near the riverfront.", hotels, ahmedabad,
                "23.0300", "72.5800", "0");
        String style = addBusiness(v, "Style Street Clothing", "shop@stylestreet.example", "9123400005",
                "22 Vesu Main Road, Surat", "Everyday fashion for everyone.", clothing, surat,
                "21.1418", "72.7709", "0");

        reviews.insert("business_id", cafe, "user_id", v, "comment", "Great coffee and friendly staff.",
                "rating", "5", "on_date", "2024-03-02 10:15:00");
        reviews.insert("business_id", cafe, "user_id", v, "comment", "Still good, a bit crowded on weekends.",
                "rating", "4", "on_date", "2024-04-11 17:40:00");
        reviews.insert("business_id", morning, "user_id", v, "comment", "Decent breakfast, slow service.",
                "rating", "3", "on_date", "2024-03-20 09:05:00");
        reviews.insert("business_id", napoli, "user_id", v, "comment", "Best pizza in town.",
                "rating", "4", "on_date", "2024-05-01 20:30:00");
        reviews.insert("business_id", style, "user_id", o, "comment", "Nice collection and fair prices.",
                "rating", "5", "on_date", "2024-05-03 12:00:00");

        messages.insert("business_id", cafe, "user_id", v, "message", "Do you have vegan options?",
                "reply", "Yes, we have oat and almond milk and vegan cakes.",
                "message_date", "2024-04-01 11:00:00", "reply_date", "2024-04-01 15:30:00");
        messages.insert("business_id", napoli, "user_id", v, "message", "Do you deliver to Alkapuri?",
                "reply", "", "message_date", "2024-05-02 18:20:00", "reply_date", NO_DATE);
        messages.insert("business_id", palace, "user_id", v, "message", "Is a double room free next weekend?",
                "reply", "", "message_date", "2024-05-05 09:45:00", "reply_date", NO_DATE);

        String beverages = catalogCategories.insert("business_id", cafe, "title", "Beverages", "parent", "0").get("id");
        String coldCoffee = catalogCategories.insert("business_id", cafe, "title", "Cold Coffee", "parent", beverages).get("id");
        addItem(beverages, "Masala Chai", "Spiced Indian tea brewed with milk.");
        addItem(coldCoffee, "Iced Latte", "Espresso over ice with chilled milk.");
    }

    private String addCategory(String title, String parent, String description) {
        Map<String, String> c = categories.insert("title", title,
                "slug", title.toLowerCase(Locale.ROOT).replace(' ', '-'), "parent", parent,
                "leval", "0".equals(parent) ? "0" : "1", "description", description,
                "image", "", "banner_image", "", "status", "1");
        String id = c.get("id");
        c.put("image", "category_" + id + ".png");
        c.put("banner_image", "banner_" + id + ".png");
        images.put("category/" + c.get("image"), png(colour(id)));
        images.put("category/" + c.get("banner_image"), png(colour(id + 3)));
        return id;
    }

    private String addBusiness(String owner, String title, String email, String contact, String address,
                               String description, String category, String city, String lat, String lng,
                               String featured) {
        Map<String, String> b = businesses.insert("user_id", owner, "bus_title", title, "bus_email", email,
                "bus_contact", contact, "bus_address", address, "bus_description", description,
                "category_id", category, "city_id", city, "bus_latitude", lat, "bus_longitude", lng,
                "bus_logo", "", "is_featured", featured);
        String id = b.get("bus_id");
        b.put("bus_logo", "logo_" + id + ".png");
        images.put("business/" + b.get("bus_logo"), png(colour(id)));
        return id;
    }

    private void addItem(String category, String title, String description) {
        Map<String, String> item = catalogItems.insert("category_id", category, "catalog_title", title,
                "catalog_description", description, "image_name", "", "status", "1");
        item.put("image_name", "item_" + item.get("id") + ".png");
        images.put("catalog/" + item.get("image_name"), png(colour(item.get("id") + 5)));
    }

    private static int colour(String seed) {
        return PALETTE[Math.abs(seed.hashCode()) % PALETTE.length];
    }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path == null) {
                path = "";
            }
            if (path.startsWith(UPLOADS)) {
                byte[] image = images.get(path.substring(UPLOADS.length()));
                if (image == null) {
                    sendJson(exchange, 404, error("Not found"));
                } else {
                    String lower = path.toLowerCase(Locale.ROOT);
                    boolean jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
                    send(exchange, 200, jpeg ? "image/jpeg" : "image/png", image);
                }
                return;
            }
            Request request = Request.read(exchange);
            Map<String, Object> answer = path.startsWith(API) ? answer(path.substring(API.length()), request) : null;
            if (answer == null) {
                sendJson(exchange, 404, error("Unknown endpoint: " + path));
            } else {
                sendJson(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 500, error("Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("responce", true);
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("responce", false);
        m.put("error", message);
        return m;
    }

    /** Answers one API call; null for an unknown endpoint. */
    private synchronized Map<String, Object> answer(String endpoint, Request r) {
        switch (endpoint) {
            case "get_city": return ok(pickAll(cities.rows, "id", "city_name"));
            case "get_categories": return getCategories();
            case "get_business": return getBusiness(r);
            case "favorite": return favorite(r);
            case "get_bussinesslist": return getBusinessList(r);
            case "add_bussiness": return addBusiness(r);
            case "editbussiness": return editBusiness(r);
            case "deletebussiness": return deleteBusiness(r);
            case "get_review": return getReviews(r);
            case "add_review": return addReview(r);
            case "deletereview": return reviews.delete(r.str("review_id"))
                    ? ok("Review deleted successfully") : error("Review not found");
            case "add_message": return addMessage(r);
            case "get_messagelist": return getMessageList(r);
            case "get_messagelist_by_business": return getMessagesByBusiness(r);
            case "message_reply": return replyMessage(r);
            case "deletemessage": return messages.delete(r.str("message_id"))
                    ? ok("Message deleted successfully") : error("Message not found");
            case "get_catalog_category": return getCatalogCategories(r);
            case "add_catalog_category": return addCatalogCategory(r);
            case "edit_catalog_category": return editCatalogCategory(r);
            case "delete_catalog_category": return catalogCategories.delete(r.str("id"))
                    ? ok("Catalogue category deleted successfully") : error("Catalogue category not found");
            case "get_catalog_by_business": return getCatalogByBusiness(r);
            case "add_catalog": return addCatalog(r);
            case "edit_catalog": return editCatalog(r);
            case "login": return login(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- categories and businesses

    private Map<String, Object> getCategories() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> top : categories.where("parent", "0")) {
            Map<String, Object> json = categoryJson(top);
            List<Map<String, Object>> subs = new ArrayList<>();
            for (Map<String, String> sub : categories.where("parent", top.get("id"))) {
                subs.add(categoryJson(sub));
            }
            json.put("category_sub_datas", subs);
            out.add(json);
        }
        return ok(out);
    }

    private Map<String, Object> categoryJson(Map<String, String> c) {
        Map<String, Object> json = new LinkedHashMap<>(pick(c, CATEGORY_KEYS));
        int count = 0;
        for (Map<String, String> b : businesses.rows) {
            if (inCategory(b, c.get("id"))) {
                count++;
            }
        }
        json.put("Count", String.valueOf(count));
        return json;
    }

    /** True when the business is in the category itself or in one of its subcategories. */
    private boolean inCategory(Map<String, String> business, String categoryId) {
        if (categoryId.equals(business.get("category_id"))) {
            return true;
        }
        Map<String, String> category = categories.find(business.get("category_id"));
        return category != null && categoryId.equals(category.get("parent"));
    }

    private Map<String, String> businessJson(Map<String, String> b) {
        Map<String, String> json = pick(b, BUSINESS_KEYS);
        Map<String, String> owner = users.find(b.get("user_id"));
        json.put("user_fullname", owner == null ? "" : owner.get("user_fullname"));
        json.put("avg_rating", averageRating(b.get("bus_id")));
        json.put("city_name", cityName(b));
        return json;
    }

    private String cityName(Map<String, String> business) {
        Map<String, String> city = cities.find(business.get("city_id"));
        return city == null ? "" : city.get("city_name");
    }

    private String averageRating(String businessId) {
        double sum = 0;
        int count = 0;
        for (Map<String, String> review : reviews.where("business_id", businessId)) {
            try {
                sum += Double.parseDouble(review.get("rating"));
                count++;
            } catch (NumberFormatException ignored) {
                // a rating that is no number does not count
            }
        }
        return count == 0 ? "0" : String.format(Locale.ROOT, "%.1f", sum / count);
    }

    private Map<String, Object> getBusiness(Request r) {
        String categoryId = r.str("cat_id");
        String cityId = r.str("city_id");
        String search = r.str("search").toLowerCase(Locale.ROOT);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> b : businesses.rows) {
            if (!categoryId.isEmpty() && !inCategory(b, categoryId)) {
                continue;
            }
            if (!cityId.isEmpty() && !cityId.equals(b.get("city_id"))) {
                continue;
            }
            if (!search.isEmpty() && !(contains(b.get("bus_title"), search)
                    || contains(b.get("bus_address"), search) || contains(cityName(b), search))) {
                continue;
            }
            out.add(businessJson(b));
        }
        return ok(out);
    }

    private static boolean contains(String text, String lowerNeedle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerNeedle);
    }

    private Map<String, Object> favorite(Request r) {
        Set<String> ids = new HashSet<>();
        for (String id : r.str("bus_ids").split(",")) {
            ids.add(id.trim());
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> b : businesses.rows) {
            if (ids.contains(b.get("bus_id"))) {
                out.add(businessJson(b));
            }
        }
        return ok(out);
    }

    private Map<String, Object> getBusinessList(Request r) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> b : businesses.where("user_id", r.str("user_id"))) {
            out.add(businessJson(b));
        }
        return ok(out);
    }

    private Map<String, Object> addBusiness(Request r) {
        if (r.str("user_id").isEmpty() || r.str("bus_title").isEmpty()) {
            return error("user_id and bus_title are required");
        }
        Map<String, String> b = businesses.insert("user_id", r.str("user_id"));
        for (String[] field : BUSINESS_FIELDS) {
            b.put(field[1], column(field[1], r.str(field[0])));
        }
        Upload logo = r.files.get("bus_img");
        b.put("bus_logo", logo == null ? "" : store(logo, "business", "bus"));
        b.put("is_featured", "0");
        return ok("Business added successfully");
    }

    /** The coordinate columns are numeric: an empty coordinate is kept as 0. */
    private static String column(String column, String value) {
        boolean coordinate = column.equals("bus_latitude") || column.equals("bus_longitude");
        return coordinate && value.isEmpty() ? "0" : value;
    }

    private Map<String, Object> editBusiness(Request r) {
        Map<String, String> b = businesses.find(r.str("bus_id"));
        if (b == null) {
            return error("Business not found");
        }
        for (String[] field : BUSINESS_FIELDS) {
            if (r.fields.containsKey(field[0])) {
                b.put(field[1], column(field[1], r.str(field[0])));
            }
        }
        Upload logo = r.files.get("bus_img");
        if (logo != null) {
            b.put("bus_logo", store(logo, "business", "bus"));
        }
        return ok("Business updated successfully");
    }

    private Map<String, Object> deleteBusiness(Request r) {
        final String id = r.str("bus_id");
        if (!businesses.delete(id)) {
            return error("Business not found");
        }
        reviews.rows.removeIf(review -> id.equals(review.get("business_id")));
        messages.rows.removeIf(message -> id.equals(message.get("business_id")));
        return ok("Business deleted successfully");
    }

    // ---------------------------------------------------------------- reviews and messages

    private Map<String, Object> getReviews(Request r) {
        List<Map<String, String>> found = reviews.where("business_id", r.str("business_id"));
        found.sort(newestFirst("on_date", "review_id"));
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> review : found) {
            Map<String, String> json = pick(review, "review_id", "user_fullname", "comment", "on_date", "rating");
            json.put("user_fullname", userName(review.get("user_id")));
            out.add(json);
        }
        return ok(out);
    }

    private Map<String, Object> addReview(Request r) {
        if (businesses.find(r.str("business_id")) == null) {
            return error("Business not found");
        }
        if (users.find(r.str("user_id")) == null) {
            return error("User not found");
        }
        reviews.insert("business_id", r.str("business_id"), "user_id", r.str("user_id"),
                "comment", r.str("comment"), "rating", r.str("rating"), "on_date", now());
        return ok("Review added successfully");
    }

    private Map<String, Object> addMessage(Request r) {
        if (r.str("new_message").isEmpty()) {
            return error("Message cannot be empty");
        }
        if (businesses.find(r.str("business_id")) == null) {
            return error("Business not found");
        }
        if (users.find(r.str("user_id")) == null) {
            return error("User not found");
        }
        messages.insert("business_id", r.str("business_id"), "user_id", r.str("user_id"),
                "message", r.str("new_message"), "reply", "", "message_date", now(), "reply_date", NO_DATE);
        return ok("Message sent successfully");
    }

    private Map<String, Object> getMessageList(Request r) {
        String userId = r.str("user_id");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : messages.rows) {
            Map<String, String> business = businesses.find(m.get("business_id"));
            boolean toUser = business != null && userId.equals(business.get("user_id"));
            if (toUser || userId.equals(m.get("user_id"))) {
                found.add(m);
            }
        }
        return ok(messagesJson(found));
    }

    private Map<String, Object> getMessagesByBusiness(Request r) {
        return ok(messagesJson(messages.where("business_id", r.str("business_id"))));
    }

    private List<Map<String, String>> messagesJson(List<Map<String, String>> found) {
        found.sort(newestFirst("message_date", "message_id"));
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : found) {
            Map<String, String> json = pick(m, "message_id", "business_id", "user_fullname", "message", "reply",
                    "message_date", "reply_date");
            json.put("user_fullname", userName(m.get("user_id")));
            out.add(json);
        }
        return out;
    }

    private Map<String, Object> replyMessage(Request r) {
        Map<String, String> m = messages.find(r.str("message_id"));
        if (m == null) {
            return error("Message not found");
        }
        m.put("reply", r.str("reply"));
        m.put("reply_date", now());
        return ok("Reply sent successfully");
    }

    // ---------------------------------------------------------------- catalogue

    private Map<String, Object> getCatalogCategories(Request r) {
        return ok(pickAll(catalogCategories.where("business_id", r.str("business_id")), "id", "title", "parent"));
    }

    private Map<String, Object> addCatalogCategory(Request r) {
        if (r.str("title").isEmpty()) {
            return error("Title cannot be empty");
        }
        String parent = r.str("parent").isEmpty() ? "0" : r.str("parent");
        catalogCategories.insert("business_id", r.str("business_id"), "title", r.str("title"), "parent", parent);
        return ok("Catalogue category added successfully");
    }

    private Map<String, Object> editCatalogCategory(Request r) {
        Map<String, String> c = catalogCategories.find(r.str("id"));
        if (c == null) {
            return error("Catalogue category not found");
        }
        if (r.fields.containsKey("title")) {
            c.put("title", r.str("title"));
        }
        if (r.fields.containsKey("parent")) {
            c.put("parent", r.str("parent").isEmpty() ? "0" : r.str("parent"));
        }
        return ok("Catalogue category updated successfully");
    }

    private Map<String, Object> getCatalogByBusiness(Request r) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> item : catalogItems.rows) {
            Map<String, String> c = catalogCategories.find(item.get("category_id"));
            if (c != null && r.str("business_id").equals(c.get("business_id"))) {
                out.add(pick(item, ITEM_KEYS));
            }
        }
        return ok(out);
    }

    private Map<String, Object> addCatalog(Request r) {
        if (catalogCategories.find(r.str("category_id")) == null) {
            return error("Catalogue category not found");
        }
        Map<String, String> item = catalogItems.insert();
        for (String field : ITEM_FIELDS) {
            item.put(field, r.str(field));
        }
        if (item.get("status").isEmpty()) {
            item.put("status", "1");
        }
        Upload image = r.files.get("cat_img");
        item.put("image_name", image == null ? "" : store(image, "catalog", "cat"));
        return ok("Catalogue item added successfully");
    }

    private Map<String, Object> editCatalog(Request r) {
        Map<String, String> item = catalogItems.find(r.str("catalog_id"));
        if (item == null) {
            return error("Catalogue item not found");
        }
        for (String field : ITEM_FIELDS) {
            if (r.fields.containsKey(field)) {
                item.put(field, r.str(field));
            }
        }
        Upload image = r.files.get("cat_img");
        if (image != null) {
            item.put("image_name", store(image, "catalog", "cat"));
        }
        return ok("Catalogue item updated successfully");
    }

    // ---------------------------------------------------------------- users

    private Map<String, Object> login(Request r) {
        for (Map<String, String> u : users.rows) {
            if (u.get("user_email").equalsIgnoreCase(r.str("user_email"))
                    && u.get("user_password").equals(r.str("password"))) {
                return ok(pick(u, "user_id", "user_fullname", "user_email", "user_phone"));
            }
        }
        return error("Invalid email or password");
    }

    private String userName(String userId) {
        Map<String, String> u = users.find(userId);
        return u == null ? "" : u.get("user_fullname");
    }

    // ---------------------------------------------------------------- helpers

    /** Stores an uploaded file under a new unique name and returns that name. */
    private String store(Upload upload, String folder, String prefix) {
        String ext = "png";
        int dot = upload.fileName.lastIndexOf('.');
        if (dot >= 0 && upload.fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            ext = upload.fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        String name = prefix + "_" + (++uploadCount) + "." + ext;
        images.put(folder + "/" + name, upload.bytes);
        return name;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static Comparator<Map<String, String>> newestFirst(final String dateKey, final String idKey) {
        return (a, b) -> {
            int byDate = b.get(dateKey).compareTo(a.get(dateKey));
            return byDate != 0 ? byDate : Long.compare(number(b.get(idKey)), number(a.get(idKey)));
        };
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, String> pick(Map<String, String> row, String... keys) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : keys) {
            String value = row.get(key);
            out.put(key, value == null ? "" : value);
        }
        return out;
    }

    private static List<Map<String, String>> pickAll(List<Map<String, String>> rows, String... keys) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            out.add(pick(row, keys));
        }
        return out;
    }

    /** One in-memory table: rows of string columns, ids increasing integers kept as strings. */
    private static final class Table {
        final String idKey;
        final List<Map<String, String>> rows = new ArrayList<>();
        int lastId;

        Table(String idKey) {
            this.idKey = idKey;
        }

        Map<String, String> insert(String... keyValues) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put(idKey, String.valueOf(++lastId));
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                row.put(keyValues[i], keyValues[i + 1]);
            }
            rows.add(row);
            return row;
        }

        List<Map<String, String>> where(String key, String value) {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> row : rows) {
                if (value.equals(row.get(key))) {
                    found.add(row);
                }
            }
            return found;
        }

        Map<String, String> find(String id) {
            if (id == null) {
                return null;
            }
            for (Map<String, String> row : rows) {
                if (id.trim().equals(row.get(idKey))) {
                    return row;
                }
            }
            return null;
        }

        boolean delete(String id) {
            Map<String, String> row = find(id);
            return row != null && rows.remove(row);
        }
    }

    private static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** Parameters of one request: query string plus a url-encoded or multipart body. */
    private static final class Request {
        private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};
        final Map<String, String> fields = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();

        String str(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }

        static Request read(HttpExchange exchange) throws IOException {
            Request request = new Request();
            request.parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                request.parseMultipart(body, type);
            } else if (body.length > 0) {
                request.parseForm(new String(body, StandardCharsets.UTF_8));
            }
            return request;
        }

        private void parseForm(String text) throws UnsupportedEncodingException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        private void parseMultipart(byte[] body, String type) {
            Matcher m = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE).matcher(type);
            if (!m.find()) {
                return;
            }
            String boundary = m.group(1) != null ? m.group(1) : m.group(2);
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break; // closing delimiter
                }
                int headerEnd = indexOf(body, HEADER_END, start);
                int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
                if (next < 0) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int contentEnd = Math.max(headerEnd + 4, next - 2); // drop the CRLF before the delimiter
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, contentEnd);
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (name != null && fileName == null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                } else if (name != null && (!fileName.isEmpty() || content.length > 0)) {
                    files.put(name, new Upload(fileName, content));
                }
                pos = next;
            }
        }

        private static String headerParam(String headers, String key) {
            Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
