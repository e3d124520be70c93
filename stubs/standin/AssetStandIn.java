// Stand-in for the game's asset servers and the public-IP lookup, on loopback. It serves a version manifest naming
// the version that the server stand-in plays, that version's description, a client jar and an asset index that it
// builds from the sample files in samples/ (client/ goes into the jar, objects/ into the index), the index's objects
// by their hashes, and at /ip the caller's address.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;

public final class AssetStandIn {

    private final HttpServer server;
    /** Each body by the path it is served at. */
    private final Map<String, byte[]> files = new HashMap<>();

    /** @param port the loopback port to listen on, 0 for a free one. */
    public AssetStandIn(int port) throws IOException, URISyntaxException, NoSuchAlgorithmException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String version = Bukkit.getBukkitVersion().split("-")[0];
        Path samples = Path.of(AssetStandIn.class.getResource("samples").toURI());

        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        JsonObject objects = new JsonObject();
        try (ZipOutputStream zip = new ZipOutputStream(jar); Stream<Path> walk = Files.walk(samples)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
                String name = samples.relativize(file).toString().replace('\\', '/');
                byte[] data = Files.readAllBytes(file);
                if (name.startsWith("client/")) {
                    zip.putNextEntry(new ZipEntry(name.substring("client/".length())));
                    zip.write(data);
                } else {
                    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
                    files.put("/objects/" + hash.substring(0, 2) + "/" + hash, data);
                    JsonObject object = new JsonObject();
                    object.addProperty("hash", hash);
                    object.addProperty("size", data.length);
                    objects.add(name.substring("objects/".length()), object);
                }
            }
        }
        files.put("/mc/client.jar", jar.toByteArray());
        JsonObject index = new JsonObject();
        index.add("objects", objects);
        put("/mc/index.json", index);

        JsonObject details = new JsonObject();
        details.addProperty("id", version);
        details.add("assetIndex", link(getBase() + "/mc/index.json"));
        JsonObject downloads = new JsonObject();
        // Only the url is given. The game's real version file also gives each download's sha1 and
        // size.
        downloads.add("client", link(getBase() + "/mc/client.jar"));
        details.add("downloads", downloads);
        put("/mc/" + version + ".json", details);

        JsonObject entry = link(getBase() + "/mc/" + version + ".json");
        entry.addProperty("id", version);
        entry.addProperty("type", "release");
        JsonObject manifest = new JsonObject();
        manifest.add("versions", new JsonArray());
        manifest.getAsJsonArray("versions").add(entry);
        put("/mc/version_manifest_v2.json", manifest);

        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // On loopback, /ip answers with a loopback address, never the public one that a real
            // lookup returns.
            byte[] body = path.equals("/ip") ? exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8) : files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                if (body != null) stream.write(body);
            }
        });
        server.start();
    }

    /** @return the stand-in's address, such as http://127.0.0.1:40123. */
    public String getBase() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void put(String path, JsonObject document) {
        files.put(path, document.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject link(String url) {
        JsonObject object = new JsonObject();
        object.addProperty("url", url);
        return object;
    }
}
