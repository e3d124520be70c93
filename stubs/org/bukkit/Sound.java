// Stand-in for the game server's Sound: a handful of the game's sound events with their registry keys.
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_ENCHANTMENT_TABLE_USE("block.enchantment_table.use"),
    BLOCK_FIRE_AMBIENT("block.fire.ambient"),
    ENTITY_BLAZE_SHOOT("entity.blaze.shoot"),
    ENTITY_ILLUSIONER_CAST_SPELL("entity.illusioner.cast_spell"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ITEM_FIRECHARGE_USE("item.firecharge.use");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = new NamespacedKey("minecraft", key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
