// Stand-in for the game server that loads this plug-in. It does the host's part and no more: reads plugin.yml,
// enables the main class with its data folder, logger and config.yml, runs the plug-in's commands from players or the
// console, and disables the plug-in. Run through main, each line typed runs as a command (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    /** What the plug-in logged, line by line, as the console shows it. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, Object> description;
    private final JavaPlugin plugin;

    /** Loads the plug-in named by plugin.yml with the given data folder, and enables it. */
    public StandInServer(File dataFolder) throws IOException, ReflectiveOperationException {
        description = new Yaml().load(resource("plugin.yml"));
        String name = (String) description.get("name");
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + name + "] " + record.getMessage();
                log.add(line);
                System.out.println(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(dataFolder, logger);
        plugin.onEnable();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Runs a command line such as "itemflex editor" (a leading slash allowed) as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        // Unlike a Bukkit server, this matches the label case-sensitively against plugin.yml's
        // command names, with no aliases and no check of the command's permission.
        if (!((Map<?, ?>) description.get("commands")).containsKey(words[0])) {
            sender.sendMessage("Unknown command.");
            return;
        }
        // The result is ignored. Bukkit sends the command's usage text from plugin.yml when
        // onCommand returns false.
        plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void disable() {
        plugin.onDisable();
    }

    /**
     * Writes the data folder's config.yml from the bundled one with its outside addresses pointed at the asset
     * stand-in and the editor bound to loopback, then each setting given (by its last key) set to its value.
     */
    public static void seedConfig(File dataFolder, AssetStandIn assets, Map<String, String> settings) throws IOException {
        Map<String, String> values = new HashMap<>(Map.of("Bind-Address", "127.0.0.1",
                "Public-IP-Lookup", assets.getBase() + "/ip",
                "Version-Manifest", assets.getBase() + "/mc/version_manifest_v2.json",
                "Object-Store", assets.getBase() + "/objects"));
        values.putAll(settings);
        String text = new String(resource("config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text = text.replaceFirst("(?m)^(\\s*" + Pattern.quote(entry.getKey()) + ":).*$", "$1 " + Matcher.quoteReplacement(entry.getValue()));
        }
        Files.createDirectories(dataFolder.toPath());
        Files.writeString(new File(dataFolder, "config.yml").toPath(), text);
    }

    private static InputStream resource(String name) {
        return StandInServer.class.getClassLoader().getResourceAsStream(name);
    }

    /**
     * Starts the plug-in with its data folder in the run folder (the first argument, "run" by default) and runs each
     * line of standard input as a command. "player NAME [PERMISSION...]" and "console" choose who runs them; end of
     * input or "stop" disables the plug-in.
     */
    public static void main(String[] args) throws Exception {
        File dataFolder = new File(args.length > 0 ? args[0] : "run", "plugins/ItemFlex");
        // A fixed port, so that the config.yml seeded on the first start still points at the stand-in on the next.
        AssetStandIn assets = new AssetStandIn(8766);
        System.out.println("Asset and IP lookup stand-in on " + assets.getBase());
        if (!new File(dataFolder, "config.yml").exists()) seedConfig(dataFolder, assets, Map.of());
        StandInServer server = new StandInServer(dataFolder);

        Sender sender = new OnlinePlayer("Steve", Set.of("itemflex.reload", "itemflex.editor", "itemflex.editor.commands"));
        System.out.println("Commands run as Steve, who has every ItemFlex permission. Try: itemflex editor");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("player") && words.length > 1) {
                sender = new OnlinePlayer(words[1], Set.of(Arrays.copyOfRange(words, 2, words.length)));
                System.out.println("Commands now run as " + words[1] + ", with " + sender.permissions + ".");
            } else if (words[0].equals("console")) {
                sender = new Sender("CONSOLE", Set.of("*"));
                System.out.println("Commands now run from the console.");
            } else if (!line.isBlank()) {
                server.dispatch(sender, line);
            }
        }
        server.disable();
        assets.stop();
    }

    /** A command sender that prints and keeps what it is sent; "*" among its permissions grants them all. */
    public static class Sender implements CommandSender {

        public final List<String> messages = new CopyOnWriteArrayList<>();
        protected final String name;
        private final Set<String> permissions;

        public Sender(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission) || permissions.contains("*");
        }
    }

    public static class OnlinePlayer extends Sender implements Player {

        public OnlinePlayer(String name, Set<String> permissions) {
            super(name, permissions);
        }

        /** The id an offline-mode server gives the name. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
