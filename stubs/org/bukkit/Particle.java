// Stand-in for the game server's Particle: a handful of the game's particles, plain ones and one that needs data.
package org.bukkit;

import java.util.Locale;

public enum Particle {
    END_ROD,
    ENCHANT,
    ENTITY_EFFECT(Color.class),
    FLAME,
    GLOW,
    HAPPY_VILLAGER,
    LAVA,
    PORTAL,
    SMOKE,
    SOUL_FIRE_FLAME,
    TOTEM_OF_UNDYING,
    WITCH;

    /** What a spawn of the particle must carry; Void for a particle that needs nothing. */
    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
    }
}
