package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the score-sheet server (scoresheets.example and api.scoresheets.example), which
 * can't be had here. scoresheet.php?cmd=getScoreSheet answers a game's template from
 * scoresheets.json as plain JSON, which AppUtils.loadScoreSheet hands on as it is (the app only
 * decodes replies that carry its marker character); cmd=hasScoreSheet answers 204 when a template
 * exists and 404 when not. feedback.php?action=post keeps the sheet feedback it gets and answers
 * with its id.
 */
public final class ScoreSheetStandIn {
    private static final Map<Long, Map<String, Object>> sheets = new LinkedHashMap<>();
    private static final List<Map<String, Object>> feedback = new ArrayList<>();

    private ScoreSheetStandIn() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized void register() throws IOException {
        Map<?, ?> data = (Map<?, ?>) BggJson.parse(new String(Files.readAllBytes(Paths.get("stubs/standin/scoresheets.json")), StandardCharsets.UTF_8));
        sheets.clear();
        for (Object sheet : (List<?>) data.get("sheets")) {
            sheets.put((Long) ((Map<?, ?>) sheet).get("bggId"), (Map<String, Object>) sheet);
        }
        feedback.clear();
        StandInServers.register("scoresheets.example", ScoreSheetStandIn::handle);
        StandInServers.register("api.scoresheets.example", ScoreSheetStandIn::handle);
    }

    /** The feedback posts received so far, as the app sent them, each with the id it was given. */
    public static synchronized List<Map<String, Object>> feedback() {
        return new ArrayList<>(feedback);
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Map<String, Object> request = null;
        try {
            request = (Map<String, Object>) BggJson.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // answered below as a bad request
        }
        int status;
        Object answer;
        synchronized (ScoreSheetStandIn.class) {
            Map<String, Object> sheet = request == null ? null : sheet(request);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = message("error", "POST only");
            } else if (path.equals("/API/scoresheet.php") && query.equals("cmd=hasScoreSheet")) {
                status = sheet != null ? 204 : 404;
                answer = null;
            } else if (path.equals("/API/scoresheet.php") && query.equals("cmd=getScoreSheet")) {
                status = sheet != null ? 200 : 404;
                answer = sheet != null ? sheet : message("error", "No score sheet for this game");
            } else if (path.equals("/API/feedback.php") && query.equals("action=post")) {
                status = request != null && request.get("bggId") instanceof Long ? 201 : 400;
                answer = status == 201 ? keep(request) : message("message", "bggId is required");
            } else {
                status = 404;
                answer = message("error", "Not found");
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] reply = BggJson.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
    }

    /** The template for the requested game, without the develop mark; null when there is none for this caller. */
    private static Map<String, Object> sheet(Map<String, Object> request) {
        Map<String, Object> sheet = sheets.get(request.get("bggId"));
        if (sheet == null || Boolean.TRUE.equals(sheet.get("develop")) && !Boolean.TRUE.equals(request.get("allowDevelop"))) {
            return null;
        }
        Map<String, Object> copy = new LinkedHashMap<>(sheet);
        copy.remove("develop");
        return copy;
    }

    private static Map<String, Object> keep(Map<String, Object> request) {
        Map<String, Object> kept = new LinkedHashMap<>(request);
        kept.put("id", (long) feedback.size() + 1);
        feedback.add(kept);
        Map<String, Object> answer = message("message", "Thank you, your feedback was received.");
        answer.put("id", kept.get("id"));
        return answer;
    }

    private static Map<String, Object> message(String key, String text) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, text);
        return map;
    }
}
