/*
 * Routes each request by the cmd value of its query: postQRData reads the body as multipart form
 * data, while the other commands read it as a JSON object. All shares live in one map keyed by
 * manage code and are read or changed only while holding the class lock. getQRData answers with
 * the raw payload as an octet stream. Any other result, or a Refusal or RuntimeException thrown
 * while answering, is written as JSON, with the HTTP status taken from the Refusal or set to 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the QR-share server (qr-stats.example/API/qr.php), which can't be had here.
 * QRHelper posts a play file (cmd=postQRData, multipart) and gets a share code and a manage code;
 * getQRData hands the stored payload back to whoever reads the code and counts the reads;
 * getQRInfo reports per manage code; deleteQRData takes a payload down. Shares are kept in memory
 * and end after EXPIRY_DAYS; a deleted or ended code answers 410, an unknown one 404.
 */
public final class QrStandIn {
    private static final int EXPIRY_DAYS = 7;
    private static final String CODE_CHARACTERS = "abcdefghijkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Share> shares = new LinkedHashMap<>();

    private static final class Share {
        String qrCode;
        String manageCode;
        String location;
        long playCount;
        byte[] payload;
        Date uploaded = new Date();
        Date expires = new Date(uploaded.getTime() + EXPIRY_DAYS * 24L * 3600 * 1000);
        Date lastAccess;
        int accessCount;
        boolean deleted;

        boolean expired() {
            return new Date().after(expires);
        }
    }

    /** An answer other than 200: the HTTP status and the "status" text the app shows. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private QrStandIn() {
    }

    public static synchronized void register() {
        shares.clear();
        StandInServers.register("qr-stats.example", QrStandIn::handle);
    }

    /** The payloads still shared, by QR code, as they were posted. */
    public static synchronized Map<String, byte[]> payloads() {
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (Share share : shares.values()) {
            if (share.payload != null) {
                result.put(share.qrCode, share.payload.clone());
            }
        }
        return result;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String command = query == null ? "" : query.replaceFirst("^(?:.*&)?cmd=([^&]*).*$", "$1");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        Object answer;
        try {
            synchronized (QrStandIn.class) {
                answer = answer(exchange, command, body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = map("status", refusal.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = map("status", "Bad request: " + e);
        }
        byte[] reply;
        if (answer instanceof byte[]) {
            reply = (byte[]) answer;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            reply = BggJson.write(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
    }

    private static Object answer(HttpExchange exchange, String command, byte[] body) throws Refusal {
        if (!exchange.getRequestURI().getPath().equals("/API/qr.php") || !"POST".equals(exchange.getRequestMethod())) {
            throw new Refusal(404, "Not found");
        }
        if (command.equals("postQRData")) {
            return post(HelpdeskStandIn.parts(body, exchange.getRequestHeaders().getFirst("Content-Type")));
        }
        Map<?, ?> request = (Map<?, ?>) BggJson.parse(new String(body, StandardCharsets.UTF_8));
        switch (command) {
            case "getQRData":
                return read(String.valueOf(request.get("qrCode")));
            case "getQRInfo":
                return info((List<?>) request.get("manageCodes"));
            case "deleteQRData":
                return delete(String.valueOf(request.get("manageCode")));
            default:
                throw new Refusal(400, "Unknown command");
        }
    }

    private static Map<String, Object> post(Map<String, HelpdeskStandIn.Part> parts) throws Refusal {
        HelpdeskStandIn.Part file = parts.get("userfile");
        if (file == null || file.data.length == 0) {
            throw new Refusal(400, "No data received");
        }
        Share share = new Share();
        share.payload = file.data;
        share.location = parts.containsKey("location") ? parts.get("location").text() : "";
        share.playCount = parts.containsKey("playCount") ? Long.parseLong(parts.get("playCount").text().trim()) : 0;
        share.manageCode = newCode(20);
        do {
            share.qrCode = newCode(8);
        } while (find(share.qrCode) != null);
        shares.put(share.manageCode, share);
        SimpleDateFormat day = format("yyyy-MM-dd");
        return map("qrCode", share.qrCode, "manageCode", share.manageCode, "expiration", day.format(share.expires));
    }

    private static byte[] read(String qrCode) throws Refusal {
        Share share = find(qrCode);
        if (share == null) {
            throw new Refusal(404, "Unknown code");
        }
        if (share.deleted || share.expired()) {
            throw new Refusal(410, "This code is no longer available");
        }
        share.accessCount++;
        share.lastAccess = new Date();
        return share.payload;
    }

    private static Map<String, Object> info(List<?> manageCodes) {
        SimpleDateFormat time = format("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Object manageCode : manageCodes) {
            Share share = shares.get(String.valueOf(manageCode));
            if (share == null) {
                answer.put(String.valueOf(manageCode), map("status", "Unknown code", "code", 404L));
                continue;
            }
            answer.put(share.manageCode, map("status", "OK", "code", 200L, "qrCode", share.qrCode,
                    "location", share.location, "playCount", share.playCount, "accessCount", (long) share.accessCount,
                    "deleted", share.deleted ? 1L : 0L, "expired", share.expired() ? 1L : 0L,
                    "uploadTimestamp", time.format(share.uploaded), "expirationTimestamp", time.format(share.expires),
                    "lastAccessTimestamp", share.lastAccess == null ? null : time.format(share.lastAccess)));
        }
        return answer;
    }

    private static Map<String, Object> delete(String manageCode) throws Refusal {
        Share share = shares.get(manageCode);
        if (share == null) {
            throw new Refusal(404, "Unknown code");
        }
        if (share.deleted) {
            throw new Refusal(410, "This code is no longer available");
        }
        share.deleted = true;
        share.payload = null;
        return map("status", "OK");
    }

    private static Share find(String qrCode) {
        for (Share share : shares.values()) {
            if (share.qrCode.equals(qrCode)) {
                return share;
            }
        }
        return null;
    }

    private static String newCode(int length) {
        StringBuilder code = new StringBuilder();
        while (code.length() < length) {
            code.append(CODE_CHARACTERS.charAt(RANDOM.nextInt(CODE_CHARACTERS.length())));
        }
        return code.toString();
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
