/* Stand-in for the server's whitelist classes (the server is not served): what WhitelistNames reaches by reflection. */
package net.minecraft.server.players;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A JSON array of entries in one file; add is inherited by the concrete lists, as on the server. */
public class StoredUserList<K, V extends StoredUserEntry<K>> {

    private final File file;

    public StoredUserList(File file) {
        this.file = file;
    }

    /** Adds the entry, replacing the one with the same UUID, and writes the file. */
    public synchronized void add(V entry) throws IOException {
        JsonArray entries = file.exists()
                ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray() : new JsonArray();
        JsonObject added = new JsonObject();
        entry.serialize(added);
        String uuid = added.get("uuid").getAsString();
        entries.asList().removeIf(old -> uuid.equals(old.getAsJsonObject().get("uuid").getAsString()));
        entries.add(added);
        Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(entries));
    }
}
