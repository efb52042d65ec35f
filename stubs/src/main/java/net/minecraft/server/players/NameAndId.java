/* Stand-in for the server's whitelist classes (the server is not served): what WhitelistNames reaches by reflection. */
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
