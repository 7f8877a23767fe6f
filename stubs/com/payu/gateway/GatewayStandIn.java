/*
 * Stand-in for the payment gateway server used by tests and examples.
 *
 * A small HTTPS server (JDK com.sun.net.httpserver only) bound to 127.0.0.1 that answers the gateway
 * endpoints the SDK calls. Every answer is computed from the request, the card table and the in-memory
 * transaction map below; nothing is a recorded reply. Requests are routed by path only (the Host header,
 * any name under gateway.example, is ignored); map those names to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/hosts.
 *
 * Settings (system properties): gateway.keystore (PKCS12 file), gateway.keystorePassword,
 * gateway.merchantKey, gateway.merchantSalt, gateway.port (default 443).
 * Hashes: lowercase hex SHA-512 of (hash string + salt), e.g. "key|command|var1|" + salt.
 */
package com.payu.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GatewayStandIn {

    private GatewayStandIn() { }

    // ------------------------------------------------------------------ data tables

    /** How the issuer authenticates a card: frictionless, or a challenge with its outcome. */
    private enum Auth { FRICTIONLESS, CHALLENGE_Y, CHALLENGE_N, CHALLENGE_CANCEL }

    /** One row of the card table, keyed by the bin (first 6 digits of the card number). */
    private record Card(String bin, String scheme, String cardType, String category, String bank, String domestic,
                        String messageVersion, Auth auth, int otpOnTheFly, int siSupported) {
        boolean challenge() { return auth != Auth.FRICTIONLESS; }

        /** Final authentication result: "Y" (authenticated) or "N" (failed or cancelled). */
        String outcome() { return auth == Auth.FRICTIONLESS || auth == Auth.CHALLENGE_Y ? "Y" : "N"; }
    }

    private static final Map<String, Card> CARDS = new LinkedHashMap<>();

    static {
        for (Card c : List.of(
                new Card("401200", "VISA", "VISA", "creditcard", "HDFC Bank", "1", "2.2.0", Auth.FRICTIONLESS, 0, 1),
                new Card("411111", "VISA", "VISA", "creditcard", "ICICI Bank", "1", "2.2.0", Auth.CHALLENGE_Y, 1, 1),
                new Card("512345", "MASTERCARD", "MAST", "debitcard", "Axis Bank", "1", "2.1.0", Auth.CHALLENGE_N, 1, 0),
                new Card("520000", "MASTERCARD", "MAST", "creditcard", "Kotak Mahindra Bank", "1", "2.2.0",
                        Auth.CHALLENGE_CANCEL, 0, 1),
                new Card("400000", "VISA", "VISA", "creditcard", "State Bank of India", "1", "1.0.2", Auth.FRICTIONLESS, 0, 0))) {
            CARDS.put(c.bin(), c);
        }
    }

    private static final List<String> PAYMENT_MANDATORY =
            List.of("txnid", "amount", "productinfo", "firstname", "email", "surl", "furl", "hash", "ccnum");
    private static final String ACS_REFERENCE = "ACS_STANDIN_01";
    private static final String ACS_URL = "https://acssimuat.gateway.example/challenge";

    /** A payment recorded by /_payment; state is authenticated, failed or captured. */
    private static final class Txn {
        final String txnid, key, amount, referenceId;
        final Card card;
        final long mihpayid;
        String state;

        Txn(String txnid, String key, String amount, Card card, String state) {
            this.txnid = txnid; this.key = key; this.amount = amount; this.card = card; this.state = state;
            this.referenceId = UUID.randomUUID().toString().replace("-", "");
            this.mihpayid = NEXT_MIHPAYID.incrementAndGet();
        }
    }

    private static final Map<String, Txn> TXNS = new ConcurrentHashMap<>();      // by txnid
    private static final Map<String, Txn> REFERENCES = new ConcurrentHashMap<>(); // by referenceId
    private static final AtomicLong NEXT_MIHPAYID = new AtomicLong(20_000_000_000L);

    // ------------------------------------------------------------------ routing

    /** A parsed request: query and form parameters are URL-decoded. */
    private record Req(HttpExchange exchange, Map<String, String> query, Map<String, String> form) {
        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
    }

    /** An endpoint: returns a JSON value (Map/List/String/Number/null) or raw bytes (sent as octet-stream). */
    private interface Handler { Object handle(Req r) throws IOException; }

    private record Route(String method, Handler handler) { }

    /** Path -> endpoint (the host is ignored); add new endpoints here. */
    private static final Map<String, Route> ROUTES = Map.ofEntries(
            Map.entry("/merchant/postservice.php", new Route("POST", GatewayStandIn::postService)),
            Map.entry("/_payment", new Route("POST", GatewayStandIn::payment)),
            Map.entry("/AuthorizeTransaction.php", new Route("POST", GatewayStandIn::authorize)),
            Map.entry("/decoupled/AuthData", new Route("GET", GatewayStandIn::authData)),
            Map.entry("/sdk/initialize", new Route("GET", GatewayStandIn::sdkInitialize)));

    private static HttpsServer server;
    private static String merchantKey, merchantSalt;

    // ------------------------------------------------------------------ endpoints

    /** POST /merchant/postservice.php?form=2 — only command getBinInfo is known. */
    private static Object postService(Req r) {
        Map<String, String> f = r.form();
        if (!merchantKey.equals(f.get("key"))) return obj("status", 0, "msg", "Invalid key");
        if (!hashOk(f.get("hash"), f.get("key"), f.get("command"), f.get("var1"))) return obj("status", 0, "msg", "Invalid Hash.");
        if (!"getBinInfo".equals(f.get("command"))) return obj("status", 0, "msg", "Invalid command");
        Card c = cardFor(f.get("var2"));
        if (c == null) return obj("status", 0, "msg", "Invalid BIN");
        if ("1".equals(f.get("var5")) && c.siSupported() == 0) return obj("status", 0, "msg", "Card does not support SI");
        return obj("status", 1, "msg", "BIN info fetched", "data", obj("bins_data", obj(
                "card_type", c.cardType(), "is_domestic", c.domestic(), "issuing_bank", c.bank(), "bin", c.bin(),
                "category", c.category(), "is_atmpin_card", "0", "messageVersion", c.messageVersion(),
                "is_otp_on_the_fly", c.otpOnTheFly(), "is_si_supported", c.siSupported())));
    }

    /** POST /_payment — card payment; txn_s2s_flow=4 is the 3DS2 decoupled flow. */
    private static Object payment(Req r) {
        Map<String, String> f = r.form();
        if (!merchantKey.equals(f.get("key"))) return obj("error", "EX002", "message", "Invalid merchant key");
        for (String p : PAYMENT_MANDATORY) {
            if (f.getOrDefault(p, "").isBlank()) return obj("error", "EX001", "message", "Mandatory param " + p + " is missing");
        }
        if (!hashOk(f.get("hash"), f.get("key"), f.get("txnid"), f.get("amount"), f.get("productinfo"), f.get("firstname"),
                f.get("email"), f.get("udf1"), f.get("udf2"), f.get("udf3"), f.get("udf4"), f.get("udf5"), "", "", "", "", "")) {
            return obj("error", "EX087", "message", "Invalid Hash");
        }
        String number = f.get("ccnum").replaceAll("[\\s-]", "");
        Card card = number.matches("\\d{12,19}") && luhn(number) ? CARDS.get(number.substring(0, 6)) : null;
        if (card == null) return obj("metaData", obj("statusCode", "E308", "message", "Invalid card number"));
        if (!cardDetailsOk(number, f)) return obj("metaData", obj("statusCode", "E309", "message", "Invalid card details"));

        boolean ok = "Y".equals(card.outcome());
        boolean decoupled = "4".equals(f.get("txn_s2s_flow"));
        // decoupled: authenticated now, captured by /AuthorizeTransaction.php; plain post: captured at once
        Txn t = record(new Txn(f.get("txnid"), f.get("key"), f.get("amount"), card,
                ok ? (decoupled ? "authenticated" : "captured") : "failed"));
        if (decoupled) return obj("result", obj("postToBank", postToBank(t)));
        String message = ok ? "Transaction successful"
                : card.auth() == Auth.CHALLENGE_CANCEL ? "Authentication cancelled by user" : "Authentication failed";
        return obj("status", ok ? "success" : "failure", "txnid", t.txnid, "amount", t.amount, "mihpayid", t.mihpayid,
                "message", message);
    }

    private static Map<String, Object> postToBank(Txn t) {
        Card c = t.card;
        Map<String, Object> p = obj("referenceId", t.referenceId, "transStatus", c.challenge() ? "C" : "Y",
                "messageVersion", c.messageVersion());
        if (c.challenge()) {
            String acsTransID = UUID.randomUUID().toString();
            Map<String, Object> payload = obj("acsTransID", acsTransID, "acsRefNumber", ACS_REFERENCE, "acsURL", ACS_URL,
                    "transStatus", c.outcome());
            if (c.auth() == Auth.CHALLENGE_CANCEL) payload.put("challengeCancel", "01");
            p.put("threeDSServerTransID", UUID.randomUUID().toString());
            p.put("acsTransID", acsTransID);
            p.put("acsReferenceNumber", ACS_REFERENCE);
            p.put("acsSignedContent", base64Url(json(obj("alg", "none"))) + "." + base64Url(json(payload)) + ".");
        }
        return p;
    }

    /** POST /AuthorizeTransaction.php — captures an authenticated decoupled transaction. */
    private static Object authorize(Req r) {
        Map<String, String> f = r.form();
        String txnid = f.get("txnid");
        if (!merchantKey.equals(f.get("key"))) return meta("E401", "Invalid merchant key");
        if (!hashOk(f.get("hash"), f.get("key"), txnid, f.get("amount"))) return meta("E401", "Invalid Hash");
        Txn t = txnid == null ? null : TXNS.get(txnid);
        if (t == null) return meta("E404", "Transaction not found");
        if (!sameAmount(t.amount, f.get("amount"))) return meta("E400", "Amount mismatch");
        synchronized (t) {
            if (t.state.equals("captured")) return meta("E409", "Transaction already authorized");
            if (t.state.equals("failed")) return authorizeResult(t, "E001", "Authentication failed", "failure");
            t.state = "captured";
            return authorizeResult(t, "E000", "Transaction authorized", "success");
        }
    }

    private static Object authorizeResult(Txn t, String code, String message, String status) {
        return obj("metaData", obj("statusCode", code, "message", message, "txnId", t.txnid, "referenceId", t.referenceId),
                "result", obj("txnid", t.txnid, "amount", t.amount, "status", status, "mihpayid", t.mihpayid));
    }

    /** GET /decoupled/AuthData?referenceId=... with headers key, hash, Date. */
    private static Object authData(Req r) {
        String key = r.header("key"), ref = r.query().get("referenceId");
        String date = Objects.requireNonNullElse(r.header("Date"), "");
        if (!merchantKey.equals(key) || !hashOk(r.header("hash"), key, ref, date)) {
            return obj("status", "FAILURE", "errorMessage", "Invalid Hash");
        }
        Txn t = ref == null ? null : REFERENCES.get(ref);
        if (t == null) return obj("status", "FAILURE", "errorMessage", "Reference id not found");
        String transStatus = t.state.equals("failed") ? "N" : "Y";
        return obj("status", "SUCCESS", "referenceId", t.referenceId, "txnid", t.txnid, "authenticationData", obj(
                "transStatus", transStatus, "eci", transStatus.equals("Y") ? "05" : "07",
                "messageVersion", t.card.messageVersion()));
    }

    /** GET /sdk/initialize — gzip-compressed JSON: the 3DS2 directory-server schemes and their message versions. */
    private static Object sdkInitialize(Req r) throws IOException {
        Map<String, TreeSet<String>> versions = new LinkedHashMap<>();
        for (Card c : CARDS.values()) {
            if (c.messageVersion().startsWith("2.")) {
                versions.computeIfAbsent(c.scheme(), s -> new TreeSet<>()).add(c.messageVersion());
            }
        }
        List<Object> servers = new ArrayList<>();
        versions.forEach((scheme, v) -> servers.add(obj("scheme", scheme, "messageVersions", new ArrayList<>(v))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json(obj("directoryServers", servers)).getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private static Txn record(Txn t) {
        Txn old = TXNS.put(t.txnid, t);
        if (old != null) REFERENCES.remove(old.referenceId);
        REFERENCES.put(t.referenceId, t);
        return t;
    }

    private static Map<String, Object> meta(String code, String message) {
        return obj("metaData", obj("statusCode", code, "message", message));
    }

    private static Card cardFor(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.length() < 6 ? null : CARDS.get(digits.substring(0, 6));
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, pos = 0; i >= 0; i--, pos++) {
            int d = digits.charAt(i) - '0';
            if (pos % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Expiry not in the past (a card is valid through its expiry month) and a 3-digit CVV (4 for 34/37 cards). */
    private static boolean cardDetailsOk(String number, Map<String, String> f) {
        try {
            int month = Integer.parseInt(f.getOrDefault("ccexpmon", "").trim());
            int year = Integer.parseInt(f.getOrDefault("ccexpyr", "").trim());
            if (year < 100) year += 2000;
            if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) return false;
        } catch (RuntimeException e) {
            return false;
        }
        int cvvLength = number.startsWith("34") || number.startsWith("37") ? 4 : 3;
        return f.getOrDefault("ccvv", "").matches("\\d{" + cvvLength + "}");
    }

    private static boolean sameAmount(String recorded, String sent) {
        try {
            return new BigDecimal(recorded.trim()).compareTo(new BigDecimal(sent.trim())) == 0;
        } catch (RuntimeException e) {
            return Objects.equals(recorded, sent);
        }
    }

    /** True when sent == sha512(part1|part2|...|partN| + salt); absent parts count as empty. */
    private static boolean hashOk(String sent, String... parts) {
        StringBuilder s = new StringBuilder();
        for (String p : parts) s.append(p == null ? "" : p).append('|');
        String expected = sha512(s.append(merchantSalt).toString());
        return sent != null && MessageDigest.isEqual(expected.getBytes(UTF_8), sent.trim().toLowerCase().getBytes(UTF_8));
    }

    private static String sha512(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(s.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(UTF_8));
    }

    /** Parses a=b&c=d; keys and values are URL-decoded, and kept as sent when they are not valid encodings. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** An insertion-ordered JSON object from key, value, key, value, ... (null values allowed). */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ------------------------------------------------------------------ tiny JSON writer

    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null || (v instanceof Double d && (d.isNaN() || d.isInfinite()))) {
            sb.append("null");
        } else if (v instanceof Map<?, ?> m) {
            String sep = "";
            sb.append('{');
            for (Map.Entry<?, ?> e : m.entrySet()) {
                quote(sb.append(sep), String.valueOf(e.getKey()));
                writeJson(sb.append(':'), e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            String sep = "";
            sb.append('[');
            for (Object o : c) {
                writeJson(sb.append(sep), o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"', '\\' -> sb.append('\\').append(c);
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c < 0x20 || c == 0x2028 || c == 0x2029 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        sb.append('"');
    }

    // ------------------------------------------------------------------ server

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            Route route = ROUTES.get(ex.getRequestURI().getPath());
            int status = 200;
            Object body;
            if (route == null) {
                status = 404;
                body = obj("error", "not found");
            } else if (!route.method().equalsIgnoreCase(ex.getRequestMethod())) {
                status = 405;
                body = obj("error", "method not allowed");
            } else {
                try {
                    String form = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                    body = route.handler().handle(new Req(ex, parseForm(ex.getRequestURI().getRawQuery()), parseForm(form)));
                } catch (RuntimeException e) {
                    status = 500;
                    body = obj("error", String.valueOf(e));
                }
            }
            byte[] bytes = body instanceof byte[] raw ? raw : json(body).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private static String setting(String name) {
        String value = System.getProperty(name);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("GatewayStandIn: system property " + name + " is not set (needed: "
                    + "gateway.keystore, gateway.keystorePassword, gateway.merchantKey, gateway.merchantSalt)");
        }
        return value;
    }

    /** Starts the server once per JVM (later calls do nothing); all its threads are daemon threads. */
    public static synchronized void start() {
        if (server != null) return;
        String keystore = setting("gateway.keystore");
        char[] password = setting("gateway.keystorePassword").toCharArray();
        String key = setting("gateway.merchantKey"), salt = setting("gateway.merchantSalt");
        int port = Integer.getInteger("gateway.port", 443);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(keystore))) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(task -> daemon(task, "gateway-stand-in")));
            s.createContext("/", GatewayStandIn::dispatch);
            merchantKey = key;
            merchantSalt = salt;
            // the server's dispatcher thread inherits daemon status from the thread that starts it
            Thread starter = daemon(s::start, "gateway-stand-in-start");
            starter.start();
            starter.join();
            server = s;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new IllegalStateException("GatewayStandIn: cannot start on 127.0.0.1:" + port + " with keystore "
                    + keystore + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("GatewayStandIn: interrupted while starting", e);
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        return t;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Gateway stand-in listening on https://127.0.0.1:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }
}
