// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.event;

/** Marks an event type; the stand-in's plugin manager keeps the handlers itself. */
public final class HandlerList {
}
