package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Board Game Arena (boardgamearena.com; www.boardgamearena.com redirects there),
 * which can't be had here. It serves what main/ImportBga reads: the home page with the game list
 * and a request token bound to a PHPSESSID session cookie, the login
 * (account/auth/loginUserWithPassword.html) that checks a user of bga-data.json and gives the
 * session a fresh token, and gamestats/gamestats/getGames.html, which pages through a player's
 * tables for a logged-in session that sends its current token.
 */
public final class BgaStandIn {
    private static final int PAGE_SIZE = 10;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static Map<?, ?> data;

    private static final class Session {
        String token = newToken();
        Map<?, ?> user;
    }

    private BgaStandIn() {
    }

    public static synchronized void register() throws IOException {
        data = (Map<?, ?>) BggJson.parse(new String(Files.readAllBytes(Paths.get("stubs/standin/bga-data.json")), StandardCharsets.UTF_8));
        sessions.clear();
        StandInServers.register("boardgamearena.com", BgaStandIn::handle);
        StandInServers.register("www.boardgamearena.com", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://boardgamearena.com" + exchange.getRequestURI());
            exchange.sendResponseHeaders(302, -1);
        });
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String type = "application/json; charset=utf-8";
        int status = 200;
        String answer;
        try {
            synchronized (BgaStandIn.class) {
                Session session = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
                String token = exchange.getRequestHeaders().getFirst("x-request-token");
                if (path.equals("/")) {
                    if (session == null) {
                        String id = newToken();
                        session = new Session();
                        sessions.put(id, session);
                        StandInServers.setCookie(exchange, "PHPSESSID=" + id);
                    }
                    type = "text/html; charset=utf-8";
                    answer = homePage(session);
                } else if (path.equals("/account/auth/loginUserWithPassword.html")) {
                    answer = BggJson.write(login(session, form));
                } else if (path.equals("/gamestats/gamestats/getGames.html")) {
                    answer = BggJson.write(session == null || session.user == null || !session.token.equals(token)
                            ? map("status", "0", "error", "You must be logged in to see this page.", "code", 100L)
                            : map("status", 1L, "data", map("tables", tables(query))));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = BggJson.write(map("status", "0", "error", String.valueOf(e)));
        }
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
    }

    private static String homePage(Session session) {
        return "<!DOCTYPE html><html><head><title>Board Game Arena</title><script type=\"text/javascript\">\n"
                + "var bgaConfig = {\n  requestToken: '" + session.token + "',\n"
                + "  userId: " + (session.user == null ? 0 : session.user.get("id")) + "\n};\n"
                + "var globalGameInfos = {\"game_list\":" + BggJson.write(data.get("games")) + ",\"game_tags\":[]};\n"
                + "</script></head><body></body></html>";
    }

    private static Map<String, Object> login(Session session, Map<String, String> form) {
        if (session == null || !session.token.equals(form.get("request_token"))) {
            return map("status", "0", "error", "Invalid session, please reload the page.", "code", 806L);
        }
        String name = form.getOrDefault("username", "").toLowerCase(Locale.ROOT);
        for (Object item : (List<?>) data.get("users")) {
            Map<?, ?> user = (Map<?, ?>) item;
            boolean named = name.equals(String.valueOf(user.get("username")).toLowerCase(Locale.ROOT))
                    || name.equals(String.valueOf(user.get("email")).toLowerCase(Locale.ROOT));
            if (named && user.get("password").equals(form.get("password"))) {
                session.user = user;
                session.token = newToken();
                return map("status", 1L, "data", map("success", true, "username", user.get("username"), "user_id", user.get("id")));
            }
        }
        return map("status", 1L, "data", map("success", false, "message", "Wrong email or password"));
    }

    /** The finished tables of the player in query, newest first, one page of them. */
    private static List<Object> tables(Map<String, String> query) {
        long player = Long.parseLong(query.getOrDefault("player", "0"));
        long from = Long.parseLong(query.getOrDefault("start_date", "0"));
        long to = Long.parseLong(query.getOrDefault("end_date", String.valueOf(Long.MAX_VALUE)));
        boolean finishedOnly = "1".equals(query.get("finished"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object item : (List<?>) data.get("tables")) {
            Map<?, ?> table = (Map<?, ?>) item;
            long end = Instant.parse((String) table.get("end")).getEpochSecond();
            List<String> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<String> ranks = new ArrayList<>();
            List<String> scores = new ArrayList<>();
            for (Object playerItem : (List<?>) table.get("players")) {
                Map<?, ?> seat = (Map<?, ?>) playerItem;
                ids.add(String.valueOf(seat.get("id")));
                names.add(String.valueOf(user((Long) seat.get("id")).get("username")));
                ranks.add(String.valueOf(seat.get("rank")));
                scores.add(String.valueOf(seat.get("score")));
            }
            if (ids.contains(String.valueOf(player)) && end >= from && end < to && (!finishedOnly || Boolean.TRUE.equals(table.get("finished")))) {
                Map<String, Object> game = game((Long) table.get("game_id"));
                found.add(map("table_id", table.get("table_id"), "game_id", table.get("game_id"), "game_name", game.get("name"),
                        "end", end, "players", String.join(",", ids), "player_names", String.join(",", names),
                        "ranks", String.join(",", ranks), "scores", String.join(",", scores)));
            }
        }
        found.sort(Comparator.comparing((Map<String, Object> table) -> (Long) table.get("end")).reversed());
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        return new ArrayList<>(found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE)));
    }

    private static Map<?, ?> user(long id) {
        for (Object user : (List<?>) data.get("users")) {
            if (((Map<?, ?>) user).get("id").equals(id)) {
                return (Map<?, ?>) user;
            }
        }
        throw new IllegalStateException("bga-data.json names no user " + id);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> game(long id) {
        for (Object game : (List<?>) data.get("games")) {
            if (((Map<?, ?>) game).get("id").equals(id)) {
                return (Map<String, Object>) game;
            }
        }
        throw new IllegalStateException("bga-data.json names no game " + id);
    }

    /** The session id of a Cookie header such as the app's "a=1;PHPSESSID=x;". */
    private static String cookie(String header) {
        for (String pair : header == null ? new String[0] : header.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals("PHPSESSID")) {
                return nameValue[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> form = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String newToken() {
        return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
