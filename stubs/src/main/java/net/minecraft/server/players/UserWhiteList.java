/* Stand-in for the server's whitelist classes (the server is not served): what WhitelistNames reaches by reflection. */
package net.minecraft.server.players;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The server's whitelist.json: one entry with uuid and name per UUID. */
public class UserWhiteList {

    private final File file;

    public UserWhiteList(File file) {
        this.file = file;
    }

    /** Adds the entry, replacing the one with the same UUID, and writes the file. */
    public synchronized void add(UserWhiteListEntry entry) throws IOException {
        JsonArray entries = file.exists()
                ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray() : new JsonArray();
        String uuid = entry.user().id().toString();
        entries.asList().removeIf(old -> uuid.equals(old.getAsJsonObject().get("uuid").getAsString()));
        JsonObject added = new JsonObject();
        added.addProperty("uuid", uuid);
        added.addProperty("name", entry.user().name());
        entries.add(added);
        Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(entries));
    }
}
