/*
 * The plugin class that the server loads by plugin.yml. onEnable reads config.yml, loads the links,
 * registers the login listener, hooks LiteBans when it is present, puts names to nameless whitelist
 * entries of linked players and starts the Discord bot when a token is set. answer handles the
 * bot's slash commands; onDisable stops the bot.
 */
package de.galvedor.whitelist;

import de.galvedor.api.Table;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Einlass auf den Server erst nach Verknuepfung mit einem Discord-Konto. */
public final class WhitelistPlugin extends JavaPlugin implements Listener {

    /**
     * Shared by result and whitelist, so a lock reads the same whether it came from a code or from
     * a name lookup.
     */
    private static final String LOCKED = "⛔ Zu viele Fehlversuche. Bitte versuche es spaeter erneut.";
    private static final String NONE = "ℹ️ Mit deinem Discord ist kein Minecraft-Account verknuepft.";
    private static final String CONFIRM = " Setze bestaetigen auf True, um wirklich zu loesen.";

    private LinkStore store;
    private Attempts attempts;
    private DiscordBot bot;
    /**
     * True selects whitelist mode, where players are found by name through recorded attempts;
     * false selects code mode, where players redeem a code shown at login.
     */
    private boolean whitelist;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the getConfig values below come
        // from the owner's file or from the defaults.
        saveDefaultConfig();
        FileConfiguration config = getConfig();
        whitelist = config.getBoolean("whitelist");
        // Minutes become milliseconds as a long: code-minutes 10 gives 600000, and the int is
        // widened before it is multiplied by 60_000L, so large values do not wrap.
        store = new LinkStore(new Table(new File(getDataFolder(), "links.json").toPath()), getLogger(),
                config.getInt("code-minutes") * 60_000L, config.getInt("max-java"), config.getInt("max-bedrock"));
        // A load failure is rethrown, which ends onEnable before the listener is registered, so no
        // login is handled against an empty store.
        try {
            store.load();
        } catch (Exception e) {
            throw new IllegalStateException("Verknuepfungen konnten nicht geladen werden", e);
        }
        getLogger().info(store.size() + " Verknuepfungen geladen");
        attempts = new Attempts(config.getInt("attempt-minutes") * 60_000L);
        getServer().getPluginManager().registerEvents(this, this);
        // The hook is only touched when LiteBans is loaded; banned then drops both the attempt and
        // the link of the banned player.
        if (getServer().getPluginManager().getPlugin("LiteBans") != null) {
            BanHook.register(this::banned);
            getLogger().info("LiteBans-Anbindung aktiv");
        }
        // Runs before the token check, so whitelist names are filled in even when the bot stays
        // off.
        nameWhitelist();
        String token = config.getString("token", "").trim();
        if (token.isEmpty()) {
            getLogger().warning("Kein Bot-Token in der config.yml - der Discord-Bot bleibt aus.");
            // Returning here leaves bot null, which onDisable checks.
            return;
        }
        bot = new DiscordBot(token, config.getString("guild-id", "").trim(), getLogger(), this::answer,
                whitelist, config.getBoolean("unlink"));
        bot.start();
    }

    @Override
    public void onDisable() {
        if (bot != null) bot.stop();
    }

    /**
     * Linked players pass untouched and all others are refused. In whitelist mode the attempt is
     * recorded so that a /whitelist by name can find it; in code mode the message carries the code
     * from codeFor, which stays the same until it expires.
     */
    @EventHandler
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        UUID uuid = event.getUniqueId();
        if (store.byUuid(uuid) != null) return;
        long now = System.currentTimeMillis();
        if (whitelist) {
            attempts.record(uuid, event.getName(), now);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                    "Du bist noch nicht freigeschaltet. Schreibe in Discord: /whitelist " + event.getName());
        } else {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST,
                    "Verknuepfe zuerst deinen Discord-Account. Schreibe in Discord: /link "
                            + store.codeFor(uuid, event.getName(), now));
        }
    }

    /** Antwort auf einen Slash-Befehl aus Discord. */
    String answer(DiscordBot.Interaction interaction) {
        long now = System.currentTimeMillis();
        // Any command that matches no case falls to accounts, which is how /accounts is served.
        return switch (interaction.command()) {
            case "link", "verknuepfen" -> result(store.redeem(interaction.option("code"),
                    interaction.userId(), interaction.userName(), now));
            case "whitelist" -> whitelist(interaction, now);
            case DiscordBot.UNLINK -> unlink(interaction);
            case DiscordBot.UNLINK_USER -> unlinkUser(interaction);
            default -> accounts(interaction);
        };
    }

    private String result(LinkStore.Outcome outcome) {
        // A switch expression over the enum must cover every Result, so adding a value breaks
        // compilation until it gets a message here.
        return switch (outcome.result()) {
            case OK -> "✅ " + outcome.link().name() + " ist jetzt mit deinem Discord verknuepft. Viel Spass auf dem Server!";
            case LOCKED -> LOCKED;
            case INVALID -> "❌ Der Code ist ungueltig oder abgelaufen. Betritt den Server erneut fuer einen neuen Code.";
            case DISCORD_TAKEN -> taken(outcome.linked());
            case PLAYER_TAKEN -> "❌ " + outcome.link().name() + " ist schon mit einem anderen Discord-Account verknuepft.";
            case ALREADY_LINKED -> "ℹ️ " + outcome.link().name() + " ist schon mit deinem Discord verknuepft.";
        };
    }

    private String taken(List<LinkStore.Link> linked) {
        return "❌ Dein Discord hat schon so viele Minecraft-Accounts wie erlaubt (" + names(linked) + "). Erlaubt: "
                + limits() + ".";
    }

    private String limits() {
        return limit(store.maxJava()) + " Java und " + limit(store.maxBedrock()) + " Bedrock";
    }

    /**
     * Zero means no limit: limit(0) gives unbegrenzt, limit(2) gives 2.
     */
    private static String limit(int max) {
        return max == 0 ? "unbegrenzt" : Integer.toString(max);
    }

    private static String names(List<LinkStore.Link> links) {
        return links.stream().map(LinkStore.Link::name).collect(Collectors.joining(", "));
    }

    /**
     * Order matters. A locked user is refused before anything is looked up, and a user at the
     * limit before the name is looked up, so neither case costs a failure. Only an unknown name
     * calls fail and counts toward the lock; an ambiguous name does not.
     */
    private String whitelist(DiscordBot.Interaction interaction, long now) {
        String userId = interaction.userId();
        if (store.isLocked(userId, now)) return LOCKED;
        List<LinkStore.Link> full = store.limitReached(userId);
        if (full != null) return taken(full);
        String name = interaction.option("name");
        Attempts.Found found = attempts.find(name, now);
        if (found == null) {
            store.fail(userId, now);
            return "❌ Kein Beitrittsversuch von " + name + " gefunden. Versuche zuerst, den Server zu betreten.";
        }
        if (found.ambiguous()) {
            return "❓ Mehrere Spieler passen zu " + name + ". Bitte gib deinen Minecraft-Namen genau an.";
        }
        Attempts.Attempt attempt = found.attempt();
        LinkStore.Outcome outcome = store.linkDirect(attempt.uuid(), attempt.name(), userId, interaction.userName(), now);
        // On success the attempt is removed so no other Discord user can claim it. The whitelist
        // entry is added by a task on the server's main thread, and a reflection failure there is
        // only logged while the link stays.
        if (outcome.result() == LinkStore.Result.OK) {
            attempts.remove(attempt.uuid());
            getServer().getScheduler().runTask(this, () -> {
                try {
                    WhitelistNames.add(getServer(), attempt.uuid(), attempt.name());
                } catch (ReflectiveOperationException e) {
                    getLogger().warning(attempt.name() + " nicht auf die Whitelist gesetzt: " + e);
                }
            });
        }
        return result(outcome);
    }

    private String unlink(DiscordBot.Interaction interaction) {
        List<LinkStore.Link> own = store.byDiscord(interaction.userId());
        if (own.isEmpty()) return NONE;
        String name = interaction.option("name");
        // Without a name, the single linked account is the target; with several, the user must
        // choose, so Alice with Steve and Alex gets both names listed.
        LinkStore.Link target = own.get(0);
        if (!name.isEmpty()) {
            target = store.byName(name);
            // A named account must exist and belong to the caller, so one user cannot unlink
            // another user's player.
            if (target == null || !target.discordId().equals(interaction.userId())) {
                return "❌ Mit deinem Discord ist kein Minecraft-Account namens " + name + " verknuepft.";
            }
        } else if (own.size() > 1) {
            return "❓ Du hast mehrere Minecraft-Accounts verknuepft (" + names(own) + "). Gib mit name an, welchen.";
        }
        // Nothing changes until bestaetigen is true; until then the preview shows what would be
        // removed.
        if (!interaction.confirmed()) {
            return "ℹ️ Vorschau: Die Verknuepfung mit " + target.name() + " wuerde geloest." + CONFIRM;
        }
        store.unlink(target.uuid());
        return "✅ Die Verknuepfung mit " + target.name() + " ist geloest.";
    }

    private String unlinkUser(DiscordBot.Interaction interaction) {
        if (!interaction.isTeam()) return "⛔ Dieser Befehl ist nur fuer das Team.";
        String user = interaction.option("user");
        // Uses the display name Discord resolved for that id when there is one, else the raw
        // option value.
        String userName = interaction.names().getOrDefault(user, user);
        List<LinkStore.Link> links = new ArrayList<>();
        // findDiscord may yield several ids; the links of each are gathered so that one
        // confirmation removes them all.
        for (String discordId : store.findDiscord(user)) links.addAll(store.byDiscord(discordId));
        if (links.isEmpty()) return "ℹ️ " + userName + " hat keine verknuepften Minecraft-Accounts.";
        if (!interaction.confirmed()) {
            return "ℹ️ Vorschau: Von " + userName + " wuerden geloest: " + names(links) + "." + CONFIRM;
        }
        for (LinkStore.Link link : links) store.unlink(link.uuid());
        return "✅ " + links.size() + " Verknuepfung(en) von " + userName + " geloest: " + names(links) + ".";
    }

    private String accounts(DiscordBot.Interaction interaction) {
        List<LinkStore.Link> own = store.byDiscord(interaction.userId());
        // The header is NONE when nothing is linked, but the limits line is still appended.
        StringBuilder out = new StringBuilder(own.isEmpty() ? NONE : "Deine verknuepften Minecraft-Accounts:");
        for (LinkStore.Link link : own) {
            out.append("\n- ").append(link.name()).append(LinkStore.isBedrock(link.uuid()) ? " (Bedrock)" : " (Java)");
        }
        return out.append("\nErlaubt: ").append(limits()).append('.').toString();
    }

    /**
     * Called through BanHook. The attempt is dropped even for an unlinked player, so a ban also
     * stops a later /whitelist by that name; only a removed link is logged.
     */
    private void banned(UUID uuid, String executorName, String reason) {
        attempts.remove(uuid);
        LinkStore.Link removed = store.unlink(uuid);
        if (removed != null) {
            getLogger().info("Ban von " + removed.name() + " durch " + executorName + " (" + reason
                    + "): Verknuepfung mit " + removed.discordName() + " geloest.");
        }
    }

    /** Ergaenzt die Namen namenloser Whitelist-Eintraege verknuepfter Spieler. */
    private void nameWhitelist() {
        // whitelist.json sits in the server's world container; without it there is nothing to name
        // and no count is logged.
        File file = new File(getServer().getWorldContainer(), "whitelist.json");
        if (!file.exists()) return;
        int named = 0;
        // Any exception stops the naming at that entry, and the entries already named still count
        // in the log line.
        try {
            for (UUID uuid : WhitelistNames.withoutName(Files.readString(file.toPath()))) {
                LinkStore.Link link = store.byUuid(uuid);
                if (link != null) {
                    WhitelistNames.add(getServer(), uuid, link.name());
                    named++;
                }
            }
        } catch (Exception e) {
            getLogger().warning("Whitelist-Namen nicht ergaenzt: " + e);
        }
        getLogger().info(named + " Whitelist-Eintraege mit Namen ergaenzt");
    }
}
