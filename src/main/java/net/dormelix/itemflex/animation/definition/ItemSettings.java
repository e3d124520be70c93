/*
 * Holds how the item model is displayed: a vanilla display transform, restored to GUI when null,
 * and item and block scale factors that normalize clamps into 0.01-10.
 */
package net.dormelix.itemflex.animation.definition;

import lombok.Getter;

import org.bukkit.entity.ItemDisplay;

@Getter
public class ItemSettings {

    /** Vanilla display transform applied to the item model. */
    private ItemDisplay.ItemDisplayTransform displayTransform = ItemDisplay.ItemDisplayTransform.GUI;

    private double itemScale = 0.75;
    private double blockScale = 0.5;

    public void normalize() {
        if (displayTransform == null) {
            displayTransform = ItemDisplay.ItemDisplayTransform.GUI;
        }
        // The 0.01 floor keeps both scales above zero.
        itemScale = Math.clamp(itemScale, 0.01, 10.0);
        blockScale = Math.clamp(blockScale, 0.01, 10.0);
    }
}
