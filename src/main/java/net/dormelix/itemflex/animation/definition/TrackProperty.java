package net.dormelix.itemflex.animation.definition;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Each property carries the neutral value and how layered values combine.
 */
@Getter @RequiredArgsConstructor
public enum TrackProperty {

    /** Uniform scale multiplier. */
    SCALE(1.0, true),

    /** X-axis rotation. */
    ROTATION_X(0.0, false),

    /** Y-axis rotation. */
    ROTATION_Y(0.0, false),

    /** Z-axis rotation. */
    ROTATION_Z(0.0, false),

    /** Horizontal offset. */
    OFFSET_X(0.0, false),

    /** Vertical offset. */
    OFFSET_Y(0.0, false),

    /** Depth offset. */
    OFFSET_Z(0.0, false),

    /** Offset along the forward direction. */
    FORWARD(0.0, false),

    /** Text alpha multiplier; supported by text tracks only. */
    OPACITY(1.0, true);

    /** The value at which the property has no visual effect. */
    private final double identity;

    /** Whether values combine by multiplication rather than addition. */
    private final boolean multiplicative;
}
