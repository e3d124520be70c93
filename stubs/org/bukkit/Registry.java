// Stand-in for the game server's registries: entries looked up by their namespaced key.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public final class Registry<T> {

    /**
     * Holds only this stub's eight sounds, unlike the server, which registers all.
     */
    public static final Registry<Sound> SOUNDS = new Registry<>(Sound.values(), Sound::getKey);

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    private Registry(T[] values, Function<T, NamespacedKey> key) {
        for (T value : values) entries.put(key.apply(value), value);
    }

    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    public Stream<T> stream() {
        return entries.values().stream();
    }
}
