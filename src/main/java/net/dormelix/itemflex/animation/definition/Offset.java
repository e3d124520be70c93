package net.dormelix.itemflex.animation.definition;

import lombok.AllArgsConstructor;

/**
 * A position in blocks along each axis.
 */
@AllArgsConstructor
public class Offset {

    /**
     * The generated constructor takes x, y and z in this order.
     */
    private double x;
    private double y;
    private double z;
}
