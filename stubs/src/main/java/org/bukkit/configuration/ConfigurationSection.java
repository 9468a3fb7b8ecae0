// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by dotted path ("a.b.c") over nested maps, as YAML loads them. */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    protected ConfigurationSection() {
    }

    /** Replaces the contents with a loaded tree; nested maps become sections. */
    protected void load(Map<?, ?> tree) {
        values.clear();
        tree.forEach((k, v) -> values.put(String.valueOf(k), wrap(v)));
    }

    private static Object wrap(Object value) {
        if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            section.load(map);
            return section;
        }
        return value;
    }

    /** The keys of this section, and with deep those of its sections too, as paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
            }
        });
        return keys;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** A scalar as text; null for a section or a missing path. */
    public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? null : v.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            list.stream().filter(o -> o != null && !(o instanceof Map)).forEach(o -> out.add(o.toString()));
        }
        return out;
    }

    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Only Number elements are kept in this stub; Bukkit also turns strings and characters
            // into doubles.
            list.stream().filter(o -> o instanceof Number).forEach(o -> out.add(((Number) o).doubleValue()));
        }
        return out;
    }
}
