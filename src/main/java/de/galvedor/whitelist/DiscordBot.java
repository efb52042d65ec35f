/*
 * Keeps a Discord gateway WebSocket open, registers the slash-command set over the REST API and
 * answers interactions. start opens the socket. The gateway's Hello starts a jittered heartbeat
 * and sends Identify, READY triggers command registration, and each INTERACTION_CREATE is parsed,
 * passed to onCommand and answered with the returned text through an HTTP callback. Any close,
 * error, missing heartbeat ack or reconnect request tears the socket down and schedules connect
 * again on the single timer thread, unless stopped is set. The sequence number, ack flag and
 * heartbeat handle are shared between the socket callbacks and that timer thread.
 */
package de.galvedor.whitelist;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Eingebetteter Discord-Bot per Gateway-WebSocket (JDK-eigenes
 * {@link java.net.http.WebSocket}). Nimmt Slash-Befehle
 * entgegen und beantwortet sie. Die Befehlsverarbeitung selbst macht der
 * uebergebene onCommand-Callback; diese Klasse kuemmert
 * sich nur um Verbindung, Heartbeat, Identify, Befehlsregistrierung
 * und das Senden der einfachen Textantwort.
 */
final class DiscordBot implements WebSocket.Listener {

    /** Settings (system properties) with Discord's hosts as default, read once per class loader. */
    static final String API = System.getProperty("awd.discord.api", "https://discord.com/api/v10");
    static final String GATEWAY = System.getProperty("awd.discord.gateway", "wss://gateway.discord.gg/?v=10&encoding=json");
    /**
     * Both names are aliases with the same code option; parseInteraction accepts either one when
     * whitelist mode is off.
     */
    static final List<String> COMMANDS = List.of("link", "verknuepfen");
    static final List<String> WL_COMMANDS = List.of("whitelist");
    static final String UNLINK = "unlink";
    static final String UNLINK_USER = "unlink-user";
    static final String ACCOUNTS = "accounts";
    /**
     * Bit values in the invoking member's permission bitfield, checked by isTeam;
     * PERM_MANAGE_GUILD is also the default visibility of /unlink-user.
     */
    static final long PERM_ADMIN = 8L;
    static final long PERM_MANAGE_GUILD = 32L;

    /** Eine eingegangene Slash-Befehl-Interaktion. */
    record Interaction(String command, Map<String, String> options,
                       String userId, String userName, long permissions,
                       Map<String, String> names) {
        /**
         * An absent option yields an empty string, never null. Boolean options arrive as the
         * strings "true" or "false", which confirmed relies on.
         */
        String option(String key) {
            return options.getOrDefault(key, "");
        }

        boolean confirmed() {
            return "true".equalsIgnoreCase(option("bestaetigen"));
        }

        /**
         * True when either bit is set: permissions 40 (8|32) or 8 pass, while 16 gives 16 & 40 = 0
         * and fails. Outside a server permissions stays 0, so this is always false there.
         */
        boolean isTeam() {
            return (permissions & (PERM_ADMIN | PERM_MANAGE_GUILD)) != 0;
        }
    }

    private final String token;
    private final String guildId;
    private final Logger log;
    private final Function<Interaction, String> onCommand;

    /**
     * wl picks the whitelist command set instead of the link commands, and selfUnlink adds
     * /unlink. Both go to commandDefinition and parseInteraction, so the registered and the
     * accepted commands stay in step.
     */
    private final boolean wl;
    private final boolean selfUnlink;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * A single daemon thread runs heartbeats and delayed reconnects, so it does not keep the JVM
     * alive, and a reconnect never runs at the same time as a heartbeat.
     */
    private final ScheduledExecutorService timer = Executors
            .newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "AWD-DiscordBot");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * These fields are written from WebSocket callbacks, the timer thread and HTTP completion
     * handlers, hence volatile.
     */
    private volatile WebSocket socket;
    private volatile boolean stopped;
    /**
     * Starts true so the first heartbeat after Hello is sent; beat clears it and op 11 sets it
     * again.
     */
    private volatile boolean acked = true;
    /**
     * Last sequence number seen in a gateway packet. It stays null until one arrives, and
     * heartbeats then send d as JSON null.
     */
    private volatile Integer seq;
    private volatile ScheduledFuture<?> heartbeat;
    /**
     * Set only after a successful registration, so a failed attempt is retried on the next READY
     * after a reconnect.
     */
    private volatile boolean commandRegistered;

    /**
     * Collects the fragments of one text message until the last fragment arrives.
     */
    private final StringBuilder buffer = new StringBuilder();

    DiscordBot(String token, String guildId, Logger log,
               Function<Interaction, String> onCommand,
               boolean wl, boolean selfUnlink) {
        this.token = token;
        this.guildId = guildId;
        this.log = log;
        this.onCommand = onCommand;
        this.wl = wl;
        this.selfUnlink = selfUnlink;
    }

    void start() {
        stopped = false;
        connect();
    }

    /**
     * stopped is set before aborting, so onClose, onError and any connect already scheduled return
     * without reconnecting. shutdownNow then drops queued reconnects and heartbeats.
     */
    void stop() {
        stopped = true;
        if (heartbeat != null) heartbeat.cancel(false);
        WebSocket ws = socket;
        if (ws != null) ws.abort();
        timer.shutdownNow();
    }

    /**
     * Only failures to open the socket are handled here, with a 30 s retry. Once the socket is
     * open, onOpen stores it and later failures arrive through onClose and onError.
     */
    private void connect() {
        if (stopped) return;
        http.newWebSocketBuilder()
                .buildAsync(URI.create(GATEWAY), this)
                .whenComplete((ws, error) -> {
                    if (error != null) {
                        log.warning("Discord-Gateway nicht erreichbar ("
                                + error.getClass().getSimpleName()
                                + "), neuer Versuch in 30 s");
                        scheduleReconnect(30);
                    }
                });
    }

    /**
     * Shared teardown for every reconnect path. It cancels the heartbeat so beat cannot fire on a
     * dead socket, and it clears socket before aborting so concurrent send calls return early. It
     * then queues connect after the given delay.
     */
    private void scheduleReconnect(int seconds) {
        if (stopped) return;
        if (heartbeat != null) heartbeat.cancel(false);
        WebSocket ws = socket;
        socket = null;
        if (ws != null) ws.abort();
        try {
            timer.schedule(this::connect, seconds, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Executor bereits geschlossen (beim Herunterfahren).
        }
    }

    /**
     * synchronized because the JDK WebSocket rejects a new sendText while an earlier one is still
     * pending; waiting up to 10 s for completion keeps sends strictly one at a time. Failures are
     * only logged, and a missing heartbeat ack then triggers the reconnect.
     */
    private synchronized void send(JsonObject payload) {
        WebSocket ws = socket;
        if (ws == null) return;
        try {
            ws.sendText(payload.toString(), true).get(10, TimeUnit.SECONDS);
        } catch (Exception error) {
            log.warning("Senden an Discord fehlgeschlagen: "
                    + error.getClass().getSimpleName());
        }
    }

    // --- WebSocket.Listener -------------------------------------------

    @Override
    public void onOpen(WebSocket ws) {
        socket = ws;
        // The JDK WebSocket delivers messages only on demand. Requesting one here and again at the
        // end of each onText fetches messages one at a time.
        ws.request(1);
    }

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
        buffer.append(data);
        if (last) {
            String text = buffer.toString();
            // Cleared before parsing, so a message that fails to parse cannot corrupt the next
            // one.
            buffer.setLength(0);
            try {
                // handle, and onCommand with it, runs inside this callback, so the next message is
                // not requested until it returns.
                handle(JsonParser.parseString(text).getAsJsonObject());
            } catch (Exception error) {
                log.warning("Discord-Nachricht nicht verarbeitet: " + error);
            }
        }
        ws.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
        // Close code 4004 is logged as an invalid token. Reconnecting could not succeed, so
        // stopped is set, the heartbeat is cancelled and the bot stays off until start is called
        // again.
        if (statusCode == 4004) {
            log.severe("Discord-Bot-Token ist ungueltig - Bot bleibt aus. "
                    + "Token in der config.yml pruefen.");
            stopped = true;
            if (heartbeat != null) heartbeat.cancel(false);
            return null;
        }
        // Normal closes retry after 5 s, errors after 10 s and failed opens after 30 s.
        if (!stopped) {
            log.info("Discord-Verbindung geschlossen (" + statusCode
                    + "), verbinde neu ...");
            scheduleReconnect(5);
        }
        return null;
    }

    @Override
    public void onError(WebSocket ws, Throwable error) {
        if (stopped) return;
        log.warning("Discord-Verbindung unterbrochen ("
                + error.getClass().getSimpleName() + "), verbinde neu ...");
        scheduleReconnect(10);
    }

    // --- Gateway-Protokoll ---------------------------------------------

    private void handle(JsonObject packet) {
        // The sequence number is stored before the op switch, so any heartbeat sent afterwards
        // carries the latest value.
        if (packet.has("s") && !packet.get("s").isJsonNull()) {
            seq = packet.get("s").getAsInt();
        }
        switch (packet.get("op").getAsInt()) {
            // Op 10 (Hello) gives the heartbeat interval. The first beat is delayed by a random
            // share of it: an interval of 40000 ms starts beating after 0 to 40000 ms, then every
            // 40000 ms. A heartbeat from an earlier connection is cancelled first, and Identify
            // follows.
            case 10 -> {
                long interval = packet.getAsJsonObject("d")
                        .get("heartbeat_interval").getAsLong();
                acked = true;
                if (heartbeat != null) heartbeat.cancel(false);
                heartbeat = timer.scheduleAtFixedRate(this::beat,
                        (long) (interval * Math.random()),
                        interval, TimeUnit.MILLISECONDS);
                send(identify(token));
            }
            // Op 11 acknowledges a heartbeat. Op 1 asks for one immediately and leaves the ack
            // flag alone. Ops 7 and 9 ask for a new connection, and op 0 carries a named event.
            case 11 -> acked = true;
            case 1 -> sendHeartbeat();
            case 7, 9 -> scheduleReconnect(3);
            case 0 -> dispatch(packet.get("t").getAsString(), packet.getAsJsonObject("d"));
            default -> {
            }
        }
    }

    /**
     * Runs on the timer. If the previous beat has no ack by the time the next one is due, the
     * connection is treated as dead and replaced after 5 s. Otherwise acked is cleared until op 11
     * sets it again.
     */
    private void beat() {
        if (!acked) {
            log.info("Discord antwortet nicht, verbinde neu ...");
            scheduleReconnect(5);
            return;
        }
        acked = false;
        sendHeartbeat();
    }

    private void sendHeartbeat() {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", 1);
        if (seq == null) {
            payload.add("d", JsonNull.INSTANCE);
        } else {
            payload.addProperty("d", seq);
        }
        send(payload);
    }

    /**
     * IDENTIFY-Payload. Intents 0: der Bot fordert keine Gateway-Intents an.
     */
    static JsonObject identify(String token) {
        JsonObject properties = new JsonObject();
        properties.addProperty("os", "linux");
        properties.addProperty("browser", "awd");
        properties.addProperty("device", "awd");
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("intents", 0);
        data.add("properties", properties);
        JsonObject payload = new JsonObject();
        payload.addProperty("op", 2);
        payload.add("d", data);
        return payload;
    }

    private void dispatch(String type, JsonObject data) {
        if ("READY".equals(type)) {
            // READY carries the application id that the command registration URL needs.
            String applicationId = data.getAsJsonObject("application").get("id").getAsString();
            String username = data.getAsJsonObject("user").get("username").getAsString();
            log.info("Discord-Bot verbunden als " + username);
            if (!commandRegistered) {
                registerCommand(applicationId);
            }
        } else if ("INTERACTION_CREATE".equals(type)) {
            handleInteraction(data);
        }
    }

    /**
     * Builds one command option; the type codes used here are 3 for string, 5 for boolean and 6
     * for user.
     */
    static JsonObject option(int type, String name, String description,
                             boolean required) {
        JsonObject option = new JsonObject();
        option.addProperty("type", type);
        option.addProperty("name", name);
        option.addProperty("description", description);
        option.addProperty("required", required);
        return option;
    }

    static JsonObject command(String name, String description,
                              JsonObject... options) {
        JsonObject command = new JsonObject();
        command.addProperty("name", name);
        command.addProperty("type", 1); // CHAT_INPUT
        command.addProperty("description", description);
        JsonArray optionArray = new JsonArray();
        for (JsonObject option : options) optionArray.add(option);
        command.add("options", optionArray);
        return command;
    }

    /**
     * Befehlsdefinitionen je nach aktiver Funktion. Im Whitelist-Modus
     * genuegt /whitelist <name>, sonst /link bzw. /verknuepfen <code>.
     * /unlink-user ist standardmaessig nur mit MANAGE_GUILD sichtbar;
     * ohne bestaetigen=true gibt es nur eine Vorschau.
     */
    static JsonArray commandDefinition(boolean wl, boolean selfUnlink) {
        // Example: wl=false, selfUnlink=true yields link, verknuepfen, unlink, unlink-user and
        // accounts, while wl=true, selfUnlink=false yields whitelist, unlink-user and accounts.
        // unlink-user and accounts are present in every case.
        JsonArray commands = new JsonArray();
        for (String name : (wl ? WL_COMMANDS : COMMANDS)) {
            JsonObject code = option(3,
                    wl ? "name" : "code", wl
                            ? "Dein Minecraft-Name (nach dem ersten Beitrittsversuch)"
                            : "Der 6-stellige Code aus Minecraft", true);
            // In whitelist mode the option is a player name of 1 to 40 characters; otherwise it is
            // a code of exactly 6 characters.
            code.addProperty("min_length", wl ? 1 : 6);
            code.addProperty("max_length", wl ? 40 : 6);
            commands.add(command(name,
                    wl ? "Schaltet deinen Minecraft-Account frei (Whitelist)"
                       : "Verknuepft deinen Minecraft-Account mit Discord",
                    code));
        }
        if (selfUnlink) {
            // /unlink - optionaler Name fuer Nutzer mit mehreren
            // Minecraft-Accounts.
            JsonObject name = option(3, "name",
                    "Welcher Minecraft-Account (nur noetig, wenn du mehrere hast)", false);
            name.addProperty("max_length", 40);
            commands.add(command(UNLINK,
                    "Loest die Verknuepfung deines Minecraft-Accounts mit Discord",
                    name,
                    option(5, "bestaetigen",
                            "Auf True setzen, um wirklich zu loesen (sonst nur Vorschau)", false)));
        }
        JsonObject unlink = command(UNLINK_USER,
                "Team: loest alle Minecraft-Verknuepfungen eines Discord-Nutzers",
                option(6, "user", "Der Discord-Nutzer", true),
                option(5, "bestaetigen",
                        "Auf True setzen, um wirklich zu loesen (sonst nur Vorschau)", false));
        // Standard: nur Nutzer mit MANAGE_GUILD sehen den Befehl in
        // Discord; in Direktnachrichten ist er nicht verfuegbar.
        unlink.addProperty("default_member_permissions",
                Long.toString(PERM_MANAGE_GUILD));
        unlink.addProperty("dm_permission", false);
        commands.add(unlink);
        // /accounts - Auskunft, welche MC-Konten verknuepft/freigeschaltet
        // sind.
        commands.add(command(ACCOUNTS,
                "Zeigt, welche Minecraft-Accounts mit deinem Discord verknuepft bzw. freigeschaltet sind"));
        return commands;
    }

    private void registerCommand(String applicationId) {
        // A non-empty guildId registers the commands for that one server only; an empty one
        // registers them globally.
        String base = guildId.isEmpty()
                ? API + "/applications/" + applicationId + "/commands"
                : API + "/applications/" + applicationId + "/guilds/" + guildId + "/commands";
        HttpRequest request = HttpRequest.newBuilder(URI.create(base))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bot " + token)
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(commandDefinition(this.wl, this.selfUnlink).toString()))
                .build();
        // The whole command list goes out in a single PUT. Any status of 300 or more counts as
        // failure and leaves commandRegistered false, and a 403 gets an extra hint in the log.
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    if (error != null) {
                        log.warning("Slash-Befehle nicht registriert: "
                                + error.getClass().getSimpleName());
                    } else if (response.statusCode() >= 300) {
                        log.warning("Slash-Befehle nicht registriert: HTTP "
                                + response.statusCode()
                                + (response.statusCode() == 403
                                ? " (Bot fehlt auf dem Discord-Server oder guild-id falsch)" : ""));
                    } else {
                        commandRegistered = true;
                        log.info("Slash-Befehle sind in Discord verfuegbar"
                                + (guildId.isEmpty() ? " (global, kann bis zu 1 Stunde dauern)" : ""));
                    }
                });
    }

    /**
     * Anzeigename des Nutzers: "global_name", falls gesetzt, sonst
     * "username".
     */
    static String displayName(JsonObject user) {
        JsonElement global = user.get("global_name");
        return global == null || global.isJsonNull()
                ? user.get("username").getAsString() : global.getAsString();
    }

    /**
     * Extrahiert eine Interaktion (ohne Befehlsausfuehrung und Antwort).
     * Liefert null fuer andere Interaktionstypen und unbekannte Befehle.
     */
    static Interaction parseInteraction(JsonObject interaction, boolean wl, boolean selfUnlink) {
        // Only application-command interactions (type 2) are handled. Names outside the active
        // command set return null, so handleInteraction sends no reply for them.
        if (interaction.get("type").getAsInt() != 2) return null; // APPLICATION_COMMAND
        JsonObject data = interaction.getAsJsonObject("data");
        String name = data.get("name").getAsString();
        if (!(wl ? WL_COMMANDS : COMMANDS).contains(name) && !UNLINK_USER.equals(name) && !ACCOUNTS.equals(name) && !(selfUnlink && UNLINK.equals(name))) return null;
        Map<String, String> options = new HashMap<>();
        JsonArray optionArray = data.getAsJsonArray("options");
        if (optionArray != null) {
            for (JsonElement element : optionArray) {
                JsonObject option = element.getAsJsonObject();
                // Options without a value are skipped. Every value is stored as a string, and for
                // a user option that string is the user's ID.
                if (option.has("value") && !option.get("value").isJsonNull()) {
                    options.put(option.get("name").getAsString(),
                            option.get("value").getAsString());
                }
            }
        }
        // Discord liefert User-Optionen nur als ID - die Namen stehen in
        // data.resolved.users.
        Map<String, String> names = new HashMap<>();
        JsonObject resolved = data.has("resolved")
                ? data.getAsJsonObject("resolved") : null;
        if (resolved != null && resolved.has("users")) {
            for (Map.Entry<String, JsonElement> entry
                    : resolved.getAsJsonObject("users").entrySet()) {
                // Maps each resolved user ID to its display name, so onCommand can name the user
                // picked in /unlink-user.
                names.put(entry.getKey(),
                        DiscordBot.displayName(entry.getValue().getAsJsonObject()));
            }
        }
        // Berechtigungen des ausfuehrenden Nutzers (nur in Servern
        // gesetzt).
        long permissions = 0;
        JsonObject member = interaction.has("member")
                ? interaction.getAsJsonObject("member") : null;
        if (member != null && member.has("permissions")) {
            try {
                // The permission bitfield arrives as a decimal string; a value that cannot be
                // parsed leaves 0, which denies team rights.
                permissions = Long.parseLong(member.get("permissions").getAsString());
            } catch (NumberFormatException ignored) {
            }
        }
        // In servers the invoker sits under member; in direct messages it sits at the top level of
        // the interaction.
        JsonObject invoker = member != null
                ? member.getAsJsonObject("user")
                : interaction.getAsJsonObject("user");
        return new Interaction(name, options,
                invoker.get("id").getAsString(),
                DiscordBot.displayName(invoker), permissions, names);
    }

    private void handleInteraction(JsonObject interaction) {
        Interaction parsed = parseInteraction(interaction, wl, selfUnlink);
        if (parsed == null) return;
        String answer;
        try {
            // Any exception from onCommand becomes a generic error text, so the user still gets a
            // reply.
            answer = onCommand.apply(parsed);
        } catch (Exception error) {
            // Fehler protokollieren und dem Nutzer eine allgemeine Meldung zeigen.
            log.warning("Fehler bei /" + parsed.command() + ": " + error);
            answer = "❌ Amy hat sich verschluckt (interner Fehler). Bitte wende dich an das Team.";
        }

        JsonObject data = new JsonObject();
        data.addProperty("content", answer);
        data.addProperty("flags", 64); // EPHEMERAL - nur fuer den Nutzer
        JsonObject mentions = new JsonObject();
        // An empty parse list turns off all mention pings, so names or roles in the answer text
        // notify nobody.
        mentions.add("parse", new JsonArray());
        data.add("allowed_mentions", mentions);
        JsonObject response = new JsonObject();
        response.addProperty("type", 4); // CHANNEL_MESSAGE_WITH_SOURCE
        response.add("data", data);

        // The callback URL is built from the interaction's id and token and is sent without the
        // bot token. Failures are only logged and not retried.
        HttpRequest request = HttpRequest.newBuilder(URI.create(API + "/interactions/"
                        + interaction.get("id").getAsString() + "/"
                        + interaction.get("token").getAsString() + "/callback"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(response.toString()))
                .build();
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((result, error) -> {
                    if (error != null || result.statusCode() >= 300) {
                        log.warning("Antwort an Discord fehlgeschlagen");
                    }
                });
    }
}
