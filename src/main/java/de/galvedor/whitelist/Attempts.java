/*
 * Remembers, per lower-cased player name, the most recent join attempt with its UUID and time, so
 * that a name typed elsewhere can be mapped back to that UUID. record writes entries and purges
 * expired ones, while find only skips expired ones, so stale entries stay until the next record
 * call. Because the map key is the lower-cased name, a second attempt under the same name replaces
 * the first, even when it has another UUID.
 */
package de.galvedor.whitelist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-sichere Merkliste der letzten Beitrittsversuche je Spielname
 * (mit UUID und Zeitpunkt). Eintraege verfallen nach {@code ttlMillis}.
 */
final class Attempts {

    /**
     * time is the caller-supplied now in milliseconds; an entry counts as valid while now - time
     * <= ttlMillis.
     */
    record Attempt(UUID uuid, String name, long time) {}

    /**
     * Treffer: Ist {@code ambiguous}, war mehr als ein gueltiger Eintrag
     * zum Spielnamen vorhanden - die Zuweisung ist dann nicht belastbar.
     */
    record Found(Attempt attempt, boolean ambiguous) {}

    private final Map<String, Attempt> byName = new ConcurrentHashMap<>();
    private final long ttlMillis;

    Attempts(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    void record(UUID uuid, String name, long now) {
        byName.values().removeIf(attempt -> now - attempt.time() > ttlMillis);
        byName.put(name.toLowerCase(Locale.ROOT), new Attempt(uuid, name, now));
    }

    /**
     * Schneidet fuehrende Zeichen ab, die weder Buchstabe, Ziffer noch
     * Unterstrich sind, und schreibt den Rest klein.
     */
    static String stripped(String name) {
        return name.replaceFirst("^[^A-Za-z0-9_]+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Sucht den Spieler: erst exakt mit kleingeschriebenem Namen, dann
     * ohne fuehrende Sonderzeichen. Passen dabei mehrere Eintraege, wird
     * der erste mit {@code ambiguous} geliefert.
     */
    Found find(String name, long now) {
        if (name == null) {
            return null;
        }
        String input = name.trim();
        Attempt attempt = byName.get(input.toLowerCase(Locale.ROOT));
        if (attempt != null && now - attempt.time() <= ttlMillis) {
            return new Found(attempt, false);
        }
        List<Attempt> matches = new ArrayList<>();
        for (Attempt candidate : byName.values()) {
            if (now - candidate.time() > ttlMillis) {
                continue;
            }
            // Example: a stored name ".Steve" misses the exact key "steve" for the input "steve",
            // but both sides strip to "steve", so it matches here. Underscores count as name
            // characters and are kept.
            if (stripped(candidate.name()).equals(stripped(input))) {
                matches.add(candidate);
            }
        }
        if (matches.isEmpty()) {
            return null;
        }
        return matches.size() == 1 ? new Found(matches.get(0), false)
                : new Found(matches.get(0), true);
    }

    /** Entfernt alle Eintraege mit dieser UUID. */
    void remove(UUID uuid) {
        byName.values().removeIf(a -> a.uuid().equals(uuid));
    }
}
