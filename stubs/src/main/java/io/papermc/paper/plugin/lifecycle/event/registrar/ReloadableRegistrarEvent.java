// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** A lifecycle event that hands out a registrar, run again whenever the server rebuilds it. */
@FunctionalInterface
public interface ReloadableRegistrarEvent<R> {

    /**
     * Paper's also has cause().
     */
    R registrar();
}
