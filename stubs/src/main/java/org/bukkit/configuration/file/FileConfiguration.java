// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: top-level keys of one YAML file.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {

    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public int getInt(String path, int def) {
        // Dotted paths stay one flat key, unlike Bukkit's nested sections.
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number number ? number.longValue() : def;
    }

}
