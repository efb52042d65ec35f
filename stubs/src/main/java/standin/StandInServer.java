/*
 * Stand-in server program (the game server is not served): does the host's part for the plugins and
 * no more. In its folder it starts the Discord stand-in, has LiteBans present, loads each jar in
 * plugins/ by its plugin.yml in a class loader of its own, enables it on the server thread and then
 * reads console commands from standard input: join, ban, discord and stop.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import litebans.api.Entry;
import litebans.api.Events;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserWhiteList;
import org.bukkit.Server;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private final File folder;
    private final DiscordStandIn discord;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PlayerList playerList;
    private final List<JavaPlugin> enabled = new ArrayList<>();

    public StandInServer(File folder, DiscordStandIn discord) {
        this.folder = folder;
        this.discord = discord;
        this.playerList = new PlayerList(new UserWhiteList(new File(folder, "whitelist.json")));
        // LiteBans is only named here, so getPlugin("LiteBans") is non-null although no LiteBans
        // jar is loaded; its ban entries come from the ban console command.
        pluginManager.addPlugin(() -> "LiteBans");
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        DiscordStandIn discord = DiscordStandIn.launch(System.getProperty("standin.token", "standin-token"), 41250);
        StandInServer server = new StandInServer(new File("."), discord);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.enable(jar.toURI().toURL());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                System.out.println(server.command(line));
            } catch (Exception e) {
                System.out.println("Fehler: " + e);
            }
        }
        server.disable();
        System.exit(0);
    }

    /** Loads a plugin (a jar or a class folder) by its plugin.yml and enables it. */
    public void enable(URL location) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{location}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        // Only name and main are read from plugin.yml; depend, softdepend and load order, which
        // Bukkit honours, are ignored.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        pluginManager.addPlugin(plugin);
        scheduler.runAndWait(plugin::onEnable);
        enabled.add(plugin);
    }

    public void disable() throws Exception {
        // Plugins are disabled in the order they were enabled, whereas Bukkit disables them in
        // reverse order.
        for (JavaPlugin plugin : enabled) scheduler.runAndWait(plugin::onDisable);
        enabled.clear();
    }

    /** Runs one console command and returns what it prints, once the tasks it queued have run. */
    public String command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String out;
        switch (words[0]) {
            case "join" -> {
                AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(words[1], UUID.fromString(words[2]));
                // Bukkit fires this event on an async thread, but here it runs on the thread that
                // calls command.
                pluginManager.callEvent(event);
                out = event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED
                        ? words[1] + " ist dem Server beigetreten"
                        : words[1] + " abgewiesen: " + event.getKickMessage();
            }
            case "ban" -> {
                String reason = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
                Events.get().add(new Entry("ban", words[1], words[2], reason));
                out = words[1] + " gebannt von " + words[2] + ": " + reason;
            }
            case "discord" -> {
                Map<String, String> options = new LinkedHashMap<>();
                for (String option : Arrays.copyOfRange(words, 5, words.length)) {
                    String[] pair = option.split("=", 2);
                    options.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                out = discord.interact(words[1], words[2], words[3], words[4], options).get("content").getAsString();
            }
            default -> out = "Befehle: join <name> <uuid>, ban <uuid> <executor> <reason...>, "
                    + "discord <user id> <user name> <permissions> <command> [option=value ...], stop";
        }
        scheduler.runAndWait(() -> { });
        return out;
    }

    /** The server's player list, through which WhitelistNames reaches the whitelist. */
    public PlayerList getHandle() {
        return playerList;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }
}
