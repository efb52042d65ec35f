/* Stand-in for the server's whitelist classes (the server is not served): what WhitelistNames reaches by reflection. */
package net.minecraft.server.players;

public record UserWhiteListEntry(NameAndId user) {
}
