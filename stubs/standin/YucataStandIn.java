package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Yucata (www.yucata.de), which can't be had here. It serves what main/ImportYucata
 * reads: AuthenticateViaAjax checks a user of yucata-data.json and sets the session cookie; the
 * pages (/, /Overview) name the session's user as "var UserID" and renew its cookie;
 * data.jqdt?dataSource=RankingDetailsUser lists a user's finished games in the DataTables shape,
 * filtered by date and paged; GetRecentlyFinishedGameDetail gives one game's players and results.
 * Games and details need a logged-in session.
 */
public final class YucataStandIn {
    private static final String COOKIE = "YucataAuth";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Long> sessions = new HashMap<>();
    private static Map<?, ?> data;

    private YucataStandIn() {
    }

    public static synchronized void register() throws IOException {
        data = (Map<?, ?>) BggJson.parse(new String(Files.readAllBytes(Paths.get("stubs/standin/yucata-data.json")), StandardCharsets.UTF_8));
        sessions.clear();
        StandInServers.register("www.yucata.de", YucataStandIn::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = "application/json; charset=utf-8";
        int status = 200;
        String answer;
        try {
            synchronized (YucataStandIn.class) {
                String session = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
                Long userId = sessions.get(session);
                if (path.equals("/") || path.equals("/Overview")) {
                    if (userId != null) {
                        // a page view renews the login cookie, as a sliding expiration does
                        StandInServers.setCookie(exchange, COOKIE + "=" + session + "; path=/; HttpOnly");
                    }
                    type = "text/html; charset=utf-8";
                    answer = "<!DOCTYPE html><html><head><title>Yucata</title><script>var UserID = '"
                            + (userId == null ? 0 : userId) + "';</script></head><body></body></html>";
                } else if (path.equals("/Services/YucataService.svc/AuthenticateViaAjax")) {
                    Long loggedIn = login((Map<?, ?>) BggJson.parse(body));
                    if (loggedIn != null) {
                        String id = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
                        sessions.put(id, loggedIn);
                        StandInServers.setCookie(exchange, COOKIE + "=" + id + "; path=/; HttpOnly");
                    }
                    answer = "{\"d\":" + (loggedIn != null) + "}";
                } else if (userId == null && (path.equals("/data.jqdt") || path.startsWith("/Services/"))) {
                    status = 401;
                    answer = "{\"Message\":\"Not logged in\"}";
                } else if (path.equals("/data.jqdt")) {
                    answer = BggJson.write(ranking(query(exchange.getRequestURI().getRawQuery())));
                } else if (path.equals("/Services/YucataService.svc/GetRecentlyFinishedGameDetail")) {
                    Map<?, ?> game = game((Long) ((Map<?, ?>) BggJson.parse(body)).get("gameId"));
                    answer = "{\"d\":" + (game == null ? "null" : BggJson.write(detail(game))) + "}";
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"Message\":" + BggJson.quote(String.valueOf(e)) + "}";
        }
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
    }

    private static Long login(Map<?, ?> request) {
        for (Object item : (List<?>) data.get("users")) {
            Map<?, ?> user = (Map<?, ?>) item;
            if (user.get("login").equals(request.get("login")) && user.get("password").equals(request.get("password"))) {
                return (Long) user.get("id");
            }
        }
        return null;
    }

    /** The user's games finished in [FromDate, ToDate) (MM/dd/yyyy, -1 for open), newest first, from start for length rows. */
    private static Map<String, Object> ranking(Map<String, String> query) {
        long user = Long.parseLong(query.get("UserID"));
        long from = millis(query.get("FromDate"), Long.MIN_VALUE);
        long to = millis(query.get("ToDate"), Long.MAX_VALUE);
        List<Map<String, Object>> rows = new ArrayList<>();
        int total = 0;
        for (Object item : (List<?>) data.get("games")) {
            Map<?, ?> game = (Map<?, ?>) item;
            Map<?, ?> own = seat(game, user);
            if (own == null) {
                continue;
            }
            total++;
            long finished = Instant.parse((String) game.get("finished")).toEpochMilli();
            if (finished < from || finished >= to) {
                continue;
            }
            List<Object> opponents = new ArrayList<>();
            for (Object seat : (List<?>) game.get("players")) {
                Long pid = (Long) ((Map<?, ?>) seat).get("pid");
                if (pid != user) {
                    opponents.add(map("ID", pid, "Login", login(pid)));
                }
            }
            rows.add(map("GameId", game.get("gameId"), "CustomGameName", game.get("customName"),
                    "FinishedOn", "/Date(" + finished + ")/",
                    "FinishedOnString", DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(finished)),
                    "Opponents", opponents, "PointResult", own.get("ResultLevel1")));
        }
        rows.sort(Comparator.comparingLong((Map<String, Object> row) -> Long.parseLong(((String) row.get("FinishedOn")).replaceAll("\\D", ""))).reversed());
        int start = Math.min(rows.size(), Integer.parseInt(query.getOrDefault("start", "0")));
        int end = Math.min(rows.size(), start + Integer.parseInt(query.getOrDefault("length", "100")));
        return map("draw", Long.parseLong(query.getOrDefault("draw", "1")), "recordsTotal", (long) total,
                "recordsFiltered", (long) rows.size(), "data", new ArrayList<>(rows.subList(start, end)));
    }

    private static Map<String, Object> detail(Map<?, ?> game) {
        List<Object> players = new ArrayList<>();
        for (Object item : (List<?>) game.get("players")) {
            Map<?, ?> seat = (Map<?, ?>) item;
            Map<String, Object> base = map("PID", seat.get("pid"), "Login", login((Long) seat.get("pid")), "FinalPosition", seat.get("position"));
            for (Map.Entry<?, ?> entry : seat.entrySet()) {
                if (String.valueOf(entry.getKey()).startsWith("ResultLevel")) {
                    base.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            players.add(map("BaseData", base));
        }
        return map("Game", map("ID", game.get("gameId"), "StartPlayer", game.get("startPlayer"),
                        "FinishedOn", "/Date(" + Instant.parse((String) game.get("finished")).toEpochMilli() + ")/"),
                "GameInfo", map("CustomGameName", game.get("customName"),
                        "BaseData", map("IdName", game.get("idName"), "BoardgamegeekId", String.valueOf(game.get("bggId")))),
                "GamePlayers", players);
    }

    private static Map<?, ?> game(Long gameId) {
        for (Object game : (List<?>) data.get("games")) {
            if (((Map<?, ?>) game).get("gameId").equals(gameId)) {
                return (Map<?, ?>) game;
            }
        }
        return null;
    }

    private static Map<?, ?> seat(Map<?, ?> game, long pid) {
        for (Object seat : (List<?>) game.get("players")) {
            if (((Map<?, ?>) seat).get("pid").equals(pid)) {
                return (Map<?, ?>) seat;
            }
        }
        return null;
    }

    /** The user's login, or null for an anonymous player. */
    private static Object login(long pid) {
        for (Object user : (List<?>) data.get("users")) {
            if (((Map<?, ?>) user).get("id").equals(pid)) {
                return ((Map<?, ?>) user).get("login");
            }
        }
        return null;
    }

    private static long millis(String date, long open) {
        if (date == null || date.equals("-1")) {
            return open;
        }
        return LocalDate.parse(date, DateTimeFormatter.ofPattern("MM/dd/yyyy")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static String cookie(String header) {
        for (String pair : header == null ? new String[0] : header.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(COOKIE)) {
                return nameValue[1];
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
