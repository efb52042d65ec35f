/* Stand-in for the server's whitelist classes (the server is not served): what WhitelistNames reaches by reflection. */
package net.minecraft.server.players;

import java.io.File;

/** The server's whitelist.json: one entry with uuid and name per UUID. */
public class UserWhiteList extends StoredUserList<NameAndId, UserWhiteListEntry> {

    public UserWhiteList(File file) {
        super(file);
    }
}
