/*
 * Helpers for the server whitelist. One reads a whitelist JSON array and collects the UUIDs of
 * entries that lack a player name; the other adds a named entry to the running server's whitelist
 * through reflection. The two share no state.
 */
package de.galvedor.whitelist;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Hilfen rund um Whitelist-Eintraege und deren Namen. */
final class WhitelistNames {

    private WhitelistNames() {}

    /** UUIDs der Eintraege ohne Namen (Eintraege ohne uuid werden uebersprungen). */
    static List<UUID> withoutName(String json) {
        List<UUID> out = new ArrayList<>();
        JsonElement root = JsonParser.parseString(json);
        // Anything other than a top-level array yields an empty list; an element that is not an
        // object makes getAsJsonObject throw.
        if (!root.isJsonArray()) return out;
        for (JsonElement el : root.getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            if (!o.has("uuid")) continue;
            // A name counts as missing when it is absent, JSON null or the empty string.
            if (o.has("name") && !o.get("name").isJsonNull() && !o.get("name").getAsString().isEmpty()) continue;
            out.add(UUID.fromString(o.get("uuid").getAsString()));
        }
        return out;
    }

    /** Traegt den Spieler per Reflection mit Namen auf der Whitelist des Servers ein. */
    static void add(Object server, UUID uuid, String name) throws ReflectiveOperationException {
        Object handle = server.getClass().getMethod("getHandle").invoke(server);
        Object whitelist = handle.getClass().getMethod("getWhiteList").invoke(handle);
        // The server classes are loaded through the whitelist's own class loader so that they
        // resolve inside the server runtime; a missing class, constructor or method surfaces as a
        // ReflectiveOperationException.
        ClassLoader cl = whitelist.getClass().getClassLoader();
        Class<?> nameAndId = Class.forName("net.minecraft.server.players.NameAndId", true, cl);
        Class<?> entryClass = Class.forName("net.minecraft.server.players.UserWhiteListEntry", true, cl);
        // The entry is built from a UUID and name pair, so the given name is stored together with
        // the UUID.
        Object profile = nameAndId.getConstructor(UUID.class, String.class).newInstance(uuid, name);
        Object entry = entryClass.getConstructor(nameAndId).newInstance(profile);
        // add is usually inherited from a generic base list, so its erased parameter is a
        // supertype of the entry class and an exact-type lookup would miss it.
        for (Method method : whitelist.getClass().getMethods()) {
            if (method.getName().equals("add") && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(entryClass)) {
                method.invoke(whitelist, entry);
                return;
            }
        }
        throw new NoSuchMethodException(whitelist.getClass().getName() + ".add(" + entryClass.getName() + ")");
    }
}
