package net.dormelix.itemflex;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.AssetStandIn;
import standin.StandInServer;
import standin.StandInServer.OnlinePlayer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Enables the plug-in through the stand-in server in a new data folder, its settings pointed at the asset stand-in. */
abstract class PluginHarness {

    /**
     * One client is shared by every test.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Started once per test class and shared. Port 0 lets the system pick a free one.
     */
    static AssetStandIn assets;

    @TempDir File dataFolder;
    StandInServer server;
    ItemFlex plugin;
    int port;
    /**
     * Steve holds all three of the plug-in's permissions.
     */
    final OnlinePlayer steve = new OnlinePlayer("Steve", Set.of("itemflex.reload", "itemflex.editor", "itemflex.editor.commands"));

    @BeforeAll
    static void startAssets() throws Exception {
        assets = new AssetStandIn(0);
    }

    @AfterAll
    static void stopAssets() {
        assets.stop();
    }

    @AfterEach
    void disable() throws InterruptedException {
        // The wait below matches "game assets", which appears in both the ready and the failure
        // log lines, so it ends either way.
        if (server == null) return;
        // The asset download runs on its own thread, which must end before the data folder is deleted.
        if (logged("Web editor listening")) await(() -> logged("game assets"));
        server.disable();
        server = null;
    }

    /** @param settings config.yml keys and values, in pairs, over a free port and no IP detection. */
    ItemFlex enable(String... settings) throws Exception {
        port = freePort();
        // The defaults go in first so the given settings can override them. IP detection is off to
        // keep tests off the network.
        Map<String, String> values = new HashMap<>(Map.of("Port", String.valueOf(port), "Detect-Public-IP", "false"));
        // Settings come in key-value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < settings.length; i += 2) values.put(settings[i], settings[i + 1]);
        StandInServer.seedConfig(dataFolder, assets, values);
        return start();
    }

    ItemFlex start() throws Exception {
        server = new StandInServer(dataFolder);
        return plugin = (ItemFlex) server.getPlugin();
    }

    /** @return the last message that the command sent back. */
    String run(StandInServer.Sender sender, String command) {
        server.dispatch(sender, command);
        // Throws when the command sent nothing back.
        return sender.messages.getLast();
    }

    /** Opens the link that /itemflex editor gives the player, and returns the session cookie. */
    String login(OnlinePlayer player) throws Exception {
        URI link = URI.create(run(player, "itemflex editor").replaceFirst(".*: ", ""));
        // The raw path and query are used so the token is sent exactly as encoded in the link.
        HttpResponse<String> response = http("GET", link.getRawPath() + "?" + link.getRawQuery(), null, null);
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    HttpResponse<String> http(String method, String path, String cookie, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) request.header("Cookie", cookie);
        for (int i = 0; i < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    boolean logged(String text) {
        return server.log.stream().anyMatch(line -> line.contains(text));
    }

    /** @return a loopback port that nothing listens on. */
    static int freePort() throws Exception {
        // The socket closes on return, so nothing listens on the port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times, 50 ms apart: about 10 s in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "timed out");
    }
}
