// Stand-in for the payment API server: a small HTTP server on 127.0.0.1 that keeps one merchant's cards, vault ids and charges in memory.
package com.ralnenor.sim;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnenor.ByteUtils;
import com.ralnenor.ReaderSdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every endpoint the SDK calls for one merchant. A
 * request with another key or account token is refused; a card that fails Luhn or has expired
 * is declined, with code 1500 (DECLINED). Every reply is a JSON object; a refusal carries
 * "message" and "code".
 */
public class PaymentServer {
    private static final Pattern ACCOUNT = Pattern.compile("/merchant_account/([^/]+)/info");
    private static final Pattern CHARGE = Pattern.compile(
            "/charges/([^/]+)/(refund|void|reversal|update_signature|receipt|confirmation)");
    /** A PAN and its YYMM expiry in track 1 ("B<pan>^<name>^YYMM") or track 2 ("<pan>=YYMM") text. */
    private static final Pattern TRACK = Pattern.compile("B?(\\d{12,19})(?:\\^([^^]*)\\^|=)(\\d{2})(\\d{2})");
    private static final String APPROVED_TLV = "8A023030", DECLINED_TLV = "8A023035";

    private final String apiKey;
    private final String accountToken;
    private final boolean emvReady;
    private final int[] approvedReaders;
    private final Map<String, JSONObject> cards = new HashMap<>();
    private final Map<String, JSONObject> vaults = new HashMap<>();
    private final Map<String, JSONObject> charges = new HashMap<>();
    private int serial;
    private HttpServer http;

    public PaymentServer(String apiKey, String accountToken, boolean emvReady, int... approvedReaders) {
        this.apiKey = apiKey;
        this.accountToken = accountToken;
        this.emvReady = emvReady;
        this.approvedReaders = approvedReaders;
    }

    /** Starts on a free port of 127.0.0.1 and returns the root URL for Constants.CUSTOM_API_URL. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Idles the main looper, where the SDK posts its callbacks, until a reply is there (10 s at most). */
    public static <T> T await(Supplier<T> reply) throws InterruptedException {
        for (int i = 0; i < 1000 && reply.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply.get();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), read(exchange)).toString();
        } catch (Refusal r) {
            status = r.status;
            reply = r.body.toString();
        } catch (Exception e) {
            status = 400;
            reply = "{\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + ",\"code\":400}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON body and the query parameters, as one object. */
    private static JSONObject read(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        String text = body.toString("UTF-8").trim();
        JSONObject params = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private JSONObject route(String method, String path, JSONObject in) throws Exception {
        Matcher m = ACCOUNT.matcher(path);
        if (m.matches()) {
            expect(method, "GET");
            checkKey(in);
            if (!accountToken.equals(m.group(1))) throw new Refusal(404, "Unknown account " + m.group(1), 404);
            JSONArray readers = new JSONArray();
            for (int reader : approvedReaders) readers.put(reader);
            return new JSONObject().put("is_emv_ready", emvReady).put("emv_approved_readers", readers);
        }
        if (path.equals("/config_profile")) {
            expect(method, "GET");
            return profile(in.optString("device_model"));
        }
        checkKey(in);
        switch (path) {
            case "/cards/tokenize":
            case "/cards/vault":
                expect(method, "POST");
                checkAccount(in);
                boolean vault = path.endsWith("vault");
                String id = (vault ? "vault_" : "tok_") + ++serial;
                JSONObject card = checkedCard(in.optJSONObject("card"));
                (vault ? vaults : cards).put(id, card);
                return new JSONObject().put(vault ? "vault" : "token", id).put("last_4", last4(card));
            case "/charges/decrypt_private_label_credit_card":
                expect(method, "GET");
                return decrypt(in.optString("card"));
            case "/charges":
            case "/authorize":
                expect(method, "POST");
                return charge(in, path.equals("/charges"));
        }
        m = CHARGE.matcher(path);
        if (!m.matches()) throw new Refusal(404, "No such endpoint: " + path, 404);
        JSONObject charge = charges.get(m.group(1));
        if (charge == null) throw new Refusal(404, "Unknown charge " + m.group(1), 404);
        switch (m.group(2)) {
            case "refund":
                expect(method, "POST");
                int amount = amount(in), left = charge.getInt("amount") - charge.getInt("amount_refunded");
                if (charge.getBoolean("voided")) throw new Refusal(400, "Charge is voided", 1302);
                if (amount > left) throw new Refusal(400, "Refund of " + amount + " exceeds the " + left + " left", 1302);
                charge.put("amount_refunded", charge.getInt("amount_refunded") + amount).put("refunded", true);
                break;
            case "void":
            case "reversal":
                expect(method, "POST");
                boolean reversal = m.group(2).equals("reversal");
                if (reversal && in.optString("tlv").isEmpty()) throw new Refusal(400, "Reversal needs a TLV", 400);
                if (charge.getBoolean("voided")) throw new Refusal(400, "Charge is already voided", 1304);
                charge.put("voided", true).put(reversal ? "reversed" : "voided", true);
                break;
            case "update_signature":
                expect(method, "PUT");
                if (in.optString("signature_data").isEmpty()) throw new Refusal(400, "No signature data", 400);
                charge.put("signed", true);
                break;
            case "receipt":
                expect(method, "GET", "POST");
                break;
            case "confirmation":
                expect(method, "POST");
                if (charge.getBoolean("voided")) throw new Refusal(400, "Charge is voided", 1304);
                charge.put("confirmed", true);
                break;
        }
        return new JSONObject(charge.toString());
    }

    /** A charge or an authorisation of a typed, swiped, dipped, tapped or vaulted card, or of cash. */
    private JSONObject charge(JSONObject in, boolean capture) throws Exception {
        checkAccount(in);
        int amount = amount(in);
        JSONObject card = in.optJSONObject("card");
        if (in.has("vault")) {
            card = vaults.get(in.getString("vault"));
            if (card == null) throw new Refusal(404, "Unknown vault id " + in.getString("vault"), 404);
            card = checkedCard(card);
        } else if (card == null && "cash".equals(in.optString("transaction_method"))) {
            return newCharge(in, amount, capture, null);
        } else if (card != null && (card.has("dip_data") || card.has("tap_data"))) {
            return emv(in, card, amount, capture);
        } else {
            card = checkedCard(card);
        }
        return newCharge(in, amount, capture, card);
    }

    /**
     * Answers chip data as the charge itself, with a string status: approved or declined by the
     * card rules, with the authorisation response code in tag 8A, and the cardholder verification
     * method read from the CVM results (9F34). A decline carries the declined charge's fields in
     * "options".
     */
    private JSONObject emv(JSONObject in, JSONObject card, int amount, boolean capture) throws Exception {
        Map<String, String> tags = tlv(card.optString(card.has("dip_data") ? "dip_data" : "tap_data"));
        JSONObject charge;
        try {
            charge = newCharge(in, amount, capture, checkedCard(card));
        } catch (Refusal r) {
            r.body.put("options", fields(in, amount, false, null).put("response_tlv", DECLINED_TLV));
            throw r;
        }
        charge.put("status", "approved").put("response_tlv", APPROVED_TLV);
        if (in.optBoolean("vault_card")) {
            String vault = "vault_" + ++serial;
            vaults.put(vault, checkedCard(card));
            charge.put("card", new JSONObject().put("vault", vault));
        }
        String cvm = tags.get("9F34");
        int method = cvm == null ? 0x3F : Integer.parseInt(cvm.substring(0, 2), 16) & 0x3F;
        return charge.put("extra", new JSONObject().put("cardholder_verification_method",
                method == 0x1E ? "sign" : method >= 0x01 && method <= 0x05 ? "pin" : "none"));
    }

    private JSONObject newCharge(JSONObject in, int amount, boolean capture, JSONObject card) throws JSONException {
        String token = "ch_" + ++serial;
        JSONObject charge = fields(in, amount, capture, card).put("token", token).put("reference_id", "ref_" + serial);
        charges.put(token, charge);
        return new JSONObject(charge.toString());
    }

    /** A charge's fields but its token and reference; metadata comes as a JSON object or as JSON text. */
    private static JSONObject fields(JSONObject in, int amount, boolean capture, JSONObject card) throws JSONException {
        String currency = in.optString("currency");
        Object metadata = in.opt("metadata");
        return new JSONObject().put("amount", amount)
                .put("currency", currency.isEmpty() ? "USD" : currency).put("captured", capture)
                .put("refunded", false).put("voided", false).put("amount_refunded", 0)
                .put("description", in.optString("description"))
                .put("metadata", metadata instanceof JSONObject ? metadata
                        : metadata instanceof String && !((String) metadata).isEmpty() ? new JSONObject((String) metadata) : new JSONObject())
                .put("last_4", card == null ? null : last4(card));
    }

    /** The number and expiry of a typed card, or read from its swipe or chip data; declines a bad one. */
    private static JSONObject checkedCard(JSONObject card) throws Exception {
        if (card == null) throw new Refusal(400, "No card", 400);
        JSONObject read = card;
        if (!card.has("number")) {
            String data = card.optString("swipe_data", card.optString("dip_data", card.optString("tap_data")));
            read = card.has("swipe_data") ? swipe(card.optInt("reader_type"), data) : chip(tlv(data));
        }
        String number = read.optString("number").replaceAll("[ -]", "");
        int month = read.optInt("exp_month"), year = read.optInt("exp_year");
        year = year < 100 ? year + 2000 : year;
        Calendar now = Calendar.getInstance();
        if (!luhn(number)) throw new Refusal(402, "Card declined: invalid card number", 1500);
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
            throw new Refusal(402, "Card declined: expired card", 1500);
        return new JSONObject().put("number", number).put("exp_month", month).put("exp_year", year);
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 - (digit > 4 ? 9 : 0);
        }
        return sum % 10 == 0;
    }

    /** Reads swipe data in the form the SDK sends it for the reader (models/ReaderType's backend number). */
    private static JSONObject swipe(int readerType, String data) throws Exception {
        switch (readerType) {
            case 1: // Shuttle
            case 2: // BT mag
                return track(text(data));
            case 3: // A100 (RamblerReaderListener.encodeKsnAndTracks)
                return decrypted(A100Reader.KEY, data);
            case 4: // A200
                return a200(data);
            case 5: // B550
            case 6: // B500 (the SRED data, tracks the reader encrypted)
                return decrypted(ReaderSdk.SRED_KEY.getBytes(StandardCharsets.US_ASCII), data);
            default:
                return track(data);
        }
    }

    /** The KSN's length in two hex digits, the KSN, then the tracks as the reader encrypted them with its key. */
    private static JSONObject decrypted(byte[] key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        String tracks = data.substring(2 + Integer.parseInt(data.substring(0, 2), 16));
        return track(new String(cipher.doFinal(ByteUtils.hexToBytes(tracks)), StandardCharsets.US_ASCII));
    }

    /** CardReaderManager.buildTlvPayload: KSN, track 1 and track 2 (the A200 sends their text in hex), each after its length. */
    private static JSONObject a200(String data) throws Exception {
        int at = 2 + Integer.parseInt(data.substring(0, 2), 16), track1 = Integer.parseInt(data.substring(at, at + 3), 16);
        return track(text(data.substring(at + 3, at + 3 + track1) + data.substring(at + 6 + track1)));
    }

    /** The text of hex bytes, spaces between them skipped. */
    private static String text(String hex) {
        return new String(ByteUtils.hexToBytes(hex.replace(" ", "")), StandardCharsets.ISO_8859_1);
    }

    /** Reads track 1 or 2 text; the reader prefix in front of it is skipped. */
    private static JSONObject track(String data) throws Exception {
        Matcher m = TRACK.matcher(data);
        if (!m.find()) throw new Refusal(402, "Card declined: unreadable card data", 1500);
        return new JSONObject().put("number", m.group(1)).put("name", m.group(2))
                .put("exp_year", Integer.parseInt(m.group(3))).put("exp_month", Integer.parseInt(m.group(4)));
    }

    /** The PAN (5A) and expiry (5F24), or the track 2 equivalent (57), of chip data. */
    private static JSONObject chip(Map<String, String> tags) throws Exception {
        if (tags.containsKey("57")) return track(tags.get("57").replace('D', '='));
        String pan = tags.get("5A"), expiry = tags.get("5F24");
        if (pan == null || expiry == null) throw new Refusal(402, "Card declined: unreadable chip data", 1500);
        return new JSONObject().put("number", pan.replace("F", "")).put("exp_year", Integer.parseInt(expiry.substring(0, 2)))
                .put("exp_month", Integer.parseInt(expiry.substring(2, 4)));
    }

    /** The primitive tags of BER-TLV hex, constructed ones opened. */
    private static Map<String, String> tlv(String hex) {
        Map<String, String> tags = new HashMap<>();
        hex = hex.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        for (int i = 0; i + 4 <= hex.length(); ) {
            int start = i, first = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if ((first & 0x1F) == 0x1F) {
                while (Integer.parseInt(hex.substring(i, i + 2), 16) >= 0x80) i += 2;
                i += 2;
            }
            String tag = hex.substring(start, i);
            int length = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if (length > 0x80) {
                int bytes = length - 0x80;
                length = Integer.parseInt(hex.substring(i, i + 2 * bytes), 16);
                i += 2 * bytes;
            }
            String value = hex.substring(i, Math.min(hex.length(), i + 2 * length));
            i += 2 * length;
            if ((first & 0x20) != 0) tags.putAll(tlv(value));
            else tags.put(tag, value);
        }
        return tags;
    }

    private static JSONObject decrypt(String data) throws Exception {
        JSONObject card = track(data);
        String number = card.getString("number");
        return card.put("last_4", number.substring(number.length() - 4)).put("first_6", number.substring(0, 6));
    }

    /** The profiles for a device model, from device_profiles.json beside this server. */
    private static JSONObject profile(String deviceModel) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/sim/device_profiles.json").toPath()), StandardCharsets.UTF_8));
        return all.has(deviceModel) ? all.getJSONObject(deviceModel) : all.getJSONObject("default");
    }

    private static int amount(JSONObject in) throws Exception {
        int amount = (int) in.optDouble("amount", 0);
        if (amount <= 0) throw new Refusal(400, "Amount must be above zero", 1301);
        return amount;
    }

    private static String last4(JSONObject card) {
        String number = card.optString("number");
        return number.substring(number.length() - 4);
    }

    private void checkKey(JSONObject in) throws Exception {
        if (!apiKey.equals(in.optString("key"))) throw new Refusal(401, "Invalid API key", 401);
    }

    private void checkAccount(JSONObject in) throws Exception {
        if (!accountToken.equals(in.optString("account_token"))) throw new Refusal(401, "Invalid account token", 401);
    }

    private static void expect(String method, String... allowed) throws Exception {
        for (String a : allowed) if (a.equals(method)) return;
        throw new Refusal(405, method + " not allowed here", 405);
    }

    /** A non-2xx reply with {"message", "code"}. */
    private static class Refusal extends Exception {
        final int status;
        final JSONObject body = new JSONObject();

        Refusal(int status, String message, int code) throws JSONException {
            super(message);
            this.status = status;
            body.put("message", message).put("code", code);
        }
    }
}
