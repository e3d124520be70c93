// Stand-in for the game server's Color: an ARGB colour.
package org.bukkit;

public record Color(int alpha, int red, int green, int blue) {

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        // Unlike Bukkit's, this throws on no part outside 0-255.
        return new Color(alpha, red, green, blue);
    }
}
