package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the helpdesk's ticket API (helpdesk.example/api/v2/tickets), which can't be had
 * here. AppUtils.runPostScoreSheetSuggestion posts a score-sheet template request as a multipart
 * ticket with Basic authentication; the stand-in checks that the ticket has what the helpdesk
 * requires, keeps it in memory with a new id and answers 201 with the ticket.
 */
public final class HelpdeskStandIn {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    private static final List<Map<String, Object>> tickets = new ArrayList<>();

    /** One part of a multipart/form-data body. */
    static final class Part {
        String fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private HelpdeskStandIn() {
    }

    public static synchronized void register() {
        tickets.clear();
        StandInServers.register("helpdesk.example", HelpdeskStandIn::handle);
    }

    /** The tickets received so far: the text fields, and the attachments as name and size. */
    public static synchronized List<Map<String, Object>> tickets() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> ticket : tickets) {
            copy.add(new LinkedHashMap<>(ticket));
        }
        return copy;
    }

    /**
     * The parts of a multipart/form-data body by name (a repeated name keeps the last). The app's
     * bodies may lack line breaks between part headers, so each header block is only searched for
     * its name and file name.
     */
    static Map<String, Part> parts(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return parts;
        }
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (String piece : text.split(Pattern.quote("\r\n--" + boundary.group(1)), -1)) {
            int headerEnd = piece.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headerEnd < 0 ? "" : piece.substring(0, headerEnd));
            if (name.find()) {
                Part part = new Part();
                part.fileName = name.group(2);
                part.data = piece.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), part);
            }
        }
        return parts;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        int status;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!exchange.getRequestURI().getPath().equals("/api/v2/tickets") || !"POST".equals(exchange.getRequestMethod())) {
            status = 404;
            answer = message("Not found");
        } else if (apiKey(authorization).isEmpty()) {
            status = 401;
            answer = message("You have to be logged in to perform this action.");
        } else {
            Map<String, Part> parts = parts(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"));
            List<Object> missing = new ArrayList<>();
            for (String field : new String[]{"email", "subject", "description"}) {
                if (!parts.containsKey(field) || parts.get(field).text().trim().isEmpty()) {
                    missing.add(message(field + " is required"));
                }
            }
            if (missing.isEmpty()) {
                status = 201;
                answer = keep(parts);
            } else {
                status = 400;
                answer = message("Validation failed");
                answer.put("errors", missing);
            }
        }
        byte[] reply = BggJson.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
    }

    private static synchronized Map<String, Object> keep(Map<String, Part> parts) {
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("id", (long) tickets.size() + 1);
        List<Object> attachments = new ArrayList<>();
        for (Map.Entry<String, Part> entry : parts.entrySet()) {
            Part part = entry.getValue();
            if (part.fileName != null) {
                Map<String, Object> attachment = new LinkedHashMap<>();
                attachment.put("name", part.fileName);
                attachment.put("size", (long) part.data.length);
                attachments.add(attachment);
            } else {
                ticket.put(entry.getKey().replace("[]", ""), part.text());
            }
        }
        ticket.put("attachments", attachments);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        ticket.put("created_at", time.format(new Date()));
        tickets.add(ticket);
        return new LinkedHashMap<>(ticket);
    }

    /** The API key of a Basic authorization ("key:X"), or "" when there is none. */
    private static String apiKey(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return "";
        }
        try {
            String credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            return credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static Map<String, Object> message(String text) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("message", text);
        return map;
    }
}
