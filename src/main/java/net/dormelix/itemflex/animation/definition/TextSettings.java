/*
 * Holds layout and rendering options for the text lines; normalize replaces null lists and
 * settings with defaults, drops null lines, normalizes the nested background and clamps spacing
 * and light levels.
 */
package net.dormelix.itemflex.animation.definition;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.bukkit.entity.Display;

@Getter
public class TextSettings {

    /** Logical lines; may use legacy colour codes and %placeholders%. */
    private List<String> lines = new ArrayList<>(List.of("&6&lFLEXING", "%item_name%"));

    /** Vertical distance (blocks) between adjacent lines. */
    private double lineSpacing = 0.17;

    private Display.Billboard billboard = Display.Billboard.VERTICAL;
    private BackgroundSettings background = new BackgroundSettings();
    private int blockLight = 15;
    private int skyLight = 15;
    private boolean shadow = true;

    public void normalize() {
        if (lines == null) lines = new ArrayList<>();
        // Removing a null line shifts every later line down one index, which changes what a
        // zero-based line reference points at.
        lines.removeIf(line -> line == null);
        if (billboard == null) billboard = Display.Billboard.VERTICAL;
        if (background == null) background = new BackgroundSettings();
        background.normalize();
        lineSpacing = Math.clamp(lineSpacing, 0.0, 5.0);
        // Both light levels stay within 0-15.
        blockLight = Math.clamp(blockLight, 0, 15);
        skyLight = Math.clamp(skyLight, 0, 15);
    }
}
