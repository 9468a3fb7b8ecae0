// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package io.papermc.paper.plugin.lifecycle.event;

/** A kind of lifecycle event, whose handlers receive an E. */
public record LifecycleEventType<E>(String name) {
}
