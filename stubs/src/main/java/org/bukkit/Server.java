/* Stand-in for the Bukkit API (no registry serves it): only the members that the plugin calls. */
package org.bukkit;

import java.io.File;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The server's folder, where whitelist.json lies. */
    File getWorldContainer();
}
