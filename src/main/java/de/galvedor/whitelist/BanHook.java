/*
 * Subscribes to LiteBans events and passes each newly added ban to the given BanListener, but only
 * when it has a UUID that parses. Other entry types, entries without a UUID and malformed UUID
 * strings are dropped without notice.
 */
package de.galvedor.whitelist;

import java.util.UUID;

import litebans.api.Entry;
import litebans.api.Events;

/**
 * Anbindung an LiteBans: meldet neu eingetragene Bans an einen
 * {@link BanListener}.
 */
final class BanHook {

    /** True, wenn ein entryAdded-Event aus LiteBans fuer einen Ban steht. */
    static boolean isBan(String type) {
        return "ban".equalsIgnoreCase(type);
    }

    interface BanListener {
        void banned(UUID uuid, String executorName, String reason);
    }

    static void register(BanListener listener) {
        Events.get().register(new Events.Listener() {
            @Override
            public void entryAdded(Entry entry) {
                if (!isBan(entry.getType()) || entry.getUuid() == null) {
                    return;
                }
                try {
                    // UUID.fromString throws IllegalArgumentException for a malformed string;
                    // catching it keeps one bad entry from escaping the event callback.
                    listener.banned(UUID.fromString(entry.getUuid()),
                            entry.getExecutorName(), entry.getReason());
                } catch (IllegalArgumentException ignored) {
                }
            }
        });
    }
}
