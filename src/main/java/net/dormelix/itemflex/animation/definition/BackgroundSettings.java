/*
 * Holds an ARGB background colour whose components normalize clamps into 0-255, so toColor never
 * receives an out-of-range channel.
 */
package net.dormelix.itemflex.animation.definition;

import lombok.Getter;

import org.bukkit.Color;

@Getter
public class BackgroundSettings {

    private int opacity;
    private int red;
    private int green;
    private int blue;

    public void normalize() {
        opacity = Math.clamp(opacity, 0, 255);
        red = Math.clamp(red, 0, 255);
        green = Math.clamp(green, 0, 255);
        blue = Math.clamp(blue, 0, 255);
    }

    /**
     * Opacity becomes the alpha channel of the resulting colour.
     */
    public Color toColor() {
        return Color.fromARGB(opacity, red, green, blue);
    }
}
