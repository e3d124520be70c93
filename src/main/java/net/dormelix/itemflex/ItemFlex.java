/*
 * Enables the plug-in's parts in a fixed order and answers /itemflex. onEnable writes the default
 * config, builds the scheduler wrapper, loads the animations and then creates and starts the web
 * editor, and onDisable stops the editor if it exists. onCommand lowercases the first argument,
 * then either rereads the config and animations, hands a player a sign-in link, or replies with
 * usage.
 */
package net.dormelix.itemflex;

import com.tcoded.folialib.FoliaLib;

import java.util.Locale;

import lombok.Getter;
import lombok.NonNull;

import net.dormelix.itemflex.animation.AnimationManager;
import net.dormelix.itemflex.web.EditorServer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in entry point: loads the animations, runs the web editor and handles /itemflex.
 */
public class ItemFlex extends JavaPlugin {

    private static final String NO_PERMISSION = "You don't have permission to do that.";

    @Getter private FoliaLib foliaLib;
    @Getter private AnimationManager animationManager;
    private EditorServer editorServer;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Set before the managers are built, since they receive this plug-in and can reach the
        // scheduler through its getter.
        foliaLib = new FoliaLib(this);
        animationManager = new AnimationManager(this);
        animationManager.load();
        editorServer = new EditorServer(this);
        editorServer.start();
    }

    @Override
    public void onDisable() {
        // The editor is null if onEnable stopped before creating it.
        if (editorServer != null) editorServer.stop();
    }

    @Override
    public boolean onCommand(@NonNull CommandSender sender, @NonNull Command command, @NonNull String label, @NonNull String[] args) {
        // No argument becomes an empty action, which matches no case and falls to the usage reply;
        // Locale.ROOT keeps the match the same whatever the server's locale.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "reload" -> {
                if (!sender.hasPermission("itemflex.reload")) {
                    sender.sendMessage(NO_PERMISSION);
                    return true;
                }
                // The config is reread before the animations, so anything load reads from it sees
                // the file's current contents.
                reloadConfig();
                animationManager.load();
                sender.sendMessage("Reloaded " + animationManager.getAnimations().size() + " animation(s).");
            }
            case "editor" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players can open the editor.");
                } else if (!player.hasPermission("itemflex.editor")) {
                    player.sendMessage(NO_PERMISSION);
                } else if (!editorServer.isRunning()) {
                    // createLoginUrl needs a running server: it is off in config.yml or failed to start.
                    player.sendMessage("The web editor is not running.");
                } else {
                    // The third argument is whether the session may add, change or remove COMMAND
                    // events.
                    player.sendMessage("Open the animation editor: " + editorServer.createLoginUrl(player.getUniqueId(),
                            player.getName(), player.hasPermission("itemflex.editor.commands")));
                }
            }
            default -> sender.sendMessage("Usage: /" + label + " <reload|editor>");
        }
        // Returning true in every branch keeps Bukkit from also printing the command's usage.
        return true;
    }
}
