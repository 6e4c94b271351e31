// Stand-in for the Minecraft server's API (not the real server): only what the casino plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths; a root may read missing paths from its defaults. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public Object get(String path) {
        int dot = path.indexOf('.');
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) value = value instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value instanceof Map<?, ?> map ? section(map) : value);
            return;
        }
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) {
            child = new ConfigurationSection();
            values.put(path.substring(0, dot), child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    protected static ConfigurationSection section(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((k, v) -> section.set(String.valueOf(k), v));
        return section;
    }

    /** The keys directly under this section. */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored, so only direct keys come back, whereas Bukkit with deep set
        // also lists nested paths joined by dots.
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                // Only numbers are kept, whereas Bukkit also parses numeric strings and
                // characters.
                if (entry instanceof Number n) out.add(n.intValue());
            }
        }
        return out;
    }

    /** Plain nested maps, as YAML writes them. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
