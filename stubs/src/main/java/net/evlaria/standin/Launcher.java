// Stand-in of the Paper server's launcher and console, for running the plugin here: not the real server.
package net.evlaria.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Starts a stand-in server with the plugin jars named on the command line and runs 20 ticks a
 * second on the main thread; each line typed on the console runs on that thread between ticks.
 */
public final class Launcher {

    private static final String HELP = """
            Console lines (anything else runs as a console command, e.g. 'nc version'):
              join <player> [locale]        a player joins, e.g. 'join Steve de_DE'
              quit <player>                 a player leaves
              locale <player> <locale>      a player's client changes its language
              as <player> <command>         a player types a command, e.g. 'as Steve /nc link'
              tab <player|console> <text>   completes the last word of a partly typed command
              op <player>                   makes a player an operator
              click <player> <slot>         clicks a slot of the player's open inventory
              damage <player> void|<attacker> [amount]   damage from the void or another player (default 20)
              world <player> <world>        moves a player to a loaded world's spawn
              break <player> / place <player>   breaks or places a block where the player stands
              look <player>                 shows a player's world, mode, health, inventory, sidebar, boss bars
              disable <plugin>              disables one plugin
              minecraft:reload              rebuilds the command tree
              stop                          disables the plugins and exits""";

    private final Server server;
    private boolean running = true;

    private Launcher(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws InterruptedException {
        File dir = new File(".");
        int maxPlayers = 20;
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--max-players" -> maxPlayers = Integer.parseInt(args[++i]);
                default -> jars.add(Path.of(args[i]));
            }
        }
        logToStdout();
        dir.mkdirs();
        Server server = new Server(dir, maxPlayers);
        server.start(jars);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (java.io.IOException ignored) {
                // The end of the input stops the server like 'stop'.
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        Launcher launcher = new Launcher(server);
        while (launcher.running) {
            long next = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            server.tick();
            for (String line; launcher.running && (line = lines.poll()) != null; ) {
                launcher.handle(line.stripLeading());
            }
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
        server.shutdown();
        System.exit(0);
    }

    private static void logToStdout() {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        SimpleFormatter format = new SimpleFormatter();
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.print(format.format(record));
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] w = line.split(" +");
        try {
            switch (w[0]) {
                case "help" -> System.out.println(HELP);
                // Unlike the real server's stop, which also saves the worlds and kicks the
                // players, this only ends the loop in main, which then calls shutdown and exits.
                case "stop" -> running = false;
                case "join" -> server.join(w[1], w.length > 2 ? locale(w[2]) : null);
                case "quit" -> server.quit(player(w[1]));
                case "locale" -> server.changeLocale(player(w[1]), locale(w[2]));
                case "as" -> server.dispatch(player(w[1]), line.substring(line.indexOf(w[2], 3 + w[1].length())));
                case "tab" -> System.out.println("completions: " + server.complete(
                        "console".equals(w[1]) ? server.getConsoleSender() : player(w[1]),
                        line.substring(line.indexOf(' ', 4) + 1)));
                // Unlike the real console's op, which also accepts a player who is offline, this
                // looks the name up among online players only and fails with "No player ...
                // online" otherwise.
                case "op" -> {
                    player(w[1]).setOp(true);
                    System.out.println("Made " + w[1] + " a server operator");
                }
                case "click" -> server.click(player(w[1]), Integer.parseInt(w[2]));
                case "damage" -> server.damage(player(w[1]), "void".equals(w[2]) ? null : player(w[2]),
                        w.length > 3 ? Double.parseDouble(w[3]) : 20);
                case "world" -> {
                    World world = server.getWorld(w[2]);
                    if (world == null) {
                        System.out.println("No world " + w[2] + ", loaded: " + server.getWorlds().stream().map(World::getName).toList());
                    } else {
                        player(w[1]).teleport(world.getSpawnLocation());
                    }
                }
                case "break" -> server.breakBlock(player(w[1]));
                case "place" -> server.placeBlock(player(w[1]));
                case "look" -> System.out.println(server.describe(player(w[1])));
                case "disable" -> {
                    Plugin plugin = server.getPlugin(w[1]);
                    if (plugin == null || !plugin.isEnabled()) {
                        System.out.println("No enabled plugin " + w[1]);
                    } else {
                        server.disable(plugin);
                    }
                }
                // Unlike the real minecraft:reload, which also reloads data packs, this only
                // rebuilds the command tree and prints the command names found for the console
                // sender.
                case "minecraft:reload" -> {
                    server.buildCommands();
                    System.out.println("Rebuilt the command tree: " + server.commandNames(server.getConsoleSender()));
                }
                default -> server.dispatch(server.getConsoleSender(), line);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Missing words in '" + line + "', see 'help'");
        } catch (RuntimeException e) {
            System.out.println("'" + line + "' failed: " + e);
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new IllegalArgumentException("No player " + name + " online");
        }
        return p;
    }

    private static Locale locale(String tag) {
        return Locale.forLanguageTag(tag.replace('_', '-'));
    }
}
