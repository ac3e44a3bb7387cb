/*
 * Answers the sync API from static in-memory maps once register() has attached one handler to the
 * three sync hosts and to BggStandIn's other-bgstatsapp hook, and reset() empties those maps
 * between tests. Each request is served under the class lock, which the static synchronized test
 * helpers also take. A POST to index3.php is dispatched by its cmd query value after readBody
 * unzips a gzip body. A Refusal becomes its own status and JSON body, any other runtime failure
 * becomes a 400 carrying the exception message, and each answer from the dispatch switch gets a
 * processingTime field. saveObjects and deleteObjects stamp each row with a strictly increasing
 * receipt time from tick(), and checkChangesInCloud and getObjects compare those times against the
 * changesSince times the app sends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the app's cloud-sync server, which can't be had here. BGStatsAppComSyncer calls one
 * API under several names (cloudsync.example, bgstatsapp.com/API/index3.php, sync-server.example,
 * stats-sync.example): index3.php?cmd=... with a JSON body, postPlayerImage as multipart, and
 * /API/player-images/NAME.jpg. It keeps accounts, device keys, passcodes, subscription end dates
 * and the objects of each type in memory, per account, with the time the server received each
 * change, so that installs on one account see each other's saves and deletions. Objects come in as
 * the app's upload JSON (camelCase, text fields URL-encoded) and go out as the rows the app reads
 * (snake_case). The passcode mail and a paid subscription are reached by test code only
 * (passcodeSentTo, giveSubscription).
 */
public final class CloudStandIn {
    private static final int LOCK_MINUTES = 10;
    private static final long PASSCODE_MILLIS = 60 * 60 * 1000L;
    private static final int PASSCODE_ATTEMPTS = 5;
    private static final Set<String> ENCODED = new HashSet<>(Arrays.asList("name", "bggName", "designers", "metaData",
            "versionName", "gameName", "bggUserName", "board", "comments", "scoresheet", "role", "score", "startPosition",
            "team", "teamRole", "anonymousName"));
    /** Per record kind the columns the app reads with a required getter: text | whole numbers | nullable. */
    private static final Map<String, String> COLUMNS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Device> devices = new HashMap<>();
    private static final Map<String, Pending> pending = new HashMap<>();
    private static final Map<String, String> mailbox = new HashMap<>();
    private static final Map<String, byte[]> images = new HashMap<>();
    private static final Map<String, Account> imageOwners = new HashMap<>();
    private static final Set<String> transactions = new HashSet<>();
    private static long clock;
    private static int lastUserId;

    static {
        COLUMNS.put("", "uuid modification_date_time | deleted |");
        COLUMNS.put("Game", "name bgg_name designers image_url thumbnail_url local_image_file_name tags"
                + " | bgg_id highest_score_wins no_points cooperative uses_teams bgg_year rating"
                + " | min_points_to_win is_base_game is_expansion min_player_count max_player_count min_play_time max_play_time min_age preferred_image previously_played_amount");
        COLUMNS.put("Player", "name bgg_name image_url tags | is_me is_anonymous |");
        COLUMNS.put("Location", "name tags | |");
        COLUMNS.put("Play", "board comments entry_date_time import_date_time last_bgg_sync play_date_time tags game_uuid location_uuid"
                + " | bgg_id manual_winner player_count uses_teams ignore_stats |");
        COLUMNS.put("scores", "player_uuid role score start_position team | is_new_player is_start_player rank win |");
        COLUMNS.put("expansion_plays", "expansion_game_uuid | |");
        COLUMNS.put("Challenge", "name | type autofill hardcore completed |");
        COLUMNS.put("GameCopy", "game_uuid | | version_name game_name image_url thumb_url bgg_user_name year_published bgg_collection_id bgg_version_id");
        COLUMNS.put("Tag", "name type group_name | is_internal is_default is_hidden |");
        COLUMNS.put("Group", "name type | is_internal is_default |");
    }

    private CloudStandIn() {
    }

    private static final class Account {
        final String email;
        final int userId = ++lastUserId;
        String collSyncAccount = "";
        LocalDate subscriptionEnd;
        Device lockHolder;
        long lockUntil;
        final Map<String, Map<String, Row>> objects = new HashMap<>();

        Account(String email) {
            this.email = email;
        }

        Map<String, Row> rows(String type) {
            return objects.computeIfAbsent(type, k -> new LinkedHashMap<>());
        }
    }

    private static final class Device {
        final Account account;
        final String name;

        Device(Account account, String name) {
            this.account = account;
            this.name = name;
        }
    }

    private static final class Pending {
        final Account account;
        final String passcode = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        final long created = System.currentTimeMillis();
        int failures;

        Pending(Account account) {
            this.account = account;
        }
    }

    private static final class Row {
        Map<String, Object> fields;
        long received;
    }

    /** An answer other than 200: the HTTP status and the JSON body the app reads. */
    private static final class Refusal extends Exception {
        final int status;
        final Map<String, Object> body;

        Refusal(int status, Map<String, Object> body) {
            this.status = status;
            this.body = body;
        }
    }

    public static synchronized void register() {
        HttpHandler api = CloudStandIn::handle;
        StandInServers.register("cloudsync.example", api);
        StandInServers.register("sync-server.example", api);
        StandInServers.register("stats-sync.example", api);
        BggStandIn.otherBgstatsappHandler = api;
    }

    public static synchronized void reset() {
        accounts.clear();
        devices.clear();
        pending.clear();
        mailbox.clear();
        images.clear();
        imageOwners.clear();
        transactions.clear();
    }

    /** For test code only: the passcode that the authorize call mailed to this address, or null. */
    public static synchronized String passcodeSentTo(String email) {
        return mailbox.get(email.toLowerCase(Locale.ROOT));
    }

    /** For test code only: the account gets a subscription that ends the given number of days from today. */
    public static synchronized void giveSubscription(String email, int days) {
        accounts.get(email.toLowerCase(Locale.ROOT)).subscriptionEnd = LocalDate.now().plusDays(days);
    }

    /** The objects of one type that the account holds and that are not deleted, as the app reads them. */
    public static synchronized List<Map<String, Object>> storedObjects(String email, String objectType) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Row row : accounts.get(email.toLowerCase(Locale.ROOT)).rows(objectType).values()) {
            if (!Long.valueOf(1).equals(row.fields.get("deleted"))) {
                result.add(new LinkedHashMap<>(row.fields));
            }
        }
        return result;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/API/player-images/")) {
            synchronized (CloudStandIn.class) {
                body = images.get(path.substring("/API/player-images/".length()));
            }
            status = body == null ? 404 : 200;
            type = "image/jpeg";
        } else {
            String answer;
            try {
                synchronized (CloudStandIn.class) {
                    answer = BggJson.write(command(exchange, path));
                }
            } catch (Refusal refusal) {
                status = refusal.status;
                answer = BggJson.write(refusal.body);
            } catch (RuntimeException e) {
                status = 400;
                answer = BggJson.write(map("error", String.valueOf(e.getMessage())));
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object command(HttpExchange exchange, String path) throws IOException, Refusal {
        String query = exchange.getRequestURI().getQuery();
        Matcher cmdMatch = Pattern.compile("(?:^|&)cmd=([^&]*)").matcher(query == null ? "" : query);
        if (!path.equals("/API/index3.php") || !"POST".equals(exchange.getRequestMethod()) || !cmdMatch.find()) {
            throw new Refusal(404, map("error", "NotFound"));
        }
        String cmd = cmdMatch.group(1);
        long start = System.nanoTime();
        byte[] raw = readBody(exchange);
        if (cmd.equals("postPlayerImage")) {
            return postPlayerImage(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
        }
        Map<String, Object> request = (Map<String, Object>) BggJson.parse(new String(raw, StandardCharsets.UTF_8));
        Map<String, Object> answer;
        switch (cmd) {
            case "register":
                answer = register(request);
                break;
            case "authorize":
                answer = authorize(request);
                break;
            case "confirmAuthorization":
                answer = confirmAuthorization(request);
                break;
            case "deauthorize":
                answer = deauthorize(request);
                break;
            case "rotateKey":
                answer = rotateKey(request);
                break;
            case "getSubscriptionInfo":
                answer = getSubscriptionInfo(request);
                break;
            case "addSubscriptionPeriod":
                answer = addSubscriptionPeriod(request);
                break;
            case "checkChangesInCloud":
                answer = checkChangesInCloud(request);
                break;
            case "getObjects":
                answer = getObjects(request);
                break;
            case "saveObjects":
                answer = saveObjects(request);
                break;
            case "deleteObjects":
                answer = deleteObjects(request);
                break;
            case "checkForMissingGames":
                answer = checkForMissingGames(request);
                break;
            case "deletePlayerImage":
                answer = deletePlayerImage(request);
                break;
            case "lockForCollectionSync":
                answer = lockForCollectionSync(request);
                break;
            case "updateCollSyncAccount":
                answer = updateCollSyncAccount(request, "bggCollSyncAccount");
                break;
            case "changeCollSyncAccount":
                answer = updateCollSyncAccount(request, "userName");
                break;
            default:
                throw new Refusal(400, map("error", "UnknownCommand"));
        }
        answer.put("processingTime", (System.nanoTime() - start) / 1e9);
        return answer;
    }

    /** The app labels its JSON body gzip but may send it plain, so only a gzip header unzips it. */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                raw = in.readAllBytes();
            }
        }
        return raw;
    }

    // region accounts and keys

    private static Map<String, Object> register(Map<String, Object> request) throws Refusal {
        String email = text(request, "email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw error(101, null);
        }
        if (accounts.containsKey(email)) {
            throw error(501, null);
        }
        Account account = new Account(email);
        account.collSyncAccount = text(request, "bggCollSyncAccount");
        accounts.put(email, account);
        return map("apiKey", newKey(devices, new Device(account, text(request, "deviceName"))), "userId", (long) account.userId);
    }

    private static Map<String, Object> authorize(Map<String, Object> request) throws Refusal {
        String email = text(request, "email").trim().toLowerCase(Locale.ROOT);
        Account account = accounts.get(email);
        if (account == null) {
            throw error(503, null);
        }
        checkCollSyncAccount(account, text(request, "bggCollSyncAccount"));
        Pending authorization = new Pending(account);
        mailbox.put(email, authorization.passcode);
        return map("apiKey", newKey(pending, authorization));
    }

    private static Map<String, Object> confirmAuthorization(Map<String, Object> request) throws Refusal {
        String authKey = text(request, "apiKey");
        Pending authorization = pending.get(authKey);
        String passcode = text(request, "passKey").trim();
        if (authorization == null || System.currentTimeMillis() - authorization.created > PASSCODE_MILLIS) {
            pending.remove(authKey);
            throw error(507, null);
        }
        if (!passcode.matches("\\d{6}")) {
            throw error(103, null);
        }
        if (!passcode.equals(authorization.passcode)) {
            if (++authorization.failures >= PASSCODE_ATTEMPTS) {
                pending.remove(authKey);
                throw error(506, null);
            }
            throw error(504, null);
        }
        Account account = authorization.account;
        if (request.get("changeBggUserName") != null) {
            account.collSyncAccount = text(request, "changeBggUserName");
        } else {
            checkCollSyncAccount(account, text(request, "bggCollSyncAccount"));
        }
        pending.remove(authKey);
        return map("apiKey", newKey(devices, new Device(account, text(request, "deviceName"))));
    }

    private static void checkCollSyncAccount(Account account, String requested) throws Refusal {
        if (!requested.isEmpty() && !account.collSyncAccount.isEmpty() && !requested.equalsIgnoreCase(account.collSyncAccount)) {
            throw error(508, account.collSyncAccount);
        }
    }

    private static Map<String, Object> deauthorize(Map<String, Object> request) throws Refusal {
        Device device = device(request);
        devices.remove(text(request, "apiKey"));
        if (device.account.lockHolder == device) {
            device.account.lockHolder = null;
        }
        return map("success", true);
    }

    private static Map<String, Object> rotateKey(Map<String, Object> request) throws Refusal {
        Device device = device(request);
        devices.remove(text(request, "apiKey"));
        return map("apiKey", newKey(devices, device));
    }

    private static <T> String newKey(Map<String, T> keys, T holder) {
        String key;
        do {
            key = String.format(Locale.US, "%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
        } while (keys.containsKey(key) || devices.containsKey(key) || pending.containsKey(key));
        keys.put(key, holder);
        return key;
    }

    private static Device device(Map<String, Object> request) throws Refusal {
        Device device = devices.get(text(request, "apiKey"));
        if (device == null) {
            throw new Refusal(404, map("error", "NotAuthorized"));
        }
        return device;
    }

    private static Refusal error(int code, String status) {
        Map<String, Object> body = map("code", String.valueOf(code));
        if (status != null) {
            body.put("status", status);
        }
        return new Refusal(400, body);
    }

    // endregion

    // region subscription and collection sync

    private static Map<String, Object> getSubscriptionInfo(Map<String, Object> request) throws Refusal {
        Account account = device(request).account;
        return map("email", account.email, "expirationDate", account.subscriptionEnd == null ? "" : account.subscriptionEnd.toString(),
                "bggCollSyncAccount", account.collSyncAccount, "userId", (long) account.userId);
    }

    /** Each purchase, named by its transaction identifier, extends the subscription once. */
    private static Map<String, Object> addSubscriptionPeriod(Map<String, Object> request) throws Refusal {
        Account account = device(request).account;
        long days = number(request, "dayCount");
        String transaction = text(request, "transactionIdentifier");
        if (days <= 0 || transaction.isEmpty()) {
            throw new Refusal(400, map("error", "InvalidPurchase"));
        }
        if (transactions.add(transaction)) {
            LocalDate today = LocalDate.now();
            LocalDate from = account.subscriptionEnd == null || account.subscriptionEnd.isBefore(today) ? today : account.subscriptionEnd;
            account.subscriptionEnd = from.plusDays(days);
        }
        return map("expirationDate", account.subscriptionEnd == null ? "" : account.subscriptionEnd.toString());
    }

    private static Map<String, Object> lockForCollectionSync(Map<String, Object> request) throws Refusal {
        Device device = device(request);
        Account account = device.account;
        boolean held = account.lockHolder != null && account.lockUntil > System.currentTimeMillis();
        if (Boolean.TRUE.equals(request.get("doUnlock"))) {
            if (held && account.lockHolder == device) {
                account.lockHolder = null;
                return map("success", true);
            }
            return map("success", false, "error", "NotLocked");
        }
        if (held && account.lockHolder != device) {
            return map("success", false, "lockedBy", account.lockHolder.name);
        }
        account.lockHolder = device;
        account.lockUntil = System.currentTimeMillis() + LOCK_MINUTES * 60 * 1000L;
        return map("success", true, "lockMinutes", (long) LOCK_MINUTES);
    }

    private static Map<String, Object> updateCollSyncAccount(Map<String, Object> request, String field) throws Refusal {
        Account account = device(request).account;
        if (request.get(field) != null) {
            account.collSyncAccount = text(request, field);
        }
        return map("success", true, "bggCollSyncAccount", account.collSyncAccount);
    }

    // endregion

    // region objects

    private static Map<String, Object> checkChangesInCloud(Map<String, Object> request) throws Refusal {
        Account account = device(request).account;
        long count = 0;
        List<String> types = new ArrayList<>();
        for (Map.Entry<String, Object> entry : request.entrySet()) {
            if (entry.getKey().startsWith("changesSince")) {
                String type = entry.getKey().substring("changesSince".length());
                long since = parseTime(String.valueOf(entry.getValue()));
                long changes = account.rows(type).values().stream().filter(row -> row.received > since).count();
                if (changes > 0) {
                    types.add(type);
                    count += changes;
                }
            }
        }
        return map("changesFound", count > 0, "count", count, "ref", String.join(",", types));
    }

    private static Map<String, Object> getObjects(Map<String, Object> request) throws Refusal {
        Account account = device(request).account;
        String type = text(request, "objectType");
        long since = request.get("changesSince") == null ? -1 : parseTime(text(request, "changesSince"));
        boolean withExpansions = "true".equals(String.valueOf(request.get("includeAllWithExpansions")));
        Object wanted = request.get("objects");
        List<Object> result = new ArrayList<>();
        for (Row row : account.rows(type).values()) {
            boolean changed = row.received > since
                    || withExpansions && !((List<?>) row.fields.getOrDefault("expansion_plays", Collections.emptyList())).isEmpty();
            if (changed && (!(wanted instanceof List) || ((List<?>) wanted).contains(row.fields.get("uuid")))) {
                result.add(row.fields);
            }
        }
        clock = Math.max(clock, System.currentTimeMillis());
        return map("serverTimestamp", formatTime(clock), "result", result);
    }

    /**
     * Stores each object unless the stored copy is newer and forceUpdate is off: then it is a
     * conflict. An equal modification time counts as updated, so a resent object is marked synced.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> saveObjects(Map<String, Object> request) throws Refusal {
        Account account = device(request).account;
        String type = text(request, "objectType");
        boolean force = Boolean.TRUE.equals(request.get("forceUpdate"));
        List<Object> added = new ArrayList<>();
        List<Object> updated = new ArrayList<>();
        List<Object> conflicts = new ArrayList<>();
        List<Object> errors = new ArrayList<>();
        List<Object> messages = new ArrayList<>();
        if (!COLUMNS.containsKey(type) || !(request.get("objects") instanceof List)) {
            throw new Refusal(400, map("error", "UnknownObjectType"));
        }
        for (Object item : (List<Object>) request.get("objects")) {
            Map<String, Object> fields = item instanceof Map ? row(type, (Map<String, Object>) item) : null;
            String uuid = fields == null ? "" : (String) fields.get("uuid");
            if (uuid.isEmpty()) {
                errors.add(uuid);
                messages.add("object without uuid");
                continue;
            }
            Row row = account.rows(type).get(uuid);
            if (row != null && !force && newer(row.fields, fields)) {
                conflicts.add(uuid);
                continue;
            }
            (row == null ? added : updated).add(uuid);
            if (row == null) {
                row = new Row();
                account.rows(type).put(uuid, row);
            }
            row.fields = fields;
            row.received = tick();
        }
        return map("added", added, "updated", updated, "conflicts", conflicts, "errors", errors, "messages", messages);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deleteObjects(Map<String, Object> request) throws Refusal {
        Account account = device(request).account;
        boolean force = Boolean.TRUE.equals(request.get("forceUpdate"));
        List<Object> deleted = new ArrayList<>();
        List<Object> conflicts = new ArrayList<>();
        List<Object> notFound = new ArrayList<>();
        for (Object item : (List<Object>) request.get("deletedObjects")) {
            Map<String, Object> deletion = (Map<String, Object>) item;
            String uuid = text(deletion, "uuid");
            Row row = account.rows(text(deletion, "objectType")).get(uuid);
            Map<String, Object> when = map("modification_date_time", text(deletion, "modificationDateTime"));
            if (row == null) {
                notFound.add(uuid);
            } else if (!force && newer(row.fields, when)) {
                conflicts.add(uuid);
            } else {
                if (!Long.valueOf(1).equals(row.fields.get("deleted"))) {
                    row.fields.put("deleted", 1L);
                    row.fields.putAll(when);
                    row.received = tick();
                }
                deleted.add(uuid);
            }
        }
        return map("deleted", deleted, "conflicts", conflicts, "notfound", notFound, "errors", new ArrayList<>(), "messages", new ArrayList<>());
    }

    /** Counts the games that plays held by the account refer to but that the account doesn't hold. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> checkForMissingGames(Map<String, Object> request) throws Refusal {
        Account account = device(request).account;
        Set<Object> games = new HashSet<>();
        for (Row row : account.rows("Game").values()) {
            if (!Long.valueOf(1).equals(row.fields.get("deleted"))) {
                games.add(row.fields.get("uuid"));
            }
        }
        Set<Object> missing = new HashSet<>();
        for (Row row : account.rows("Play").values()) {
            if (Long.valueOf(1).equals(row.fields.get("deleted"))) {
                continue;
            }
            List<Object> used = new ArrayList<>();
            used.add(row.fields.get("game_uuid"));
            for (Object expansion : (List<Object>) row.fields.get("expansion_plays")) {
                used.add(((Map<String, Object>) expansion).get("expansion_game_uuid"));
            }
            for (Object uuid : used) {
                if (uuid != null && !uuid.equals("") && !games.contains(uuid)) {
                    missing.add(uuid);
                }
            }
        }
        return map("missingGamesFound", !missing.isEmpty(), "count", (long) missing.size());
    }

    /**
     * The upload JSON as a stored row: keys in snake_case (Tag's group as group_name), URL-encoded
     * text decoded, the columns the app requires filled with defaults, "null" as null.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(String kind, Map<String, Object> upload) {
        Map<String, Object> row = new LinkedHashMap<>();
        List<String> nullable = new ArrayList<>();
        boolean part = kind.equals("scores") || kind.equals("expansion_plays");
        for (String columns : new String[]{part ? "" : COLUMNS.get(""), COLUMNS.getOrDefault(kind, "")}) {
            String[] groups = (columns + " | | ").split("\\|");
            for (int group = 0; group < 3; group++) {
                for (String column : groups[group].trim().split("\\s+")) {
                    if (!column.isEmpty()) {
                        row.put(column, group == 0 ? "" : group == 1 ? (Object) 0L : null);
                        if (group == 2) {
                            nullable.add(column);
                        }
                    }
                }
            }
        }
        if (kind.equals("Play")) {
            row.put("scores", new ArrayList<>());
            row.put("expansion_plays", new ArrayList<>());
        }
        for (Map.Entry<String, Object> entry : upload.entrySet()) {
            String column = entry.getKey().equals("group") ? "group_name" : entry.getKey().replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
            Object value = entry.getValue();
            if (value instanceof String && ENCODED.contains(entry.getKey())) {
                try {
                    value = URLDecoder.decode((String) value, "UTF-8");
                } catch (IllegalArgumentException | IOException e) {
                    // kept as sent
                }
            } else if (value instanceof List) {
                List<Object> items = new ArrayList<>();
                for (Object item : (List<Object>) value) {
                    items.add(item instanceof Map ? row(column, (Map<String, Object>) item) : item);
                }
                value = items;
            }
            if (value != null) {
                row.put(column, nullable.contains(column) && "null".equals(value) ? null : value);
            }
        }
        if (!part) {
            row.put("deleted", 0L);
        }
        return row;
    }

    private static boolean newer(Map<String, Object> stored, Map<String, Object> incoming) {
        return String.valueOf(stored.get("modification_date_time")).compareTo(String.valueOf(incoming.get("modification_date_time"))) > 0;
    }

    /** A strictly increasing server time for each change, so a change is never missed within one millisecond. */
    private static long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatTime(long time) {
        return timeFormat().format(time);
    }

    private static long parseTime(String time) {
        try {
            return timeFormat().parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    // endregion

    // region player images

    /** The app's multipart body: a "userfile" part named UUID.jpg and an "apiKey" part. */
    private static Map<String, Object> postPlayerImage(String contentType, byte[] raw) throws Refusal {
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(contentType == null ? "" : contentType);
        Map<String, String> parts = new TreeMap<>();
        String fileName = null;
        if (boundary.find()) {
            for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                    continue;
                }
                String content = part.substring(headerEnd + 4);
                parts.put(name.group(1), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
                if (name.group(1).equals("userfile") && file.find()) {
                    fileName = file.group(1);
                }
            }
        }
        Device device = device(map("apiKey", parts.getOrDefault("apiKey", "").trim()));
        if (fileName == null || !fileName.matches("[\\w.-]+\\.jpg")) {
            throw new Refusal(400, map("error", "NoImage"));
        }
        images.put(fileName, parts.get("userfile").getBytes(StandardCharsets.ISO_8859_1));
        imageOwners.put(fileName, device.account);
        return map("success", true);
    }

    private static Map<String, Object> deletePlayerImage(Map<String, Object> request) throws Refusal {
        Account account = device(request).account;
        String fileName = text(request, "filename");
        boolean owned = imageOwners.get(fileName) == account;
        if (owned) {
            images.remove(fileName);
            imageOwners.remove(fileName);
        }
        return map("success", owned);
    }

    // endregion

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    private static long number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
