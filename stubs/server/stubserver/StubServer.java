// Replacement, for tests and the start, of the servers that can't be had here (see README):
// the template server, the portal, the payment gateway, the SQL URL service, the media service
// and the video metadata service. Each keeps its own state; values come from the requests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer
{
    public static final int PORT = 8765;
    public static final File DATA = new File(System.getProperty("stub.data", "stubs/server/data"));

    private static HttpServer sServer;
    private static HttpServer sMediaServer;
    private static HttpServer sVideoServer;
    private static final SecureRandom RANDOM = new SecureRandom();

    // portal: the code sent to each phone, and the subscribers by phone
    public static final Map<String, String> otps = new ConcurrentHashMap<>();
    public static final Map<String, Subscriber> subscribers = new ConcurrentHashMap<>();
    // payment gateway: the cards of each subscriber id, and the orders taken
    public static final Map<String, List<Map<String, Object>>> cards = new ConcurrentHashMap<>();
    public static final List<String> orders = new ArrayList<>();
    // media service: accounts (name to password), sessions (sid to name), the receipts taken per sid
    public static final Map<String, String> mediaAccounts = new ConcurrentHashMap<>();
    public static final Map<String, String> mediaSessions = new ConcurrentHashMap<>();
    public static final Map<String, List<String>> receipts = new ConcurrentHashMap<>();

    public static class Subscriber
    {
        public String id;
        public String userName;
        public String password;
    }

    public static synchronized void start() throws IOException
    {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        sServer.createContext("/services/", StubServer::template);
        sServer.createContext("/portal/", StubServer::portal);
        sServer.createContext("/payment/", StubServer::payment);
        sServer.createContext("/sql/", StubServer::sql);
        sServer.start();

        // the media service (https, port 443) and the video metadata service (http, port 80),
        // under their own host names, which the hosts file of the tests points here
        HttpsServer media = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        media.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        media.createContext("/", StubServer::media);
        media.start();
        sMediaServer = media;
        sVideoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        sVideoServer.createContext("/vod/vod/", StubServer::video);
        sVideoServer.start();
    }

    private static SSLContext sslContext() throws IOException
    {
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static synchronized void stop()
    {
        if (sServer != null) {
            sServer.stop(0);
            sMediaServer.stop(0);
            sVideoServer.stop(0);
            sServer = null;
        }
    }

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("Stub server on port " + PORT);
    }

    // ---- the template server: X.zip is the zip of X.xml under the data folder, with an etag

    private static void template(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        int published = path.indexOf("/published/");
        File file = published < 0 ? null : new File(DATA, path.substring(published + 11).replaceAll("\\.zip$", ".xml"));
        if (file == null || !file.isFile() || path.contains("..")) {
            send(exchange, 404, "not found");
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String etag = "\"" + md5(content) + "\"";
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(file.getName()));
            out.write(content);
            out.closeEntry();
        }
        exchange.getResponseHeaders().set("ETag", etag);
        send(exchange, 200, zip.toByteArray(), "application/zip");
    }

    // ---- the portal: a code per phone, subscribers and their logins

    private static void portal(HttpExchange exchange) throws IOException
    {
        Map<String, String> q = query(exchange);
        String method = String.valueOf(q.get("method"));
        String phone = q.get("cell_number");

        if (method.endsWith("_otp") && !authorized(exchange, "API_USER", "API_PASSWORD")) {
            return;
        }
        if (method.equals("send_otp") && phone != null && phone.matches("[0-9]{6,15}")) {
            otps.put(phone, randomDigits(4));
            send(exchange, 200, "{\"sent\":true}");
        }
        else if (method.equals("verify_otp") && phone != null && q.get("otp_code") != null && q.get("otp_code").equals(otps.get(phone))) {
            otps.remove(phone);
            Subscriber subscriber = subscribers.computeIfAbsent(phone, key -> {
                Subscriber s = new Subscriber();
                s.id = randomDigits(6);
                s.userName = key;
                s.password = randomDigits(8);
                return s;
            });
            send(exchange, 200, "{\"subscriber\":{\"user_name\":\"" + subscriber.userName + "\",\"user_password\":\"" + subscriber.password + "\"}}");
        }
        else if (method.equals("login")) {
            Subscriber subscriber = subscribers.get(String.valueOf(q.get("user_name")));
            if (subscriber != null && subscriber.password.equals(q.get("password"))) {
                send(exchange, 200, "{\"subscriber_id\":\"" + subscriber.id + "\"}");
            }
            else {
                send(exchange, 401, "{\"error\":\"login\"}");
            }
        }
        else {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    static Subscriber subscriberById(String id)
    {
        for (Subscriber subscriber : subscribers.values()) {
            if (subscriber.id.equals(id)) {
                return subscriber;
            }
        }
        return null;
    }

    // ---- the payment gateway: cards per subscriber, the add-card page, orders

    private static void payment(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange);
        String subscriberId = q.get("subscriber_id");
        Subscriber subscriber = subscriberId == null ? null : subscriberById(subscriberId);

        if (path.endsWith("/add-payment-response.php")) {
            send(exchange, 200, "<html><body>" + ("good".equals(q.get("response")) ? "Card added" : "Card refused") + "</body></html>");
            return;
        }
        if (subscriber == null || !subscriber.userName.equals(q.get("cell_phone"))) {
            send(exchange, 403, "{\"error\":\"unknown subscriber\"}");
            return;
        }
        List<Map<String, Object>> list = cards.computeIfAbsent(subscriberId, key -> new ArrayList<>());
        String method = String.valueOf(q.get("method"));

        if (path.endsWith("/add-card")) {
            String number = String.valueOf(q.get("cc_number")).replaceAll("[^0-9]", "");
            boolean good = number.length() >= 12 && number.length() <= 19;
            if (good) {
                Map<String, Object> card = new LinkedHashMap<>();
                card.put("token_id", randomDigits(8));
                card.put("cc_suffix", number.substring(number.length() - 4));
                card.put("cc_type", q.get("cc_type"));
                card.put("is_default", list.stream().anyMatch(c -> c.get("is_active").equals(1)) ? 0 : 1);
                card.put("is_active", 1);
                list.add(card);
            }
            exchange.getResponseHeaders().set("Location", "/payment/add-payment-response.php?response=" + (good ? "good" : "bad"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }
        else if (method.equals("add_payment_method")) {
            send(exchange, 200, "<html><body><form method=\"post\" action=\"/payment/add-card?" + exchange.getRequestURI().getRawQuery()
                    + "\"><input name=\"cc_number\"><select name=\"cc_type\"><option>visa</option><option>mastercard</option></select>"
                    + "<input type=\"submit\"></form></body></html>");
        }
        else if (!authorized(exchange, "YOUR_API_USER", "YOUR_API_PASSWORD")) {
            return;
        }
        else if (method.equals("get_subscriber_tokens")) {
            StringBuilder json = new StringBuilder("[");
            for (Map<String, Object> card : list) {
                json.append(json.length() > 1 ? "," : "").append("{\"token_id\":\"").append(card.get("token_id")).append("\",\"cc_suffix\":\"").append(card.get("cc_suffix"))
                        .append("\",\"cc_type\":\"").append(card.get("cc_type")).append("\",\"is_default\":").append(card.get("is_default"))
                        .append(",\"is_active\":").append(card.get("is_active")).append("}");
            }
            send(exchange, 200, json.append("]").toString());
        }
        else if (method.equals("update_subscriber_token")) {
            Map<String, Object> card = list.stream().filter(c -> c.get("token_id").equals(q.get("token_id"))).findFirst().orElse(null);
            if (card == null) {
                send(exchange, 404, "{\"error\":\"unknown token\"}");
                return;
            }
            if ("1".equals(q.get("is_default"))) {
                list.forEach(c -> c.put("is_default", 0));
                card.put("is_default", 1);
            }
            if (q.get("is_active") != null) {
                card.put("is_active", Integer.parseInt(q.get("is_active")));
            }
            send(exchange, 200, "{}");
        }
        else if (method.equals("do_order") && "POST".equals(exchange.getRequestMethod()) && validOrder(q.get("order_data"))) {
            synchronized (orders) {
                orders.add(q.get("order_data"));
                send(exchange, 200, "{\"order_id\":" + orders.size() + "}");
            }
        }
        else {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    // an order needs items, each with a quantity, and a total that is their sum less the discount, plus tip and delivery
    static boolean validOrder(String data)
    {
        try {
            org.json.JSONObject order = new org.json.JSONObject(data);
            org.json.JSONArray items = order.getJSONArray("Items");
            double sum = 0;
            for (int i = 0; i < items.length(); i++) {
                sum += Double.parseDouble(items.getJSONObject(i).getString("SubTotal"));
            }
            org.json.JSONObject delivery = order.optJSONObject("DeliveryInfo");
            double total = Double.parseDouble(order.getString("SubTotal")) - Double.parseDouble(order.getString("DiscountSum"))
                    + Double.parseDouble(order.getString("Tip")) + (delivery == null ? 0 : Double.parseDouble(delivery.getString("DeliveryCost")));
            return items.length() > 0 && Math.abs(sum - Double.parseDouble(order.getString("SubTotal"))) < 0.01
                    && Math.abs(total - Double.parseDouble(order.getString("OrderTotal"))) < 0.01;
        }
        catch (Exception e) {
            return false;
        }
    }

    // ---- the SQL URL service: /sql/TABLE?column=value answers the rows of data/sql/TABLE.json that match

    private static void sql(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange, "<api-user>", "<api-password>")) {
            return;
        }
        String table = exchange.getRequestURI().getPath().substring("/sql/".length());
        File file = new File(DATA, "sql/" + table + ".json");
        if (!table.matches("[a-z_]+") || !file.isFile()) {
            send(exchange, 404, "{\"error\":\"no table\"}");
            return;
        }
        Map<String, String> q = query(exchange);
        try {
            org.json.JSONArray rows = new org.json.JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            org.json.JSONArray result = new org.json.JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject row = rows.getJSONObject(i);
                boolean match = true;
                for (Map.Entry<String, String> param : q.entrySet()) {
                    match &= param.getValue().equals(row.optString(param.getKey(), null));
                }
                if (match) {
                    result.put(row);
                }
            }
            send(exchange, 200, new org.json.JSONObject().put("result", result).toString());
        }
        catch (org.json.JSONException e) {
            send(exchange, 500, "{\"error\":\"bad table\"}");
        }
    }

    // ---- the media service: offers, login to a session, logout, purchase receipts

    private static void media(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange);
        String sid = q.get("sid");
        try {
            org.json.JSONArray offers = new org.json.JSONArray(new String(Files.readAllBytes(new File(DATA, "media/offers.json").toPath()), StandardCharsets.UTF_8));
            if (path.equals("/offers")) {
                send(exchange, 200, new org.json.JSONObject().put("offers", offers).toString());
                return;
            }
            if (path.equals("/accounts/login")) {
                String name = String.valueOf(q.get("name"));
                if (q.get("password") != null && q.get("password").equals(mediaAccounts.get(name))) {
                    String session = randomDigits(12);
                    mediaSessions.put(session, name);
                    exchange.getResponseHeaders().set("Location", "gayafieldset://login?Edit1=" + session + "&Edit2=" + name);
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                }
                else {
                    send(exchange, 200, "<html><body>Wrong name or password</body></html>");
                }
                return;
            }
            if (path.equals("/accounts/logout/")) {
                send(exchange, sid != null && mediaSessions.remove(sid) != null ? 200 : 401, "{}");
                return;
            }
            for (int i = 0; i < offers.length(); i++) {
                org.json.JSONObject offer = offers.getJSONObject(i);
                if (path.equals(offer.getString("link"))) {
                    String error = null;
                    if (sid == null || !mediaSessions.containsKey(sid)) {
                        error = "Please log in";
                    }
                    else if (q.get("signature") == null || q.get("signature").isEmpty()
                            || !offer.getString("remote_id").equals(new org.json.JSONObject(q.get("receipt")).optString("productId"))) {
                        error = "Receipt refused";
                    }
                    else {
                        receipts.computeIfAbsent(sid, key -> new ArrayList<>()).add(q.get("receipt"));
                    }
                    send(exchange, 200, new org.json.JSONObject().put("error", error == null ? org.json.JSONObject.NULL : error).toString());
                    return;
                }
            }
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
        catch (org.json.JSONException e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    // ---- the video metadata service: the playback URL of each video of data/media/videos.txt

    private static void video(HttpExchange exchange) throws IOException
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 6 && path[4].equals("HLS") && path[5].equals("playback_url")) {
            for (String line : Files.readAllLines(new File(DATA, "media/videos.txt").toPath())) {
                String[] video = line.split(" ");
                if (video[0].equals(path[3])) {
                    send(exchange, 200, video[1].getBytes(StandardCharsets.UTF_8), "text/plain");
                    return;
                }
            }
        }
        send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    // ---- helpers

    public static Map<String, String> query(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new LinkedHashMap<>();
        parse(params, exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            parse(params, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void parse(Map<String, String> params, String query)
    {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // true when the request carries these basic credentials; else answers 401
    static boolean authorized(HttpExchange exchange, String user, String password) throws IOException
    {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        send(exchange, 401, "{\"error\":\"unauthorized\"}");
        return false;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), body.startsWith("<") ? "text/html" : "application/json");
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String randomDigits(int count)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    static String md5(byte[] content)
    {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }
}
