// Stand-in for the game server's ItemDisplay entity: only its item display transforms.
package org.bukkit.entity;

public interface ItemDisplay extends Display {

    enum ItemDisplayTransform {
        NONE,
        THIRDPERSON_LEFTHAND,
        THIRDPERSON_RIGHTHAND,
        FIRSTPERSON_LEFTHAND,
        FIRSTPERSON_RIGHTHAND,
        HEAD,
        GUI,
        GROUND,
        FIXED
    }
}
