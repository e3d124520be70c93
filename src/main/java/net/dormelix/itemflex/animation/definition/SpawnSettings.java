package net.dormelix.itemflex.animation.definition;

import lombok.Getter;

/**
 * Position of the spawned group relative to the player; null offsets fall back to their defaults.
 */
@Getter
public class SpawnSettings {

    /** Distance (blocks) in front of the player. */
    private double distance = 1.5;

    /** Offset applied to the root point. */
    private Offset offset = new Offset(0.0, 1.5, 0.0);

    /** Offset applied to the item display relative to the root point. */
    private Offset itemOffset = new Offset(0.0, -0.17, 0.0);

    public void normalize() {
        if (offset == null) offset = new Offset(0.0, 1.5, 0.0);
        if (itemOffset == null) itemOffset = new Offset(0.0, -0.17, 0.0);
    }
}
