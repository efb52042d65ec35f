/*
 * Runs the plugin end to end in TestServer. server.run takes console lines such as join, discord
 * and ban, and server.link sets up a linked account. Results are checked through the returned
 * text, the log and whitelist.json. A discord line gives user id, name, permissions, command and
 * key=value options. Each test uses its own temporary folder, but DISCORD is shared, so connection
 * counts are compared with baselines.
 */
package de.galvedor.whitelist;

import static de.galvedor.whitelist.TestServer.DISCORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, run at the stand-in server's console as a server owner runs them. */
class PluginTest {

    static final String STEVE = "11111111-2222-3333-4444-555555555555";
    /**
     * Used as the Bedrock account: accounts lists Alex, who joins with this id, as Bedrock.
     */
    static final String BEDROCK = "00000000-0000-0000-0009-01f1e2d3c4b5";

    @TempDir
    Path folder;

    /** A server in whitelist mode where Alice has linked Steve (Java) and Alex (Bedrock). */
    TestServer aliceWithTwoAccounts() throws Exception {
        TestServer server = new TestServer(folder, TestServer.config(true));
        server.link("1", "Alice", "Steve", STEVE);
        server.link("1", "Alice", "Alex", BEDROCK);
        return server;
    }

    @Test
    void startWritesConfigWarnsWithoutTokenAndStopStopsTheBot() throws Exception {
        // Without a config the plugin writes the default with an empty token, warns and opens no
        // connection. Closing a server whose bot is running must leave no connection open.
        int opened = DISCORD.opened.get();
        try (TestServer server = new TestServer(folder.resolve("a"), null)) {
            assertTrue(Files.readString(folder.resolve("a/plugins/AWD/config.yml")).contains("token: \"\""));
            assertTrue(server.log.stream().anyMatch(line -> line.contains("Kein Bot-Token")));
        }
        assertEquals(opened, DISCORD.opened.get());
        new TestServer(folder.resolve("b"), TestServer.config(false)).close();
        TestServer.await(() -> DISCORD.getConnections().isEmpty());
    }

    @Test
    void codeModeRefusesWithTheSameCodeUntilLinked() throws Exception {
        try (TestServer server = new TestServer(folder, TestServer.config(false))) {
            String refused = server.run("join Steve " + STEVE);
            // The refusal ends in /link and six digits; joining again gives the identical message,
            // so the code persists until it is used.
            Matcher code = Pattern.compile("/link (\\d{6})$").matcher(refused);
            assertTrue(code.find(), refused);
            assertEquals(refused, server.run("join Steve " + STEVE));
            // verknuepfen is an alias of link, and x is simply an invalid code.
            assertTrue(server.run("discord 1 Alice 0 verknuepfen code=x").startsWith("❌ Der Code ist ungueltig"));
            assertTrue(server.run("discord 1 Alice 0 link code=" + code.group(1)).startsWith("✅ Steve ist jetzt"));
            assertEquals("Steve ist dem Server beigetreten", server.run("join Steve " + STEVE));
        }
    }

    @Test
    void whitelistModeLinksARecentAttemptAndWhitelistsIt() throws Exception {
        try (TestServer server = new TestServer(folder, TestServer.config(true))) {
            assertTrue(server.run("join Steve " + STEVE).endsWith("/whitelist Steve"));
            // An unknown name is refused. steve in lower case matches Steve's attempt, and the
            // whitelist file then gets his UUID and name.
            assertTrue(server.run("discord 1 Alice 0 whitelist name=Herobrine").startsWith("❌ Kein Beitrittsversuch"));
            assertTrue(server.run("discord 1 Alice 0 whitelist name=steve").startsWith("✅ Steve ist jetzt"));
            String whitelist = Files.readString(folder.resolve("whitelist.json"));
            assertTrue(whitelist.contains(STEVE) && whitelist.contains("\"Steve\""), whitelist);
            assertEquals("Steve ist dem Server beigetreten", server.run("join Steve " + STEVE));
            // The attempt was removed when Steve was linked, so Bob cannot claim him.
            assertTrue(server.run("discord 2 Bob 0 whitelist name=Steve").startsWith("❌ Kein"), "attempt dropped");
            for (int i = 0; i < LinkStore.MAX_FAILS; i++) server.run("discord 2 Bob 0 whitelist name=Herobrine");
            // After MAX_FAILS failed lookups Bob is locked, and the lock is reported before any
            // lookup.
            assertTrue(server.run("discord 2 Bob 0 whitelist name=Herobrine").startsWith("⛔"), "lock checked first");
        }
    }

    @Test
    void unlinkPicksByNameAndNeedsConfirmation() throws Exception {
        try (TestServer server = aliceWithTwoAccounts()) {
            // With two links and no name given, both are listed instead of one being chosen.
            assertTrue(server.run("discord 1 Alice 0 unlink").contains("(Steve, Alex)"));
            server.link("2", "Bob", "Notch", "22222222-2222-3333-4444-555555555555");
            // Bob names Alice's Steve and is refused.
            assertTrue(server.run("discord 2 Bob 0 unlink name=Steve").startsWith("❌ Mit deinem Discord ist kein"));
            assertTrue(server.run("discord 1 Alice 0 unlink name=Steve").startsWith("ℹ️ Vorschau"));
            // The preview removed nothing: Steve still gets in.
            assertEquals("Steve ist dem Server beigetreten", server.run("join Steve " + STEVE));
            assertTrue(server.run("discord 1 Alice 0 unlink name=Steve bestaetigen=true").startsWith("✅"));
            assertTrue(server.run("join Steve " + STEVE).contains("abgewiesen"));
        }
    }

    @Test
    void unlinkUserIsForTheTeamAndRemovesAllLinks() throws Exception {
        try (TestServer server = aliceWithTwoAccounts()) {
            // Permission 16 is not team, while 32 and 8 each are, and the confirmed call removes
            // both of Alice's links.
            assertTrue(server.run("discord 3 Guest 16 unlink-user user=1").startsWith("⛔"));
            assertTrue(server.run("discord 3 Mod 32 unlink-user user=1").startsWith("ℹ️ Vorschau: Von Alice"));
            assertTrue(server.run("discord 3 Mod 8 unlink-user user=1 bestaetigen=true").startsWith("✅ 2 Verknuepfung(en)"));
            assertTrue(server.run("join Alex " + BEDROCK).contains("abgewiesen"));
        }
    }

    @Test
    void accountsListsLinksWithEditionAndLimits() throws Exception {
        try (TestServer server = aliceWithTwoAccounts()) {
            // The exact layout is a header, one line per link with its edition, then the limits.
            // With both limits reached, whitelist is refused before the name is looked up.
            assertEquals("Deine verknuepften Minecraft-Accounts:\n- Steve (Java)\n- Alex (Bedrock)\n"
                    + "Erlaubt: 1 Java und 1 Bedrock.", server.run("discord 1 Alice 0 accounts"));
            assertTrue(server.run("discord 1 Alice 0 whitelist name=Herobrine").startsWith("❌ Dein Discord hat schon"));
        }
    }

    @Test
    void banDropsLinkAndAttempts() throws Exception {
        try (TestServer server = new TestServer(folder, TestServer.config(true))) {
            server.link("1", "Alice", "Steve", STEVE);
            // Alex's join leaves a whitelist-mode attempt, and banning him drops it, so Alice
            // cannot claim Alex later. Banning Steve drops his link and logs the executor and the
            // reason.
            server.run("join Alex " + BEDROCK);
            server.run("ban " + STEVE + " Admin Griefing am Spawn");
            server.run("ban " + BEDROCK + " Admin Griefing");
            assertTrue(server.log.stream().anyMatch(line -> line.contains("Steve durch Admin (Griefing am Spawn)")));
            assertTrue(server.run("join Steve " + STEVE).contains("abgewiesen"));
            assertTrue(server.run("discord 1 Alice 0 whitelist name=Alex").startsWith("❌ Kein Beitrittsversuch"));
        }
    }

    @Test
    void restartKeepsLinksAndNamesNamelessWhitelistEntries() throws Exception {
        try (TestServer server = new TestServer(folder, TestServer.config(true))) {
            server.link("1", "Alice", "Steve", STEVE);
        }
        // Between runs the whitelist gets a nameless entry for Steve; the restart keeps his link
        // and fills in his name from it.
        Files.writeString(folder.resolve("whitelist.json"), "[{\"uuid\": \"" + STEVE + "\", \"name\": \"\"}]");
        try (TestServer server = new TestServer(folder, TestServer.config(true))) {
            assertEquals("Steve ist dem Server beigetreten", server.run("join Steve " + STEVE));
            assertTrue(Files.readString(folder.resolve("whitelist.json")).contains("\"Steve\""));
        }
    }
}
