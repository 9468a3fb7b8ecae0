/*
 * Holds the unchanging design of one game type, assembled through the nested Builder. The Builder
 * checks ids, player limits, countdowns and team uniqueness as each setter is called, and checks
 * the factory and team count in build(). The private constructor snapshots every builder list, so
 * later builder calls cannot change a built type. Accessors return those snapshots and plain
 * values; nothing here starts or runs a round, which is reached through factory().
 */
package net.evlaria.core.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

/**
 * The static design of one game: identity, rules, kits, teams and the map it runs on. It knows
 * nothing about building or running matches, which is the attached factory's business.
 */
public final class GameType {

    /**
     * Ids are 1 to 24 characters of lowercase letters, digits, underscore or hyphen; "sky_wars-2"
     * passes, while "SkyWars" or an empty string fail.
     */
    private static final Pattern ID = Pattern.compile("^[a-z0-9_-]{1,24}$");

    private final Plugin owner;
    private final String id;
    private final Component displayName;
    private final List<Component> description;
    private final Material icon;

    private final int minPlayers;
    private final int maxPlayers;

    private final List<TeamSpec> teams;
    private final boolean friendlyFire;
    private final boolean pvp;

    private final List<Kit> kits;

    private final String mapTemplate;

    private final int countdownSeconds;
    private final int fullCountdownSeconds;

    private final GameFactory factory;

    /**
     * Only reachable from Builder.build(), so every field has already passed the builder's checks.
     */
    private GameType(Builder b) {
        owner = b.owner;
        id = b.id;
        // A builder with no display name set gets the raw id as text, so id "duels" shows as
        // "duels".
        displayName = b.displayName == null ? Component.text(b.id) : b.displayName;
        // List.copyOf gives an unmodifiable snapshot, so the getters can return these lists
        // directly without callers being able to change the type.
        description = List.copyOf(b.description);
        icon = b.icon;
        minPlayers = b.minPlayers;
        maxPlayers = b.maxPlayers;
        teams = List.copyOf(b.teams);
        friendlyFire = b.friendlyFire;
        pvp = b.pvp;
        kits = List.copyOf(b.kits);
        mapTemplate = b.mapTemplate;
        countdownSeconds = b.countdownSeconds;
        fullCountdownSeconds = b.fullCountdownSeconds;
        factory = b.factory;
    }

    public static Builder builder(Plugin owner, String id) {
        return new Builder(owner, id);
    }

    /** The plugin that owns this game and its factory. */
    public Plugin owner() {
        return owner;
    }

    /** Stable id — lowercase {@code [a-z0-9_-]}, max 24 chars. */
    public String id() {
        return id;
    }

    /** Display name; defaults to the id when the builder set none. */
    public Component displayName() {
        return displayName;
    }

    /** The display name as plain text. */
    public String plainName() {
        // Flattens the component to its text content, dropping any styling.
        return PlainTextComponentSerializer.plainText().serialize(displayName);
    }

    /** Lore lines describing the game. */
    public List<Component> description() {
        return description;
    }

    /** The icon shown for this game. */
    public Material icon() {
        return icon;
    }

    public int minPlayers() {
        return minPlayers;
    }

    public int maxPlayers() {
        return maxPlayers;
    }

    public List<TeamSpec> teams() {
        return teams;
    }

    public boolean friendlyFire() {
        return friendlyFire;
    }

    public boolean pvp() {
        return pvp;
    }

    public List<Kit> kits() {
        return kits;
    }

    /** The round map template name, or {@code null} when none was set. */
    public String mapTemplate() {
        return mapTemplate;
    }

    /** Start countdown seconds once {@link #minPlayers() min players} are present. */
    public int countdownSeconds() {
        return countdownSeconds;
    }

    /** Start countdown seconds once the arena fills to {@link #maxPlayers() max}. */
    public int fullCountdownSeconds() {
        return fullCountdownSeconds;
    }

    public GameFactory factory() {
        return factory;
    }

    @Override
    public String toString() {
        // owner is never null here because the builder constructor requires it.
        return "GameType[" + id + ", " + minPlayers + "-" + maxPlayers + " players, owner "
                + owner.getName() + "]";
    }

    /** Fluent builder; {@link GameType.Builder#build()} validates the design. */
    public static final class Builder {

        private final Plugin owner;
        private final String id;
        private Component displayName;
        private final List<Component> description = new ArrayList<>();
        /**
         * These are the defaults when the matching setter is never called: a grass block icon and
         * 2 to 8 players.
         */
        private Material icon = Material.GRASS_BLOCK;
        private int minPlayers = 2;
        private int maxPlayers = 8;
        private final List<TeamSpec> teams = new ArrayList<>();
        private boolean friendlyFire;
        private boolean pvp;
        private final List<Kit> kits = new ArrayList<>();
        private String mapTemplate;
        /**
         * Both countdowns stay 0 unless countdown(...) is called.
         */
        private int countdownSeconds;
        private int fullCountdownSeconds;
        private GameFactory factory;

        private Builder(Plugin owner, String id) {
            // Checks run when the builder is created, so an invalid id fails before any other
            // setting is made.
            this.owner = Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(id, "id");
            if (!ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Game ids must match [a-z0-9_-]{1,24}: " + id);
            }
            this.id = id;
        }

        /** Defaults to {@code Component.text(id)}. */
        public Builder displayName(Component name) {
            this.displayName = Objects.requireNonNull(name);
            return this;
        }

        public Builder description(Component... lines) {
            description.addAll(List.of(lines));
            return this;
        }

        public Builder icon(Material icon) {
            this.icon = Objects.requireNonNull(icon);
            return this;
        }

        public Builder players(int min, int max) {
            // Rejects players(0, 4) and players(5, 3); players(4, 4) is allowed for a fixed-size
            // game.
            if (min < 1 || max < min) {
                throw new IllegalArgumentException("need 1 <= min <= max");
            }
            this.minPlayers = min;
            this.maxPlayers = max;
            return this;
        }

        public Builder team(TeamSpec team) {
            // Team ids must be unique within the type; a second team with an existing id throws
            // and leaves the list unchanged.
            if (teams.stream().anyMatch(t -> t.id().equals(team.id()))) {
                throw new IllegalArgumentException("Duplicate team id " + team.id());
            }
            teams.add(team);
            return this;
        }

        public Builder teams(TeamSpec... specs) {
            // Each spec goes through team(), so a duplicate partway through throws after the
            // earlier specs have already been added.
            for (TeamSpec t : specs) {
                team(t);
            }
            return this;
        }

        public Builder friendlyFire(boolean allowed) {
            this.friendlyFire = allowed;
            return this;
        }

        public Builder pvp(boolean allowed) {
            this.pvp = allowed;
            return this;
        }

        public Builder kit(Kit kit) {
            kits.add(Objects.requireNonNull(kit));
            return this;
        }

        /** The round map template name. */
        public Builder map(String templateName) {
            // Not checked here; null leaves the type with no map template.
            this.mapTemplate = templateName;
            return this;
        }

        public Builder countdown(int seconds, int whenFullSeconds) {
            // Both values must be at least one second; nothing here requires the full-capacity
            // value to be the shorter one.
            if (seconds < 1 || whenFullSeconds < 1) {
                throw new IllegalArgumentException("countdown must be >= 1 s");
            }
            this.countdownSeconds = seconds;
            this.fullCountdownSeconds = whenFullSeconds;
            return this;
        }

        public Builder factory(GameFactory factory) {
            this.factory = Objects.requireNonNull(factory);
            return this;
        }

        public GameType build() {
            // The factory is the only required setting; everything else has a default.
            if (factory == null) {
                throw new IllegalStateException("factory is required");
            }
            // Checked at build time against the final maxPlayers, so team() and players() may be
            // called in either order; 4 teams with players(2, 3) fails, and a type with no teams
            // skips the check.
            if (!teams.isEmpty() && teams.size() > maxPlayers) {
                throw new IllegalStateException("more teams than max players");
            }
            return new GameType(this);
        }
    }
}
