// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Registers a plugin's handlers for lifecycle events with the server. */
public final class LifecycleEventManager<O extends Plugin> {

    /** One handler of one plugin. */
    public record Registration<E>(Plugin owner, LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
    }

    private final O owner;
    private final List<Registration<?>> registrations;

    public LifecycleEventManager(O owner, List<Registration<?>> registrations) {
        this.owner = owner;
        this.registrations = registrations;
    }

    public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
        registrations.add(new Registration<>(owner, type, handler));
    }
}
