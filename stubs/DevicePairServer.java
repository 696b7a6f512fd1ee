/*
 * STAND-IN for the device-pair server (DevicePairApiClient.BFF_ORIGIN), which can't be had here. JDK only,
 * bound to 127.0.0.1; the app reaches it when the system property munk.devicepair.origin names it.
 * It mints one-time pair codes that expire, stores each redeemed device's P-256 public key, issues
 * challenges, checks the P1363 ECDSA signatures over DevicePairSignPayload's texts and the nonces, and
 * answers failures with the wire codes the app reads. At start it prints a munkai://device-pair link;
 * GET /pair-link answers a new one.
 *
 *   java stubs/DevicePairServer.java [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two concurrent maps hold all state: the codes, and the devices keyed by a generated deviceId,
 * each with its key and its unused nonces. Pairing runs mintCode, then redeem, then challenge,
 * then ui-ticket or revoke. Redeem marks a code consumed only after the key parses, so a bad key
 * leaves the code usable. A consumed code reports 409 even when it has also expired, because that
 * check comes first. A nonce is removed before the signature is checked, so a failed signature
 * still spends it and the client must ask for a new challenge. Revoke signs an extra "revoke"
 * segment, so a ui-ticket signature does not verify as a revoke. In respond, a missing field (a
 * null in Base64 decoding, or a NumberFormatException from Long.parseLong) or an unreadable key
 * becomes a bare 400 without a wire code.
 */
public final class DevicePairServer {
    static final long CODE_LIFETIME_MS = 10 * 60_000L;
    static final long NONCE_LIFETIME_MS = 60_000L;
    private static final String DEVICES = "/api/auto/remote/devices/";

    private final HttpServer server;
    private final String origin;
    private final String instanceId = "inst_" + random(12);
    private final String instanceName;
    /** code -> expiry (ms); a redeemed code stays, marked consumed by a negative expiry. */
    private final Map<String, Long> codes = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    private static final class Device {
        final PublicKey key;
        volatile boolean revoked;
        /** nonce -> expMs, while unused */
        final Map<String, Long> nonces = new ConcurrentHashMap<>();

        Device(PublicKey key) {
            this.key = key;
        }
    }

    /** A refusal carrying its wire code. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private interface Handler {
        String handle(String body) throws Refusal, GeneralSecurityException;
    }

    public DevicePairServer(String instanceName, int port) throws IOException {
        this.instanceName = instanceName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api/auto/remote/device-pair/redeem", exchange -> respond(exchange, this::redeem));
        // The workbench's part: GET /pair-link mints a new code and answers its link.
        server.createContext("/pair-link", exchange -> {
            byte[] link = pairLink(mintCode()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, link.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(link);
            }
        });
        server.createContext(DEVICES, exchange -> {
            String[] parts = exchange.getRequestURI().getPath().substring(DEVICES.length()).split("/");
            String action = parts.length == 2 ? parts[1] : "";
            respond(exchange, body -> {
                Device device = devices.get(parts[0]);
                if (device == null) {
                    throw new Refusal(404, "device_not_found");
                }
                if (device.revoked) {
                    throw new Refusal(410, "device_revoked");
                }
                switch (action) {
                    case "challenge":
                        return challenge(device);
                    case "ui-ticket":
                        checkSigned(parts[0], device, body, false);
                        return "{\"url\":\"" + origin + "/ui?ticket=" + random(16) + "\",\"expiresAt\":\""
                                + Instant.now().plusSeconds(60) + "\",\"instanceId\":\"" + instanceId + "\"}";
                    case "revoke":
                        checkSigned(parts[0], device, body, true);
                        device.revoked = true;
                        return "{\"revoked\":true}";
                    default:
                        throw new Refusal(404, "not_found");
                }
            });
        });
        server.start();
    }

    public String origin() {
        return origin;
    }

    /** A new one-time code, good for CODE_LIFETIME_MS. */
    public String mintCode() {
        String code = random(8).toUpperCase();
        codes.put(code, System.currentTimeMillis() + CODE_LIFETIME_MS);
        return code;
    }

    public String pairLink(String code) {
        return "munkai://device-pair?c=" + code;
    }

    public void stop() {
        server.stop(0);
    }

    private String redeem(String body) throws Refusal, GeneralSecurityException {
        String code = field(body, "pairCode");
        Long expiry = code == null ? null : codes.get(code);
        if (expiry == null) {
            throw new Refusal(404, "pair_code_invalid");
        }
        if (expiry < 0) {
            throw new Refusal(409, "pair_code_consumed");
        }
        if (expiry < System.currentTimeMillis()) {
            throw new Refusal(410, "pair_code_expired");
        }
        byte[] spki = Base64.getDecoder().decode(field(body, "publicKeySpki"));
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        codes.put(code, -1L);
        String deviceId = "dev_" + random(12);
        devices.put(deviceId, new Device(key));
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(spki));
        return "{\"deviceId\":\"" + deviceId + "\",\"instanceId\":\"" + instanceId + "\",\"instanceDisplayName\":\""
                + instanceName + "\",\"publicKeyFingerprint\":\"" + fingerprint + "\",\"platform\":\""
                + field(body, "platform") + "\"}";
    }

    private String challenge(Device device) {
        String nonce = random(16);
        long expMs = System.currentTimeMillis() + NONCE_LIFETIME_MS;
        device.nonces.put(nonce, expMs);
        return "{\"nonce\":\"" + nonce + "\",\"expiresAt\":\"" + Instant.ofEpochMilli(expMs) + "\",\"expMs\":" + expMs
                + ",\"instanceId\":\"" + instanceId + "\"}";
    }

    /** The nonce must be this device's, unused and unexpired, and the signature must cover the payload. */
    private void checkSigned(String deviceId, Device device, String body, boolean revoke)
            throws Refusal, GeneralSecurityException {
        String nonce = field(body, "nonce");
        Long issued = nonce == null ? null : device.nonces.remove(nonce);
        if (issued == null || issued < System.currentTimeMillis()) {
            throw new Refusal(401, "nonce_expired");
        }
        long expMs = Long.parseLong(field(body, "expMs"));
        String payload = revoke
                ? "v1|revoke|" + deviceId + "|" + instanceId + "|" + nonce + "|" + expMs
                : "v1|" + deviceId + "|" + instanceId + "|" + nonce + "|" + expMs;
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(device.key);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        byte[] signature = Base64.getDecoder().decode(field(body, "signature"));
        if (expMs != issued || !verifier.verify(signature)) {
            throw new Refusal(401, "invalid_signature");
        }
    }

    private static void respond(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal(405, "method_not_allowed");
            }
            answer = handler.handle(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"statusCode\":" + status + ",\"statusMessage\":\"" + refusal.code + "\",\"data\":{\"code\":\""
                    + refusal.code + "\"}}";
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            status = 400;
            answer = "{\"statusCode\":400,\"statusMessage\":\"Bad request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A string or number field of a flat JSON object, unescaped; null when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))")
                .matcher(json);
        if (!m.find()) {
            return null;
        }
        if (m.group(2) != null) {
            return m.group(2);
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e;
            escape.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        escape.appendTail(out);
        return out.toString();
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    public static void main(String[] args) throws IOException {
        DevicePairServer server = new DevicePairServer("Local workbench", args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("Device-pair stand-in on " + server.origin());
        System.out.println("Point the app at it:  -Dmunk.devicepair.origin=" + server.origin());
        System.out.println("Pair link:            " + server.pairLink(server.mintCode()));
        System.out.println("More pair links:      curl " + server.origin() + "/pair-link");
    }
}
