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
 * Stand-in for the app-status server (api-host.example, and backup-host.example that
 * AppUtils.checkMessages tries when the first fails), which can't be had here. checkForUpdates
 * gets the install's device, platform, build and language, and answers with the latest release
 * and the message meant for that install, from status-data.json. The checks received are kept.
 */
public final class StatusStandIn {
    private static final List<Map<String, Object>> checks = new ArrayList<>();
    private static Map<?, ?> data;

    private StatusStandIn() {
    }

    public static synchronized void register() throws IOException {
        data = (Map<?, ?>) BggJson.parse(new String(Files.readAllBytes(Paths.get("stubs/standin/status-data.json")), StandardCharsets.UTF_8));
        checks.clear();
        StandInServers.register("api-host.example", StatusStandIn::handle);
        StandInServers.register("backup-host.example", StatusStandIn::handle);
    }

    /** The checkForUpdates requests received so far, as the app sent them. */
    public static synchronized List<Map<String, Object>> checks() {
        return new ArrayList<>(checks);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (!exchange.getRequestURI().getPath().equals("/API/index3.php") || query == null || !query.matches("(?:.*&)?cmd=checkForUpdates(?:&.*)?")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String answer;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) BggJson.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = BggJson.write(check(request));
        } catch (RuntimeException e) {
            answer = BggJson.write(error("Invalid request: " + e.getMessage()));
        }
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
    }

    private static synchronized Map<String, Object> check(Map<String, Object> request) {
        Object build = request.get("appBuild");
        if (request.get("deviceId") == null || !(build instanceof Long)) {
            return error("deviceId and appBuild are required");
        }
        checks.add(request);
        Map<String, Object> answer = release();
        answer.put("messageTitle", "");
        answer.put("messageText", "");
        for (Object item : (List<?>) data.get("messages")) {
            Map<?, ?> message = (Map<?, ?>) item;
            Object langCode = message.get("langCode");
            Object maxBuild = message.get("maxBuild");
            if ((langCode == null || langCode.equals(request.get("langCode"))) && (maxBuild == null || (Long) build <= (Long) maxBuild)) {
                answer.put("messageTitle", message.get("title"));
                answer.put("messageText", message.get("text"));
                break;
            }
        }
        if (data.containsKey("token")) {
            answer.put("token", data.get("token"));
        }
        return answer;
    }

    /** The release fields the app always reads, with result.error telling what went wrong. */
    private static Map<String, Object> error(String text) {
        Map<String, Object> answer = release();
        answer.put("messageTitle", "");
        answer.put("messageText", "");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", text);
        answer.put("result", result);
        return answer;
    }

    private static Map<String, Object> release() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("latestVersionName", data.get("latestVersionName"));
        answer.put("latestBuild", data.get("latestBuild"));
        return answer;
    }
}
