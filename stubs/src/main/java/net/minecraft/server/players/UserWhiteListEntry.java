/* Stand-in for the server's whitelist classes (the server is not served): what WhitelistNames reaches by reflection. */
package net.minecraft.server.players;

import com.google.gson.JsonObject;

public class UserWhiteListEntry extends StoredUserEntry<NameAndId> {

    public UserWhiteListEntry(NameAndId user) {
        super(user);
    }

    @Override
    protected void serialize(JsonObject json) {
        json.addProperty("uuid", getUser().id().toString());
        json.addProperty("name", getUser().name());
    }
}
