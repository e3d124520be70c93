/*
 * Drives the web editor over HTTP. The tests cover the sign-in link, session and metadata reads,
 * saving and deleting animations under permission and header checks, a page folder that replaces
 * the bundled one, and how the bind address and the link base are chosen. Each test enables the
 * plug-in with config overrides, signs in through the link the command prints, and checks status
 * codes, bodies, saved files and the log.
 */
package net.dormelix.itemflex;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.StandInServer.OnlinePlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EditorServerTest extends PluginHarness {

    /**
     * Once a session allowed to edit commands has stored this event, a limited session's save with
     * the same event is accepted, even with its text changed by a trailing space.
     */
    private static final String COMMAND_EVENT = "{\"events\": [{\"type\": \"COMMAND\", \"tick\": 1, \"command\": \"say hi\"}]}";

    @Test
    void linkSignsInOnceAndOpensThePage() throws Exception {
        enable();
        String link = run(steve, "itemflex editor");
        String path = link.substring(link.indexOf("/auth"));
        HttpResponse<String> auth = http("GET", path, null, null);
        assertEquals(302, auth.statusCode());
        assertEquals("/", auth.headers().firstValue("Location").orElseThrow());
        // Keeps the name=value pair and drops the cookie's attributes.
        String cookie = auth.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];

        HttpResponse<String> page = http("GET", "/", cookie, null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<script src=\"editor.js\">"));
        // The script is fetched with no cookie, so static files are served before sign-in.
        assertEquals(200, http("GET", "/editor.js", null, null).statusCode());
        // Using the same token a second time is refused, and so is an unknown one.
        assertEquals(403, http("GET", path, null, null).statusCode());
        assertEquals(403, http("GET", "/auth?token=unknown", null, null).statusCode());
    }

    @Test
    void sessionReadsTheAnimationsAndTheGameData() throws Exception {
        enable();
        // This player has editor access but not itemflex.editor.commands, and the session reports
        // canEditCommands false.
        String cookie = login(new OnlinePlayer("Alex", Set.of("itemflex.editor")));
        assertEquals("{\"player\":\"Alex\",\"canEditCommands\":false}", http("GET", "/api/session", cookie, null).body());

        String meta = http("GET", "/api/meta", cookie, null).body();
        assertTrue(meta.contains("{\"name\":\"FLAME\",\"key\":\"flame\"}"));
        assertFalse(meta.contains("ENTITY_EFFECT"), "particles that need data are left out");
        assertTrue(meta.contains("\"minecraft:entity.player.levelup\""));
        assertTrue(meta.contains("\"easings\":[\"LINEAR\"]"));
        assertTrue(meta.contains("\"ROOT\":[\"OFFSET_X\",\"OFFSET_Y\",\"OFFSET_Z\",\"FORWARD\"]"));

        assertTrue(http("GET", "/api/animations", cookie, null).body()
                .contains("{\"name\":\"inferno\",\"permission\":\"itemflex.animation.inferno\",\"priority\":10,\"duration\":100}"));
        // ARCANE finds the animation stored as arcane, so the lookup ignores case.
        assertTrue(http("GET", "/api/animations/ARCANE", cookie, null).body().contains("\"duration\":120"));
        assertEquals(404, http("GET", "/api/animations/nothing", cookie, null).statusCode());
        assertEquals(401, http("GET", "/api/animations", null, null).statusCode());
    }

    @Test
    void saveKeepsTheCorrectedAnimationAndGuardsCommandEvents() throws Exception {
        enable();
        String cookie = login(steve);
        // A duration of 0 is saved as 1, with a warning in the reply. Writes carry the X-ItemFlex
        // header, and the same save without it is refused with 403.
        HttpResponse<String> saved = http("PUT", "/api/animations/shiny", cookie, "{\"duration\": 0}", "X-ItemFlex", "1");
        assertEquals(200, saved.statusCode());
        assertTrue(saved.body().contains("\"warnings\":[\"Duration clamped to 1-1200 ticks.\"]"));
        assertTrue(Files.readString(new File(dataFolder, "animations/shiny.json").toPath()).contains("\"duration\": 1"));

        String limited = login(new OnlinePlayer("Alex", Set.of("itemflex.editor")));
        // A session without the commands permission cannot add a COMMAND event, and the file stays
        // as it was.
        assertEquals(403, http("PUT", "/api/animations/shiny", limited, COMMAND_EVENT, "X-ItemFlex", "1").statusCode());
        assertFalse(Files.readString(new File(dataFolder, "animations/shiny.json").toPath()).contains("say hi"));
        assertEquals(200, http("PUT", "/api/animations/shiny", cookie, COMMAND_EVENT, "X-ItemFlex", "1").statusCode());
        assertEquals(200, http("PUT", "/api/animations/shiny", limited, COMMAND_EVENT + " ", "X-ItemFlex", "1").statusCode());

        assertEquals(403, http("PUT", "/api/animations/shiny", cookie, "{}").statusCode());
        // The name reload is refused as a bad request, and so is JSON that ends mid-array.
        assertEquals(400, http("PUT", "/api/animations/reload", cookie, "{}", "X-ItemFlex", "1").statusCode());
        assertEquals(400, http("PUT", "/api/animations/shiny", cookie, "{\"duration\": [", "X-ItemFlex", "1").statusCode());
        // A body of 1,048,577 bytes, one byte over 1 MiB, is refused as too large.
        assertEquals(413, http("PUT", "/api/animations/shiny", cookie, " ".repeat(1024 * 1024 + 1), "X-ItemFlex", "1").statusCode());
    }

    @Test
    void deleteRefusesTheDefault() throws Exception {
        enable();
        String cookie = login(steve);
        // The default animation cannot be deleted; any other loses its file and is then not found.
        assertEquals(400, http("DELETE", "/api/animations/default", cookie, null, "X-ItemFlex", "1").statusCode());
        assertEquals(200, http("DELETE", "/api/animations/inferno", cookie, null, "X-ItemFlex", "1").statusCode());
        assertFalse(new File(dataFolder, "animations/inferno.json").exists());
        assertEquals(404, http("GET", "/api/animations/inferno", cookie, null).statusCode());
    }

    @Test
    void webFolderReplacesTheBundledPage() throws Exception {
        File web = new File(dataFolder, "web");
        Files.createDirectories(web.toPath());
        Files.writeString(new File(web, "index.html").toPath(), "custom page");
        // With Web-Folder set, the folder's files replace the bundled page, so the bundled
        // editor.js is no longer served.
        enable("Web-Folder", web.getPath());
        assertEquals("custom page", http("GET", "/", null, null).body());
        assertEquals(404, http("GET", "/editor.js", null, null).statusCode());
    }

    @Test
    void unbindableAddressFallsBackToEveryInterface() throws Exception {
        // 192.0.2.1 is reserved for documentation, so no interface here has it.
        enable("Bind-Address", "192.0.2.1");
        assertTrue(logged("Could not bind the web editor to 192.0.2.1"));
        assertTrue(logged("Web editor listening on 0.0.0.0:" + port));
        assertEquals(200, http("GET", "/", null, null).statusCode());
    }

    @Test
    void portInUseLeavesTheEditorAndTheAssetDownloadStopped() throws Exception {
        // Port 0 picks a free port, and this socket holds it until the block ends, so the editor
        // cannot bind there.
        try (ServerSocket taken = new ServerSocket(0)) {
            enable("Port", String.valueOf(taken.getLocalPort()));
            assertTrue(logged("Failed to start the web editor"));
            // The download from the stand-in takes milliseconds, so it would have made the folder by now.
            Thread.sleep(1000);
            assertFalse(new File(dataFolder, "assets").exists());
        }
    }

    @Test
    void linkBaseComesFromPublicUrlElseTheServerAddress() throws Exception {
        enable("Public-URL", "play.example.com:9000/");
        assertTrue(run(steve, "itemflex editor").contains(": http://play.example.com:9000/auth?token="));
        disable();

        enable();
        // Without Public-URL, the link uses the server's IP and the editor's port. The IP is reset
        // in finally so later tests see none set.
        Bukkit.setIp("192.0.2.7");
        try {
            assertTrue(run(steve, "itemflex editor").contains(": http://192.0.2.7:" + port + "/auth?token="));
        } finally {
            Bukkit.setIp("");
        }
    }

    @Test
    void detectedAddressIsUsedForLinks() throws Exception {
        enable("Detect-Public-IP", "true");
        // Detection finishes after enable returns, so the test waits for its log line before
        // asking for a link.
        await(() -> logged("Editor links will use"));
        assertTrue(run(steve, "itemflex editor").contains(": http://127.0.0.1:" + port + "/auth?token="));
    }
}
