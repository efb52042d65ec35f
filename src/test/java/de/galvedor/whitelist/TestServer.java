/*
 * Runs a StandInServer in the given folder with the plugin loaded from the test classpath, and
 * records each message logged to the "AWD" logger in log. Every instance shares the one DISCORD,
 * so the constructor waits for a fresh Identify and for the mode's global commands before
 * returning. Tests drive the server through run and link, then close it, which disables the
 * plugins and detaches the log handler.
 */
package de.galvedor.whitelist;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.DiscordStandIn;
import standin.StandInServer;

/**
 * The stand-in server in a folder, with this plugin loaded by its plugin.yml, and the one Discord
 * stand-in of the test JVM: DiscordBot reads its address once per class loader.
 */
final class TestServer implements AutoCloseable {

    static final String TOKEN = "test-token";
    /**
     * A failed launch throws from the static initializer, so the class cannot be initialized and
     * every use of TestServer fails.
     */
    static final DiscordStandIn DISCORD = launch();

    final Path folder;
    final StandInServer server;
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    private static DiscordStandIn launch() {
        try {
            // The 200 is sent to the bot as heartbeat_interval in Hello.
            return DiscordStandIn.launch(TOKEN, 200);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String config(boolean whitelist) {
        return "token: " + TOKEN + "\nwhitelist: " + whitelist
                + "\nunlink: true\ncode-minutes: 10\nattempt-minutes: 10\nmax-java: 1\nmax-bedrock: 1\n";
    }

    /** Starts the server; with a config, it waits until the bot has registered the mode's commands. */
    TestServer(Path folder, String config) throws Exception {
        this.folder = folder;
        Files.createDirectories(folder.resolve("plugins/AWD"));
        if (config != null) Files.writeString(folder.resolve("plugins/AWD/config.yml"), config);
        Logger.getLogger("AWD").addHandler(handler);
        // The count is taken before start because DISCORD is shared, so only an Identify after
        // this point shows that this server's bot connected.
        int identified = DISCORD.identified.get();
        server = new StandInServer(folder.toFile(), DISCORD);
        server.enable(WhitelistPlugin.class.getProtectionDomain().getCodeSource().getLocation());
        if (config != null) {
            // The name is quoted so that it matches the command's JSON name string exactly in the
            // global set.
            String command = config.contains("whitelist: true") ? "\"whitelist\"" : "\"link\"";
            await(() -> DISCORD.identified.get() > identified && DISCORD.registered("") != null
                    && DISCORD.registered("").toString().contains(command));
        }
    }

    String run(String line) throws Exception {
        return server.command(line);
    }

    /** Links the player in whitelist mode: a join attempt, then /whitelist. */
    String link(String userId, String userName, String player, String uuid) throws Exception {
        run("join " + player + " " + uuid);
        return run("discord " + userId + " " + userName + " 0 whitelist name=" + player);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about 10 seconds, then one last check before failing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    @Override
    public void close() throws Exception {
        server.disable();
        Logger.getLogger("AWD").removeHandler(handler);
    }
}
