/* Stand-in for the server's whitelist classes (the server is not served): what WhitelistNames reaches by reflection. */
package net.minecraft.server.players;

import com.google.gson.JsonObject;

/** One entry of a stored user list, keyed by its user. */
public abstract class StoredUserEntry<T> {

    private final T user;

    protected StoredUserEntry(T user) {
        this.user = user;
    }

    public T getUser() {
        return user;
    }

    /** Writes the entry's fields; "uuid" identifies it in the list. */
    protected abstract void serialize(JsonObject json);
}
