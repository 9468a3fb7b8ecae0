/*
 * Keeps message templates per language and renders them as Adventure components through
 * MiniMessage. Templates are looked up along a language fallback chain, and a shared prefix
 * template is injected as the prefix placeholder. The core table is loaded from bundled and
 * data-folder YAML and swapped whole by replace. The extra table collects runtime additions, which
 * survive replace, and a core entry shadows an extra entry with the same language and key.
 */
package net.evlaria.core.i18n;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messages {

    public static final String FALLBACK_LANGUAGE = "en";

    /**
     * The languages loadBundles reads, both from the plugin jar and from the data folder.
     */
    public static final List<String> BUNDLED_LANGUAGES = List.of("en", "de");

    private static final String PREFIX_KEY = "core.prefix";

    private final MiniMessage mini = MiniMessage.miniMessage();
    private volatile String defaultLanguage;
    /**
     * Always an immutable map that replace swaps whole, so readers never see it half-built.
     */
    private volatile Map<String, Map<String, String>> core;
    private final Map<String, Map<String, String>> extra = new ConcurrentHashMap<>();

    public Messages(String defaultLanguage, Map<String, Map<String, String>> translations) {
        replace(defaultLanguage, translations);
    }

    /**
     * Bundled jar text is loaded first and the data-folder file is merged over it, so edited keys
     * on disk win. Keys that exist only in the jar still appear.
     */
    public static Map<String, Map<String, String>> loadBundles(Plugin plugin) {
        Map<String, Map<String, String>> out = new HashMap<>();
        for (String lang : BUNDLED_LANGUAGES) {
            final String path = "lang/" + lang + ".yml";
            final Map<String, String> merged = new LinkedHashMap<>();
            // getResource gives null when the jar lacks the file, and then only the disk file
            // counts.
            try (InputStream in = plugin.getResource(path)) {
                if (in != null) merged.putAll(flatten(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            final File file = new File(plugin.getDataFolder(), path);
            // saveResource copies the bundled file out only when none exists. The second exists
            // check covers a language with no bundled file.
            if (!file.exists()) plugin.saveResource(path, false);
            if (file.exists()) merged.putAll(flatten(YamlConfiguration.loadConfiguration(file)));
            out.put(lang, merged);
        }
        return out;
    }

    public static Map<String, String> flatten(ConfigurationSection section) {
        final Map<String, String> out = new LinkedHashMap<>();
        // Deep keys come back as dotted paths, so a nested core with prefix under it becomes
        // "core.prefix". Section nodes and non-string values such as numbers or lists are skipped.
        for (String key : section.getKeys(true)) {
            if (section.isString(key)) out.put(key, section.getString(key));
        }
        return out;
    }

    public void replace(String defaultLanguage, Map<String, Map<String, String>> translations) {
        this.defaultLanguage = normalize(defaultLanguage);
        final Map<String, Map<String, String>> copy = new HashMap<>();
        // Language names are normalized, so "EN " becomes "en", and each inner map is copied as
        // unmodifiable. Map.copyOf rejects null keys or values.
        translations.forEach((lang, map) -> copy.put(normalize(lang), Map.copyOf(map)));
        this.core = Map.copyOf(copy);
    }

    public void addTranslations(String language, Map<String, String> translations) {
        // putAll merges into any earlier additions for the language, and a repeated key replaces
        // the older value.
        extra.computeIfAbsent(normalize(language), l -> new ConcurrentHashMap<>()).putAll(translations);
    }

    public String defaultLanguage() {
        return defaultLanguage;
    }

    public static String languageOf(Locale locale) {
        // A null locale gives "", which the callers treat as no language.
        return locale == null ? "" : normalize(locale.getLanguage());
    }

    public String languageOf(CommandSender sender) {
        // Console senders, and players whose locale has an empty language, use the default
        // language.
        if (sender instanceof Player p) {
            final String lang = languageOf(p.locale());
            if (!lang.isEmpty()) return lang;
        }
        return defaultLanguage;
    }

    public Optional<String> raw(String language, String key) {
        // For example, a request for "fr" with default "de" tries fr, then de, then en. An empty
        // or unknown language simply falls through the chain.
        for (String lang : new String[]{normalize(language), defaultLanguage, FALLBACK_LANGUAGE}) {
            final String v = lookup(lang, key);
            if (v != null) return Optional.of(v);
        }
        return Optional.empty();
    }

    private String lookup(String lang, String key) {
        final Map<String, String> c = core.get(lang);
        if (c != null && c.containsKey(key)) return c.get(key);
        final Map<String, String> e = extra.get(lang);
        return e == null ? null : e.get(key);
    }

    public Component get(String language, String key, TagResolver... placeholders) {
        Objects.requireNonNull(key, "key");
        final Optional<String> template = raw(language, key);
        // A missing key renders as the key text itself instead of failing, so gaps stay visible.
        if (template.isEmpty()) return Component.text(key);
        // The prefix template gets an empty prefix, so it never refers to itself. Other keys
        // resolve the prefix through the same language chain, and it is parsed as MiniMessage, so
        // its tags take effect.
        final String prefix = PREFIX_KEY.equals(key) ? "" : raw(language, PREFIX_KEY).orElse("");
        final TagResolver resolver = TagResolver.builder()
                .resolvers(placeholders)
                .resolver(Placeholder.parsed("prefix", prefix))
                .build();
        return mini.deserialize(template.get(), resolver);
    }

    public Component get(Locale locale, String key, TagResolver... placeholders) {
        final String lang = languageOf(locale);
        return get(lang.isEmpty() ? defaultLanguage : lang, key, placeholders);
    }

    public Component get(CommandSender sender, String key, TagResolver... placeholders) {
        return get(languageOf(sender), key, placeholders);
    }

    public void send(CommandSender sender, String key, TagResolver... placeholders) {
        sender.sendMessage(get(sender, key, placeholders));
    }

    private static String normalize(String language) {
        return language == null ? "" : language.strip().toLowerCase(Locale.ROOT);
    }

}
