/*
 * Covers start-up and the command. It checks that the bundled animations install on first start,
 * that legacy Settings in config.yml become the default animation, that unreadable files are
 * skipped with a warning, how an animation is picked for a player by permission and priority, and
 * the replies of /itemflex editor.
 */
package net.dormelix.itemflex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.dormelix.itemflex.animation.AnimationManager;
import net.dormelix.itemflex.animation.definition.AnimationDefinition;

import org.junit.jupiter.api.Test;

import standin.StandInServer.OnlinePlayer;
import standin.StandInServer.Sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ItemFlexTest extends PluginHarness {

    @Test
    void firstStartInstallsTheBundledAnimationsOnce() throws Exception {
        AnimationManager manager = enable().getAnimationManager();
        // The three bundled animations, listed in name order.
        assertEquals(List.of("arcane", "default", "inferno"), manager.getAnimations().stream().map(AnimationDefinition::getName).toList());
        // A marker file is written. After inferno.json is deleted, a reload does not bring it back
        // and counts 2.
        assertTrue(new File(dataFolder, "animations/.bundled-extras").isFile());
        assertFalse(server.log.stream().anyMatch(line -> line.startsWith("[WARNING] [ItemFlex] [")), "bundled animations load cleanly");

        Files.delete(new File(dataFolder, "animations/inferno.json").toPath());
        assertEquals("Reloaded 2 animation(s).", run(steve, "itemflex reload"));
    }

    @Test
    void legacySettingsBecomeTheDefaultAnimation() throws Exception {
        Files.createDirectories(dataFolder.toPath());
        // start, unlike enable, writes no settings, so this file is used as written; it also turns
        // the editor off.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), """
                Editor:
                  Enabled: false
                Settings:
                  Animation-Duration: 80
                  Rotate-Speed: 7
                  Lines: ['&aLook', '%item_name%']
                  Spawn-Particle: {Particle: FLAME, Count: 5}
                """);
        start();

        JsonObject converted = JsonParser.parseString(Files.readString(new File(dataFolder, "animations/default.json").toPath())).getAsJsonObject();
        assertEquals(93, converted.get("duration").getAsInt());
        assertEquals("[\"&aLook\",\"%item_name%\"]", converted.getAsJsonObject("text").get("lines").toString());
        // The converted values are read straight from the file's JSON: the first track animates
        // SCALE, and six events are made.
        assertEquals("SCALE", converted.getAsJsonArray("tracks").get(0).getAsJsonObject().get("property").getAsString());
        assertEquals(651.0, converted.getAsJsonArray("tracks").get(1).getAsJsonObject().getAsJsonArray("keyframes").get(1).getAsJsonObject().get("value").getAsDouble());
        assertEquals(6, converted.getAsJsonArray("events").size());

        AnimationDefinition loaded = plugin.getAnimationManager().getAnimation("default").orElseThrow();
        // The Spawn-Particle setting survives as the first event's particle and count after the
        // file is loaded.
        assertEquals("FLAME", loaded.getEvents().getFirst().getParticle());
        assertEquals(5, loaded.getEvents().getFirst().getCount());
        assertTrue(logged("Converted the animation settings in config.yml"));
    }

    @Test
    void unreadableFilesAreSkippedWithAWarning() throws Exception {
        File animations = new File(dataFolder, "animations");
        Files.createDirectories(animations.toPath());
        // A name with a space, an empty file and malformed JSON each produce their own warning and
        // are skipped.
        Files.writeString(new File(animations, "bad name.json").toPath(), "{}");
        Files.writeString(new File(animations, "empty.json").toPath(), "");
        Files.writeString(new File(animations, "broken.json").toPath(), "{\"duration\": [");
        enable();

        assertTrue(logged("Skipping animation file with invalid name: bad name.json"));
        assertTrue(logged("Animation file is empty: empty.json"));
        assertTrue(logged("Failed to load animation 'broken.json'"));
        // Only the three bundled animations load; the broken files do not stop the others.
        assertEquals(3, plugin.getAnimationManager().getAnimations().size());
    }

    @Test
    void selectPicksTheHighestPriorityUsableAnimation() throws Exception {
        AnimationManager manager = enable().getAnimationManager();
        // Holding only inferno's permission, this player gets inferno, at priority 10, ahead of
        // the default.
        assertEquals("inferno", manager.select(new OnlinePlayer("A", Set.of("itemflex.animation.inferno"))).orElseThrow().getName());
        // Tied at priority 10, the name decides.
        assertEquals("arcane", manager.select(new OnlinePlayer("B", Set.of("*"))).orElseThrow().getName());

        // Tied at priority 0, the default wins over a name that sorts first.
        manager.save("aaa", manager.parse("{}"));
        assertEquals("default", manager.select(new OnlinePlayer("C", Set.of())).orElseThrow().getName());
        // The saved name is found in upper case, so lookup ignores case.
        assertTrue(manager.getAnimation("AAA").isPresent());

        // With nothing usable, the default is still returned.
        manager.delete("aaa");
        // The default now needs a permission this player lacks, and it is returned all the same.
        manager.save("default", manager.parse("{\"permission\": \"vip\"}"));
        assertEquals("default", manager.select(new OnlinePlayer("D", Set.of())).orElseThrow().getName());
        // Deleting the default returns false and leaves its file in place.
        assertFalse(manager.delete("default"));
        assertTrue(new File(dataFolder, "animations/default.json").isFile());
    }

    @Test
    void editorCommandGivesPlayersALink() throws Exception {
        enable();
        // With no IP set and no Public-URL, the link names localhost; the token is 43 letters,
        // digits, underscores or hyphens.
        assertTrue(run(steve, "itemflex editor").matches("Open the animation editor: http://localhost:" + port + "/auth\\?token=[\\w-]{43}"));
        // A console sender is refused even when it holds every permission, because only players
        // get links.
        assertEquals("Only players can open the editor.", run(new Sender("CONSOLE", Set.of("*")), "itemflex editor"));
        assertEquals("You don't have permission to do that.", run(new OnlinePlayer("Alex", Set.of()), "itemflex editor"));
        // No argument gives the usage reply, built from the label.
        assertEquals("Usage: /itemflex <reload|editor>", run(steve, "itemflex"));
    }

    @Test
    void editorCommandSaysWhenTheEditorIsOff() throws Exception {
        enable("Enabled", "false");
        assertEquals("The web editor is not running.", run(steve, "itemflex editor"));
    }
}
