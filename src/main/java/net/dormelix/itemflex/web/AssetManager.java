package net.dormelix.itemflex.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.Getter;
import lombok.NonNull;

import net.dormelix.itemflex.ItemFlex;

import org.bukkit.Bukkit;

/**
 * The game's own textures, models, definitions and sounds for the editor. The server has none of them, so the client
 * jar and the asset index of the server's game version are downloaded into the data folder, and each asset object
 * when it is first asked for. A file already downloaded is used as it is, so later starts need no network.
 */
public class AssetManager {

    public enum State {
        LOADING,
        READY,
        FAILED
    }

    /** Where the game client keeps its files inside its jar. */
    private static final String CLIENT_ROOT = "assets/minecraft/";

    private final ItemFlex plugin;
    private final File folder;
    private final String manifestUrl;
    private final String objectStore;

    /** Game version, such as 1.21.4: the part of the server's version before its build. */
    @Getter private final String version = Bukkit.getBukkitVersion().split("-")[0];
    /**
     * Volatile because the loading task writes state and message while web threads read them.
     */
    @Getter private volatile State state = State.LOADING;
    /** Empty when ready; otherwise the step in progress or why loading failed. */
    @Getter private volatile String message = "Waiting to load the game assets.";
    private volatile ZipFile client;
    private volatile JsonObject objects;

    public AssetManager(@NonNull ItemFlex plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "assets");
        this.manifestUrl = plugin.getConfig().getString("Editor.Assets.Version-Manifest",
                "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
        this.objectStore = plugin.getConfig().getString("Editor.Assets.Object-Store", "https://resources.download.minecraft.net");
    }

    public boolean isReady() {
        return state == State.READY;
    }

    public void start() {
        // The client jar is tens of megabytes, so it is fetched off the main thread.
        plugin.getFoliaLib().getScheduler().runAsync(task -> this.load());
    }

    public void stop() {
        // The field is cleared before the jar is closed, so readers that look afterwards find null
        // and answer empty.
        ZipFile jar = client;
        client = null;
        try {
            if (jar != null) jar.close();
        } catch (IOException ignored) {
            // Nothing is left to release.
        }
    }

    /**
     * Each download step is skipped when its file is already on disk, so a failed start resumes
     * from the first missing file.
     */
    private void load() {
        try {
            File versionFolder = new File(folder, version);
            File description = new File(versionFolder, "version.json");
            if (!description.isFile()) {
                message = "Looking up game version " + version + ".";
                String url = null;
                // The manifest is read and not kept: it lists new versions as they come out.
                for (JsonElement entry : this.readJson(this.open(manifestUrl)).getAsJsonArray("versions")) {
                    // There is no break, so if an id appears twice the last entry wins.
                    if (entry.getAsJsonObject().get("id").getAsString().equals(version)) url = entry.getAsJsonObject().get("url").getAsString();
                }
                if (url == null) throw new IOException("game version " + version + " is not in the version manifest");
                this.fetch(description, url);
            }
            JsonObject details = this.readJson(Files.newInputStream(description.toPath()));

            message = "Downloading the game client.";
            File jar = this.fetch(new File(versionFolder, "client.jar"),
                    details.getAsJsonObject("downloads").getAsJsonObject("client").get("url").getAsString());
            message = "Downloading the asset index.";
            File index = this.fetch(new File(versionFolder, "index.json"), details.getAsJsonObject("assetIndex").get("url").getAsString());

            // The index and the jar are set before state, and state is volatile. A thread that
            // sees READY therefore also sees both.
            objects = this.readJson(Files.newInputStream(index.toPath())).getAsJsonObject("objects");
            client = new ZipFile(jar);
            message = "";
            state = State.READY;
            plugin.getLogger().info("The game assets of " + version + " are ready for the editor.");
        } catch (IOException | RuntimeException e) {
            // A RuntimeException here is a document that is not shaped as expected.
            message = "Could not load the game assets: " + e.getMessage();
            // Failure is final for this run: nothing here sets LOADING again.
            state = State.FAILED;
            plugin.getLogger().warning(message);
        }
    }

    /**
     * @return the names, without the extension, of the client files in the folder that end with the extension.
     */
    public List<String> listClientFiles(@NonNull String folder, @NonNull String extension) {
        String prefix = CLIENT_ROOT + folder + "/";
        ZipFile jar = client;
        if (jar == null) return List.of();
        // For folder "models/item" and extension ".json",
        // "assets/minecraft/models/item/diamond.json" gives "diamond". The '/' check leaves out
        // files in deeper folders.
        return jar.stream().map(ZipEntry::getName)
                .filter(name -> name.startsWith(prefix) && name.endsWith(extension) && name.indexOf('/', prefix.length()) < 0)
                .map(name -> name.substring(prefix.length(), name.length() - extension.length()))
                .sorted().toList();
    }

    /** @param path a path below the client's assets/minecraft folder, such as textures/item/diamond.png. */
    public Optional<byte[]> readClientFile(@NonNull String path) {
        ZipFile jar = client;
        ZipEntry entry = jar == null ? null : jar.getEntry(CLIENT_ROOT + path);
        if (entry == null) return Optional.empty();
        try (InputStream stream = jar.getInputStream(entry)) {
            return Optional.of(stream.readAllBytes());
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** @param name a sound file's name below the game's sounds folder, without .ogg, such as random/levelup. */
    public Optional<byte[]> readSound(@NonNull String name) {
        return this.readAsset("minecraft/sounds/" + name + ".ogg");
    }

    /** @param key the asset's name in the index, such as minecraft/sounds.json. */
    public Optional<byte[]> readAsset(@NonNull String key) {
        JsonObject index = objects;
        if (index == null || !index.has(key)) return Optional.empty();
        // The store keeps each object under the first two characters of its hash, then the hash.
        String hash = index.getAsJsonObject(key).get("hash").getAsString();
        // A hash starting "3f" is stored at "3f/3f…", both on the store and under objects/ here.
        // Objects are named by hash, so every version shares that folder.
        String path = hash.substring(0, 2) + "/" + hash;
        try {
            return Optional.of(Files.readAllBytes(this.fetch(new File(folder, "objects/" + path), objectStore + "/" + path).toPath()));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not download the game asset " + key + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    private JsonObject readJson(InputStream stream) throws IOException {
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // A document that is not a JSON object throws an IllegalStateException, which load
            // reports as a failure.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Downloads the URL into the file unless the file is there already. The download goes to a temporary file first,
     * so an interrupted one is never taken for a finished file.
     */
    private File fetch(File file, String url) throws IOException {
        if (file.isFile()) return file;
        Files.createDirectories(file.getParentFile().toPath());
        // The temporary file sits in the target's own folder, so the move stays on one file
        // system.
        Path temp = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".tmp");
        try (InputStream stream = this.open(url)) {
            // REPLACE_EXISTING is needed because createTempFile has already made the empty file.
            Files.copy(stream, temp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and nothing is deleted. After a
            // failure this removes the partial download.
            Files.deleteIfExists(temp);
        }
        return file;
    }

    private InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // HttpURLConnection waits forever by default. These limits, 10 s to connect and 30 s
        // between reads, end a stalled download as a failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // A 4xx or 5xx status throws an IOException here, so the step fails instead of saving an
        // error page.
        return connection.getInputStream();
    }
}
