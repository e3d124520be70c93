/*
 * Runs an embedded HTTP server that lets players edit animations from a browser. start reads the
 * Editor settings, binds the server, starts the asset manager and a small thread pool, and sends
 * every request through handle, which dispatches to the login, JSON API, game-asset and
 * static-file handlers. A player first gets a one-time link from createLoginUrl; opening /auth
 * trades its token for a session cookie, and API and asset requests must then carry that cookie.
 * Saves and deletes go through the plugin's AnimationManager, and every response except the login
 * redirect leaves through send, which may gzip it. The handlers depend on the fields that start
 * fills in, so they only work between start and stop.
 */
package net.dormelix.itemflex.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import lombok.Getter;
import lombok.NonNull;

import net.dormelix.itemflex.ItemFlex;
import net.dormelix.itemflex.animation.AnimationManager;
import net.dormelix.itemflex.animation.definition.AnimationDefinition;
import net.dormelix.itemflex.animation.definition.CommandSource;
import net.dormelix.itemflex.animation.definition.Easing;
import net.dormelix.itemflex.animation.definition.EventType;
import net.dormelix.itemflex.animation.definition.TimelineEvent;
import net.dormelix.itemflex.animation.definition.TrackProperty;
import net.dormelix.itemflex.animation.definition.TrackTarget;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;

/**
 * Owns the server, its executor, the session and asset managers and the cached metadata. A
 * non-null server means it is running, and stop nulls every field so that start can run again.
 */
public class EditorServer {

    /**
     * Upload limit of 1 MiB (1048576 bytes); readBody reads one byte past it to tell a body of
     * exactly this size from a larger one.
     */
    private static final int MAX_BODY_BYTES = 1024 * 1024;
    /**
     * Cookie name that handleAuth sets and getSession looks for.
     */
    private static final String SESSION_COOKIE = "itemflex_session";
    /** Vanilla client assets the editor may fetch: textures, models and JSON definitions. */
    private static final Pattern MC_ASSET = Pattern.compile("(textures/(item|block|particle|font)/[a-z0-9_/.-]+\\.png|models/(item|block)/[a-z0-9_/.-]+\\.json|items/[a-z0-9_.-]+\\.json|particles/[a-z0-9_.-]+\\.json|font/[a-z0-9_/.-]+\\.json|textures/entity/player/(wide|slim)/[a-z0-9_]+\\.png)");
    /**
     * Checked against the part of an asset path after "sound/". The pattern allows no dots before
     * the extension, so the ".ogg" suffix is the only dot in the name.
     */
    private static final Pattern SOUND_ASSET = Pattern.compile("[a-z0-9_/-]+\\.ogg");
    /** Only the bundled web UI files may be served. */
    private static final Pattern STATIC_FILE = Pattern.compile("[a-zA-Z0-9_-]+\\.(html|js|css|svg)");

    private final ItemFlex plugin;
    private final Gson gson = new Gson();

    /**
     * Null until start binds the port, and null again after a failed start or a stop.
     */
    @Getter private EditorSessionManager sessionManager;
    private HttpServer server;
    private ExecutorService executor;
    /**
     * Built once in start and sent unchanged for every /api/meta request.
     */
    private JsonObject metaCache;
    private AssetManager assetManager;
    private int port;
    private String publicUrl;
    /**
     * Volatile because an async lookup thread writes it while HTTP threads and the main thread
     * read it through resolveBaseUrl.
     */
    private volatile String detectedHost;

    public EditorServer(@NonNull ItemFlex plugin) {
        this.plugin = plugin;
    }

    /**
     * True from a successful bind in start until stop.
     */
    public boolean isRunning() {
        return server != null;
    }

    public void start() {
        // A second start call while running does nothing, and the Editor.Enabled switch can keep
        // the server off.
        if (server != null) return;
        if (!plugin.getConfig().getBoolean("Editor.Enabled", true)) return;

        port = plugin.getConfig().getInt("Editor.Port", 8765);
        String bindAddress = plugin.getConfig().getString("Editor.Bind-Address", "0.0.0.0");
        publicUrl = plugin.getConfig().getString("Editor.Public-URL", "");
        // Session lifetime is given in minutes and defaults to 60.
        sessionManager = new EditorSessionManager(plugin.getConfig().getInt("Editor.Session-Minutes", 60));
        // The metadata is built before binding, so it already exists when the first request
        // arrives.
        metaCache = this.buildMeta();

        try {
            // A backlog of 0 lets the system choose its default queue length. InetSocketAddress
            // throws IllegalArgumentException for a port outside 0 to 65535, which is why that
            // exception is caught along with IOException.
            server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        } catch (IOException | IllegalArgumentException e) {
            if (!bindAddress.equals("0.0.0.0")) {
                // The configured address could not be bound, so fall back to every interface.
                plugin.getLogger().warning("Could not bind the web editor to " + bindAddress + " ("
                        + e.getMessage() + "). Use 0.0.0.0 for Bind-Address and set Public-URL for your public address. Falling back to 0.0.0.0.");
                bindAddress = "0.0.0.0";
                try {
                    server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
                } catch (IOException | IllegalArgumentException retry) {
                    plugin.getLogger().severe("Failed to start the web editor on " + bindAddress + ":" + port + ": " + retry.getMessage());
                    // Clearing the session manager keeps the state consistent with a server that
                    // never started.
                    sessionManager = null;
                    return;
                }
            } else {
                plugin.getLogger().severe("Failed to start the web editor on " + bindAddress + ":" + port + ": " + e.getMessage());
                sessionManager = null;
                return;
            }
        }

        // The asset manager is only created once a port is bound, so a failed start leaves it
        // null.
        assetManager = new AssetManager(plugin);
        assetManager.start();

        // Four daemon threads serve requests concurrently, and being daemons they do not keep the
        // JVM alive on shutdown.
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "ItemFlex-Editor");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        // A single context at "/" sends every path to handle, which does its own routing.
        server.createContext("/", this::handle);
        server.start();
        plugin.getLogger().info("Web editor listening on " + bindAddress + ":" + port + ".");

        // && binds tighter than ||, so the link is logged at once when a Public-URL is set or
        // detection is switched off. Otherwise detectPublicHost logs it after its lookup finishes.
        if (publicUrl != null && !publicUrl.isBlank() || !plugin.getConfig().getBoolean("Editor.Detect-Public-IP", true)) {
            this.logLinkInfo();
        } else {
            this.detectPublicHost();
        }
    }

    public void stop() {
        if (server != null) {
            // Stopping with a delay of 0 drops open exchanges at once. The executor is shut down
            // after the server so that no new work is queued onto a pool that is being stopped.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (assetManager != null) {
            assetManager.stop();
            assetManager = null;
        }
        if (sessionManager != null) {
            // Clearing the sessions makes the cookies already issued useless after a restart of
            // the editor.
            sessionManager.clear();
            sessionManager = null;
        }
    }

    /** Whether the resolved link points at an address players outside this machine cannot reach. */
    public boolean isLocalLink() {
        String host;
        try {
            // resolveBaseUrl always adds a scheme, so a host is usually present. A value URI
            // cannot parse is treated as local.
            host = URI.create(this.resolveBaseUrl()).getHost();
        } catch (IllegalArgumentException e) {
            return true;
        }
        if (host == null || host.equalsIgnoreCase("localhost")) return true;
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isAnyLocalAddress() || address.isLoopbackAddress()
                    || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Resolves the base URL for editor links: the Public-URL when configured, otherwise the
     * detected public IP when known, otherwise the server's configured IP or localhost.
     */
    public String resolveBaseUrl() {
        String base = publicUrl == null ? "" : publicUrl.trim();
        if (base.isEmpty()) {
            String host = detectedHost;
            if (host == null) {
                // Falls back to the server's configured IP and then to localhost, combined with
                // the editor port rather than the game port.
                String bind = Bukkit.getIp();
                host = (bind == null || bind.isBlank()) ? "localhost" : bind;
            }
            base = "http://" + host + ":" + port;
        }
        if (!base.contains("://")) base = "http://" + base;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    private void detectPublicHost() {
        // Looks up the public IP in the background so links work without a configured Public-URL.
        plugin.getFoliaLib().getScheduler().runAsync(task -> {
            try {
                // The lookup URL comes from config. A malformed URL raises MalformedURLException,
                // an IOException, so it ends in the same warning as a failed request.
                HttpURLConnection connection = (HttpURLConnection) new URL(plugin.getConfig().getString("Editor.Public-IP-Lookup", "https://api.ipify.org")).openConnection();
                // Connect and read are each limited to 3 seconds, so a slow lookup cannot hold the
                // task for long.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                try (InputStream stream = connection.getInputStream()) {
                    String ip = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
                    // Only text made of hex digits, dots and colons, 3 to 45 characters long, is
                    // accepted, which admits IPv4 and IPv6 literals. Any other reply, such as an
                    // HTML page, leaves detectedHost null.
                    if (ip.matches("[0-9a-fA-F.:]{3,45}")) this.detectedHost = ip;
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not detect the server's public IP. Set Editor.Public-URL in config.yml.");
            }
            // Runs whether the lookup worked or not, so the link that will be used is always
            // logged.
            this.logLinkInfo();
        });
    }

    private void logLinkInfo() {
        String base = this.resolveBaseUrl();
        plugin.getLogger().info("Editor links will use " + base + ".");
        if (this.isLocalLink()) {
            plugin.getLogger().warning("That address is local, so players outside this machine cannot open it."
                    + " Allocate the port " + port + " in your host panel and set Editor.Public-URL to http://<public-ip>:" + port + " in config.yml.");
        }
    }

    public String createLoginUrl(@NonNull UUID playerId, @NonNull String playerName, boolean canEditCommands) {
        // Needs a running server, since sessionManager is null otherwise. The token is appended as
        // it stands, and getQueryParameter URL-decodes it on the way back in.
        String token = sessionManager.createLoginToken(playerId, playerName, canEditCommands);
        return this.resolveBaseUrl() + "/auth?token=" + token;
    }

    // HTTP handling --------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        // Routes in a fixed order: /auth, then all of /api/ for every method (method checks happen
        // inside), then GET /assets/, then any other GET as a static file; any other method gets
        // 405.
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();

            if (path.equals("/auth") && method.equals("GET")) {
                this.handleAuth(exchange);
                return;
            }
            if (path.startsWith("/api/")) {
                this.handleApi(exchange, path, method);
                return;
            }
            if (path.startsWith("/assets/") && method.equals("GET")) {
                this.handleAssets(exchange, path);
                return;
            }
            if (method.equals("GET")) {
                this.handleStatic(exchange, path);
                return;
            }
            this.sendText(exchange, 405, "Method not allowed");
        } catch (Exception e) {
            plugin.getLogger().warning("Web editor request failed: " + e.getMessage());
            // Any exception thrown by a handler becomes a JSON 500. The finally block closes the
            // exchange on every path, including after an error.
            this.sendJson(exchange, 500, this.error("Internal error."));
        } finally {
            exchange.close();
        }
    }

    private void handleAuth(HttpExchange exchange) throws IOException {
        // The token is null when the query has no token parameter, and it is handed to redeem in
        // that case as well.
        String token = this.getQueryParameter(exchange.getRequestURI(), "token");
        Optional<EditorSession> session = sessionManager.redeem(token);
        if (session.isEmpty()) {
            this.sendText(exchange, 403, "This link is invalid or has expired. Run /itemflex editor in game for a new one.");
            return;
        }
        // The cookie lasts exactly as long as the session and is HttpOnly, so the page script
        // cannot read it; the browser sends it back automatically on later requests.
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.get().getId()
                + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=" + sessionManager.getSessionLifetimeSeconds());
        exchange.getResponseHeaders().add("Location", "/");
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        // A 302 to "/" with a length of -1 sends no body, and the browser then loads index.html
        // with the new cookie.
        exchange.sendResponseHeaders(302, -1);
    }

    private void handleStatic(HttpExchange exchange, String path) throws IOException {
        // "/" maps to index.html and "/app.js" to "app.js". A nested path such as "/a/b.js" keeps
        // its slash, fails STATIC_FILE and gets 404.
        String fileName = path.equals("/") ? "index.html" : path.substring(1);
        // The pattern allows only one dot, before the extension, so no path can climb out of the
        // web folder.
        if (!STATIC_FILE.matcher(fileName).matches()) {
            this.sendText(exchange, 404, "Not found");
            return;
        }
        byte[] body = this.readStaticFile(fileName);
        if (body == null) {
            this.sendText(exchange, 404, "Not found");
            return;
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        exchange.getResponseHeaders().add("Content-Type", this.contentType(extension));
        exchange.getResponseHeaders().add("Cache-Control", "no-cache");
        this.addSecurityHeaders(exchange);
        this.send(exchange, 200, body);
    }

    private byte[] readStaticFile(String fileName) throws IOException {
        // When a web folder is set, files are read from disk on every request, so edits show up
        // without a restart.
        String webFolder = plugin.getConfig().getString("Editor.Web-Folder", "");
        if (!webFolder.isBlank()) {
            // Serve from disk when a web folder is configured.
            File file = new File(webFolder, fileName);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        // Otherwise the files come from the "web/" resources packed with the plugin. A null result
        // means not found.
        try (InputStream stream = plugin.getResource("web/" + fileName)) {
            return stream == null ? null : stream.readAllBytes();
        }
    }

    private void handleApi(HttpExchange exchange, String path, String method) throws IOException {
        // Every API route, including session and meta, requires a valid session cookie.
        EditorSession session = this.getSession(exchange).orElse(null);
        if (session == null) {
            this.sendJson(exchange, 401, this.error("Session expired. Run /itemflex editor in game for a new link."));
            return;
        }
        // Mutating requests must carry this header: a custom header cannot be sent by a plain HTML
        // form, so requiring it on writes blocks cross-site form posts without needing a token.
        if (!method.equals("GET") && !"1".equals(exchange.getRequestHeaders().getFirst("X-ItemFlex"))) {
            this.sendJson(exchange, 403, this.error("Missing request header."));
            return;
        }

        // Example: "/api/animations/foo" gives ["animations", "foo"]. String.split drops trailing
        // empty strings, so "/api/animations/" gives ["animations"] and is handled as the list
        // request.
        String[] segments = path.substring("/api/".length()).split("/");
        AnimationManager animationManager = plugin.getAnimationManager();

        if (segments.length == 1 && segments[0].equals("session") && method.equals("GET")) {
            JsonObject response = new JsonObject();
            response.addProperty("player", session.getPlayerName());
            response.addProperty("canEditCommands", session.isCanEditCommands());
            this.sendJson(exchange, 200, response);
            return;
        }
        if (segments.length == 1 && segments[0].equals("meta") && method.equals("GET")) {
            this.sendJson(exchange, 200, metaCache);
            return;
        }
        // Only GET with exactly two segments reaches the asset API. Any other request starting
        // with "assets" falls through to the 404 below.
        if (segments[0].equals("assets") && segments.length == 2 && method.equals("GET")) {
            this.handleAssetApi(exchange, segments[1]);
            return;
        }
        if (!segments[0].equals("animations")) {
            this.sendJson(exchange, 404, this.error("Not found."));
            return;
        }
        // The list has summary fields only; the full definition is fetched per name.
        if (segments.length == 1 && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (AnimationDefinition definition : animationManager.getAnimations()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", definition.getName());
                entry.addProperty("permission", definition.getPermission());
                entry.addProperty("priority", definition.getPriority());
                entry.addProperty("duration", definition.getDuration());
                list.add(entry);
            }
            this.sendJson(exchange, 200, list);
            return;
        }
        if (segments.length != 2) {
            this.sendJson(exchange, 404, this.error("Not found."));
            return;
        }

        // The name is lowercased before it is validated, so "/api/animations/Foo" refers to "foo".
        String name = segments[1].toLowerCase(Locale.ROOT);
        if (!AnimationManager.isValidName(name)) {
            this.sendJson(exchange, 400, this.error("Names may only contain a-z, 0-9, '_' and '-' (max 32 characters)."));
            return;
        }

        switch (method) {
            case "GET" -> {
                Optional<AnimationDefinition> definition = animationManager.getAnimation(name);
                if (definition.isEmpty()) {
                    this.sendJson(exchange, 404, this.error("Unknown animation."));
                    return;
                }
                // The manager returns a JSON string, so it is parsed back into a tree to be sent
                // as a nested object instead of a quoted string.
                this.sendJson(exchange, 200, JsonParser.parseString(animationManager.toJson(definition.get())));
            }
            case "PUT" -> this.handleSave(exchange, session, name);
            case "DELETE" -> this.handleDelete(exchange, name);
            default -> this.sendJson(exchange, 405, this.error("Method not allowed."));
        }
    }

    private void handleAssetApi(HttpExchange exchange, String what) throws IOException {
        JsonObject response = new JsonObject();
        AssetManager assets = this.assetManager;
        // The status request is answered even while assets are loading, so the page can poll it.
        if (what.equals("status")) {
            response.addProperty("state", assets.getState().name());
            response.addProperty("message", assets.getMessage());
            response.addProperty("version", assets.getVersion());
            this.sendJson(exchange, 200, response);
            return;
        }
        if (!assets.isReady()) {
            // The manager's own message is used when it has one, and a generic text otherwise.
            this.sendJson(exchange, 503, this.error(assets.getMessage().isEmpty()
                    ? "Assets are not ready yet." : assets.getMessage()));
            return;
        }
        if (what.equals("items")) {
            this.sendJson(exchange, 200, this.toArray(assets.listClientFiles("items", ".json")));
            return;
        }
        if (what.equals("particles")) {
            this.sendJson(exchange, 200, this.toArray(assets.listClientFiles("particles", ".json")));
            return;
        }
        this.sendJson(exchange, 404, this.error("Not found."));
    }

    private void handleAssets(HttpExchange exchange, String path) throws IOException {
        // This route is not under /api/, so it checks the session itself.
        if (this.getSession(exchange).isEmpty()) {
            this.sendText(exchange, 401, "Session expired.");
            return;
        }
        AssetManager assets = this.assetManager;
        if (assets == null || !assets.isReady()) {
            this.sendText(exchange, 503, "Assets are not ready yet.");
            return;
        }
        String relative = path.substring("/assets/".length());
        Optional<byte[]> data = Optional.empty();
        String type = "application/octet-stream";
        // Any ".." is rejected before the prefixes are checked.
        if (relative.contains("..")) {
            this.sendText(exchange, 400, "Bad path");
            return;
        } else if (relative.startsWith("mc/") && MC_ASSET.matcher(relative.substring(3)).matches()) {
            String file = relative.substring(3);
            data = assets.readClientFile(file);
            type = file.endsWith(".png") ? "image/png" : "application/json";
        } else if (relative.startsWith("sound/") && SOUND_ASSET.matcher(relative.substring(6)).matches()) {
            String file = relative.substring(6);
            // "sound/" is 6 characters and ".ogg" is 4, so "sound/block/x.ogg" is read as the
            // sound key "block/x".
            data = assets.readSound(file.substring(0, file.length() - 4));
            type = "audio/ogg";
        } else if (relative.equals("sounds.json")) {
            data = assets.readAsset("minecraft/sounds.json");
            type = "application/json";
        } else if (relative.equals("lang.json")) {
            // English language file, from the client files or else from the asset store.
            data = assets.readClientFile("lang/en_us.json");
            if (data.isEmpty()) data = assets.readAsset("minecraft/lang/en_us.json");
            type = "application/json";
        }
        // Also covers a path that matched none of the branches above, since data stays empty.
        if (data.isEmpty()) {
            this.sendText(exchange, 404, "Not found");
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        // Assets may be cached privately by the browser for one day (86400 seconds).
        exchange.getResponseHeaders().add("Cache-Control", "private, max-age=86400");
        exchange.getResponseHeaders().add("X-Content-Type-Options", "nosniff");
        this.send(exchange, 200, data.get());
    }

    private void handleSave(HttpExchange exchange, EditorSession session, String name) throws IOException {
        // A null body means more than MAX_BODY_BYTES arrived.
        byte[] body = this.readBody(exchange);
        if (body == null) {
            this.sendJson(exchange, 413, this.error("Request too large."));
            return;
        }
        AnimationManager animationManager = plugin.getAnimationManager();
        AnimationDefinition definition;
        try {
            definition = animationManager.parse(new String(body, StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            this.sendJson(exchange, 400, this.error("Invalid animation data: " + e.getMessage()));
            return;
        }
        // sanitize runs before the command check, so the command comparison and the save both use
        // the sanitized definition.
        List<String> warnings = definition.sanitize();

        if (!session.isCanEditCommands()) {
            // Without the command permission, command events must stay exactly as they are saved.
            List<String> previous = animationManager.getAnimation(name)
                    .map(this::commandSignatures)
                    .orElse(List.of());
            // The lists are sorted, so reordering command events is allowed, but adding, removing
            // or changing one is not.
            if (!previous.equals(this.commandSignatures(definition))) {
                this.sendJson(exchange, 403, this.error("You need the command editor permission to change command events."));
                return;
            }
        }

        try {
            // Saving happens only after parsing, sanitizing and the permission check have all
            // passed.
            animationManager.save(name, definition);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save animation '" + name + "': " + e.getMessage());
            this.sendJson(exchange, 500, this.error("Failed to save the animation."));
            return;
        }

        plugin.getLogger().info(session.getPlayerName() + " saved animation '" + name + "' via the web editor.");

        JsonObject response = new JsonObject();
        JsonArray warningArray = new JsonArray();
        warnings.forEach(warningArray::add);
        response.add("warnings", warningArray);
        // The definition is sent back as stored, so the editor can show what sanitize changed.
        response.add("animation", JsonParser.parseString(animationManager.toJson(definition)));
        this.sendJson(exchange, 200, response);
    }

    private void handleDelete(HttpExchange exchange, String name) throws IOException {
        try {
            // A false result from delete means the manager refused the deletion, which is reported
            // as a 400; an IO failure becomes a 500.
            if (!plugin.getAnimationManager().delete(name)) {
                this.sendJson(exchange, 400, this.error("That animation cannot be deleted."));
                return;
            }
        } catch (IOException e) {
            this.sendJson(exchange, 500, this.error("Failed to delete the animation."));
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("deleted", true);
        this.sendJson(exchange, 200, response);
    }

    /**
     * Turns each COMMAND event into its Gson JSON text. Sorting makes the list independent of
     * event order, while duplicates are kept, so the number of identical commands still counts.
     */
    private List<String> commandSignatures(AnimationDefinition definition) {
        List<String> signatures = new ArrayList<>();
        for (TimelineEvent event : definition.getEvents()) {
            if (event.getType() == EventType.COMMAND) signatures.add(gson.toJson(event));
        }
        signatures.sort(Comparator.naturalOrder());
        return signatures;
    }

    // Helpers --------------------------------------------------------------------------------

    private Optional<EditorSession> getSession(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return Optional.empty();
        for (String header : cookies) {
            // Example: the header "a=1; itemflex_session=abc" yields "abc". The first cookie with
            // the session name is used, and its value is passed on without decoding.
            for (String cookie : header.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(SESSION_COOKIE)) {
                    return sessionManager.getSession(parts[1]);
                }
            }
        }
        return Optional.empty();
    }

    private JsonObject buildMeta() {
        JsonObject meta = new JsonObject();

        JsonArray particles = new JsonArray();
        Arrays.stream(Particle.values())
                .filter(particle -> particle.getDataType() == Void.class)
                .sorted(Comparator.comparing(Enum::name))
                .forEach(particle -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", particle.name());
                    // getKey() on the NamespacedKey gives the key without its namespace.
                    entry.addProperty("key", particle.getKey().getKey());
                    particles.add(entry);
                });
        meta.add("particles", particles);

        // Sounds are listed by their full namespaced key in sorted order, while the enum lists
        // below keep declaration order.
        meta.add("sounds", this.toArray(Registry.SOUNDS.stream().map(sound -> sound.getKey().toString()).sorted().toList()));
        meta.add("easings", this.toArray(Arrays.stream(Easing.values()).map(Enum::name).toList()));
        meta.add("eventTypes", this.toArray(Arrays.stream(EventType.values()).map(Enum::name).toList()));
        meta.add("commandSources", this.toArray(Arrays.stream(CommandSource.values()).map(Enum::name).toList()));
        meta.add("billboards", this.toArray(Arrays.stream(Display.Billboard.values()).map(Enum::name).toList()));
        meta.add("displayTransforms", this.toArray(Arrays.stream(ItemDisplay.ItemDisplayTransform.values()).map(Enum::name).toList()));

        JsonObject targets = new JsonObject();
        // For each target, lists the properties it supports, so the editor can offer only valid
        // tracks.
        for (TrackTarget target : TrackTarget.values()) {
            targets.add(target.name(), this.toArray(Arrays.stream(TrackProperty.values())
                    .filter(target::supports).map(Enum::name).toList()));
        }
        meta.add("targets", targets);

        JsonObject properties = new JsonObject();
        for (TrackProperty property : TrackProperty.values()) {
            properties.addProperty(property.name(), property.getIdentity());
        }
        meta.add("identities", properties);

        JsonObject limits = new JsonObject();
        limits.addProperty("maxDuration", AnimationDefinition.MAX_DURATION);
        meta.add("limits", limits);
        return meta;
    }

    private JsonArray toArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    private byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream stream = exchange.getRequestBody()) {
            // Reads at most 1048577 bytes, so an oversized upload is never held in full. A body of
            // exactly 1048576 bytes is accepted.
            byte[] body = stream.readNBytes(MAX_BODY_BYTES + 1);
            return body.length > MAX_BODY_BYTES ? null : body;
        }
    }

    private String getQueryParameter(URI uri, String key) {
        String query = uri.getRawQuery();
        if (query == null) return null;
        // Uses the raw query so that an encoded '&' or '=' inside a value does not split it. Only
        // the first pair with this key and an '=' counts. Example: "token=a%2Bb" returns "a+b".
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(key)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private String contentType(String extension) {
        return switch (extension) {
            case "html" -> "text/html; charset=utf-8";
            case "js" -> "text/javascript; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            // STATIC_FILE admits only four extensions, so anything other than html, js or css here
            // is svg.
            default -> "image/svg+xml";
        };
    }

    private void addSecurityHeaders(HttpExchange exchange) {
        exchange.getResponseHeaders().add("X-Content-Type-Options", "nosniff");
        exchange.getResponseHeaders().add("X-Frame-Options", "DENY");
        exchange.getResponseHeaders().add("Referrer-Policy", "no-referrer");
        // Scripts and all other content load only from this server. Inline styles and data: images
        // are allowed, and no site may frame the page.
        exchange.getResponseHeaders().add("Content-Security-Policy",
                "default-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; frame-ancestors 'none'");
    }

    private void sendJson(HttpExchange exchange, int status, JsonElement element) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // API replies are marked no-store, so session-specific data is not cached.
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        this.addSecurityHeaders(exchange);
        this.send(exchange, status, gson.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    private void sendText(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        this.addSecurityHeaders(exchange);
        this.send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private boolean isCompressible(HttpExchange exchange, int length) {
        // Reads the response Content-Type, so callers must set that header before calling send for
        // compression to apply.
        String type = exchange.getResponseHeaders().getFirst("Content-Type");
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        // Only text-like bodies of at least 1 KiB are gzipped, and only when the client accepts it.
        if (length < 1024 || type == null || accepted == null || !accepted.contains("gzip")) return false;
        // Example: a 900-byte JSON reply is sent as is, while a 5000-byte script with
        // "Accept-Encoding: gzip, deflate" is gzipped. PNG and OGG bodies are never compressed.
        return type.startsWith("text/") || type.startsWith("application/json") || type.startsWith("image/svg");
    }

    private byte[] compress(byte[] body) throws IOException {
        // The buffer starts at a third of the input size as a guess, and ByteArrayOutputStream
        // grows as needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(body.length / 3);
        // Closing the gzip stream writes its trailer, so the bytes are only read from the buffer
        // after the try block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            gzip.write(body);
        }
        return buffer.toByteArray();
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (this.isCompressible(exchange, body.length)) {
            body = this.compress(body);
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.getResponseHeaders().add("Vary", "Accept-Encoding");
        }
        // The length is taken after compression, so the declared length matches the bytes actually
        // written.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }
}
