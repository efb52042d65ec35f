/*
 * Stand-in for Discord (it can't be reached here), on 127.0.0.1: the gateway through Java-WebSocket
 * and the REST calls that the bot makes through the JDK's HTTP server. It greets with Hello, answers
 * Identify with READY (or closes with 4004 for another token) and heartbeats with op 11, keeps the
 * command sets that the bot registers, and sends interactions from console users to the bot,
 * handing back the bot's answer.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class DiscordStandIn extends WebSocketServer {

    static final String APPLICATION = "100000000000000001";
    /** The guild of the console users, unless the bot registered its commands for another. */
    static final String GUILD = "200000000000000002";

    /** Connections opened, Identifies with the right token, heartbeats received. */
    public final AtomicInteger opened = new AtomicInteger();
    public final AtomicInteger identified = new AtomicInteger();
    public final AtomicInteger heartbeats = new AtomicInteger();

    private final String token;
    private final long heartbeatInterval;
    private final HttpServer rest;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicInteger sequence = new AtomicInteger();
    /** Registered command sets by guild id; "" holds the global ones. */
    private final Map<String, JsonArray> commands = new ConcurrentHashMap<>();
    private final Map<String, String> userNames = new ConcurrentHashMap<>();
    /** Open interactions by "id/token", completed by the bot's callback. */
    private final Map<String, CompletableFuture<JsonObject>> replies = new ConcurrentHashMap<>();
    private volatile WebSocket session;

    private DiscordStandIn(String token, long heartbeatInterval) throws IOException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.token = token;
        this.heartbeatInterval = heartbeatInterval;
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rest.createContext("/api/v10/", this::rest);
    }

    /** Starts both servers and points the bot at them (awd.discord.gateway, awd.discord.api). */
    public static DiscordStandIn launch(String token, long heartbeatInterval) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(token, heartbeatInterval);
        discord.start();
        discord.started.await(10, TimeUnit.SECONDS);
        discord.rest.start();
        System.setProperty("awd.discord.gateway", "ws://127.0.0.1:" + discord.getPort() + "/?v=10&encoding=json");
        System.setProperty("awd.discord.api", "http://127.0.0.1:" + discord.rest.getAddress().getPort() + "/api/v10");
        return discord;
    }

    /** The command set registered for that guild ("" for global), or null. */
    public JsonArray registered(String guild) {
        return commands.get(guild);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        opened.incrementAndGet();
        JsonObject hello = new JsonObject();
        hello.addProperty("heartbeat_interval", heartbeatInterval);
        connection.send(packet(10, null, hello).toString());
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        JsonObject packet = JsonParser.parseString(message).getAsJsonObject();
        int op = packet.get("op").getAsInt();
        // Only Heartbeat (op 1) and Identify (op 2) get an answer, and the heartbeat's sequence in
        // d is not checked. Other opcodes such as Resume are ignored here, while Discord acts on
        // them.
        if (op == 1) {
            heartbeats.incrementAndGet();
            connection.send(packet(11, null, null).toString());
        } else if (op == 2) {
            if (!token.equals(packet.getAsJsonObject("d").get("token").getAsString())) {
                System.out.println("[Discord] Anmeldung mit falschem Token abgelehnt (4004)");
                connection.close(4004, "Authentication failed");
                return;
            }
            identified.incrementAndGet();
            session = connection;
            // READY here carries only application and user, while Discord's READY also holds
            // fields such as session_id, resume_gateway_url and guilds.
            JsonObject ready = new JsonObject();
            JsonObject application = new JsonObject();
            application.addProperty("id", APPLICATION);
            ready.add("application", application);
            ready.add("user", user(APPLICATION, "AWD-Bot"));
            connection.send(packet(0, "READY", ready).toString());
            System.out.println("[Discord] Bot angemeldet");
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
        System.out.println("[Discord] Gateway-Fehler: " + error);
    }

    private JsonObject packet(int op, String type, JsonObject data) {
        JsonObject packet = new JsonObject();
        packet.addProperty("op", op);
        if (type != null) {
            packet.addProperty("t", type);
            packet.addProperty("s", sequence.incrementAndGet());
        }
        packet.add("d", data);
        return packet;
    }

    private static JsonObject user(String id, String name) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("username", name);
        return user;
    }

    private void rest(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 404;
        if ("PUT".equals(exchange.getRequestMethod()) && "applications".equals(path[3])) {
            status = 401;
            if (("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                String guild = path.length > 6 ? path[6] : "";
                JsonArray set = JsonParser.parseString(body).getAsJsonArray();
                commands.put(guild, set);
                List<String> names = new ArrayList<>();
                for (JsonElement command : set) names.add(command.getAsJsonObject().get("name").getAsString());
                System.out.println("[Discord] Befehle registriert (" + (guild.isEmpty() ? "global" : "Server " + guild)
                        + "): " + String.join(", ", names));
                // The reply is 200 with no body, whereas Discord answers a bulk command overwrite
                // with the registered commands.
                status = 200;
            }
        } else if ("POST".equals(exchange.getRequestMethod()) && "interactions".equals(path[3])) {
            // Any POST under interactions/<id>/<token> completes the reply; unlike Discord, the
            // path after the token and the callback type are not checked.
            CompletableFuture<JsonObject> reply = replies.remove(path[4] + "/" + path[5]);
            if (reply != null) {
                reply.complete(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data"));
                status = 204;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * Sends a slash command of a user in the guild to the bot, permissions as Discord's decimal
     * bitfield, and returns the data of the bot's answer. A user option takes a user id and carries
     * the name that the stand-in knows for it.
     */
    public JsonObject interact(String userId, String userName, String permissions, String command,
                               Map<String, String> options) throws Exception {
        userNames.put(userId, userName);
        JsonObject definition = null;
        String guild = GUILD;
        for (Map.Entry<String, JsonArray> set : commands.entrySet()) {
            for (JsonElement candidate : set.getValue()) {
                if (candidate.getAsJsonObject().get("name").getAsString().equals(command)) {
                    definition = candidate.getAsJsonObject();
                    if (!set.getKey().isEmpty()) guild = set.getKey();
                }
            }
        }
        WebSocket bot = session;
        if (definition == null) throw new IllegalStateException("/" + command + " ist nicht registriert");
        if (bot == null || !bot.isOpen()) throw new IllegalStateException("kein Bot verbunden");
        JsonArray optionArray = new JsonArray();
        JsonObject users = new JsonObject();
        for (Map.Entry<String, String> given : options.entrySet()) {
            int type = 3;
            for (JsonElement defined : definition.getAsJsonArray("options")) {
                if (defined.getAsJsonObject().get("name").getAsString().equals(given.getKey())) {
                    type = defined.getAsJsonObject().get("type").getAsInt();
                }
            }
            JsonObject option = new JsonObject();
            option.addProperty("name", given.getKey());
            option.addProperty("type", type);
            if (type == 5) option.addProperty("value", Boolean.parseBoolean(given.getValue()));
            else option.addProperty("value", given.getValue());
            if (type == 6) users.add(given.getValue(), user(given.getValue(), userNames.getOrDefault(given.getValue(), given.getValue())));
            optionArray.add(option);
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", command);
        data.addProperty("type", 1);
        data.add("options", optionArray);
        JsonObject resolved = new JsonObject();
        resolved.add("users", users);
        data.add("resolved", resolved);
        JsonObject member = new JsonObject();
        member.addProperty("permissions", permissions);
        member.add("user", user(userId, userName));
        // Interaction ids come from System.nanoTime here rather than being Discord snowflakes.
        String id = Long.toString(System.nanoTime());
        String interactionToken = "interaction-" + id;
        JsonObject interaction = new JsonObject();
        interaction.addProperty("type", 2);
        interaction.addProperty("id", id);
        interaction.addProperty("token", interactionToken);
        interaction.addProperty("application_id", APPLICATION);
        interaction.addProperty("guild_id", guild);
        interaction.add("data", data);
        interaction.add("member", member);
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        replies.put(id + "/" + interactionToken, reply);
        bot.send(packet(0, "INTERACTION_CREATE", interaction).toString());
        try {
            // An unanswered interaction fails after 10 seconds with a TimeoutException, whereas
            // Discord gives a bot 3 seconds for its first response.
            return reply.get(10, TimeUnit.SECONDS);
        } finally {
            replies.remove(id + "/" + interactionToken);
        }
    }
}
