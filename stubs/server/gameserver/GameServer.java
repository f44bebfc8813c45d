// Stand-in for the quiz's game server: the real one cannot be had here. It keeps everything in
// memory (accounts, tokens, player info, saved games, challenges), listens on localhost, and is
// used by the tests and the start. Its data files sit next to it as classpath resources
// (/gameserver/calendar.json, questions_update.json and the images it serves).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {

    /** While true, save_game answers an error status (for the queued-saves job). */
    public volatile boolean refuseSaves;
    /** The player-info key that rank ?field= compares; config.json's "rank_field". */
    public volatile String rankField = readRankField();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject questions = new JSONObject(resource("questions_update.json"));
    private final JSONObject calendar = new JSONObject(resource("calendar.json"));

    private final Map<String, JSONObject> players = new LinkedHashMap<>(); // userId -> playerInfo
    private final Map<String, String> passwords = new HashMap<>();         // userId -> password
    private final Map<String, String> tokens = new HashMap<>();            // token -> userId
    private final Map<String, List<String>> fbAccounts = new HashMap<>();  // fb token -> [fbid, friends...]
    private final List<JSONObject> savedGames = new ArrayList<>();
    private final List<JSONObject> challenges = new ArrayList<>();
    private int lastUserId, lastChallengeId;

    private GameServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        http.start();
    }

    public static GameServer start(int port) {
        try {
            return new GameServer(port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** What Facebook would tell the real server: the account behind a token and its friends. */
    public synchronized void setFacebookFriends(String fbAccessToken, String fbid, String... friendFbids) {
        List<String> ids = new ArrayList<>();
        ids.add(fbid);
        ids.addAll(Arrays.asList(friendFbids));
        fbAccounts.put(fbAccessToken, ids);
    }

    public synchronized JSONObject playerInfoByEmail(String email) {
        JSONObject p = find("email", email);
        return p == null ? null : copy(p);
    }

    public synchronized JSONObject playerInfoByFbid(String fbid) {
        JSONObject p = find("fbid", fbid);
        return p == null ? null : copy(p);
    }

    /** Every save_game body taken, without its token, with "savedBy" (the saver's userId). */
    public synchronized List<JSONObject> savedGames() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject g : savedGames) list.add(copy(g));
        return list;
    }

    /**
     * Challenges: {challengeId, fromUserId, opFbid, opName, category, date, game} and, once
     * answered, {response, result}.
     */
    public synchronized List<JSONObject> challenges() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : challenges) list.add(copy(c));
        return list;
    }

    /** Runs a request in process, as over HTTP (e.g. "/api/v1/signup" or "/api/v1/rank?field=x"). */
    public synchronized JSONObject call(String pathAndQuery, JSONObject body) {
        int q = pathAndQuery.indexOf('?');
        String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? null : pathAndQuery.substring(q + 1));
        return api(path, query, body == null ? new JSONObject() : body);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api/v1/")) {
                String text = new String(in, StandardCharsets.UTF_8).trim();
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                JSONObject reply;
                synchronized (this) {
                    reply = api(path, parseQuery(ex.getRequestURI().getRawQuery()), body);
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/questions")) {
                send(ex, 200, "application/json; charset=utf-8", questionsDocument().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && path.substring(8).matches("[A-Za-z0-9_.-]+")
                    && GameServer.class.getResource("/gameserver/" + path.substring(8)) != null) {
                send(ex, 200, "image/png", resourceBytes(path.substring(8)));
            } else if (path.startsWith("/news/") && newsItem(path) != null) {
                String html = "<html><head><meta charset=\"utf-8\"></head><body><h1>"
                        + newsItem(path).optString("text") + "</h1></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 200, "application/json; charset=utf-8",
                    error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return query;
    }

    // ---- API ----

    private JSONObject api(String path, Map<String, String> query, JSONObject b) {
        try {
            switch (path) {
                case "/api/v1/signup": return signup(b);
                case "/api/v1/login": return login(b);
                case "/api/v1/fblogin": return fblogin(b);
                case "/api/v1/update_player_info": return updatePlayerInfo(b);
                case "/api/v1/save_game": return saveGame(b);
                case "/api/v1/data_version": return dataVersion(query);
                case "/api/v1/get_random_game": return randomGame(b);
                case "/api/v1/history": return history(query);
                case "/api/v1/challenge": return challenge(query);
                case "/api/v1/rank": return rank(query);
                case "/api/v1/calendar": return calendarDocument();
                default: return error("unknown endpoint " + path);
            }
        } catch (JSONException e) {
            return error(String.valueOf(e));
        }
    }

    private JSONObject signup(JSONObject b) throws JSONException {
        String email = b.optString("email").trim();
        if (email.isEmpty() || b.optString("password").isEmpty() || b.optString("name").trim().isEmpty()) {
            return error("Faltan datos para el registro");
        }
        if (find("email", email) != null) {
            return error("El correo ya está registrado");
        }
        JSONObject p = newPlayer(b.optString("name").trim(), b.optString("gender"), email);
        p.put("age", b.opt("age") == null ? "" : b.opt("age"));
        p.put("country", b.optString("country"));
        passwords.put(p.getString("userId"), b.optString("password"));
        return session(p, !"false".equals(b.optString("ask_info")));
    }

    private JSONObject login(JSONObject b) throws JSONException {
        JSONObject p = find("email", b.optString("email").trim());
        if (p == null || !b.optString("password").equals(passwords.get(p.getString("userId")))) {
            return error("Correo o contraseña incorrectos");
        }
        return session(p, false);
    }

    private JSONObject fblogin(JSONObject b) throws JSONException {
        String fbid = b.optString("fbid");
        List<String> account = fbAccounts.get(b.optString("access_token"));
        if (fbid.isEmpty() || (account != null && !account.get(0).equals(fbid))) {
            return error("Cuenta de Facebook no válida");
        }
        JSONObject p = find("fbid", fbid);
        boolean created = p == null;
        if (created) {
            p = newPlayer(b.optString("name"), b.optString("gender"), b.optString("email"));
            p.put("fbid", fbid);
        }
        return session(p, created);
    }

    private JSONObject updatePlayerInfo(JSONObject b) throws JSONException {
        JSONObject p = player(b.optString("token"));
        if (p == null) return status("unauthorized");
        JSONObject sent = b.optJSONObject("playerInfo");
        if (sent != null) {
            for (java.util.Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("userId") && !key.equals("fbid")) p.put(key, sent.get(key));
            }
        }
        return status("success").put("playerInfo", copy(p));
    }

    private JSONObject saveGame(JSONObject b) throws JSONException {
        if (refuseSaves) return error("El servidor no guarda partidas ahora");
        JSONObject p = player(b.optString("token"));
        if (p == null) return status("unauthorized");
        JSONObject game = b.optJSONObject("game");
        if (game == null) return error("Falta la partida");
        int type = game.optInt("gameType");
        if (type == 2) {
            if (b.optString("opFbid").isEmpty()) return error("Falta el amigo desafiado");
            JSONObject c = new JSONObject();
            c.put("challengeId", ++lastChallengeId);
            c.put("fromUserId", p.getString("userId"));
            c.put("opFbid", b.optString("opFbid"));
            c.put("opName", b.optString("opName"));
            c.put("category", game.optInt("category"));
            c.put("date", game.optString("date"));
            c.put("game", game);
            challenges.add(c);
        } else if (type == 3) {
            JSONObject c = challengeById(b.optInt("challengeId", -1));
            JSONObject response = b.optJSONObject("response");
            if (c == null || response == null || !c.getString("opFbid").equals(p.optString("fbid"))) {
                return error("Desafío no encontrado");
            }
            if (!c.has("response")) {
                c.put("response", response);
                c.put("result", response.optString("result"));
            }
        } else if (type == 4) {
            if (b.optJSONObject("response") == null) return error("Falta la respuesta");
        } else if (type != 1) {
            return error("Tipo de partida desconocido");
        }
        JSONObject saved = copy(b);
        saved.remove("token");
        saved.put("savedBy", p.getString("userId"));
        savedGames.add(saved);
        return status("success");
    }

    private JSONObject dataVersion(Map<String, String> query) throws JSONException {
        JSONObject p = player(query.get("token"));
        int waiting = 0;
        for (JSONObject c : challenges) {
            if (p != null && isReceiver(c, p) && !c.has("response")) waiting++;
        }
        return status("success")
                .put("challenges", waiting)
                .put("questions_version", questions.getInt("version"))
                .put("questions_url", url() + "/questions");
    }

    private JSONObject randomGame(JSONObject b) throws JSONException {
        JSONObject p = player(b.optString("token"));
        if (p == null) return status("unauthorized");
        int category = b.optInt("category");
        // The newest own game (solo or challenge) of another player in that category.
        for (int i = savedGames.size() - 1; i >= 0; i--) {
            JSONObject saved = savedGames.get(i);
            JSONObject game = saved.getJSONObject("game");
            int type = game.optInt("gameType");
            if ((type == 1 || type == 2) && game.optInt("category") == category
                    && !saved.getString("savedBy").equals(p.getString("userId"))) {
                return status("success").put("game", copy(game));
            }
        }
        return error("No hay partidas de otros jugadores en esta categoría");
    }

    private JSONObject history(Map<String, String> query) throws JSONException {
        JSONObject p = player(query.get("token"));
        if (p == null) return status("unauthorized");
        JSONArray open = new JSONArray();
        JSONArray done = new JSONArray();
        for (int i = challenges.size() - 1; i >= 0; i--) {
            JSONObject c = challenges.get(i);
            boolean sent = c.getString("fromUserId").equals(p.getString("userId"));
            if (!sent && !isReceiver(c, p)) continue;
            JSONObject row = new JSONObject();
            row.put("type", sent ? "sent" : "received");
            row.put("challengeId", c.getInt("challengeId"));
            row.put("category", c.getInt("category"));
            row.put("name", sent ? c.optString("opName") : c.getJSONObject("game").optString("name"));
            row.put("date", c.optString("date"));
            if (c.has("response")) {
                row.put("result", c.getString("result"));
                done.put(row);
            } else {
                open.put(row);
            }
        }
        return status("success").put("challenges", open).put("history", done);
    }

    private JSONObject challenge(Map<String, String> query) throws JSONException {
        JSONObject p = player(query.get("token"));
        if (p == null) return status("unauthorized");
        JSONObject c;
        try {
            c = challengeById(Integer.parseInt(query.getOrDefault("challengeId", "")));
        } catch (NumberFormatException e) {
            c = null;
        }
        if (c == null || !isReceiver(c, p)) return error("Desafío no encontrado");
        return status("success").put("game", copy(c.getJSONObject("game")));
    }

    private JSONObject rank(Map<String, String> query) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        if (query.containsKey("at")) {
            List<String> account = fbAccounts.get(query.get("at"));
            if (account == null) return error("Sesión de Facebook no válida");
            Set<String> ids = new HashSet<>(account);
            for (JSONObject p : players.values()) {
                if (ids.contains(p.optString("fbid"))) rows.add(p);
            }
        } else if (query.containsKey("field")) {
            for (JSONObject p : players.values()) {
                if (!query.get("field").isEmpty() && query.get("field").equals(p.optString(rankField))) rows.add(p);
            }
        } else {
            rows.addAll(players.values());
        }
        rows.sort((x, y) -> Long.compare(y.optLong("score"), x.optLong("score")));
        JSONArray rank = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject p = rows.get(i);
            JSONArray who = new JSONArray().put(p.optString("name")).put(p.optString("fbid"))
                    .put(p.optString("gender")).put(p.optString("userId"));
            rank.put(new JSONArray().put(who).put(p.optLong("score")).put(i + 1));
        }
        return new JSONObject().put("status", "success").put("rank", rank);
    }

    /** The calendar data file, with its server-relative links made absolute to this server. */
    private JSONObject calendarDocument() throws JSONException {
        JSONObject doc = copy(calendar);
        JSONArray months = doc.getJSONArray("calendar");
        for (int i = 0; i < months.length(); i++) {
            JSONArray news = months.getJSONObject(i).optJSONArray("news");
            for (int j = 0; news != null && j < news.length(); j++) {
                JSONObject item = news.getJSONObject(j);
                if (item.optString("link").startsWith("/")) item.put("link", url() + item.getString("link"));
            }
        }
        return doc.put("status", "success");
    }

    private JSONObject newsItem(String link) {
        JSONArray months = calendar.optJSONArray("calendar");
        for (int i = 0; i < months.length(); i++) {
            JSONArray news = months.optJSONObject(i).optJSONArray("news");
            for (int j = 0; news != null && j < news.length(); j++) {
                if (link.equals(news.optJSONObject(j).optString("link"))) return news.optJSONObject(j);
            }
        }
        return null;
    }

    /** The questions document, with its server-relative image URLs made absolute to this server. */
    private JSONObject questionsDocument() throws JSONException {
        JSONObject doc = copy(questions);
        JSONArray list = doc.getJSONArray("questions");
        for (int i = 0; i < list.length(); i++) {
            JSONObject q = list.getJSONObject(i);
            if (q.optString("iu").startsWith("/")) q.put("iu", url() + q.getString("iu"));
        }
        JSONObject categories = doc.getJSONObject("categories");
        if (categories.optString("category_images_path").startsWith("/")) {
            categories.put("category_images_path", url() + categories.getString("category_images_path"));
        }
        return doc;
    }

    // ---- helpers ----

    private JSONObject newPlayer(String name, String gender, String email) throws JSONException {
        JSONObject p = new JSONObject();
        String userId = String.valueOf(++lastUserId);
        p.put("userId", userId);
        p.put("name", name);
        p.put("email", email);
        // No gender chosen: the key stays out, and the app shows its default picture.
        if (!gender.isEmpty()) p.put("gender", gender);
        p.put("score", 0);
        // DB.saveGame needs "perf<category>"; GameSearchFragment's default is 500.
        JSONArray ids = questions.getJSONObject("categories").getJSONObject("groups")
                .getJSONObject("default").getJSONArray("categories");
        for (int i = 0; i < ids.length(); i++) p.put("perf" + ids.get(i), 500);
        players.put(userId, p);
        return p;
    }

    private JSONObject session(JSONObject p, boolean askInfo) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, p.getString("userId"));
        return status("success").put("token", token).put("playerInfo", copy(p)).put("askInfo", askInfo);
    }

    private JSONObject player(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null ? null : players.get(userId);
    }

    private JSONObject find(String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JSONObject p : players.values()) {
            if (value.equalsIgnoreCase(p.optString(key))) return p;
        }
        return null;
    }

    private JSONObject challengeById(int id) {
        for (JSONObject c : challenges) {
            if (c.optInt("challengeId") == id) return c;
        }
        return null;
    }

    private static boolean isReceiver(JSONObject c, JSONObject p) {
        return !p.optString("fbid").isEmpty() && p.optString("fbid").equals(c.optString("opFbid"));
    }

    private static JSONObject status(String status) {
        try {
            return new JSONObject().put("status", status);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject error(String message) {
        try {
            return status("error").put("message", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] resourceBytes(String name) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream("/gameserver/" + name)) {
            if (in == null) throw new IOException("missing resource /gameserver/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static String resource(String name) {
        try {
            return new String(resourceBytes(name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** config.json's "rank_field" when run from the project folder, else "state". */
    private static String readRankField() {
        Path config = Paths.get("src/main/assets/config.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(config), StandardCharsets.UTF_8))
                    .optString("rank_field", "state");
        } catch (Exception e) {
            return "state";
        }
    }
}
