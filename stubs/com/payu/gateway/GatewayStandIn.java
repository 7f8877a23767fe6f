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
 * gateway.merchantKey, gateway.merchantSalt, gateway.port (default 443), gateway.address (default 127.0.0.1).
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
import java.math.RoundingMode;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GatewayStandIn {

    private GatewayStandIn() { }

    // ------------------------------------------------------------------ data tables

    /** How the issuer authenticates a card: frictionless, or a challenge with its outcome. */
    private enum Auth { FRICTIONLESS, CHALLENGE_Y, CHALLENGE_N, CHALLENGE_CANCEL, FRICTIONLESS_N }

    /** One row of the card table, keyed by the bin (first 6 digits of the card number). */
    private record Card(String bin, String scheme, String cardType, String category, String bank, String domestic,
                        String messageVersion, Auth auth, int otpOnTheFly, int siSupported) {
        boolean challenge() { return auth.name().startsWith("CHALLENGE"); }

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
                new Card("400000", "VISA", "VISA", "creditcard", "State Bank of India", "1", "1.0.2", Auth.FRICTIONLESS, 0, 0),
                new Card("510510", "MASTERCARD", "MAST", "creditcard", "Yes Bank", "1", "2.2.0", Auth.FRICTIONLESS, 0, 1),
                new Card("431940", "VISA", "VISA", "creditcard", "Punjab National Bank", "1", "2.2.0", Auth.FRICTIONLESS_N, 0, 1),
                new Card("203012", "BAJAJ", "BAJAJ", "creditcard", "Bajaj Finserv", "1", "1.0.2", Auth.FRICTIONLESS, 0, 0),
                new Card("637513", "SODEXO", "SODEXO", "debitcard", "Sodexo", "1", "1.0.2", Auth.FRICTIONLESS, 0, 0),
                new Card("438628", "VISA", "VISA", "debitcard", "HDFC Bank", "1", "2.2.0", Auth.FRICTIONLESS, 0, 1),
                new Card("378282", "AMEX", "AMEX", "creditcard", "American Express", "1", "1.0.2", Auth.FRICTIONLESS, 0, 0),
                new Card("608001", "RUPAY", "RUPAY", "debitcard", "Punjab National Bank", "1", "1.0.2", Auth.FRICTIONLESS, 0, 0))) {
            CARDS.put(c.bin(), c);
        }
    }

    /** One payment option of a mode: a bank, wallet, app or plan, identified by its bank code. */
    private record Option(String title, String code, boolean down, boolean top) { }

    /** A payment mode the merchant has enabled, offered for amounts >= minAmount; MODES is in display order. */
    private record Mode(String type, String name, int minAmount, List<Option> options) { }

    private static Option opt(String title, String code, String flags) {
        return new Option(title, code, flags.contains("down"), flags.contains("top"));
    }

    private static final List<Mode> MODES = List.of(
            new Mode("CARD", "Credit / Debit Cards", 0, List.of()),
            new Mode("NB", "Net Banking", 0, List.of(opt("HDFC Bank", "HDFB", "top"),
                    opt("ICICI Bank", "ICIB", "top"), opt("State Bank of India", "SBIB", "top"), opt("Axis Bank", "AXIB", "top"),
                    opt("Kotak Mahindra Bank", "162B", ""), opt("Yes Bank", "YESB", "down"),
                    opt("Punjab National Bank", "PNBB", ""), opt("Bank of Baroda", "BOBB", ""))),
            new Mode("UPI", "UPI", 0, List.of(opt("UPI ID", "UPI", ""), opt("GPay", "INTENT", ""),
                    opt("PhonePe", "INTENT", ""), opt("Google Pay", "TEZOMNI", ""))),
            new Mode("WALLET", "Wallets", 0, List.of(opt("PhonePe", "PPINTENT", ""),
                    opt("Amazon Pay", "AMZPAY", ""), opt("Paytm", "PAYTM", ""), opt("Mobikwik", "MOBIKWIK", "down"))),
            new Mode("EMI", "EMI", 3000, List.of(opt("HDFC Bank", "EMI03", ""),
                    opt("ICICI Bank", "EMIIC", ""), opt("State Bank of India", "SBI03", ""), opt("Bajaj Finserv", "BAJFIN", ""))),
            new Mode("BNPL", "Pay Later", 0, List.of(opt("LazyPay", "LAZYPAY", ""), opt("Simpl", "SIMPL", ""))),
            new Mode("SODEXO", "Sodexo", 0, List.of(opt("Sodexo", "SODEXO", ""))));

    /** An EMI plan of a bank (its EMI option code), paid by its own code: months, yearly interest rate, processing fee;
     *  no cost = interest waived. */
    private record EmiPlan(String bankCode, String code, int months, double rate, int fee, boolean noCost) { }

    private static final List<EmiPlan> EMI_PLANS = List.of(new EmiPlan("EMI03", "EMI3", 3, 13, 199, true),
            new EmiPlan("EMI03", "EMI6", 6, 13, 199, false), new EmiPlan("EMI03", "EMI9", 9, 14, 199, false),
            new EmiPlan("EMI03", "EMI12", 12, 15, 199, false), new EmiPlan("EMIIC", "EMIIC3", 3, 14, 99, false),
            new EmiPlan("EMIIC", "EMIIC6", 6, 14, 99, false), new EmiPlan("EMIIC", "EMIIC12", 12, 15, 99, false),
            new EmiPlan("SBI03", "SBI3", 3, 14, 0, true), new EmiPlan("SBI03", "SBI6", 6, 14, 0, false),
            new EmiPlan("BAJFIN", "BAJFIN3", 3, 16, 0, true), new EmiPlan("BAJFIN", "BAJFIN6", 6, 16, 0, false));

    /** The convenience fee of paying by a mode type; GST on it at GST_PERCENT. */
    private static final Map<String, BigDecimal> FEES = Map.of("CARD", new BigDecimal("10.00"));
    private static final int GST_PERCENT = 18;

    /** Mode types recommended in this order: the first option that is up in each available type, at most 3. */
    private static final List<String> RECOMMENDED_TYPES = List.of("EMI", "NB", "WALLET", "UPI");
    private static final String IMAGE_BASE = "https://test.gateway.example/images/";

    /** A merchant offer: percent off (capped) for the payment types and banks (none = any bank) from minAmount;
     *  it comes into force by itself for amounts from autoApplyFrom (0: only when chosen) below autoApplyBelow (0: any). */
    private record Offer(String offerKey, String title, String description, List<String> paymentTypes, List<String> bankCodes,
                         int percent, int maxDiscount, int minAmount, boolean sku, int autoApplyFrom, int autoApplyBelow) { }

    private static final List<Offer> OFFERS = List.of(
            new Offer("NB10", "10% off on Net Banking", "10% instant discount up to 100 on any bank",
                    List.of("NB"), List.of(), 10, 100, 100, false, 100, 20000),
            new Offer("HDFC5", "5% off with HDFC Bank", "5% off up to 250 with HDFC Bank net banking or cards",
                    List.of("NB", "CARD"), List.of("HDFB"), 5, 250, 500, false, 1000, 2000),
            new Offer("WALLET50", "Flat 10% on wallets", "10% off up to 50 on any wallet",
                    List.of("WALLET"), List.of(), 10, 50, 0, false, 1, 100),
            new Offer("SKU1", "Free earphones with this order", "Pay by card to get free earphones; given with orders from 10000",
                    List.of("CARD", "EMI"), List.of(), 0, 0, 10000, true, 10000, 0));

    /** A saved payment option of a customer (by phone); saved cards ("cc"/"dc") carry a token and their number. */
    private record Saved(String phone, String mode, String title, String optionCode, String subText, String priority,
                         String number) { }

    private static final List<Saved> SAVED = List.of(
            new Saved("9876543210", "dc", "HDFC Bank Debit Card", "tok_hdfc_1112", "XXXX XXXX XXXX 1112", "1", "4386281000051112"),
            new Saved("9876543210", "nb", "ICICI Bank", "ICIB", "Net Banking", "3", null),
            new Saved("9876543210", "cashcard", "PhonePe", "PPINTENT", "Wallet", "2", null),
            new Saved("9876543210", "bnpl", "LazyPay", "LAZYPAY", "Pay Later", "10", null),
            new Saved("9123456789", "cc", "ICICI Bank Credit Card", "tok_icic_1111", "XXXX XXXX XXXX 1111", "1", "4111111111111111"),
            new Saved("9123456789", "upi", "GooglePay-Asha", "INTENT", "", "2", null),
            new Saved("9123456789", "upi", "UPI ID-asha.rao", "UPI", "asha.rao@okaxis", "3", null));
    /** What customers saved while paying (store_card=1). */
    private static final List<Saved> STORED = new CopyOnWriteArrayList<>();
    /** A stored option's saved mode and subtext, by pg (a UPI ID's subtext is the VPA). */
    private static final Map<String, List<String>> STORED_MODES = Map.of("NB", List.of("nb", "Net Banking"),
            "CASH", List.of("cashcard", "Wallet"), "BNPL", List.of("bnpl", "Pay Later"), "UPI", List.of("upi", ""));

    private static final List<String> VPA_HANDLES = List.of("okaxis", "okhdfcbank", "ybl", "upi", "paytm");
    private static final Pattern VPA = Pattern.compile("^([a-zA-Z0-9.\\-_]{2,256})@([a-zA-Z]{2,64})$");

    /** The pg field of /_payment for non-card payments -> the mode type whose options carry its bank codes. */
    private static final Map<String, String> PG_MODES =
            Map.of("NB", "NB", "CASH", "WALLET", "UPI", "UPI", "EMI", "EMI", "BNPL", "BNPL", "SODEXO", "SODEXO");

    private static final List<String> PAYMENT_MANDATORY =
            List.of("txnid", "amount", "productinfo", "firstname", "email", "surl", "furl", "hash");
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

    /** An endpoint: returns a JSON value (Map/List/String/Number/null), raw bytes (sent as octet-stream) or a Raw. */
    private interface Handler { Object handle(Req r) throws IOException; }

    private record Route(String method, Handler handler) { }

    /** A response body with its own status and content type. */
    private record Raw(int status, String contentType, byte[] bytes) { }

    /** Path -> endpoint (the host is ignored; "/dir/*" serves any file under /dir/); add new endpoints here. */
    private static final Map<String, Route> ROUTES = Map.ofEntries(
            Map.entry("/merchant/postservice.php", new Route("POST", GatewayStandIn::postService)),
            Map.entry("/_payment", new Route("POST", GatewayStandIn::payment)),
            Map.entry("/AuthorizeTransaction.php", new Route("POST", GatewayStandIn::authorize)),
            Map.entry("/decoupled/AuthData", new Route("GET", GatewayStandIn::authData)),
            Map.entry("/sdk/initialize", new Route("GET", GatewayStandIn::sdkInitialize)),
            Map.entry("/images/*", new Route("GET", GatewayStandIn::image)));

    /** postservice.php command -> handler of the form fields. */
    private static final Map<String, Function<Map<String, String>, Object>> COMMANDS = Map.of(
            "getBinInfo", GatewayStandIn::binInfo,
            "getPaymentOptions", GatewayStandIn::paymentOptions,
            "getSavedOptions", GatewayStandIn::savedOptions,
            "validateOffer", GatewayStandIn::validateOffer,
            "verifyVpa", GatewayStandIn::verifyVpa,
            "verifyPhone", GatewayStandIn::verifyPhone,
            "deleteSavedOption", GatewayStandIn::deleteSavedOption,
            "calculateEmi", GatewayStandIn::calculateEmi);

    /** The saved options customers have removed, as phone|optionCode. */
    private static final java.util.Set<String> DELETED = ConcurrentHashMap.newKeySet();
    /** The balance of the customer's Sodexo card. */
    private static final double SODEXO_BALANCE = 250.0;
    /** The merchant's UPI ID, the payee of an intent payment's link. */
    private static final String UPI_PAYEE = "testmerchant@okhdfcbank";

    /** The loopback address to listen on (setting gateway.address), the one the hosts file names. */
    private static final String ADDRESS = System.getProperty("gateway.address", "127.0.0.1");
    private static HttpsServer server;
    private static String merchantKey, merchantSalt;

    // ------------------------------------------------------------------ endpoints

    /** POST /merchant/postservice.php?form=2 — fields key, command, var1..., hash of key|command|var1|. */
    private static Object postService(Req r) {
        Map<String, String> f = r.form();
        if (!merchantKey.equals(f.get("key"))) return obj("status", 0, "msg", "Invalid key");
        if (!hashOk(f.get("hash"), f.get("key"), f.get("command"), f.get("var1"))) return obj("status", 0, "msg", "Invalid Hash.");
        Function<Map<String, String>, Object> command = COMMANDS.get(Objects.requireNonNullElse(f.get("command"), ""));
        return command == null ? obj("status", 0, "msg", "Invalid command") : command.apply(f);
    }

    /** getBinInfo: var2 = card number or bin, var5 = 1 when the card is for a standing instruction. The issuing bank's
     *  option (its code, image, down) and, for a credit card, the bank's EMI options come from MODES. */
    private static Object binInfo(Map<String, String> f) {
        Card c = cardFor(f.get("var2"));
        if (c == null) return obj("status", 0, "msg", "Invalid BIN");
        if ("1".equals(f.get("var5")) && c.siSupported() == 0) return obj("status", 0, "msg", "Card does not support SI");
        Option bank = bankOption(c);
        List<String> emi = MODES.stream().filter(m -> m.type().equals("EMI") && c.category().equals("creditcard"))
                .flatMap(m -> m.options().stream()).filter(o -> o.title().equals(c.bank())).map(Option::code).toList();
        return obj("status", 1, "msg", "BIN info fetched", "data", obj("bins_data", obj(
                "card_type", c.cardType(), "is_domestic", c.domestic(), "issuing_bank", c.bank(), "bin", c.bin(),
                "category", c.category(), "is_atmpin_card", "0", "messageVersion", c.messageVersion(),
                "is_otp_on_the_fly", c.otpOnTheFly(), "is_si_supported", c.siSupported(),
                "bank_code", bank == null ? "" : bank.code(), "image_url", bank == null ? "" : IMAGE_BASE + bank.code() + ".svg",
                "is_bank_down", bank != null && bank.down(), "emi_bank_codes", emi)));
    }

    /** calculateEmi: var1 = amount, var2 = EMI option codes (comma-separated); each bank's tenures for the amount, when
     *  EMI is offered for it: each plan's code, the monthly amount and interest (reducing balance), the interest waived,
     *  the fee, the total. */
    private static Object calculateEmi(Map<String, String> f) {
        BigDecimal amount = amount(f.get("var1"));
        if (amount == null) return obj("status", 0, "msg", "Invalid amount");
        List<String> codes = List.of(Objects.requireNonNullElse(f.get("var2"), "").split(","));
        List<Object> banks = new ArrayList<>();
        modesFor(amount).stream().filter(m -> m.type().equals("EMI")).flatMap(m -> m.options().stream())
                .filter(o -> codes.contains(o.code())).forEach(o -> {
            List<Object> tenures = new ArrayList<>();
            for (EmiPlan p : EMI_PLANS) {
                if (!p.bankCode().equals(o.code())) continue;
                double interest = interest(p, amount.doubleValue()), paid = emiTotal(p, amount).doubleValue();
                tenures.add(obj("bankCode", p.code(), "months", p.months(), "interestRate", p.rate(), "emiAmount", money(paid / p.months()),
                        "interest", money(interest), "discount", money(p.noCost() ? interest : 0), "processingFee", p.fee(),
                        "totalAmount", money(paid), "noCost", p.noCost()));
            }
            banks.add(obj("bankCode", o.code(), "title", o.title(), "tenures", tenures));
        });
        return banks.isEmpty() ? obj("status", 0, "msg", "EMI not available for this card and amount") : obj("status", 1, "banks", banks);
    }

    /** The interest of a plan on the principal (reducing balance). */
    private static double interest(EmiPlan p, double principal) {
        double r = p.rate() / 1200, growth = Math.pow(1 + r, p.months());
        return principal * r * growth / (growth - 1) * p.months() - principal;
    }

    /** What a plan costs in all: the principal and its interest, unless the interest is waived. */
    private static BigDecimal emiTotal(EmiPlan p, BigDecimal principal) {
        return money(principal.doubleValue() + (p.noCost() ? 0 : interest(p, principal.doubleValue())));
    }

    private static BigDecimal money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    /** getPaymentOptions: var1 = amount; the modes enabled for it (with a mode's convenience fee and its GST),
     *  recommendations, applicable offers, Sodexo. */
    private static Object paymentOptions(Map<String, String> f) {
        BigDecimal amount = amount(f.get("var1"));
        if (amount == null) return obj("status", 0, "msg", "Invalid amount");
        List<Object> modes = new ArrayList<>(), recommended = new ArrayList<>(), offers = new ArrayList<>();
        for (Mode m : modesFor(amount)) {
            List<Object> options = new ArrayList<>();
            for (Option o : m.options()) {
                options.add(obj("title", o.title(), "code", o.code(), "down", o.down(), "top", o.top(),
                        "imageUrl", IMAGE_BASE + o.code() + ".svg"));
            }
            Map<String, Object> mode = obj("type", m.type(), "name", m.name(), "options", options);
            if (FEES.containsKey(m.type())) {
                mode.put("additionalCharge", FEES.get(m.type()));
                mode.put("gst", gst(m.type()));
            }
            modes.add(mode);
        }
        for (String type : RECOMMENDED_TYPES) {
            if (recommended.size() == 3) break;
            modesFor(amount).stream().filter(m -> m.type().equals(type))
                    .flatMap(m -> m.options().stream()).filter(o -> !o.down()).findFirst().ifPresent(o -> recommended.add(
                            obj("type", type, "title", o.title(), "code", o.code(), "imageUrl", IMAGE_BASE + o.code() + ".svg")));
        }
        for (Offer o : OFFERS) {
            if (amount.compareTo(BigDecimal.valueOf(o.minAmount())) < 0) continue;
            offers.add(obj("offerKey", o.offerKey(), "title", o.title(), "description", o.description(),
                    "paymentTypes", o.paymentTypes(), "bankCodes", o.bankCodes(), "percent", o.percent(),
                    "maxDiscount", o.maxDiscount(), "minAmount", o.minAmount(), "sku", o.sku(),
                    "autoApply", o.autoApplyFrom() > 0 && amount.compareTo(BigDecimal.valueOf(o.autoApplyFrom())) >= 0
                            && (o.autoApplyBelow() == 0 || amount.compareTo(BigDecimal.valueOf(o.autoApplyBelow())) < 0)));
        }
        boolean sodexo = MODES.stream().anyMatch(m -> m.type().equals("SODEXO"));
        return obj("status", 1, "modes", modes, "recommended", recommended, "offers", offers, "sodexo", obj("enabled", sodexo,
                "sourceEnabled", false, "balance", SODEXO_BALANCE, "walletUrn", sodexoUrn(f.get("key"))));
    }

    /** The payer's Sodexo wallet URN at the merchant. */
    private static String sodexoUrn(String key) {
        return "urn:sodexo:" + sha512("sodexo|" + key).substring(0, 20);
    }

    /** getSavedOptions: var1 = 10-digit phone; the customer's saved options (inactive when the option is down). */
    private static Object savedOptions(Map<String, String> f) {
        String phone = Objects.requireNonNullElse(f.get("var1"), "").trim();
        if (!phone.matches("\\d{10}")) return obj("status", 0, "msg", "Invalid phone number");
        List<Object> options = new ArrayList<>();
        for (Saved s : savedOf(phone)) {
            boolean down = MODES.stream().flatMap(m -> m.options().stream())
                    .anyMatch(o -> o.code().equals(s.optionCode()) && o.down());
            options.add(obj("paymentModeCode", s.mode(), "title", s.title(), "optionCode", s.optionCode(), "isActive", !down,
                    "subText", s.subText(), "phoneNumber", s.phone(), "priority", s.priority()));
        }
        return obj("status", 1, "options", options);
    }

    /** deleteSavedOption: var1 = phone|optionCode of one of the customer's saved options, which is removed. */
    private static Object deleteSavedOption(Map<String, String> f) {
        String entry = Objects.requireNonNullElse(f.get("var1"), "");
        boolean saved = savedOf(entry.split("\\|")[0]).stream().anyMatch(s -> entry.equals(s.phone() + "|" + s.optionCode()));
        if (!saved || !DELETED.add(entry)) return obj("status", 0, "msg", "Saved option not found");
        return obj("status", 1, "msg", "Saved option deleted");
    }

    /** validateOffer: var1 = JSON {"offerKey","amount","paymentType","bankCode"}; the discount when it applies. */
    private static Object validateOffer(Map<String, String> f) {
        Map<String, String> v = readFlatJson(f.get("var1"));
        if (v == null) return obj("status", 0, "msg", "Invalid JSON in var1");
        BigDecimal amount = amount(v.get("amount"));
        if (amount == null) return obj("status", 0, "msg", "Invalid amount");
        String key = v.get("offerKey"), type = v.get("paymentType"), bank = v.get("bankCode");
        Offer o = OFFERS.stream().filter(x -> x.offerKey().equals(key)).findFirst().orElse(null);
        if (o == null) return obj("status", 1, "isValid", false, "offerKey", key, "reason", "Offer not found");
        BigDecimal discount = discount(o, amount, type, bank);
        if (discount == null) {
            return obj("status", 1, "isValid", false, "offerKey", key, "reason", "Offer not applicable on this payment option");
        }
        return obj("status", 1, "isValid", true, "offerKey", key, "discount", discount,
                "discountedAmount", amount.subtract(discount).setScale(2, RoundingMode.HALF_UP));
    }

    /** An offer's discount on the amount for a payment type and bank, or null when it does not apply. */
    private static BigDecimal discount(Offer o, BigDecimal amount, String type, String bank) {
        if (amount.compareTo(BigDecimal.valueOf(o.minAmount())) < 0 || !o.paymentTypes().contains(type)
                || !(o.bankCodes().isEmpty() || o.bankCodes().contains(bank))) return null;
        return amount.multiply(BigDecimal.valueOf(o.percent())).divide(BigDecimal.valueOf(100))
                .min(BigDecimal.valueOf(o.maxDiscount())).setScale(2, RoundingMode.HALF_UP);
    }

    /** verifyVpa: var1 = VPA; valid for a known handle, the account name derived from the part before '@'. */
    private static Object verifyVpa(Map<String, String> f) {
        String name = vpaName(f.get("var1"));
        return obj("status", 1, "isVPAValid", name == null ? 0 : 1, "payerAccountName", name);
    }

    /** verifyPhone: var1 = walletCode|phone; valid for an enabled wallet, Pay Later or UPI (Google Pay by phone, TEZOMNI)
     *  option and a 10-digit mobile number 6-9xxxxxxxxx. */
    private static Object verifyPhone(Map<String, String> f) {
        String[] parts = Objects.requireNonNullElse(f.get("var1"), "").split("\\|", -1);
        boolean wallet = parts.length == 2 && MODES.stream().filter(m -> List.of("WALLET", "BNPL", "UPI").contains(m.type()))
                .flatMap(m -> m.options().stream()).filter(o -> !o.code().matches("UPI|INTENT"))
                .anyMatch(o -> o.code().equalsIgnoreCase(parts[0].trim()));
        if (!wallet || !mobileOk(parts[1])) return obj("status", 1, "isValid", false, "msg", "Invalid mobile number");
        String phone = parts[1].trim();
        return obj("status", 1, "isValid", true, "maskedPhone", phone.substring(0, 5) + "-" + phone.substring(5));
    }

    /** POST /_payment — pg CC/DC/none: card by ccnum (txn_s2s_flow=4: 3DS2 decoupled, with the
     *  3DS SDK's device data in sdk_info) or, on a plain post, a saved card by
     *  store_card_token with its own number, expiry and CVV, one of the payer's (user_credentials = key:phone) saved cards;
     *  pg NB, CASH, UPI, EMI, BNPL, SODEXO: paid with the option named by bankcode (see otherPayment). A plain post is
     *  charged the amount less the discount of its offer_key offers, plus the mode's fee; with store_card=1 the card or
     *  option paid with joins the payer's saved options. */
    private static Object payment(Req r) {
        Map<String, String> f = r.form();
        if (!merchantKey.equals(f.get("key"))) return obj("error", "EX002", "message", "Invalid merchant key");
        for (String p : PAYMENT_MANDATORY) {
            if (f.getOrDefault(p, "").isBlank()) return obj("error", "EX001", "message", "Mandatory param " + p + " is missing");
        }
        String pg = f.getOrDefault("pg", "").trim().toUpperCase();
        boolean byCard = pg.isEmpty() || pg.equals("CC") || pg.equals("DC"), decoupled = "4".equals(f.get("txn_s2s_flow"));
        if (!byCard && !PG_MODES.containsKey(pg)) return obj("error", "EX003", "message", "Invalid param pg");
        String token = decoupled ? "" : f.getOrDefault("store_card_token", "").trim();
        String required = !byCard ? "bankcode" : token.isEmpty() ? "ccnum" : "store_card_token";
        if (f.getOrDefault(required, "").isBlank()) {
            return obj("error", "EX001", "message", "Mandatory param " + required + " is missing");
        }
        if (!hashOk(f.get("hash"), f.get("key"), f.get("txnid"), f.get("amount"), f.get("productinfo"), f.get("firstname"),
                f.get("email"), f.get("udf1"), f.get("udf2"), f.get("udf3"), f.get("udf4"), f.get("udf5"), "", "", "", "", "")) {
            return obj("error", "EX087", "message", "Invalid Hash");
        }
        if (amount(f.get("amount")) == null) return obj("error", "EX003", "message", "Invalid param amount");
        if (!byCard) return otherPayment(f, pg);
        if (decoupled && !deviceDataOk(f.get("sdk_info"))) {
            return obj("error", "EX001", "message", "Mandatory param sdk_info is missing or incomplete");
        }
        String number = f.getOrDefault("ccnum", "").replaceAll("[\\s-]", "");
        Card card = cardOf(number);
        if (!token.isEmpty()) {   // a saved card, paid with its own number
            Saved saved = savedOf(payer(f)).stream().filter(s -> s.optionCode().equals(token) && s.number() != null)
                    .findFirst().orElse(null);
            if (saved == null) return meta("E308", "Invalid card token");
            if (!saved.number().equals(number)) return meta("E308", "Card number does not match the saved card");
        }
        if (card == null) return meta("E308", "Invalid card number");
        if (!cardDetailsOk(number, f)) return meta("E309", "Invalid card details");

        Option bank = bankOption(card);
        BigDecimal charged = charge(f, "CARD", bank == null ? "" : bank.code());
        String failure = card.auth() == Auth.CHALLENGE_CANCEL ? "Authentication cancelled by user"
                : !"Y".equals(card.outcome()) ? "Authentication failed"
                : charged == null ? "Offer not applicable on this payment option" : null;
        // decoupled: authenticated now, captured by /AuthorizeTransaction.php; plain post: captured at once
        Txn t = record(new Txn(f.get("txnid"), f.get("key"), f.get("amount"), card,
                failure != null ? "failed" : decoupled ? "authenticated" : "captured"));
        if (decoupled) return obj("result", obj("postToBank", postToBank(t)));
        if (failure == null) store(f, card, number, pg, null);
        return paymentResult(t, failure, f, charged);
    }

    /** Non-card plain post: the bankcode must be an option of the pg's mode for this amount, up. EMI: the code of one of
     *  its bank's plans, with a card of that bank (its expiry and CVV, or the form's mobile and pan_number), charged the
     *  plan's total. SODEXO: a Sodexo card of CARDS (with no card, the payer's by its wallet URN as store_card_token), whose
     *  balance with the load_amount covers the charge. UPI INTENT: pending, answered with the upi://pay link that the payer's
     *  app pays. */
    private static Object otherPayment(Map<String, String> f, String pg) {
        BigDecimal amount = amount(f.get("amount"));
        String bank = f.get("bankcode").trim(), phone = f.getOrDefault("phone", "");
        String number = f.getOrDefault("ccnum", "").replaceAll("[\\s-]", "");
        EmiPlan plan = EMI_PLANS.stream().filter(p -> pg.equals("EMI") && p.code().equalsIgnoreCase(bank)).findFirst().orElse(null);
        String code = plan == null ? bank : plan.bankCode();
        Option o = pg.equals("EMI") && plan == null ? null : modesFor(amount).stream().filter(m -> m.type().equals(PG_MODES.get(pg)))
                .flatMap(m -> m.options().stream()).filter(x -> x.code().equalsIgnoreCase(code)).findFirst().orElse(null);
        Card card = cardOf(number);
        BigDecimal charged = o == null ? null : charge(f, PG_MODES.get(pg), o.code());
        if (charged != null && pg.equals("EMI")) charged = emiTotal(plan, charged);
        BigDecimal load = Objects.requireNonNullElse(amount(f.get("load_amount")), BigDecimal.ZERO);
        String failure = o == null ? "Payment option not available"
                : charged == null ? "Offer not applicable on this payment option"
                : pg.equals("UPI") && o.code().equals("UPI") && vpaName(f.get("vpa")) == null ? "Invalid VPA"
                : (pg.equals("CASH") || pg.equals("BNPL") || o.code().equals("TEZOMNI")) && !phone.isBlank() && !mobileOk(phone) ? "Invalid mobile number"
                : pg.equals("EMI") && (card == null || !card.bank().equals(o.title()) || !cardDetailsOk(number, f)
                        && !(mobileOk(phone) && f.getOrDefault("pan_number", "").matches("[A-Z]{5}\\d{4}[A-Z]"))) ? "Invalid card details"
                : pg.equals("SODEXO") && !number.isEmpty() && (card == null || !card.scheme().equals("SODEXO")
                        || !cardDetailsOk(number, f) || f.getOrDefault("ccname", "").isBlank()) ? "Invalid card details"
                : pg.equals("SODEXO") && number.isEmpty() && !sodexoUrn(f.get("key")).equals(f.get("store_card_token")) ? "Invalid wallet URN"
                : pg.equals("SODEXO") && BigDecimal.valueOf(SODEXO_BALANCE).add(load).compareTo(charged) < 0 ? "Insufficient balance"
                : o.down() ? "Bank is down" : null;
        boolean intent = failure == null && o.code().equals("INTENT");
        Txn t = record(new Txn(f.get("txnid"), f.get("key"), f.get("amount"), null,
                failure != null ? "failed" : intent ? "pending" : "captured"));
        if (intent) {
            return obj("status", "pending", "txnid", t.txnid, "amount", t.amount, "mihpayid", t.mihpayid, "intentURIData",
                    "upi://pay?pa=" + UPI_PAYEE + "&pn=Test%20Merchant&tr=" + t.referenceId + "&am=" + charged + "&cu=INR");
        }
        if (failure == null) store(f, card, number, pg, o);
        return paymentResult(t, failure, f, charged);
    }

    /** What a plain post is charged: the amount less the discount of each offer in offer_key (comma-separated; null when
     *  one does not apply to the type and bank), plus the type's convenience fee and its GST. */
    private static BigDecimal charge(Map<String, String> f, String type, String bank) {
        BigDecimal amount = amount(f.get("amount")), due = amount;
        for (String key : f.getOrDefault("offer_key", "").split(",")) {
            if (key.isBlank()) continue;
            BigDecimal discount = OFFERS.stream().filter(o -> o.offerKey().equals(key.trim())).findFirst()
                    .map(o -> discount(o, amount, type, bank)).orElse(null);
            if (discount == null) return null;
            due = due.subtract(discount);
        }
        return due.max(BigDecimal.ZERO).add(FEES.getOrDefault(type, BigDecimal.ZERO)).add(gst(type));
    }

    private static BigDecimal gst(String type) {
        return FEES.getOrDefault(type, BigDecimal.ZERO).multiply(BigDecimal.valueOf(GST_PERCENT))
                .divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
    }

    /** With store_card=1, the card (not a Sodexo card) or the option paid with joins the payer's saved options, once. */
    private static void store(Map<String, String> f, Card card, String number, String pg, Option o) {
        String phone = payer(f), vpa = f.getOrDefault("vpa", "");
        if (!"1".equals(f.get("store_card")) || !phone.matches("\\d{10}")) return;
        List<Saved> saved = savedOf(phone);
        if (card != null && !card.scheme().equals("SODEXO") && saved.stream().noneMatch(s -> number.equals(s.number()))) {
            boolean credit = card.category().equals("creditcard");
            STORED.add(new Saved(phone, credit ? "cc" : "dc", card.bank() + (credit ? " Credit Card" : " Debit Card"),
                    "tok_" + UUID.randomUUID().toString().substring(0, 8), "XXXX XXXX XXXX " + number.substring(number.length() - 4),
                    "5", number));
        } else if (card == null && STORED_MODES.containsKey(pg) && saved.stream().noneMatch(s -> s.optionCode().equals(o.code()))) {
            List<String> mode = STORED_MODES.get(pg);
            STORED.add(new Saved(phone, mode.get(0), pg.equals("UPI") ? "UPI-" + vpa : o.title(), o.code(),
                    pg.equals("UPI") ? vpa : mode.get(1), "5", null));
        }
    }

    /** The plain-post answer: what was charged (net_amount_debit), the card (masked) and offers it was charged by;
     *  "mode" (the pg) and "bankcode" are added when the request names a pg. */
    private static Map<String, Object> paymentResult(Txn t, String failure, Map<String, String> f, BigDecimal charged) {
        Map<String, Object> m = obj("status", failure == null ? "success" : "failure", "txnid", t.txnid,
                "amount", t.amount, "mihpayid", t.mihpayid, "message", failure == null ? "Transaction successful" : failure);
        if (f.containsKey("pg")) {
            m.put("mode", f.get("pg").trim().toUpperCase());
            m.put("bankcode", f.getOrDefault("bankcode", "").trim());
        }
        if (charged != null) m.put("net_amount_debit", charged.toPlainString());
        String number = f.getOrDefault("ccnum", "").replaceAll("\\D", "");
        if (number.length() > 10) {
            m.put("cardnum", number.substring(0, 6) + "X".repeat(number.length() - 10) + number.substring(number.length() - 4));
        }
        for (String field : List.of("offer_key", "load_amount", "store_card")) {
            if (f.containsKey(field)) m.put(field, f.get(field));
        }
        return m;
    }

    private static Map<String, Object> postToBank(Txn t) {
        Card c = t.card;
        Map<String, Object> p = obj("referenceId", t.referenceId, "transStatus", c.challenge() ? "C" : c.outcome(),
                "messageVersion", c.messageVersion());
        if (c.challenge()) {
            String acsTransID = UUID.randomUUID().toString();
            Map<String, Object> payload = obj("acsTransID", acsTransID, "acsRefNumber", ACS_REFERENCE, "acsURL", ACS_URL,
                    "transStatus", c.outcome());
            if (c.auth() == Auth.CHALLENGE_CANCEL) payload.put("challengeCancel", "01");
            p.put("threeDSServerTransID", UUID.randomUUID().toString());
            p.put("acsTransID", acsTransID);
            p.put("acsReferenceNumber", ACS_REFERENCE);
            // The content is unsigned ("alg" none), while in EMV 3DS the ACS signs it as a JWS
            // that the 3DS SDK verifies.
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
        if (t == null || t.card == null) return obj("status", "FAILURE", "errorMessage", "Reference id not found");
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

    /** GET /images/<code>.svg — a 48x32 badge: rounded rectangle coloured from the code, its first 4 letters in white. */
    private static Object image(Req r) {
        Matcher m = Pattern.compile("/images/([A-Za-z0-9_]{1,40})\\.svg").matcher(r.exchange().getRequestURI().getPath());
        if (!m.matches()) return new Raw(404, "application/json", json(obj("error", "not found")).getBytes(UTF_8));
        String code = m.group(1);
        int hue = Math.floorMod(code.hashCode(), 360);
        StringBuilder fill = new StringBuilder("#");
        for (int n : new int[] {5, 3, 1}) {   // HSV(hue, 0.6, 0.7) -> R, G, B: dark enough for white text
            double k = (n + hue / 60.0) % 6;
            fill.append(String.format("%02x", Math.round(255 * (0.7 - 0.42 * Math.max(0, Math.min(k, Math.min(4 - k, 1)))))));
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"32\" viewBox=\"0 0 48 32\">"
                + "<rect x=\"0.5\" y=\"0.5\" width=\"47\" height=\"31\" rx=\"6\" ry=\"6\" fill=\"" + fill + "\"/>"
                + "<text x=\"24\" y=\"20\" text-anchor=\"middle\" font-family=\"Arial, Helvetica, sans-serif\" "
                + "font-size=\"11\" font-weight=\"bold\" fill=\"#ffffff\">"
                + code.substring(0, Math.min(4, code.length())).toUpperCase() + "</text></svg>";
        return new Raw(200, "image/svg+xml", svg.getBytes(UTF_8));
    }

    // ------------------------------------------------------------------ helpers

    /** The merchant's modes offered for this amount, in display order. */
    private static List<Mode> modesFor(BigDecimal amount) {
        return MODES.stream().filter(m -> amount.compareTo(BigDecimal.valueOf(m.minAmount())) >= 0).toList();
    }

    /** A non-negative decimal amount, or null. */
    private static BigDecimal amount(String s) {
        try {
            BigDecimal a = new BigDecimal(Objects.requireNonNull(s).trim());
            return a.signum() < 0 ? null : a;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The account name of a valid VPA with a known handle ("asha.rao@ybl" -> "Asha Rao"), else null. */
    private static String vpaName(String vpa) {
        Matcher m = VPA.matcher(Objects.requireNonNullElse(vpa, "").trim());
        if (!m.matches() || !VPA_HANDLES.contains(m.group(2).toLowerCase())) return null;
        StringBuilder name = new StringBuilder();
        for (String w : m.group(1).split("[^A-Za-z]+")) {
            if (!w.isEmpty()) name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0)))
                    .append(w.substring(1).toLowerCase());
        }
        return name.length() > 0 ? name.toString() : m.group(1);
    }

    private static boolean mobileOk(String phone) {
        return phone != null && phone.trim().matches("[6-9]\\d{9}");
    }

    private static Txn record(Txn t) {
        Txn old = TXNS.put(t.txnid, t);
        if (old != null) REFERENCES.remove(old.referenceId);
        REFERENCES.put(t.referenceId, t);
        return t;
    }

    private static Map<String, Object> meta(String code, String message) {
        return obj("metaData", obj("statusCode", code, "message", message));
    }

    /** The card of a number that passes the Luhn check, by its BIN; else null. */
    private static Card cardOf(String number) {
        return number.matches("\\d{12,19}") && luhn(number) ? CARDS.get(number.substring(0, 6)) : null;
    }

    /** The option (of the first mode listing it) of a card's issuing bank, or null. */
    private static Option bankOption(Card c) {
        return MODES.stream().flatMap(m -> m.options().stream()).filter(o -> o.title().equals(c.bank())).findFirst().orElse(null);
    }

    /** A customer's saved options: the table's and those stored since, less the removed ones. */
    private static List<Saved> savedOf(String phone) {
        return Stream.concat(SAVED.stream(), STORED.stream())
                .filter(s -> s.phone().equals(phone) && !DELETED.contains(phone + "|" + s.optionCode())).toList();
    }

    /** The payer's phone in user_credentials (merchant key:phone), or "". */
    private static String payer(Map<String, String> f) {
        String[] c = f.getOrDefault("user_credentials", "").split(":", 2);
        return c.length == 2 && c[0].equals(merchantKey) ? c[1].trim() : "";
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

    /** Whether sdk_info holds the 3DS SDK's device data: its app and transaction ids, reference number, encrypted device
     *  data and ephemeral public key (kty, crv, x, y), each non-empty. */
    private static boolean deviceDataOk(String sdkInfo) {
        Map<String, Object> info = readJson(sdkInfo);
        return info != null && info.get("sdkEphemPubKey") instanceof Map<?, ?> key
                && Stream.of("sdkAppID", "sdkTransID", "sdkReferenceNumber", "sdkEncData")
                        .allMatch(k -> info.get(k) instanceof String v && !v.isBlank())
                && Stream.of("kty", "crv", "x", "y").allMatch(k -> key.get(k) instanceof String v && !v.isBlank());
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

    // ------------------------------------------------------------------ tiny JSON reader

    private static final Pattern JSON_TOKEN = Pattern.compile(
            "\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null|[{}\\[\\]:,])\\s*");
    private static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)", Pattern.DOTALL);

    /** Reads a flat JSON object of strings, numbers, true/false/null (values kept as text; null as null); null if malformed. */
    private static Map<String, String> readFlatJson(String s) {
        List<String> t = jsonTokens(s);
        if (t == null) return null;
        int n = t.size();
        if (n < 2 || !t.get(0).equals("{") || !t.get(n - 1).equals("}") || (n > 2 && n % 4 != 1)) return null;
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 1; n > 2 && i < n - 1; i += 4) {
            String k = t.get(i), v = t.get(i + 2), end = t.get(i + 3);
            if (!k.startsWith("\"") || !t.get(i + 1).equals(":") || "{}[]:,".contains(v)
                    || !end.equals(i + 3 == n - 1 ? "}" : ",")) return null;
            out.put(unquote(k), v.startsWith("\"") ? unquote(v) : v.equals("null") ? null : v);
        }
        return out;
    }

    /** Reads a JSON object: objects as maps, arrays as lists, other values as readFlatJson keeps them; null if malformed. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(String s) {
        List<String> t = jsonTokens(s);
        int[] at = {0};
        try {
            return t != null && jsonValue(t, at) instanceof Map<?, ?> o && at[0] == t.size() ? (Map<String, Object>) o : null;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** The JSON value that starts at token at[0], which is moved past it. */
    private static Object jsonValue(List<String> t, int[] at) {
        String v = t.get(at[0]++), end = v.equals("{") ? "}" : v.equals("[") ? "]" : null;
        if (end == null) {
            if ("}]:,".contains(v)) throw new IllegalArgumentException("Unexpected " + v);
            return v.startsWith("\"") ? unquote(v) : v.equals("null") ? null : v;
        }
        Map<String, Object> object = new LinkedHashMap<>();
        List<Object> array = new ArrayList<>();
        String next = t.get(at[0]);
        if (next.equals(end)) at[0]++;
        while (!next.equals(end)) {
            if (end.equals("]")) {
                array.add(jsonValue(t, at));
            } else {
                String k = t.get(at[0]++);
                if (!k.startsWith("\"") || !t.get(at[0]++).equals(":")) throw new IllegalArgumentException("Expected a key: " + k);
                object.put(unquote(k), jsonValue(t, at));
            }
            next = t.get(at[0]++);
            if (!next.equals(",") && !next.equals(end)) throw new IllegalArgumentException("Unexpected " + next);
        }
        return end.equals("]") ? array : object;
    }

    /** The tokens of a JSON text; null if it holds anything else. */
    private static List<String> jsonTokens(String s) {
        List<String> t = new ArrayList<>();
        Matcher m = JSON_TOKEN.matcher(s == null ? "" : s);
        for (int at = 0; at < m.regionEnd(); at = m.end()) {
            if (!m.region(at, m.regionEnd()).lookingAt()) return null;
            t.add(m.group(1));
        }
        return t;
    }

    /** The text of a JSON string token (its escapes resolved). */
    private static String unquote(String q) {
        return JSON_ESCAPE.matcher(q.substring(1, q.length() - 1)).replaceAll(e -> Matcher.quoteReplacement(
                e.group(1).length() == 5 ? String.valueOf((char) Integer.parseInt(e.group(1).substring(1), 16))
                : switch (e.group(1)) {
                    case "n" -> "\n";
                    case "t" -> "\t";
                    case "r" -> "\r";
                    case "b" -> "\b";
                    case "f" -> "\f";
                    default -> e.group(1);
                }));
    }

    // ------------------------------------------------------------------ server

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Route route = ROUTES.getOrDefault(path, ROUTES.get(path.substring(0, path.lastIndexOf('/') + 1) + "*"));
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
            if (body instanceof Raw raw) status = raw.status();
            byte[] bytes = body instanceof Raw raw ? raw.bytes() : body instanceof byte[] b ? b : json(body).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", body instanceof Raw raw ? raw.contentType()
                    : body instanceof byte[] ? "application/octet-stream" : "application/json");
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
            HttpsServer s = HttpsServer.create(new InetSocketAddress(ADDRESS, port), 0);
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
            throw new IllegalStateException("GatewayStandIn: cannot start on " + ADDRESS + ":" + port + " with keystore "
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
        System.out.println("Gateway stand-in listening on https://" + ADDRESS + ":" + server.getAddress().getPort());
        Thread.currentThread().join();
    }
}
