// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit;

/**
 * Nothing here checks the characters, unlike Bukkit's NamespacedKey, which throws on invalid ones.
 */
public record NamespacedKey(String namespace, String key) {
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
