// Stand-in for the app's unavailable server: a small HTTP server (JDK com.sun.net.httpserver) that
// answers the opcodes of api/mobile.php, takes uploads and serves files, from an in-memory H2
// database built from /schema.sql and /seed.sql on the class path. See ../shared/API.md.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Json.obj;

public final class StubServer {
    static final String DB_URL = "jdbc:h2:mem:calrotia;DB_CLOSE_DELAY=-1";
    static final String PREFIX = "/spare-sys/pages/";
    static final String[] KINDS = {"businesstype", "sparepartstype", "vehiclebrand", "mainproduct", "productbrand"};
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private static StubServer instance;
    private static boolean dbReady;

    final HttpServer http;
    final String url;
    final Path uploadDir;

    private StubServer(HttpServer http, Path uploadDir) {
        this.http = http;
        this.uploadDir = uploadDir;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    // ---------------------------------------------------------------- start and database

    /** Starts the server once per JVM (unless calrotia.server.url is already set) and returns its url. */
    public static synchronized String ensureStarted() {
        String set = System.getProperty("calrotia.server.url");
        if (set != null && !set.isEmpty()) return set;
        instance = start(0, true);
        return instance.url;
    }

    /** A connection to the server's in-memory database (created with schema and seed if needed). */
    public static Connection connection() {
        initDb();
        return open();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, false);
        instance = s;
        System.out.println(s.url);
    }

    private static StubServer start(int port, boolean daemon) {
        initDb();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(daemon);
                return t;
            }));
            StubServer s = new StubServer(http, Files.createTempDirectory("calrotia-uploads"));
            http.createContext(PREFIX, s::handle);
            if (daemon) {
                // The dispatcher thread takes the daemon flag of the thread that starts it, so a
                // test or launcher JVM is not held open by it.
                Thread t = new Thread(http::start);
                t.setDaemon(true);
                t.start();
                t.join();
            } else {
                http.start();
            }
            System.setProperty("calrotia.server.url", s.url);
            System.setProperty("calrotia.store.url", s.url + "store?id=");
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static Connection open() {
        try {
            return org.h2.Driver.load().connect(DB_URL, new Properties());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void initDb() {
        if (dbReady) return;
        try (Connection c = open(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'COMPANY'");
            rs.next();
            if (rs.getInt(1) == 0) {
                for (String script : new String[]{"/schema.sql", "/seed.sql"}) {
                    InputStream in = StubServer.class.getResourceAsStream(script);
                    if (in == null) throw new IllegalStateException(script + " is not on the class path");
                    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        org.h2.tools.RunScript.execute(c, r);
                    }
                }
                // Seeded rows carry explicit ids: let generated ids continue after them.
                List<Map<String, Object>> ids = rows(c, "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                        + " WHERE IS_IDENTITY = 'YES' AND TABLE_SCHEMA = 'PUBLIC'");
                for (Map<String, Object> id : ids) {
                    String t = (String) id.get("table_name"), col = (String) id.get("column_name");
                    Object next = rows(c, "SELECT COALESCE(MAX(" + col + "), 0) + 1 AS n FROM " + t).get(0).get("n");
                    st.execute("ALTER TABLE " + t + " ALTER COLUMN " + col + " RESTART WITH " + next);
                }
            }
            dbReady = true;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("stub server database: " + e, e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            path = path.length() > PREFIX.length() ? path.substring(PREFIX.length()) : "";
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (path.equals("api/mobile.php")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = ex.getRequestBody().readAllBytes();
                if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
                    p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                api(ex, p);
            } else if (path.equals("api/upload.php")) {
                upload(ex, p.getOrDefault("putfolder", ""));
            } else if (path.startsWith("uploads/")) {
                file(ex, path.substring("uploads/".length()));
            } else if (path.equals("store")) {
                store(ex, p.getOrDefault("id", ""));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json(ex, 500, obj("status", "0", "errors", String.valueOf(e)));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static void json(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void upload(HttpExchange ex, String putfolder) throws IOException {
        String folder = putfolder.replaceAll("^/+|/+$", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        Multipart.Part file = null;
        for (Multipart.Part part : Multipart.parse(body, ex.getRequestHeaders().getFirst("Content-Type")))
            if ("image".equals(part.name)) file = part;
        if (!SAFE.matcher(folder).matches() || file == null) {
            json(ex, 400, obj("status", "0", "errors", "No image was uploaded."));
            return;
        }
        String ext = "";
        String fn = file.filename == null ? "" : file.filename;
        int dot = fn.lastIndexOf('.');
        if (dot >= 0 && fn.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) ext = fn.substring(dot).toLowerCase();
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        Path dir = Files.createDirectories(uploadDir.resolve(folder));
        Files.write(dir.resolve(name), file.data);
        json(ex, 200, obj("name", name));
    }

    private void file(HttpExchange ex, String rest) throws IOException {
        String[] seg = rest.split("/");
        byte[] data = null;
        if (seg.length == 2 && SAFE.matcher(seg[0]).matches() && SAFE.matcher(seg[1]).matches()) {
            Path f = uploadDir.resolve(seg[0]).resolve(seg[1]);
            if (Files.isRegularFile(f)) {
                data = Files.readAllBytes(f);
            } else {
                try (InputStream in = StubServer.class.getResourceAsStream("/uploads/" + seg[0] + "/" + seg[1])) {
                    if (in != null) data = in.readAllBytes();
                }
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = seg[1].toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".gif") ? "image/gif" : n.endsWith(".webp") ? "image/webp" : "application/octet-stream";
        send(ex, 200, type, data);
    }

    private void store(HttpExchange ex, String pkg) throws IOException, SQLException {
        Map<String, Object> r;
        try (Connection c = open()) {
            r = first(rows(c, "SELECT version, whats_new FROM app_release WHERE package = ?", pkg));
        }
        if (r == null) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(pkg) + "</title></head><body>"
                + "<div class=\"details\">Current Version <span itemprop=\"softwareVersion\">" + html((String) r.get("version"))
                + "</span></div><h2>What's New</h2><div itemprop=\"recentChanges\">" + r.get("whats_new") + "</div></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- opcodes

    private void api(HttpExchange ex, Map<String, String> p) throws IOException, SQLException {
        String op = p.getOrDefault("opcode", "");
        Object answer;
        try (Connection c = open()) {
            switch (op) {
                case "rtvparms": answer = params(c); break;
                case "rtvstates": answer = obj("states", lookup(c, "SELECT id, name FROM state s", p, "country", "s.country_id")); break;
                case "rtvareas": answer = obj("areas", lookup(c, "SELECT a.id, a.name FROM area a JOIN state s ON s.id = a.state_id",
                        p, "country", "s.country_id", "state", "a.state_id")); break;
                case "rtvvehiclemodel": answer = obj("data", lookup(c, "SELECT id, name FROM vehiclemodel m", p, "brand", "m.brand_id")); break;
                case "rtvsliderv2image": answer = slider(c, "sliderv2"); break;
                case "rtvslider2v2image": answer = slider(c, "slider2v2"); break;
                case "rtvcompanyfeaturev2": answer = obj("data", rows(c, "SELECT f.id, f.company_id, f.order_no, f.image, f.strdate,"
                        + " f.enddate, c.name AS company, f.no_promo, c.product_available FROM company_feature f"
                        + " JOIN company c ON c.id = f.company_id ORDER BY f.order_no, f.id")); break;
                case "rtvproductgroup": answer = obj("data", rows(c, "SELECT g.id, g.name, (SELECT COUNT(*) FROM product_group_item i"
                        + " WHERE i.group_id = g.id) AS total, g.image FROM product_group g ORDER BY g.order_no, g.id")); break;
                case "updateusername": answer = updateUsername(c, p); break;
                case "searchcompaniesv2": answer = searchCompanies(c, p); break;
                case "companydetailv2": answer = companyDetail(c, p); break;
                case "searchspareparts": answer = obj("products", searchProducts(c, p, false)); break;
                case "rtvsparepartsdetail": answer = productDetail(c, p); break;
                case "rtvproductgroupdetail": answer = obj("data", searchProducts(c, p, true)); break;
                case "searchpart": answer = searchPart(c, p); break;
                case "requestpart": answer = requestPart(c, p); break;
                case "regcompany": answer = regCompany(c, p); break;
                default:
                    json(ex, 400, obj("status", "0"));
                    return;
            }
        }
        if (answer == null) json(ex, 404, obj("status", "0"));
        else json(ex, 200, answer);
    }

    private static Object params(Connection c) throws SQLException {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : KINDS) m.put(k, obj("data", rows(c, "SELECT id, name FROM " + k + " ORDER BY id")));
        m.put("country", obj("countries", rows(c, "SELECT id, name, charcode_2, charcode_3, intcode FROM country ORDER BY id")));
        m.put("state", obj("states", rows(c, "SELECT id, name FROM state WHERE country_id = (SELECT MIN(id) FROM country) ORDER BY id")));
        return m;
    }

    /** A lookup list: base query, then (param, column) pairs of id filters. */
    private static List<Map<String, Object>> lookup(Connection c, String base, Map<String, String> p, String... filters)
            throws SQLException {
        Filter f = new Filter();
        for (int i = 0; i < filters.length; i += 2) f.id(p.get(filters[i]), filters[i + 1] + " = ?");
        return rows(c, base + f.where + " ORDER BY 1", f.args.toArray());
    }

    private static Object slider(Connection c, String kind) throws SQLException {
        return obj("data", rows(c, "SELECT big_image_link, big_image, small_image_link, small_image, company_id FROM slider"
                + " WHERE kind = ? ORDER BY order_no, id", kind));
    }

    private static Object updateUsername(Connection c, Map<String, String> p) throws SQLException {
        String token = p.getOrDefault("token", "").trim();
        if (token.isEmpty()) return obj("status", "0");
        update(c, "MERGE INTO mobile_user (token, username, updated) KEY (token) VALUES (?, ?, LOCALTIMESTAMP)",
                token, p.getOrDefault("username", ""));
        return obj("status", "1");
    }

    private static Object searchCompanies(Connection c, Map<String, String> p) throws SQLException {
        Filter f = new Filter();
        f.like(p.get("name"), "c.name");
        f.id(p.get("country"), "c.country_id = ?");
        f.id(p.get("state"), "c.state_id = ?");
        f.id(p.get("city"), "c.city_id = ?");
        for (String k : KINDS) f.id(p.get(k), "EXISTS (SELECT 1 FROM company_type t WHERE t.company_id = c.id AND t.kind = '" + k + "' AND t.type_id = ?)");
        f.id(p.get("vehiclemodel"), "EXISTS (SELECT 1 FROM company_type t WHERE t.company_id = c.id AND t.kind = 'vehiclemodel' AND t.type_id = ?)");
        List<Map<String, Object>> list = rows(c, "SELECT c.id, c.logo, c.name, c.email, c.phone, c.description, s.name AS state,"
                + " a.name AS city, c.product_available FROM company c LEFT JOIN state s ON s.id = c.state_id"
                + " LEFT JOIN area a ON a.id = c.city_id" + f.where + " ORDER BY c.id" + f.page(p), f.args.toArray());
        for (Map<String, Object> co : list)
            co.put("promotion", obj("data", rows(c, "SELECT image FROM promotion WHERE company_id = ? ORDER BY id", co.get("id"))));
        return obj("companies", list);
    }

    private static Object companyDetail(Connection c, Map<String, String> p) throws SQLException {
        Object id = num(p.getOrDefault("company_id", ""));
        Map<String, Object> d = first(rows(c, "SELECT id, package, logo, name, description, regno, addr1, addr2, addr3, cname, code,"
                + " city_id, state_id, country_id, postcode, phone, fax, email, url, latitude, longitude, gmapframe, gstreetframe"
                + " FROM company WHERE id = ?", id));
        if (d == null) return null;
        Map<String, Object> types = new LinkedHashMap<>();
        for (String k : KINDS)
            types.put(k, rows(c, "SELECT x.id, x.name FROM " + k + " x JOIN company_type t ON t.type_id = x.id"
                    + " WHERE t.kind = ? AND t.company_id = ? ORDER BY x.id", k, id));
        return obj("detail", obj("data", d,
                        "contacts", obj("data", rows(c, "SELECT full_name, phone FROM contact WHERE company_id = ? ORDER BY id", id)),
                        "types", obj("data", types)),
                "promotion", obj("data", rows(c, "SELECT id, image, click, destination FROM promotion WHERE company_id = ? ORDER BY id", id)));
    }

    private static final String PRODUCT = "SELECT p.id, p.description, p.company_id, p.item_number, p.stock_code, p.item_year,"
            + " p.vehicle_brand_id, vb.name AS vehicle_brand, p.vehicle_model_id, vm.name AS vehicle_model, p.product_brand_id,"
            + " pb.name AS product_brand, p.item_oem, p.engine_code, p.outer_diameter, p.inner_diameter, p.height, p.width,"
            + " p.length, p.power, p.cylinder, (SELECT i.image FROM product_image i WHERE i.product_id = p.id"
            + " ORDER BY i.is_primary DESC, i.id LIMIT 1) AS image"
            + " FROM product p JOIN company c ON c.id = p.company_id LEFT JOIN vehiclebrand vb ON vb.id = p.vehicle_brand_id"
            + " LEFT JOIN vehiclemodel vm ON vm.id = p.vehicle_model_id LEFT JOIN productbrand pb ON pb.id = p.product_brand_id";

    /** searchspareparts, or (inGroup) rtvproductgroupdetail: the products of group "id". */
    private static List<Map<String, Object>> searchProducts(Connection c, Map<String, String> p, boolean inGroup) throws SQLException {
        Filter f = new Filter();
        if (inGroup) {
            f.id(p.get("id"), "p.id IN (SELECT g.product_id FROM product_group_item g WHERE g.group_id = ?)");
        } else {
            f.id(p.get("company_id"), "p.company_id = ?");
            f.id(p.get("country"), "c.country_id = ?");
            f.id(p.get("state"), "c.state_id = ?");
            f.id(p.get("city"), "c.city_id = ?");
        }
        f.like(p.get("description"), "p.description");
        f.id(p.get("vehiclebrand"), "p.vehicle_brand_id = ?");
        f.id(p.get("vehiclemodel"), "p.vehicle_model_id = ?");
        f.id(p.get("productbrand"), "p.product_brand_id = ?");
        f.id(p.get("mainproduct"), "p.product_category_id = ?");
        return rows(c, PRODUCT + f.where + " ORDER BY p.id" + f.page(p), f.args.toArray());
    }

    private static Object productDetail(Connection c, Map<String, String> p) throws SQLException {
        Object id = num(p.getOrDefault("id", ""));
        Map<String, Object> d = first(rows(c, "SELECT p.id, p.item_number, p.stock_code, p.description, p.vehicle_model_id,"
                + " vm.name AS vehicle_model, p.item_year, p.item_oem, p.engine_code, p.vehicle_brand_id, p.product_brand_id,"
                + " p.product_category_id, vb.name AS vehicle_brand, pb.name AS product_brand, mp.name AS product_category,"
                + " p.outer_diameter, p.inner_diameter, p.height, p.weight, p.width, p.length, p.power, p.cylinder, p.role_code,"
                + " c.id AS company_id, c.name AS company_name FROM product p JOIN company c ON c.id = p.company_id"
                + " LEFT JOIN vehiclebrand vb ON vb.id = p.vehicle_brand_id LEFT JOIN vehiclemodel vm ON vm.id = p.vehicle_model_id"
                + " LEFT JOIN productbrand pb ON pb.id = p.product_brand_id LEFT JOIN mainproduct mp ON mp.id = p.product_category_id"
                + " WHERE p.id = ?", id));
        if (d == null) return null;
        Object company = obj("id", d.remove("company_id"), "name", d.remove("company_name"));
        return obj("company", company, "detail", obj("data", d), "images", obj("data",
                rows(c, "SELECT id, image, company_id, is_primary FROM product_image WHERE product_id = ? ORDER BY id", id)));
    }

    private static Object searchPart(Connection c, Map<String, String> p) throws SQLException {
        Filter f = new Filter();
        f.id(p.get("country"), "r.country_id = ?");
        f.id(p.get("state"), "r.state_id = ?");
        f.id(p.get("city"), "r.city_id = ?");
        f.id(p.get("vehiclebrand"), "LOWER(TRIM(r.brand)) = (SELECT LOWER(b.name) FROM vehiclebrand b WHERE b.id = ?)");
        List<Map<String, Object>> list = rows(c, "SELECT r.id, r.brand, r.model, r.name, r.phone, a.name AS city, s.name AS state,"
                + " co.name AS country, r.user_name AS \"user\", r.email, r.expired,"
                + " FORMATDATETIME(r.dttm, 'yyyy-MM-dd HH:mm:ss') AS dttm FROM part_request r LEFT JOIN area a ON a.id = r.city_id"
                + " LEFT JOIN state s ON s.id = r.state_id LEFT JOIN country co ON co.id = r.country_id" + f.where
                + " ORDER BY r.dttm DESC, r.id DESC" + f.page(p), f.args.toArray());
        for (Map<String, Object> r : list)
            r.put("images", obj("data", rows(c, "SELECT image FROM part_request_image WHERE request_id = ? ORDER BY id", r.get("id"))));
        return obj("data", list);
    }

    private static Object requestPart(Connection c, Map<String, String> p) throws SQLException {
        String token = p.getOrDefault("token", "");
        Map<String, Object> user = first(rows(c, "SELECT username FROM mobile_user WHERE token = ?", token));
        int id = insert(c, "INSERT INTO part_request (brand, model, name, phone, email, city_id, state_id, country_id, user_name,"
                        + " token, device_id, device_info, expired, dttm) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0', LOCALTIMESTAMP)",
                p.getOrDefault("brand", ""), p.getOrDefault("model", ""), p.getOrDefault("name", ""), p.getOrDefault("phone", ""),
                p.getOrDefault("email", ""), idOrNull(p.get("city")), idOrNull(p.get("state")), idOrNull(p.get("country")),
                user == null ? "" : user.get("username"), token, p.getOrDefault("device_id", ""), p.getOrDefault("device_info", ""));
        for (String image : strings(p.get("images"))) {
            String bare = image.substring(image.lastIndexOf('/') + 1);
            if (!bare.isEmpty()) update(c, "INSERT INTO part_request_image (request_id, image) VALUES (?, ?)", id, bare);
        }
        return obj("status", "1");
    }

    private static final Object REG_LOCK = new Object();

    private static Object regCompany(Connection c, Map<String, String> p) throws SQLException {
        String name = p.getOrDefault("name", "").trim(), regno = p.getOrDefault("regno", "").trim();
        List<String> errors = new ArrayList<>();
        if (name.isEmpty()) errors.add("Company name is required.");
        if (regno.isEmpty()) errors.add("Registration number is required.");
        if (!errors.isEmpty()) return obj("status", "0", "errors", String.join(" ", errors));
        synchronized (REG_LOCK) {
            if (first(rows(c, "SELECT id FROM company WHERE UPPER(TRIM(regno)) = UPPER(?)", regno)) != null)
                return obj("status", "0", "errors", "Registration number " + regno + " is already registered.");
            String[] text = {"logo", "addr1", "postcode", "cname", "phone", "fax", "email", "url", "description", "person_in_charge",
                    "person_in_charge_handphone", "introducer", "introducer_company", "introducer_phone", "other_business_type",
                    "other_spareparts_type", "other_vehicle_brand", "other_main_product", "other_product_brand", "device_id", "device_info"};
            List<Object> args = new ArrayList<>(List.of(name, regno));
            for (String t : text) args.add(p.getOrDefault(t, ""));
            args.add(idOrNull(p.get("city")));
            args.add(idOrNull(p.get("state")));
            args.add(idOrNull(p.get("country")));
            int id = insert(c, "INSERT INTO company (name, regno, " + String.join(", ", text) + ", city_id, state_id, country_id,"
                    + " product_available) VALUES (?, ?" + ", ?".repeat(text.length + 3) + ", '0')", args.toArray());
            for (int i = 1; i <= 3; i++) {
                String cn = p.getOrDefault("contact-name-" + i, ""), cm = p.getOrDefault("contact-mobile-" + i, "");
                if (!cn.isEmpty() || !cm.isEmpty())
                    update(c, "INSERT INTO contact (company_id, full_name, phone) VALUES (?, ?, ?)", id, cn, cm);
            }
            String[][] kinds = {{"business_type", "businesstype"}, {"spareparts_type", "sparepartstype"},
                    {"vehicle_brand", "vehiclebrand"}, {"main_product", "mainproduct"}, {"product_brand", "productbrand"}};
            for (String[] k : kinds)
                for (String v : strings(p.get(k[0])))
                    if (v.matches("\\d{1,9}")) update(c, "INSERT INTO company_type VALUES (?, ?, ?)", id, k[1], Integer.parseInt(v));
        }
        return obj("status", "1");
    }

    // ---------------------------------------------------------------- SQL helpers

    /** WHERE clause and its parameters; "" or missing filters are left out. */
    private static final class Filter {
        final StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        final List<Object> args = new ArrayList<>();

        void id(String v, String cond) {
            if (v == null || v.trim().isEmpty()) return;
            where.append(" AND ").append(cond);
            args.add(num(v));
        }

        void like(String v, String column) {
            if (v == null || v.trim().isEmpty()) return;
            where.append(" AND LOWER(").append(column).append(") LIKE ? ESCAPE '\\'");
            args.add("%" + v.trim().toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }

        String page(Map<String, String> p) {
            int page = Math.max(1, toInt(p.get("page"), 1)), limit = toInt(p.get("limit"), 10);
            if (limit <= 0) limit = 10;
            args.add(limit);
            args.add((long) (page - 1) * limit);
            return " LIMIT ? OFFSET ?";
        }
    }

    private static int toInt(String s, int dflt) {
        try {
            return s == null || s.trim().isEmpty() ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** An id parameter: the number, or -1 (matches nothing) when it is not a number. */
    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Long idOrNull(String s) {
        return s == null || !s.trim().matches("\\d{1,9}") ? null : Long.valueOf(s.trim());
    }

    /** The strings of a JSON array given as text, e.g. ["a.jpg","b.jpg"] or [1,2]. */
    private static List<String> strings(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,\\[\\]\"]+)").matcher(text);
        while (m.find()) out.add(m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2));
        return out;
    }

    private static PreparedStatement prepare(Connection c, String sql, int keys, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, keys);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** Rows as ordered maps of lower-case column label to string ("" for SQL NULL). */
    static List<Map<String, Object>> rows(Connection c, String sql, Object... args) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String v = rs.getString(i);
                    m.put(md.getColumnLabel(i).toLowerCase(), v == null ? "" : v);
                }
                out.add(m);
            }
        }
        return out;
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args)) {
            ps.executeUpdate();
        }
    }

    private static int insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, Statement.RETURN_GENERATED_KEYS, args)) {
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                k.next();
                return k.getInt(1);
            }
        }
    }
}
