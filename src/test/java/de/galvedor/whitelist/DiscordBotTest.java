/*
 * Tests DiscordBot against the Discord endpoint in TestServer.DISCORD. The live test starts a bot,
 * waits for command registration, sends an interaction and checks the reply, heartbeats and
 * reconnects. The other two tests call parseInteraction and commandDefinition directly, with the
 * mode flags in constructor order: whitelist mode first, unlink enabled second.
 */
package de.galvedor.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import standin.DiscordStandIn;

class DiscordBotTest {

    /** Launched before DiscordBot is first touched, so that the bot reads the stand-in's address. */
    static final DiscordStandIn DISCORD = TestServer.DISCORD;

    /**
     * Collects the name field of each command object in order, so whole command lists can be
     * compared.
     */
    static List<String> names(JsonArray commands) {
        List<String> names = new ArrayList<>();
        for (JsonElement command : commands) names.add(command.getAsJsonObject().get("name").getAsString());
        return names;
    }

    @Test
    void botConnectsRegistersAnswersPrivatelyAndReconnects() throws Exception {
        Logger log = Logger.getLogger("DiscordBotTest");
        // Code mode with unlink enabled; the handler echoes the command name so the reply text can
        // be checked.
        DiscordBot bot = new DiscordBot(TestServer.TOKEN, "42", log, i -> "Antwort auf /" + i.command(), false, true);
        DiscordBot wrongToken = new DiscordBot("wrong", "", log, i -> "", false, true);
        // DISCORD is shared with other tests, so its counters are compared with baselines taken
        // here, not with zero.
        int identified = DISCORD.identified.get();
        bot.start();
        try {
            TestServer.await(() -> DISCORD.registered("42") != null);
            assertEquals(List.of("link", "verknuepfen", "unlink", "unlink-user", "accounts"), names(DISCORD.registered("42")));
            JsonObject reply = DISCORD.interact("1", "Alice", "0", "accounts", Map.of());
            assertEquals("Antwort auf /accounts", reply.get("content").getAsString());
            // Flag 64 is Discord's ephemeral flag, so only the user who invoked the command sees
            // the answer.
            assertEquals(64, reply.get("flags").getAsInt());
            int heartbeats = DISCORD.heartbeats.get();
            TestServer.await(() -> DISCORD.heartbeats.get() >= heartbeats + 2);

            int opened = DISCORD.opened.get();
            // Closing with 1001 makes the bot reconnect, and together with wrongToken's first
            // connect that gives two new identifies and two new connections. After the wait the
            // count must not grow further, so the bot reconnects once and the refused token is not
            // retried.
            DISCORD.getConnections().forEach(connection -> connection.close(1001));
            wrongToken.start();
            TestServer.await(() -> DISCORD.identified.get() == identified + 2);
            Thread.sleep(1500);
            assertEquals(opened + 2, DISCORD.opened.get(), "one reconnect, none after 4004");
        } finally {
            bot.stop();
            wrongToken.stop();
        }
    }

    static JsonObject interaction(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    void parseInteractionTakesInvokerPermissionsAndOnlyTheModesCommands() {
        // Permissions '40' is 32 + 8, and PluginTest treats each of those bits as team, so this
        // member is team; the resolved user supplies the display name Bob for id 7.
        DiscordBot.Interaction member = DiscordBot.parseInteraction(interaction("{type: 2, data: {name: 'unlink-user',"
                + " options: [{name: 'user', value: '7'}, {name: 'bestaetigen', value: true}],"
                + " resolved: {users: {'7': {id: '7', username: 'bob', global_name: 'Bob'}}}},"
                + " member: {permissions: '40', user: {id: '1', username: 'alice'}}}"), false, false);
        assertEquals("1", member.userId());
        assertTrue(member.isTeam() && member.confirmed());
        assertEquals("Bob", member.names().get("7"));
        // A direct message carries user instead of member, and that caller is not team.
        DiscordBot.Interaction direct = DiscordBot.parseInteraction(interaction("{type: 2, data: {name: 'accounts'},"
                + " user: {id: '2', username: 'carol'}}"), true, false);
        assertEquals("2", direct.userId());
        assertFalse(direct.isTeam());
        // Unparsable permissions read as not team rather than failing the parse.
        DiscordBot.Interaction badPermissions = DiscordBot.parseInteraction(interaction("{type: 2, data: {name: 'accounts'},"
                + " member: {permissions: 'x', user: {id: '3', username: 'dan'}}}"), false, false);
        assertFalse(badPermissions.isTeam());
        String user = ", user: {id: '2', username: 'carol'}}";
        // Null means the interaction is ignored: link in whitelist mode, whitelist in code mode,
        // unlink when unlink is disabled, and type 3, which is not a slash command.
        assertNull(DiscordBot.parseInteraction(interaction("{type: 2, data: {name: 'link'}" + user), true, true));
        assertNull(DiscordBot.parseInteraction(interaction("{type: 2, data: {name: 'whitelist'}" + user), false, true));
        assertNull(DiscordBot.parseInteraction(interaction("{type: 2, data: {name: 'unlink'}" + user), true, false));
        assertNull(DiscordBot.parseInteraction(interaction("{type: 3, data: {name: 'accounts'}" + user), true, true));
    }

    @Test
    void commandDefinitionFollowsTheMode() {
        JsonArray codeMode = DiscordBot.commandDefinition(false, false);
        assertEquals(List.of("link", "verknuepfen", "unlink-user", "accounts"), names(codeMode));
        JsonObject code = codeMode.get(0).getAsJsonObject().getAsJsonArray("options").get(0).getAsJsonObject();
        assertEquals("code", code.get("name").getAsString());
        // Six is the code length that login messages show; PluginTest matches six digits there.
        assertEquals(6, code.get("min_length").getAsInt());
        JsonArray whitelistMode = DiscordBot.commandDefinition(true, true);
        assertEquals(List.of("whitelist", "unlink", "unlink-user", "accounts"), names(whitelistMode));
        assertEquals("name", whitelistMode.get(0).getAsJsonObject().getAsJsonArray("options").get(0)
                .getAsJsonObject().get("name").getAsString());
        // unlink-user defaults to members holding bit 32, the same bit the team check accepts.
        assertEquals("32", whitelistMode.get(2).getAsJsonObject().get("default_member_permissions").getAsString());
    }
}
