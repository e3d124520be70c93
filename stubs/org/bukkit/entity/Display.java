// Stand-in for the game server's Display entity: only its billboard modes.
package org.bukkit.entity;

public interface Display {

    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }
}
