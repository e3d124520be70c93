package net.dormelix.itemflex.animation.definition;

/**
 * Which visual a track animates; limits the properties it may use.
 */
public enum TrackTarget {

    /** The item display's transformation (scale, rotation, and offset). */
    ITEM,

    /** The text display lines. */
    TEXT,

    /** The whole group: every text line and the item display move together. */
    ROOT;

    /**
     * Whether {@code property} can apply to this target.
     *
     * @param property the property to check
     * @return true iff the target supports the property
     */
    public boolean supports(TrackProperty property) {
        return switch (this) {
            // Item tracks may not animate opacity or forward offset.
            case ITEM -> property != TrackProperty.OPACITY
                         && property != TrackProperty.FORWARD;
            case TEXT -> property != TrackProperty.FORWARD;
            // Root moves the whole group, so it only takes translations, not scale, rotation or
            // opacity.
            case ROOT -> property == TrackProperty.OFFSET_X
                         || property == TrackProperty.OFFSET_Y
                         || property == TrackProperty.OFFSET_Z
                         || property == TrackProperty.FORWARD;
        };
    }
}
