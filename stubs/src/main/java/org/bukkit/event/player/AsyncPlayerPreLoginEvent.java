/* Stand-in for the Bukkit API (no registry serves it): only the members that the plugin calls. */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/** A login attempt, before the player is let in. */
public class AsyncPlayerPreLoginEvent extends Event {

    public enum Result { ALLOWED, KICK_WHITELIST }

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
