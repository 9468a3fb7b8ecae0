// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** What a plugin's plugin.yml says about it. */
public record PluginMeta(String getName, String getVersion, String getMainClass, List<String> getPluginDependencies) {
}
