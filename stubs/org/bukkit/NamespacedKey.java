// Stand-in for the game server's NamespacedKey: a "namespace:key" identifier of a registry entry.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    /**
     * @return the key for "namespace:key" or a bare "key" (in the minecraft namespace), or null when the text is not
     *         a valid key.
     */
    public static NamespacedKey fromString(String string) {
        String[] parts = string.split(":", -1);
        if (parts.length > 2) return null;
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : "minecraft";
        String key = parts[parts.length - 1];
        return namespace.matches("[a-z0-9._-]+") && key.matches("[a-z0-9/._-]+") ? new NamespacedKey(namespace, key) : null;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
