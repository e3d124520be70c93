package net.dormelix.itemflex.animation.definition;

import lombok.Getter;

/**
 * A single value at a specific tick within a track.
 */
@Getter
public class Keyframe {

    /** Zero-based tick at which this value applies. */
    private int tick;

    /**
     * Raw property value; how it combines depends on whether the property is multiplicative.
     */
    private double value;

    /** Easing used to interpolate from this keyframe to the next. */
    private Easing easing = Easing.LINEAR;
}
