// Stand-in for the game server's configuration: a YAML document read by SnakeYAML, looked up by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

public class ConfigurationSection {

    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /** @return the list's entries as text, or an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().filter(entry -> entry != null).map(Object::toString).toList() : List.of();
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** Each dot in the path steps into a nested section, so "A.B" is key B of section A. */
    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) return null;
            // A key that SnakeYAML reads as a number is not found here. Bukkit stores every key as
            // text.
            value = map.get(key);
        }
        return value;
    }
}
