package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for BGG's servers (boardgamegeek.com, api.geekdo.com) and the game-data cache
 * (cache.bgstatsapp.com, bgstatsapp.com/API/cache.php), which can't be had here. It answers the
 * calls of the app's bgg classes from the games and users of stubs/standin/bgg-games.json
 * (property standin.bggdata) and keeps what is posted (logins, plays, collection items, tag pins,
 * cached thing XML) in memory, per user. Images are generated PNGs. register() (re)loads the data
 * and registers the hosts with StandInServers; bgstatsapp.com paths other than /API/cache.php go
 * to otherBgstatsappHandler.
 */
public final class BggStandIn {
    public static volatile HttpHandler otherBgstatsappHandler;

    private static final String TERMS = "https://boardgamegeek.com/xmlapi/termsofuse";
    private static final String XML_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    private static final int PLAYS_PAGE_SIZE = 100;
    private static final int COLLECTION_PAGE_SIZE = 25;
    private static final int TAGS_PAGE_SIZE = 25;
    private static final String[] STATUS_KEYS = {"own", "prevowned", "fortrade", "want", "wanttoplay", "wanttobuy", "wishlist", "preordered"};
    private static final String[] STATUS_CLASSES = {"owned", "prevowned", "fortrade", "wanted", "wanttoplay", "wanttobuy", "wishlist", "preordered"};
    private static final String[] STATUS_LABELS = {"Owned", "Prev. Owned", "For Trade", "Want In Trade", "Want To Play", "Want To Buy", "Wishlist", "Preordered"};
    private static final String[] PRIVATE_KEYS = {"pricepaid", "pp_currency", "currvalue", "cv_currency", "quantity", "acquisitiondate", "acquiredfrom", "invdate", "invlocation", "barcode", "privatecomment"};
    private static final String[] TEXT_KEYS = {"comment", "privatecomment", "wishlistcomment", "haspartslist", "wantpartslist", "conditiontext"};
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/pic(\\d+)(_\\w+)?\\.png");
    private static final Pattern TAGS_PATH = Pattern.compile("/tags/user/([^/]+)/page/(\\d+).*");
    private static final Pattern CACHE_PATH = Pattern.compile("/bgg/(\\d)/(\\d)/(\\d+)\\.zlib");
    private static final Pattern PLAYER_FIELD = Pattern.compile("players\\[(\\d+)\\]\\[(\\w+)\\]");

    private static final Map<Long, Map<String, Object>> games = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private static final Map<Long, Map<String, Object>> collection = new LinkedHashMap<>();
    private static final Map<Long, Map<String, Object>> plays = new LinkedHashMap<>();
    private static final Map<Long, Map<String, Object>> pins = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, byte[]> cache = new HashMap<>();
    private static final Map<String, Long> cacheTimes = new HashMap<>();
    private static long nextCollId;
    private static long nextPlayId;
    private static long nextPinId;

    private BggStandIn() {
    }

    private interface Route {
        Reply answer(Request request) throws Exception;
    }

    private static final class Request {
        String method;
        String path;
        Headers headers;
        Map<String, String> query;
        byte[] body;
        String user;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, List<String>> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    public static synchronized void register() throws IOException {
        load(System.getProperty("standin.bggdata", "stubs/standin/bgg-games.json"));
        HttpHandler site = exchange -> handle(exchange, BggStandIn::site);
        StandInServers.register("boardgamegeek.com", site);
        StandInServers.register("www.boardgamegeek.com", site);
        StandInServers.register("api.geekdo.com", exchange -> handle(exchange, BggStandIn::api));
        StandInServers.register("cache.bgstatsapp.com", exchange -> handle(exchange, BggStandIn::cacheFile));
        StandInServers.register("bgstatsapp.com", exchange -> {
            HttpHandler other = otherBgstatsappHandler;
            if (exchange.getRequestURI().getPath().equals("/API/cache.php")) {
                handle(exchange, BggStandIn::cachePhp);
            } else if (other != null) {
                other.handle(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        });
    }

    // region data

    @SuppressWarnings("unchecked")
    private static void load(String file) throws IOException {
        Map<String, Object> data = (Map<String, Object>) BggJson.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        games.clear();
        users.clear();
        collection.clear();
        plays.clear();
        pins.clear();
        sessions.clear();
        cache.clear();
        cacheTimes.clear();
        for (Object game : list(data, "games")) {
            games.put(num(game, "id"), (Map<String, Object>) game);
        }
        for (Object userObject : list(data, "users")) {
            Map<String, Object> user = (Map<String, Object>) userObject;
            String username = str(user, "username");
            users.put(username.toLowerCase(Locale.ROOT), user);
            for (Object item : list(user, "collection")) {
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) item);
                copy.put("username", username);
                collection.put(num(copy, "collid"), copy);
            }
            for (Object play : list(user, "plays")) {
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) play);
                copy.put("username", username);
                plays.put(num(copy, "id"), copy);
            }
            for (Object pin : list(user, "pins")) {
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) pin);
                copy.put("username", username);
                pins.put(num(copy, "pinid"), copy);
            }
        }
        nextCollId = collection.keySet().stream().max(Long::compare).orElse(0L) + 1;
        nextPlayId = plays.keySet().stream().max(Long::compare).orElse(0L) + 1;
        nextPinId = pins.keySet().stream().max(Long::compare).orElse(0L) + 1;
    }

    private static String str(Object map, String key) {
        Object value = ((Map<?, ?>) map).get(key);
        return value == null ? null : value.toString();
    }

    private static long num(Object map, String key) {
        Object value = ((Map<?, ?>) map).get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double real(Object map, String key) {
        Object value = ((Map<?, ?>) map).get(key);
        try {
            return value == null ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object map, String key) {
        Object value = map == null ? null : ((Map<?, ?>) map).get(key);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object map, String key) {
        Object value = map == null ? null : ((Map<?, ?>) map).get(key);
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private static Map<String, Object> game(String id) {
        try {
            return games.get(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> user(String username) {
        return username == null ? null : users.get(username.toLowerCase(Locale.ROOT));
    }

    private static long userId(String username) {
        Map<String, Object> user = user(username);
        return user == null ? 0 : num(user, "userid");
    }

    private static boolean isExpansion(Map<String, Object> game) {
        return "boardgameexpansion".equals(str(game, "type"));
    }

    private static String imageUrl(long id, String suffix) {
        return "https://boardgamegeek.com/images/pic" + id + suffix + ".png";
    }

    private static String href(Map<String, Object> game) {
        return "/" + str(game, "type") + "/" + num(game, "id") + "/" + str(game, "name").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /**
     * The games linked to this one by the relation: for "expands" the expansions of a base game
     * and the base games of an expansion, for "integrates" both directions alike.
     */
    private static List<Map<String, Object>> linked(Map<String, Object> game, String relation) {
        List<Map<String, Object>> result = new ArrayList<>();
        long id = num(game, "id");
        for (Map<String, Object> other : games.values()) {
            boolean outbound = list(game, relation).stream().anyMatch(o -> ((Number) o).longValue() == num(other, "id"));
            boolean inbound = list(other, relation).stream().anyMatch(o -> ((Number) o).longValue() == id);
            if (outbound || inbound) {
                result.add(other);
            }
        }
        return result;
    }

    private static Map<String, Object> version(Map<String, Object> game, long versionId) {
        for (Object version : list(game, "versions")) {
            if (num(version, "id") == versionId) {
                return asMap(version);
            }
        }
        return null;
    }

    private static Map<String, Object> versionAnywhere(long versionId) {
        for (Map<String, Object> game : games.values()) {
            if (version(game, versionId) != null) {
                return game;
            }
        }
        return null;
    }

    /**
     * The users' ratings in their collections count on top of the ratings the data holds. The
     * Bayesian average adds 100 votes of 5.5.
     */
    private static double[] ratings(Map<String, Object> game) {
        double count = num(game, "usersrated");
        double sum = real(game, "average") * count;
        for (Map<String, Object> item : collection.values()) {
            double rating = real(item, "rating");
            if (num(item, "objectid") == num(game, "id") && rating > 0) {
                count++;
                sum += rating;
            }
        }
        return new double[]{count, count == 0 ? 0 : sum / count, (sum + 550) / (count + 100)};
    }

    private static String rank(Map<String, Object> game) {
        if (isExpansion(game)) {
            return "Not Ranked";
        }
        double own = ratings(game)[2];
        int rank = 1;
        for (Map<String, Object> other : games.values()) {
            if (!isExpansion(other) && ratings(other)[2] > own) {
                rank++;
            }
        }
        return String.valueOf(rank);
    }

    private static String decimal(double value) {
        return new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        return format.format(new Date());
    }

    private static List<Map<String, Object>> itemsOf(String username) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : collection.values()) {
            if (username.equalsIgnoreCase(str(item, "username")) && games.containsKey(num(item, "objectid"))) {
                result.add(item);
            }
        }
        return result;
    }

    private static boolean status(Map<String, Object> item, String key) {
        return Boolean.TRUE.equals(map(item, "status").get(key));
    }

    private static long numPlays(String username, long objectId) {
        long count = 0;
        for (Map<String, Object> play : plays.values()) {
            if (username.equalsIgnoreCase(str(play, "username")) && num(play, "objectid") == objectId) {
                count += Math.max(1, num(play, "quantity"));
            }
        }
        return count;
    }

    // endregion

    // region HTTP plumbing

    private static void handle(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.headers = exchange.getRequestHeaders();
            request.query = query(exchange.getRequestURI().getRawQuery());
            request.body = body(exchange.getRequestBody());
            request.user = sessionUser(request.headers);
            synchronized (BggStandIn.class) {
                reply = route.answer(request);
            }
        } catch (Exception e) {
            reply = reply(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((name, values) -> values.forEach(value -> {
            if (name.equals("Set-Cookie")) {
                StandInServers.setCookie(exchange, value);
            } else {
                exchange.getResponseHeaders().add(name, value);
            }
        }));
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private static byte[] body(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        byte[] bytes = out.toByteArray();
        // The app marks its JSON posts as gzip without compressing them; only real gzip is unpacked.
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            return body(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        }
        return bytes;
    }

    /**
     * Repeated keys such as columns[] are joined with commas.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
            result.merge(key, value, (a, b) -> a + "," + b);
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * The session is the SessionID cookie that the login set, or the same token in a GeekAuth
     * authorization header.
     */
    private static String sessionUser(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        if (authorization != null && authorization.startsWith("GeekAuth ")) {
            String user = sessions.get(authorization.substring(9).trim());
            if (user != null) {
                return user;
            }
        }
        List<String> cookies = headers.get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("SessionID") && sessions.containsKey(pair[1])) {
                        return sessions.get(pair[1]);
                    }
                }
            }
        }
        return null;
    }

    private static Reply reply(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply xml(CharSequence body) {
        return reply(200, "text/xml; charset=utf-8", XML_START + body);
    }

    private static Reply html(CharSequence body) {
        return reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    private static Reply json(int status, Object value) {
        return reply(status, "application/json; charset=utf-8", BggJson.write(value));
    }

    private static Reply error(int status, String message) {
        return json(status, object("errors", object("message", message)));
    }

    private static String esc(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String attr(String name, Object value) {
        return " " + name + "=\"" + esc(value) + "\"";
    }

    // endregion

    // region boardgamegeek.com

    private static Reply site(Request request) throws Exception {
        String path = request.path;
        boolean post = request.method.equals("POST");
        if (post && path.equals("/login/api/v1")) {
            return login(request);
        } else if (path.equals("/xmlapi2/thing")) {
            return things(request.query);
        } else if (path.equals("/xmlapi2/collection")) {
            return collectionXml(request);
        } else if (path.equals("/xmlapi2/plays")) {
            return playsXml(request.query);
        } else if (path.equals("/xmlapi2/user")) {
            Map<String, Object> user = user(request.query.get("name"));
            return xml("<user" + attr("id", user == null ? "" : num(user, "userid")) + attr("name", user == null ? request.query.get("name") : str(user, "username"))
                    + attr("termsofuse", TERMS) + "><firstname" + attr("value", user == null ? "" : str(user, "firstname")) + "/></user>");
        } else if (path.startsWith("/search/boardgame")) {
            return search(request);
        } else if (path.equals("/geekcollection.php")) {
            return collectionPage(request.query);
        } else if (path.startsWith("/tags/user/")) {
            return tagsPage(path);
        } else if (post && path.equals("/geekplay.php")) {
            return geekplay(request);
        }
        Matcher image = IMAGE_PATH.matcher(path);
        if (image.matches()) {
            long id = Long.parseLong(image.group(1));
            if (games.containsKey(id) || versionAnywhere(id) != null) {
                return new Reply(200, "image/png", png(image.group(2) == null ? 96 : 48, (int) (id * 2654435761L) & 0xffffff));
            }
        }
        return reply(404, "text/plain", "Not found");
    }

    private static Reply login(Request request) {
        Map<String, Object> credentials = map(BggJson.parse(request.text()), "credentials");
        String username = str(credentials, "username");
        Map<String, Object> user = user(username);
        if (user == null || !str(user, "password").equals(str(credentials, "password"))) {
            return error(401, "Invalid username or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, str(user, "username"));
        return json(200, object()).header("Set-Cookie", "SessionID=" + token + "; Path=/; Secure; HttpOnly")
                .header("Set-Cookie", "bggusername=" + encode(str(user, "username")) + "; Path=/; Secure");
    }

    private static Reply things(Map<String, String> query) {
        StringBuilder x = new StringBuilder("<items" + attr("termsofuse", TERMS) + ">");
        for (String id : query.getOrDefault("id", "").split(",")) {
            Map<String, Object> game = game(id);
            if (game != null) {
                thing(x, game, "1".equals(query.get("stats")), "1".equals(query.get("versions")));
            }
        }
        return xml(x.append("</items>"));
    }

    private static void thing(StringBuilder x, Map<String, Object> game, boolean stats, boolean versions) {
        long id = num(game, "id");
        x.append("<item").append(attr("type", str(game, "type"))).append(attr("id", id)).append(">");
        x.append("<thumbnail>").append(imageUrl(id, "_t")).append("</thumbnail><image>").append(imageUrl(id, "")).append("</image>");
        x.append("<name type=\"primary\" sortindex=\"1\"").append(attr("value", str(game, "name"))).append("/>");
        for (Object alternate : list(game, "alternate")) {
            x.append("<name type=\"alternate\" sortindex=\"1\"").append(attr("value", alternate)).append("/>");
        }
        x.append("<description>").append(esc(str(game, "description"))).append("</description>");
        x.append("<yearpublished").append(attr("value", num(game, "year"))).append("/>");
        x.append("<minplayers").append(attr("value", num(game, "minplayers"))).append("/><maxplayers").append(attr("value", num(game, "maxplayers"))).append("/>");

        long voters = 0;
        StringBuilder results = new StringBuilder();
        for (Map.Entry<String, Object> entry : map(game, "playerpoll").entrySet()) {
            List<?> votes = (List<?>) entry.getValue();
            voters = Math.max(voters, votes.stream().mapToLong(v -> ((Number) v).longValue()).sum());
            results.append("<results").append(attr("numplayers", entry.getKey())).append(">");
            String[] answers = {"Best", "Recommended", "Not Recommended"};
            for (int i = 0; i < answers.length; i++) {
                results.append("<result").append(attr("value", answers[i])).append(attr("numvotes", votes.get(i))).append("/>");
            }
            results.append("</results>");
        }
        x.append("<poll name=\"suggested_numplayers\" title=\"User Suggested Number of Players\"").append(attr("totalvotes", voters)).append(">").append(results).append("</poll>");

        x.append("<playingtime").append(attr("value", num(game, "playingtime"))).append("/><minplaytime").append(attr("value", num(game, "minplaytime")))
                .append("/><maxplaytime").append(attr("value", num(game, "maxplaytime"))).append("/><minage").append(attr("value", num(game, "minage"))).append("/>");

        results.setLength(0);
        voters = 0;
        for (Map.Entry<String, Object> entry : map(game, "agepoll").entrySet()) {
            voters += ((Number) entry.getValue()).longValue();
            results.append("<result").append(attr("value", entry.getKey())).append(attr("numvotes", entry.getValue())).append("/>");
        }
        x.append("<poll name=\"suggested_playerage\" title=\"User Suggested Player Age\"").append(attr("totalvotes", voters)).append("><results>").append(results).append("</results></poll>");

        results.setLength(0);
        voters = 0;
        String[] levels = {"No text needed", "Little text", "Moderate text", "Much text", "Unplayable without translation"};
        List<Object> languageVotes = list(game, "languagepoll");
        for (int i = 0; i < languageVotes.size() && i < levels.length; i++) {
            voters += ((Number) languageVotes.get(i)).longValue();
            results.append("<result").append(attr("level", i + 1)).append(attr("value", levels[i])).append(attr("numvotes", languageVotes.get(i))).append("/>");
        }
        x.append("<poll name=\"language_dependence\" title=\"Language Dependence\"").append(attr("totalvotes", voters)).append("><results>").append(results).append("</results></poll>");

        for (Map.Entry<String, Object> entry : map(game, "links").entrySet()) {
            for (Object link : (List<?>) entry.getValue()) {
                List<?> idAndName = (List<?>) link;
                x.append("<link").append(attr("type", entry.getKey())).append(attr("id", idAndName.get(0))).append(attr("value", idAndName.get(1))).append("/>");
            }
        }
        for (Map<String, Object> other : linked(game, "expands")) {
            x.append("<link type=\"boardgameexpansion\"").append(attr("id", num(other, "id"))).append(attr("value", str(other, "name")))
                    .append(isExpansion(game) ? " inbound=\"true\"" : "").append("/>");
        }
        for (Map<String, Object> other : linked(game, "integrates")) {
            x.append("<link type=\"boardgameintegration\"").append(attr("id", num(other, "id"))).append(attr("value", str(other, "name"))).append("/>");
        }
        if (versions) {
            x.append("<versions>");
            for (Object version : list(game, "versions")) {
                versionXml(x, game, asMap(version));
            }
            x.append("</versions>");
        }
        if (stats) {
            double[] ratings = ratings(game);
            x.append("<statistics page=\"1\"><ratings>").append(ratingsXml(game, ratings))
                    .append("<numweights").append(attr("value", num(game, "numweights"))).append("/><averageweight").append(attr("value", decimal(real(game, "averageweight"))))
                    .append("/></ratings></statistics>");
        }
        x.append("</item>");
    }

    private static String ratingsXml(Map<String, Object> game, double[] ratings) {
        String rank = rank(game);
        return "<usersrated" + attr("value", (long) ratings[0]) + "/><average" + attr("value", decimal(ratings[1])) + "/><bayesaverage" + attr("value", decimal(ratings[2]))
                + "/><ranks><rank type=\"subtype\" id=\"1\" name=\"boardgame\" friendlyname=\"Board Game Rank\"" + attr("value", rank)
                + attr("bayesaverage", rank.equals("Not Ranked") ? rank : decimal(ratings[2])) + "/></ranks>";
    }

    private static void versionXml(StringBuilder x, Map<String, Object> game, Map<String, Object> version) {
        long id = num(version, "id");
        x.append("<item type=\"boardgameversion\"").append(attr("id", id)).append(">");
        x.append("<thumbnail>").append(imageUrl(id, "_t")).append("</thumbnail><image>").append(imageUrl(id, "")).append("</image>");
        x.append("<link type=\"boardgameversion\"").append(attr("id", num(game, "id"))).append(attr("value", str(game, "name"))).append(" inbound=\"true\"/>");
        x.append("<name type=\"primary\" sortindex=\"1\"").append(attr("value", str(version, "name"))).append("/>");
        for (Object publisher : list(version, "publishers")) {
            x.append("<link type=\"boardgamepublisher\"").append(attr("id", linkId(game, "boardgamepublisher", publisher))).append(attr("value", publisher)).append("/>");
        }
        x.append("<yearpublished").append(attr("value", num(version, "year"))).append("/>");
        for (Object language : list(version, "languages")) {
            x.append("<link type=\"language\"").append(attr("id", 2000 + Math.abs(language.hashCode() % 1000))).append(attr("value", language)).append("/>");
        }
        x.append("</item>");
    }

    private static Object linkId(Map<String, Object> game, String type, Object name) {
        for (Object link : list(map(game, "links"), type)) {
            if (((List<?>) link).get(1).equals(name)) {
                return ((List<?>) link).get(0);
            }
        }
        return 0;
    }

    private static Reply collectionXml(Request request) {
        Map<String, String> query = request.query;
        Map<String, Object> user = user(query.get("username"));
        if (user == null) {
            return reply(404, "text/xml; charset=utf-8", XML_START + "<errors><error><message>Invalid username specified</message></error></errors>");
        }
        String username = str(user, "username");
        boolean showPrivate = "1".equals(query.get("showprivate")) && username.equalsIgnoreCase(request.user);
        String since = query.get("modifiedsince");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : itemsOf(username)) {
            Map<String, Object> game = games.get(num(item, "objectid"));
            boolean subtypeWanted = !"boardgameexpansion".equals(query.get("subtype")) || isExpansion(game);
            boolean excluded = str(game, "type").equals(query.get("excludesubtype"));
            if (subtypeWanted && !excluded && (since == null || str(item, "lastmodified").compareTo(since) >= 0)) {
                items.add(item);
            }
        }
        StringBuilder x = new StringBuilder("<items" + attr("totalitems", items.size()) + attr("termsofuse", TERMS) + attr("pubdate", now()) + ">");
        for (Map<String, Object> item : items) {
            Map<String, Object> game = games.get(num(item, "objectid"));
            long id = num(game, "id");
            x.append("<item objecttype=\"thing\"").append(attr("objectid", id)).append(attr("subtype", str(game, "type"))).append(attr("collid", num(item, "collid"))).append(">");
            x.append("<name sortindex=\"1\">").append(esc(str(game, "name"))).append("</name><yearpublished>").append(num(game, "year")).append("</yearpublished>");
            x.append("<image>").append(imageUrl(id, "")).append("</image><thumbnail>").append(imageUrl(id, "_t")).append("</thumbnail>");
            Map<String, Object> version = version(game, num(item, "versionid"));
            if ("1".equals(query.get("version")) && version != null) {
                x.append("<version>");
                versionXml(x, game, version);
                x.append("</version>");
            }
            if ("1".equals(query.get("stats"))) {
                double rating = real(item, "rating");
                x.append("<stats").append(attr("minplayers", num(game, "minplayers"))).append(attr("maxplayers", num(game, "maxplayers")))
                        .append(attr("minplaytime", num(game, "minplaytime"))).append(attr("maxplaytime", num(game, "maxplaytime")))
                        .append(attr("playingtime", num(game, "playingtime"))).append("><rating").append(attr("value", rating > 0 ? decimal(rating) : "N/A")).append(">")
                        .append(ratingsXml(game, ratings(game))).append("</rating></stats>");
            }
            x.append("<status");
            for (String key : STATUS_KEYS) {
                x.append(attr(key, status(item, key) ? 1 : 0));
            }
            if (status(item, "wishlist")) {
                x.append(attr("wishlistpriority", num(item, "wishlistpriority")));
            }
            x.append(attr("lastmodified", str(item, "lastmodified"))).append("/><numplays>").append(numPlays(username, id)).append("</numplays>");
            if (showPrivate) {
                x.append("<privateinfo");
                String[][] attributes = {{"pp_currency", "pp_currency"}, {"pricepaid", "pricepaid"}, {"cv_currency", "cv_currency"}, {"currvalue", "currvalue"},
                        {"quantity", "quantity"}, {"acquisitiondate", "acquisitiondate"}, {"acquiredfrom", "acquiredfrom"}, {"inventorydate", "invdate"}, {"inventorylocation", "invlocation"}};
                for (String[] attribute : attributes) {
                    if (item.get(attribute[1]) != null) {
                        x.append(attr(attribute[0], item.get(attribute[1])));
                    }
                }
                x.append("/>");
                textXml(x, item, "privatecomment", "privatecomment");
                textXml(x, item, "barcode", "barcode");
            }
            textXml(x, item, "comment", "comment");
            textXml(x, item, "wishlistcomment", "wishlistcomment");
            textXml(x, item, "haspartslist", "haspartslist");
            textXml(x, item, "wantpartslist", "wantpartslist");
            textXml(x, item, "conditiontext", "conditiontext");
            x.append("</item>");
        }
        return xml(x.append("</items>"));
    }

    private static void textXml(StringBuilder x, Map<String, Object> item, String element, String key) {
        String value = str(item, key);
        if (value != null && !value.isEmpty()) {
            x.append("<").append(element).append(">").append(esc(value)).append("</").append(element).append(">");
        }
    }

    private static Reply playsXml(Map<String, String> query) {
        Map<String, Object> user = user(query.get("username"));
        if (user == null) {
            return reply(404, "text/xml; charset=utf-8", XML_START + "<div class=\"messagebox error\">Invalid object or user</div>");
        }
        String username = str(user, "username");
        String minDate = query.get("mindate");
        String maxDate = query.get("maxdate");
        String subtype = query.get("subtype");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> play : plays.values()) {
            Map<String, Object> game = games.get(num(play, "objectid"));
            String date = str(play, "date");
            if (username.equalsIgnoreCase(str(play, "username")) && game != null
                    && (subtype == null || subtype.isEmpty() || subtype.equals("boardgame") || subtype.equals(str(game, "type")))
                    && (minDate == null || date.compareTo(minDate) >= 0) && (maxDate == null || date.compareTo(maxDate) <= 0)) {
                found.add(play);
            }
        }
        found.sort(Comparator.comparing((Map<String, Object> play) -> str(play, "date")).thenComparing(play -> num(play, "id")).reversed());
        int page = Math.max(1, (int) num(query, "page"));
        StringBuilder x = new StringBuilder("<plays" + attr("username", username) + attr("userid", num(user, "userid")) + attr("total", found.size())
                + attr("page", page) + attr("termsofuse", TERMS) + ">");
        for (Map<String, Object> play : found.subList(Math.min(found.size(), (page - 1) * PLAYS_PAGE_SIZE), Math.min(found.size(), page * PLAYS_PAGE_SIZE))) {
            Map<String, Object> game = games.get(num(play, "objectid"));
            x.append("<play").append(attr("id", num(play, "id"))).append(attr("date", str(play, "date"))).append(attr("quantity", num(play, "quantity")))
                    .append(attr("length", num(play, "length"))).append(attr("incomplete", num(play, "incomplete"))).append(attr("nowinstats", num(play, "nowinstats")))
                    .append(attr("location", str(play, "location"))).append(">");
            x.append("<item").append(attr("name", str(game, "name"))).append(" objecttype=\"thing\"").append(attr("objectid", num(game, "id"))).append("><subtypes><subtype value=\"boardgame\"/>");
            if (isExpansion(game)) {
                x.append("<subtype value=\"boardgameexpansion\"/>");
            }
            x.append("</subtypes></item>");
            if (str(play, "comments") != null && !str(play, "comments").isEmpty()) {
                x.append("<comments>").append(esc(str(play, "comments"))).append("</comments>");
            }
            x.append("<players>");
            for (Object player : list(play, "players")) {
                x.append("<player").append(attr("username", str(player, "username"))).append(attr("userid", userId(str(player, "username"))))
                        .append(attr("name", str(player, "name"))).append(attr("startposition", str(player, "startposition"))).append(attr("color", str(player, "color")))
                        .append(attr("score", str(player, "score"))).append(attr("new", num(player, "new"))).append(attr("rating", num(player, "rating")))
                        .append(attr("win", num(player, "win"))).append("/>");
            }
            x.append("</players></play>");
        }
        return xml(x.append("</plays>"));
    }

    private static Reply search(Request request) {
        String q = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> game : games.values()) {
            boolean alternateMatch = list(game, "alternate").stream().anyMatch(a -> a.toString().toLowerCase(Locale.ROOT).contains(q));
            if (!q.isEmpty() && (str(game, "name").toLowerCase(Locale.ROOT).contains(q) || alternateMatch)) {
                found.add(game);
            }
        }
        found.sort(Comparator.comparing(game -> str(game, "name")));
        StringBuilder h = new StringBuilder("<table class='collection_table'><tr><th>Rank</th><th>Thumbnail</th><th>Title</th><th>Status</th></tr>");
        int row = 0;
        for (Map<String, Object> game : found) {
            row++;
            long id = num(game, "id");
            h.append("<tr id='row_").append(row).append("'><td class='collection_rank'>").append(rank(game)).append("</td>");
            h.append("<td class='collection_thumbnail'><a href='").append(href(game)).append("'><img src='//boardgamegeek.com/images/pic").append(id).append("_mt.png'></a></td>");
            h.append("<td class='collection_objectname'><div id='results_objectname").append(row).append("'><a href='").append(href(game)).append("'>").append(esc(str(game, "name"))).append("</a>");
            if (!str(game, "name").toLowerCase(Locale.ROOT).contains(q)) {
                for (Object alternate : list(game, "alternate")) {
                    if (alternate.toString().toLowerCase(Locale.ROOT).contains(q)) {
                        h.append(" <span class='dull'>").append(esc(alternate)).append("</span>");
                        break;
                    }
                }
            }
            h.append(" <span class='smallerfont dull'>(").append(num(game, "year")).append(")</span></div></td>");
            h.append("<td class='collection_status'><div id='results_status").append(row).append("'>");
            if (request.user != null && itemsOf(request.user).stream().anyMatch(item -> num(item, "objectid") == id && status(item, "own"))) {
                h.append("<div class='owned'>Owned</div>");
            }
            h.append("</div></td></tr>");
        }
        return html(h.append("</table>"));
    }

    private static Reply collectionPage(Map<String, String> query) {
        Map<String, Object> user = user(query.get("username"));
        if (user == null) {
            return reply(404, "text/html", "Invalid username");
        }
        String username = str(user, "username");
        String[] filters = {"own", "prevowned", "trade", "want", "wanttoplay", "wanttobuy", "wishlist", "preordered"};
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : itemsOf(username)) {
            Map<String, Object> game = games.get(num(item, "objectid"));
            boolean wanted = !str(game, "type").equals(query.get("excludesubtype"));
            for (int i = 0; i < filters.length; i++) {
                String filter = query.get(filters[i]);
                wanted &= filter == null || !filter.matches("[01]") || status(item, STATUS_KEYS[i]) == filter.equals("1");
            }
            String played = query.get("played");
            wanted &= played == null || !played.matches("[01]") || (numPlays(username, num(game, "id")) > 0) == played.equals("1");
            if (wanted) {
                items.add(item);
            }
        }
        if ("lastmodified".equals(query.get("sort"))) {
            items.sort(Comparator.comparing((Map<String, Object> item) -> str(item, "lastmodified")));
            if ("desc".equals(query.get("sortdir"))) {
                Collections.reverse(items);
            }
        } else {
            items.sort(Comparator.comparing(item -> str(games.get(num(item, "objectid")), "name")));
        }
        int pages = (items.size() + COLLECTION_PAGE_SIZE - 1) / COLLECTION_PAGE_SIZE;
        int page = Math.max(1, (int) num(query, "pageID"));
        List<String> columns = Arrays.asList(query.getOrDefault("columns[]", "title").split(","));

        StringBuilder h = new StringBuilder("<div class='geekpages_wrapper'><span class='geekpages'>");
        for (int p = 1; p <= pages; p++) {
            h.append("<a href='/collection/user/").append(encode(username)).append("?page=").append(p).append("'>").append(p).append("</a> ");
        }
        h.append("</span></div><table class='collection_table'><tr><th>Title</th></tr>");
        int row = 0;
        for (Map<String, Object> item : items.subList(Math.min(items.size(), (page - 1) * COLLECTION_PAGE_SIZE), Math.min(items.size(), page * COLLECTION_PAGE_SIZE))) {
            row++;
            Map<String, Object> game = games.get(num(item, "objectid"));
            Map<String, Object> version = version(game, num(item, "versionid"));
            h.append("<tr id='row_").append(num(item, "collid")).append("'>");
            if (columns.contains("thumbnail")) {
                h.append("<td class='collection_thumbnail'><a href='").append(href(game)).append("'><img src='//boardgamegeek.com/images/pic").append(num(game, "id")).append("_t.png'></a></td>");
            }
            if (columns.contains("title")) {
                h.append("<td class='collection_objectname'><div id='results_objectname").append(row).append("'><a href='").append(href(game)).append("'>")
                        .append(esc(str(game, "name") + (version == null ? "" : " (" + str(version, "name") + ")"))).append("</a> <span class='smallerfont dull'>(")
                        .append(num(game, "year")).append(")</span></div></td>");
            }
            if (columns.contains("version")) {
                h.append("<td class='collection_version'><div id='results_version").append(row).append("'>")
                        .append(version == null ? "" : "<div>" + esc(str(version, "name")) + "</div>").append("</div></td>");
            }
            if (columns.contains("status")) {
                h.append("<td class='collection_status'><div id='results_status").append(row).append("'>");
                for (int i = 0; i < STATUS_KEYS.length; i++) {
                    if (status(item, STATUS_KEYS[i])) {
                        h.append("<div class='").append(STATUS_CLASSES[i]).append("'>").append(STATUS_LABELS[i])
                                .append(STATUS_KEYS[i].equals("wishlist") ? " (" + num(item, "wishlistpriority") + ")" : "").append("</div>");
                    }
                }
                h.append("</div></td>");
            }
            if (columns.contains("lastmodified")) {
                h.append("<td class='collection_lastmodified'>").append(str(item, "lastmodified").substring(0, 10)).append("</td>");
            }
            if (columns.contains("rating")) {
                double rating = real(item, "rating");
                h.append("<td class='collection_rating'><div id='results_rating").append(row).append("'>")
                        .append(rating > 0 ? "<div class='rating'><div class='ratingtext'>" + decimal(rating) + "</div></div>" : "").append("</div></td>");
            }
            h.append("</tr>");
        }
        return html(h.append("</table>"));
    }

    private static Reply tagsPage(String path) {
        Matcher matcher = TAGS_PATH.matcher(path);
        Map<String, Object> user = matcher.matches() ? user(decode(matcher.group(1))) : null;
        if (user == null) {
            return reply(404, "text/html", "Invalid username");
        }
        String username = str(user, "username");
        List<Map<String, Object>> userPins = new ArrayList<>();
        for (Map<String, Object> pin : pins.values()) {
            if (username.equalsIgnoreCase(str(pin, "username")) && games.containsKey(num(pin, "objectid"))) {
                userPins.add(pin);
            }
        }
        int page = Math.max(1, Integer.parseInt(matcher.group(2)));
        StringBuilder h = new StringBuilder();
        for (Map<String, Object> pin : userPins.subList(Math.min(userPins.size(), (page - 1) * TAGS_PAGE_SIZE), Math.min(userPins.size(), page * TAGS_PAGE_SIZE))) {
            Map<String, Object> game = games.get(num(pin, "objectid"));
            h.append("<div class='tagouter'><div><span><a class='tag' href='/tags/user/").append(encode(username)).append("/tag/").append(encode(str(pin, "tag"))).append("'>")
                    .append(esc(str(pin, "tag"))).append("</a> <a href='#' onclick=\"TagPinRemove({objecttype:'thing',objectid:'").append(num(game, "id"))
                    .append("',pinid:'").append(num(pin, "pinid")).append("'})\">x</a></span> on <a href='").append(href(game)).append("'>").append(esc(str(game, "name")))
                    .append("</a></div></div>");
        }
        return html(h);
    }

    private static Reply geekplay(Request request) {
        Map<String, String> form = query(request.text());
        if (request.user == null) {
            return error(401, "You must be logged in to log plays");
        }
        long playId = num(form, "playid");
        Map<String, Object> existing = plays.get(playId);
        boolean own = existing != null && request.user.equalsIgnoreCase(str(existing, "username"));
        if ("delete".equals(form.get("action"))) {
            if (existing == null) {
                return error(404, "Play not found");
            } else if (!own) {
                return error(403, "Not your play");
            }
            plays.remove(playId);
            return json(200, object("success", true));
        } else if (!"save".equals(form.get("action"))) {
            return error(400, "Unknown action");
        }
        Map<String, Object> game = game(form.getOrDefault("objectid", ""));
        if (game == null) {
            return error(404, "Invalid item");
        }
        if (playId > 0 && !own) {
            return error(403, "Not your play");
        }
        if (playId <= 0) {
            playId = nextPlayId++;
        }
        Map<String, Object> play = object("id", playId, "username", request.user, "objectid", num(game, "id"), "date", form.get("playdate"),
                "quantity", num(form, "quantity"), "length", num(form, "length"), "incomplete", num(form, "incomplete"), "nowinstats", num(form, "nowinstats"),
                "location", form.getOrDefault("location", ""), "comments", form.getOrDefault("comments", ""));
        Map<Integer, Map<String, Object>> players = new TreeMap<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            Matcher matcher = PLAYER_FIELD.matcher(field.getKey());
            if (matcher.matches()) {
                String key = matcher.group(2).equals("position") ? "startposition" : matcher.group(2);
                players.computeIfAbsent(Integer.parseInt(matcher.group(1)), k -> new LinkedHashMap<>()).put(key, field.getValue());
            }
        }
        play.put("players", new ArrayList<>(players.values()));
        plays.put(playId, play);
        return json(200, object("playid", playId, "numplays", numPlays(request.user, num(game, "id"))));
    }

    /**
     * A solid square PNG of the given size and colour.
     */
    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            pixels.write(0);
            for (int x = 0; x < size; x++) {
                pixels.write(rgb >> 16 & 0xff);
                pixels.write(rgb >> 8 & 0xff);
                pixels.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(pixels.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        pngChunk(out, "IDAT", compressed.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // endregion

    // region api.geekdo.com

    private static Reply api(Request request) {
        String path = request.path;
        // Only the plural routes are served; the app falls back to them after a 404 on the singular ones.
        if (path.matches("/api/(collectionitem|tag|pin)(/.*)?") || path.equals("/api/geekitem/linkeditem")) {
            return error(404, "Not found");
        } else if (path.equals("/api/collections")) {
            return collections(request);
        } else if (path.matches("/api/collectionitems(/\\d+)?")) {
            return collectionItems(request);
        } else if (path.equals("/api/tags")) {
            return tags(request);
        } else if (path.matches("/api/pins/\\d+") && request.method.equals("DELETE")) {
            Map<String, Object> pin = pins.get(Long.parseLong(path.substring(10)));
            if (request.user == null) {
                return error(401, "Not logged in");
            } else if (pin == null) {
                return error(404, "Pin not found");
            } else if (!request.user.equalsIgnoreCase(str(pin, "username"))) {
                return error(403, "Not your pin");
            }
            pins.remove(num(pin, "pinid"));
            return json(200, object("success", true));
        } else if (path.equals("/api/geekitem/linkeditems")) {
            return linkedItems(request.query);
        }
        return error(404, "Not found");
    }

    private static Reply collections(Request request) {
        String owner = null;
        for (Map<String, Object> user : users.values()) {
            if (num(user, "userid") == num(request.query, "userid")) {
                owner = str(user, "username");
            }
        }
        List<Object> items = new ArrayList<>();
        if (owner != null) {
            for (Map<String, Object> item : itemsOf(owner)) {
                if (num(item, "objectid") == num(request.query, "objectid")) {
                    items.add(itemJson(item, owner.equalsIgnoreCase(request.user), true));
                }
            }
        }
        return json(200, object("items", items));
    }

    /**
     * An item as JSON. In a listing the rating is a number (0 when unrated) and the status is left
     * out when no status is set; the private fields only go to the owner.
     */
    private static Map<String, Object> itemJson(Map<String, Object> item, boolean withPrivate, boolean listing) {
        Map<String, Object> game = games.get(num(item, "objectid"));
        Map<String, Object> version = version(game, num(item, "versionid"));
        long imageId = version == null ? num(game, "id") : num(version, "id");
        Map<String, Object> result = object("collid", num(item, "collid"), "objecttype", "thing", "objectid", num(game, "id"), "subtype", str(game, "type"),
                "objectname", str(game, "name"), "lastmodified", str(item, "lastmodified"));
        double rating = real(item, "rating");
        result.put("rating", listing ? (rating == Math.rint(rating) ? (Object) (long) rating : (Object) rating) : item.get("rating"));
        Map<String, Object> status = new LinkedHashMap<>();
        for (String key : STATUS_KEYS) {
            status.put(key, status(item, key));
        }
        if (!listing || status.containsValue(true)) {
            result.put("status", status);
        }
        result.put("wishlistpriority", num(item, "wishlistpriority"));
        if (withPrivate) {
            for (String key : PRIVATE_KEYS) {
                result.put(key, item.get(key));
            }
        }
        Map<String, Object> textfield = new LinkedHashMap<>();
        for (String key : TEXT_KEYS) {
            textfield.put(key, object("value", key.equals("privatecomment") && !withPrivate ? null : item.get(key)));
        }
        result.put("textfield", textfield);
        result.put("versionid", version == null ? null : num(version, "id"));
        result.put("version", version == null ? null : object("objectid", num(version, "id"), "name", str(version, "title") != null ? str(version, "title") : str(game, "name"),
                "linkedname", str(game, "name"), "versionname", str(version, "name"), "yearpublished", num(version, "year")));
        result.put("imageid", null);
        result.put("images", object("thumb", imageUrl(imageId, "_t"), "previewthumb", imageUrl(imageId, "")));
        if (!listing) {
            result.put("user", object("username", str(item, "username"), "userid", userId(str(item, "username"))));
        }
        return result;
    }

    private static Reply collectionItems(Request request) {
        if (request.user == null) {
            return error(401, "Not logged in");
        }
        Map<String, Object> item = null;
        if (!request.path.equals("/api/collectionitems")) {
            item = collection.get(Long.parseLong(request.path.substring(21)));
            if (item == null) {
                return error(404, "Item not found");
            } else if (!request.user.equalsIgnoreCase(str(item, "username"))) {
                return error(403, "Not your item");
            }
        }
        if (request.method.equals("GET") && item != null) {
            return json(200, object("item", itemJson(item, true, false)));
        } else if (request.method.equals("DELETE") && item != null) {
            collection.remove(num(item, "collid"));
            return json(200, object("success", true));
        } else if (!request.method.equals(item == null ? "POST" : "PUT")) {
            return error(405, "Method not allowed");
        }
        Map<String, Object> posted = map(BggJson.parse(request.text()), "item");
        Map<String, Object> game = game(String.valueOf(posted.get("objectid")));
        if (item == null) {
            if (game == null) {
                return error(400, "Invalid item");
            }
            item = object("collid", nextCollId++, "objectid", num(game, "id"), "username", request.user);
            collection.put(num(item, "collid"), item);
        }
        Map<String, Object> status = new LinkedHashMap<>();
        for (String key : STATUS_KEYS) {
            status.put(key, Boolean.TRUE.equals(map(posted, "status").get(key)) || "1".equals(str(map(posted, "status"), key)));
        }
        item.put("status", status);
        for (String key : new String[]{"wishlistpriority", "versionid", "rating", "pricepaid", "pp_currency", "currvalue", "cv_currency", "quantity",
                "acquisitiondate", "acquiredfrom", "invdate", "invlocation", "barcode", "privatecomment"}) {
            item.put(key, posted.get(key));
        }
        Map<String, Object> textfield = map(posted, "textfield");
        for (String key : TEXT_KEYS) {
            Object value = map(textfield, key).get("value");
            if (value != null || !key.equals("privatecomment")) {
                item.put(key, value);
            }
        }
        item.put("lastmodified", now());
        return json(200, object("item", object("collid", num(item, "collid"), "objectid", num(item, "objectid"), "lastmodified", str(item, "lastmodified"))));
    }

    private static Reply tags(Request request) {
        if (request.user == null) {
            return error(401, "Not logged in");
        }
        if (request.method.equals("GET")) {
            List<Object> mine = new ArrayList<>();
            for (Map<String, Object> pin : pins.values()) {
                if (request.user.equalsIgnoreCase(str(pin, "username")) && num(pin, "objectid") == num(request.query, "objectid")) {
                    mine.add(object("rawtag", str(pin, "tag"), "pinid", String.valueOf(num(pin, "pinid"))));
                }
            }
            return json(200, object("config", object("username", request.user, "objectid", num(request.query, "objectid")), "mytags", mine));
        }
        Map<String, Object> posted = asMap(BggJson.parse(request.text()));
        Map<String, Object> game = game(String.valueOf(posted.get("objectid")));
        if (game == null) {
            return error(400, "Invalid item");
        }
        List<Object> created = new ArrayList<>();
        for (String tag : String.valueOf(posted.get("newtags")).trim().split("\\s+")) {
            if (tag.isEmpty()) {
                continue;
            }
            Map<String, Object> pin = null;
            for (Map<String, Object> existing : pins.values()) {
                if (request.user.equalsIgnoreCase(str(existing, "username")) && num(existing, "objectid") == num(game, "id") && tag.equals(str(existing, "tag"))) {
                    pin = existing;
                }
            }
            if (pin == null) {
                pin = object("pinid", nextPinId++, "objectid", num(game, "id"), "tag", tag, "username", request.user);
                pins.put(num(pin, "pinid"), pin);
            }
            created.add(object("pinid", num(pin, "pinid"), "rawtag", tag, "objectid", num(game, "id")));
        }
        return json(200, object("created", created));
    }

    private static Reply linkedItems(Map<String, String> query) {
        Map<String, Object> game = game(query.getOrDefault("objectid", ""));
        String index = query.get("linkdata_index");
        List<Map<String, Object>> items = new ArrayList<>();
        if (game != null && "boardgameversion".equals(index)) {
            for (Object versionObject : list(game, "versions")) {
                Map<String, Object> version = asMap(versionObject);
                long id = num(version, "id");
                Map<String, Object> links = new LinkedHashMap<>();
                links.put("boardgameartist", names(list(version, "artists")));
                links.put("boardgamepublisher", names(list(version, "publishers")));
                links.put("languages", names(list(version, "languages")));
                items.add(object("objectid", String.valueOf(id), "objecttype", "version", "name", str(version, "title") != null ? str(version, "title") : str(game, "name"),
                        "linkedname", str(game, "name"), "versionname", str(version, "name"), "yearpublished", num(version, "year"),
                        "releasedate", str(version, "releasedate"), "productcode", str(version, "productcode"), "length", num(version, "length"),
                        "width", num(version, "width"), "depth", num(version, "depth"), "images", object("thumb", imageUrl(id, "_t"), "previewthumb", imageUrl(id, "")), "links", links));
            }
        } else if (game != null && ("boardgameexpansion".equals(index) || "boardgameintegration".equals(index))) {
            for (Map<String, Object> other : linked(game, index.equals("boardgameexpansion") ? "expands" : "integrates")) {
                long id = num(other, "id");
                items.add(object("objectid", String.valueOf(id), "objecttype", "thing", "subtype", str(other, "type"), "name", str(other, "name"),
                        "yearpublished", num(other, "year"), "href", href(other), "images", object("thumb", imageUrl(id, "_t"), "previewthumb", imageUrl(id, ""))));
            }
            if ("name".equals(query.get("sort"))) {
                items.sort(Comparator.comparing(item -> str(item, "name")));
            }
        }
        int count = Math.max(1, (int) num(query, "showcount"));
        int page = Math.max(1, (int) num(query, "pageid"));
        return json(200, object("items", new ArrayList<Object>(items.subList(Math.min(items.size(), (page - 1) * count), Math.min(items.size(), page * count))),
                "config", object("numitems", items.size())));
    }

    private static List<Object> names(List<Object> values) {
        List<Object> result = new ArrayList<>();
        for (Object value : values) {
            result.add(object("name", value));
        }
        return result;
    }

    // endregion

    // region game-data cache

    private static String cacheKey(String id) {
        String padded = "00" + id;
        return padded.charAt(padded.length() - 1) + "/" + padded.charAt(padded.length() - 2) + "/" + id;
    }

    private static Reply cacheFile(Request request) {
        Matcher matcher = CACHE_PATH.matcher(request.path);
        String key = matcher.matches() ? matcher.group(1) + "/" + matcher.group(2) + "/" + matcher.group(3) : null;
        if (key == null || !cache.containsKey(key)) {
            return reply(404, "text/plain", "Not cached");
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new Reply(200, "application/octet-stream", cache.get(key)).header("Last-Modified", format.format(new Date(cacheTimes.get(key))));
    }

    private static Reply cachePhp(Request request) {
        long start = System.nanoTime();
        if ("getThingXml".equals(request.query.get("cmd"))) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String id : request.query.getOrDefault("bggIds", "").split(",")) {
                if (id.matches("\\d+")) {
                    String key = cacheKey(id);
                    result.put(id, cache.containsKey(key)
                            ? object("status", 302, "age", (System.currentTimeMillis() - cacheTimes.get(key)) / 1000)
                            : object("status", 404, "age", 0));
                }
            }
            result.put("processingTime", (System.nanoTime() - start) / 1e9);
            return json(200, result);
        } else if ("postThingXml".equals(request.query.get("cmd")) && request.method.equals("POST")) {
            Map<String, byte[]> parts = multipart(request);
            String id = parts.containsKey("bggId") ? new String(parts.get("bggId"), StandardCharsets.UTF_8).trim() : "";
            String dirs = parts.containsKey("subDir") && parts.containsKey("subSubDir")
                    ? new String(parts.get("subDir"), StandardCharsets.UTF_8).trim() + "/" + new String(parts.get("subSubDir"), StandardCharsets.UTF_8).trim() : "";
            if (!id.matches("\\d+") || !parts.containsKey("userfile") || !(dirs + "/" + id).equals(cacheKey(id))) {
                return json(400, object("success", false, "error", "Missing or wrong fields"));
            }
            cache.put(cacheKey(id), parts.get("userfile"));
            cacheTimes.put(cacheKey(id), System.currentTimeMillis());
            return json(200, object("success", true));
        }
        return json(400, object("success", false, "error", "Unknown command"));
    }

    /**
     * The parts of a multipart/form-data body by name. Bytes are read as ISO-8859-1 so that file
     * parts keep every byte.
     */
    private static Map<String, byte[]> multipart(Request request) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = request.headers.getFirst("Content-Type");
        int boundaryIndex = type == null ? -1 : type.indexOf("boundary=");
        if (boundaryIndex < 0) {
            return parts;
        }
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(boundaryIndex + 9).trim()))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (name.find()) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    // endregion
}
