/*
 * Checks the editor's asset endpoints over HTTP. Once the background download reports READY,
 * listings, client files, sounds and index assets come back with their content types, and bad
 * names, missing files and requests without a cookie get 400, 404 and 401. When the manifest
 * address cannot be reached, status turns FAILED, and asset requests answer 503 with the
 * connection error.
 */
package net.dormelix.itemflex;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AssetManagerTest extends PluginHarness {

    @Test
    void gameAssetsAreServedOnceDownloaded() throws Exception {
        enable();
        String cookie = login(steve);
        // The download runs off the main thread, so status is polled, up to 200 tries 50 ms apart.
        await(() -> status(cookie).contains("READY"));
        assertEquals("{\"state\":\"READY\",\"message\":\"\",\"version\":\"1.21.4\"}", status(cookie));
        assertEquals("[\"diamond\"]", http("GET", "/api/assets/items", cookie, null).body());
        assertEquals("[\"flame\"]", http("GET", "/api/assets/particles", cookie, null).body());

        // Each expected fragment is something the body must contain, such as a file signature or a
        // name inside the JSON.
        assertAsset(cookie, "/assets/mc/textures/item/diamond.png", "image/png", "PNG");
        assertAsset(cookie, "/assets/mc/models/item/diamond.json", "application/json", "minecraft:item/diamond");
        assertAsset(cookie, "/assets/sound/random/levelup.ogg", "audio/ogg", "OggS");
        assertAsset(cookie, "/assets/sounds.json", "application/json", "random/levelup");
        assertAsset(cookie, "/assets/lang.json", "application/json", "\"Diamond\"");

        // A sound name with two dots is refused as a bad request rather than reported missing.
        assertEquals(400, http("GET", "/assets/sound/a..b.ogg", cookie, null).statusCode());
        assertEquals(404, http("GET", "/assets/mc/textures/item/emerald.png", cookie, null).statusCode());
        assertEquals(404, http("GET", "/assets/sound/random/pop.ogg", cookie, null).statusCode());
        assertEquals(401, http("GET", "/assets/sounds.json", null, null).statusCode());
    }

    @Test
    void unreachableAssetServerFailsWithItsReason() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port and the
        // connection is refused.
        enable("Version-Manifest", "http://127.0.0.1:" + freePort() + "/manifest.json");
        String cookie = login(steve);
        await(() -> status(cookie).contains("FAILED"));
        assertTrue(status(cookie).contains("\"message\":\"Could not load the game assets: Connection refused"));
        HttpResponse<String> items = http("GET", "/api/assets/items", cookie, null);
        assertEquals(503, items.statusCode());
        assertTrue(items.body().contains("Connection refused"));
        assertEquals(503, http("GET", "/assets/sounds.json", cookie, null).statusCode());
    }

    /**
     * Rethrows as unchecked so it can run inside await's BooleanSupplier, which cannot throw
     * checked exceptions.
     */
    private String status(String cookie) {
        try {
            return http("GET", "/api/assets/status", cookie, null).body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void assertAsset(String cookie, String path, String type, String content) throws Exception {
        HttpResponse<String> response = http("GET", path, cookie, null);
        assertEquals(200, response.statusCode(), path);
        assertEquals(type, response.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(response.body().contains(content), path);
    }
}
