package net.dormelix.itemflex.animation.definition;

/**
 * How the value between two keyframes moves from the earlier value to the later one.
 */
public enum Easing {

    /** Moves at a constant rate. */
    LINEAR;

    /**
     * @param progress how far between the two keyframes, from 0 to 1
     * @return the eased fraction of the way from the earlier value to the later one
     */
    public double apply(double progress) {
        // LINEAR returns the progress unchanged, so 0.25 of the way gives 0.25 of the change.
        return progress;
    }
}
