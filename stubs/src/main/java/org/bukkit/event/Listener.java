/* Stand-in for the Bukkit API (no registry serves it): only the members that the plugin calls. */
package org.bukkit.event;

public interface Listener {
}
