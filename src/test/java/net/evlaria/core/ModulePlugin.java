package net.evlaria.core;

import com.mojang.brigadier.Command;

import io.papermc.paper.command.brigadier.Commands;

import net.evlaria.core.api.EvlaRiaApi;
import net.kyori.adventure.text.Component;

import org.bukkit.plugin.java.JavaPlugin;

/** A module for the tests: adds /nc hello through the API while it enables. */
public class ModulePlugin extends JavaPlugin {

    /**
     * Registers during onEnable with this plugin as the owner, so its subcommands can be dropped
     * by owner.
     */
    @Override
    public void onEnable() {
        EvlaRiaApi.get().registerSubcommand(this, Commands.literal("hello").executes(ctx -> {
            ctx.getSource().getSender().sendMessage(Component.text("hello from the module"));
            return Command.SINGLE_SUCCESS;
        }));
    }
}
