/*
 * Keeps an in-memory index of links between player UUIDs and Discord accounts, mirrored to a
 * Table, and hands out six-digit codes that a Discord account redeems to create a link. codeFor
 * issues a code for a player. redeem checks the lockout, the per-edition profile limits and the
 * code before it indexes and saves the new link, while linkDirect links without a code. Failed
 * redeems are counted per Discord account and lock that account for the rest of a fixed window.
 * All non-static store methods synchronize on the store, and load fills the indexes from the
 * table.
 */
package de.galvedor.whitelist;

import de.galvedor.api.Row;
import de.galvedor.api.Table;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Speicher der Verknuepfungen UUID <-> Discord-Konto mit Code-Verwaltung.
 * Die Anzahl der Profile je Discord-Konto ist getrennt nach Edition begrenzt.
 */
final class LinkStore {

    /** Persistierte Verknuepfung. */
    record Link(UUID uuid, String name, String discordId, String discordName, long time) {}

    /** Noch nicht eingeloester Verknuepfungs-Code. */
    record Pending(UUID uuid, String name, long expires) {}

    /** Fehlversuche vor der Sperre dieses Discord-Kontos. */
    static final int MAX_FAILS = 5;
    /** Innerhalb dieses Zeitfensters (ms). */
    static final long FAIL_WINDOW_MS = 600_000L;

    private final Table table;
    private final Logger log;
    private final long codeMillis;
    private final int maxJava;
    private final int maxBedrock;
    private final SecureRandom random = new SecureRandom();

    /**
     * Holds one link per UUID; byDiscord holds the same Link objects grouped by account, and index
     * and unlink keep the two maps in step.
     */
    private final Map<UUID, Link> byUuid = new HashMap<>();
    private final Map<String, List<Link>> byDiscord = new HashMap<>();
    /**
     * codes maps a code to its pending player and codeOf is the reverse, so codeFor keeps at most
     * one code in use per UUID.
     */
    private final Map<String, Pending> codes = new HashMap<>();
    private final Map<UUID, String> codeOf = new HashMap<>();
    /** Fehlversuche je Discord-Konto: {Anzahl, Zeitstempel des ersten Fehlers}. */
    private final Map<String, long[]> fails = new HashMap<>();

    /**
     * Allows one Java and one Bedrock profile per Discord account.
     */
    LinkStore(Table table, Logger log, long codeMillis) {
        this(table, log, codeMillis, 1);
    }

    LinkStore(Table table, Logger log, long codeMillis, int maxPerDiscord) {
        this(table, log, codeMillis, maxPerDiscord, maxPerDiscord);
    }

    /** {@code maxJava}/{@code maxBedrock} begrenzen die gleichzeitigen
     *  Profile je Discord-Konto getrennt nach Edition (0 = unbegrenzt). */
    LinkStore(Table table, Logger log, long codeMillis, int maxJava, int maxBedrock) {
        this.table = table;
        this.log = log;
        this.codeMillis = codeMillis;
        // Negative limits are clamped to 0, which the limit checks treat as unlimited.
        this.maxJava = Math.max(0, maxJava);
        this.maxBedrock = Math.max(0, maxBedrock);
    }

    /** Erlaubte gleichzeitige Java-Profile je Discord-Konto. */
    int maxJava() { return maxJava; }

    /** Erlaubte gleichzeitige Bedrock-Profile je Discord-Konto. */
    int maxBedrock() { return maxBedrock; }

    /** Floodgate/Geyser-Spieler haben nullige Most-Significant-Haelfte der UUID. */
    static boolean isBedrock(UUID uuid) {
        return uuid.getMostSignificantBits() == 0L;
    }

    /** Traegt eine Verknuepfung in beide Indizes ein. */
    private void index(Link link) {
        byUuid.put(link.uuid(), link);
        byDiscord.computeIfAbsent(link.discordId(), k -> new ArrayList<>()).add(link);
    }

    /** Verknuepfungen eines Kontos der gewuenschten Edition. */
    private List<Link> ofEdition(String discordId, boolean bedrock) {
        List<Link> out = new ArrayList<>();
        for (Link l : byDiscord.getOrDefault(discordId, List.of())) {
            if (isBedrock(l.uuid()) == bedrock) out.add(l);
        }
        return out;
    }

    /** Bestehende Verknuepfungen des Kontos, falls fuer die Edition der UUID kein
     *  Platz mehr ist (Grenze 0 = unbegrenzt, {@code null} = es geht noch eine).
     *  Bedrock und Java zaehlen dabei nicht zusammen. */
    private List<Link> full(String discordId, UUID uuid) {
        boolean bedrock = isBedrock(uuid);
        // Only the UUID's own edition is counted. With maxJava 2, an account holding two Java
        // links gets both back for a Java UUID, while with one Java link the result is null.
        int max = bedrock ? maxBedrock : maxJava;
        if (max == 0) return null;
        List<Link> links = ofEdition(discordId, bedrock);
        return links.size() < max ? null : links;
    }

    /** Alle Verknuepfungen des Kontos, falls in beiden Editionen kein
     *  Platz mehr ist, sonst {@code null}. */
    private List<Link> fullBoth(String discordId) {
        if (maxJava == 0 || maxBedrock == 0) return null; // eine Edition unbegrenzt -> nie voll
        if (ofEdition(discordId, false).size() >= maxJava
                && ofEdition(discordId, true).size() >= maxBedrock) {
            // Both limits are at least 1 here, so the account has links and its map entry exists;
            // the copy keeps callers from changing the index.
            return List.copyOf(byDiscord.get(discordId));
        }
        return null;
    }

    static Row toRow(Link l) {
        return Row.of(l.uuid().toString())
                .with("name", l.name())
                .with("discord_id", l.discordId())
                .with("discord_name", l.discordName())
                .with("time", l.time());
    }

    static Link fromRow(Row r) {
        // Missing columns fall back to defaults instead of failing; only a malformed key makes
        // UUID.fromString throw.
        return new Link(UUID.fromString(r.key()),
                r.getString("name", "?"),
                r.getString("discord_id", ""),
                r.getString("discord_name", "?"),
                r.getLong("time", 0L));
    }

    synchronized void load() throws Exception {
        // Only the links are reloaded; pending codes and failure counters survive a reload.
        byUuid.clear();
        byDiscord.clear();
        // get() waits for the whole table before indexing.
        for (Row row : table.all().get()) index(fromRow(row));
    }

    private void save(Link link) {
        // The save is not awaited: a failed write is only logged, and the link stays in memory
        // regardless.
        table.put(toRow(link)).exceptionally(ex -> {
            log.severe("Verknuepfung von " + link.name() + " konnte nicht gespeichert werden: " + ex.getMessage());
            return null;
        });
    }

    synchronized Link byUuid(UUID uuid) {
        return byUuid.get(uuid);
    }

    /** Alle Verknuepfungen eines Discord-Kontos (leer = keine). */
    synchronized List<Link> byDiscord(String discordId) {
        List<Link> list = byDiscord.get(discordId);
        // Returns a copy, so callers never see or change the live index list.
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Verknuepfungen, falls das Konto in beiden Editionen kein Profil mehr
     *  uebrig hat, sonst {@code null}. */
    synchronized List<Link> limitReached(String discordId) {
        return fullBoth(discordId);
    }

    synchronized Link byName(String name) {
        // Scans all links case-insensitively; if several players share a name, HashMap order
        // decides which one is returned.
        for (Link l : byUuid.values()) {
            if (l.name().equalsIgnoreCase(name)) return l;
        }
        return null;
    }

    /** Liefert (oder erzeugt) einen gueltigen Code fuer diese UUID. */
    synchronized String codeFor(UUID uuid, String name, long now) {
        // An unexpired code is reused, so asking twice before expiry yields the same code; an
        // expired one is dropped before a new one is drawn.
        String existing = codeOf.get(uuid);
        if (existing != null) {
            Pending p = codes.get(existing);
            if (p != null && p.expires() > now) return existing;
            codes.remove(existing);
        }
        String code;
        do {
            // Zero-padded to six digits, so 42 becomes "000042"; the loop draws again while the
            // number is already a key in codes, including expired entries that are still stored.
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (codes.containsKey(code));
        codes.put(code, new Pending(uuid, name, now + codeMillis));
        codeOf.put(uuid, code);
        return code;
    }

    /** Ergebnis eines Einloese-Versuchs. */
    enum Result { OK, LOCKED, INVALID, DISCORD_TAKEN, PLAYER_TAKEN, ALREADY_LINKED }

    record Outcome(Result result, Link link, List<Link> linked) {
        /** Ohne Liste der belegten Verknuepfungen. */
        Outcome(Result result, Link link) { this(result, link, List.of()); }
    }

    synchronized Outcome redeem(String code, String discordId, String discordName, long now) {
        // Bereits gesperrt? (Fenster abgelaufen -> Sperre aufgehoben)
        long[] rec = fails.get(discordId);
        // The window counts from the first failure, not the last: failures at 0 and 500000 ms are
        // both cleared at any now above 600000.
        if (rec != null && now - rec[1] > FAIL_WINDOW_MS) {
            fails.remove(discordId);
            rec = null;
        }
        // Checked before anything else, so a locked account can't test further codes.
        if (rec != null && rec[0] >= MAX_FAILS) {
            return new Outcome(Result.LOCKED, null);
        }
        // Alle Plaetze beider Editionen belegt -> mit den bestehenden Profilen abweisen.
        List<Link> capped = fullBoth(discordId);
        if (capped != null) {
            return new Outcome(Result.DISCORD_TAKEN, capped.get(0), capped);
        }
        // Codes are looked up trimmed; a null code is treated like an unknown one.
        Pending p = code == null ? null : codes.get(code.trim());
        if (p == null || p.expires() <= now) {
            // Ungueltiger/abgelaufener Code -> Fehlversuch zaehlen.
            if (rec == null) fails.put(discordId, new long[]{1, now});
            else rec[0]++;
            return new Outcome(Result.INVALID, null);
        }
        // A code for a player who is already linked is not consumed.
        Link player = byUuid.get(p.uuid());
        if (player != null) {
            return new Outcome(player.discordId().equals(discordId)
                    ? Result.ALREADY_LINKED : Result.PLAYER_TAKEN, player);
        }
        // Passt das Profil in den Edition-Topf dieser UUID?
        List<Link> linked = full(discordId, p.uuid());
        if (linked != null) {
            return new Outcome(Result.DISCORD_TAKEN, linked.get(0), linked);
        }
        // The code is consumed only after every check has passed; code is non-null here because a
        // null code returned INVALID above.
        codes.remove(code.trim());
        codeOf.remove(p.uuid());
        fails.remove(discordId); // Erfolg -> Fehlversuche zuruecksetzen
        Link link = new Link(p.uuid(), p.name(), discordId, discordName, now);
        index(link);
        save(link);
        return new Outcome(Result.OK, link);
    }

    synchronized boolean isLocked(String discordId, long now) {
        long[] rec = fails.get(discordId);
        if (rec == null) return false;
        // Expires the record as redeem does, so the next failure starts a fresh window.
        if (now - rec[1] > FAIL_WINDOW_MS) {
            fails.remove(discordId);
            return false;
        }
        return rec[0] >= MAX_FAILS;
    }

    /** Zaehlt einen Fehlversuch. */
    synchronized void fail(String discordId, long now) {
        long[] rec = fails.get(discordId);
        // A failure after the window has passed starts a new count of 1 instead of adding to the
        // old one.
        if (rec == null || now - rec[1] > FAIL_WINDOW_MS) {
            fails.put(discordId, new long[]{1, now});
        } else {
            rec[0]++;
        }
    }

    /** Direktverknuepfung ohne Code. */
    synchronized Outcome linkDirect(UUID uuid, String name, String discordId, String discordName, long now) {
        // Refuses only while the account is locked; unlike redeem, no outcome here adds a failure.
        if (isLocked(discordId, now)) return new Outcome(Result.LOCKED, null);
        Link existing = byUuid.get(uuid);
        if (existing != null) {
            return new Outcome(existing.discordId().equals(discordId)
                    ? Result.ALREADY_LINKED : Result.PLAYER_TAKEN, existing);
        }
        List<Link> linked = full(discordId, uuid);
        if (linked != null) {
            return new Outcome(Result.DISCORD_TAKEN, linked.get(0), linked);
        }
        // A successful direct link clears the failure count, just as a successful redeem does.
        fails.remove(discordId);
        Link link = new Link(uuid, name, discordId, discordName, now);
        index(link);
        save(link);
        return new Outcome(Result.OK, link);
    }

    synchronized Link unlink(UUID uuid) {
        // Removes the link from both indexes and drops the account's list once it is empty, so
        // byDiscord only holds accounts that have links.
        Link removed = byUuid.remove(uuid);
        if (removed != null) {
            List<Link> list = byDiscord.get(removed.discordId());
            if (list != null) {
                list.removeIf(l -> l.uuid().equals(uuid));
                if (list.isEmpty()) byDiscord.remove(removed.discordId());
            }
            // The row is deleted without waiting; a failure is only logged, and the in-memory
            // removal stands.
            table.delete(uuid.toString()).exceptionally(ex -> {
                log.severe("Verknuepfung von " + removed.name() + " konnte nicht geloescht werden: " + ex.getMessage());
                return false;
            });
        }
        return removed;
    }

    /** Sucht Discord-Konten (User-ID) nach User-ID, <@Mention> oder Discord-Nutzername. */
    synchronized List<String> findDiscord(String q) {
        String needle = q == null ? "" : q.trim();
        // Reduces a mention such as "<@!123>" or "<@123>" to "123"; a leading "@" is then
        // stripped, so "@name" searches for "name".
        if (needle.startsWith("<@") && needle.endsWith(">")) {
            needle = needle.substring(2, needle.length() - 1).replace("!", "");
        }
        if (needle.startsWith("@")) needle = needle.substring(1);
        if (needle.isEmpty()) return List.of();
        // Direkte Discord-User-ID
        if (byDiscord.containsKey(needle)) return List.of(needle);
        List<String> out = new ArrayList<>();
        for (var e : byDiscord.entrySet()) {
            for (Link l : e.getValue()) {
                // Matches the stored Discord name case-insensitively; break adds each account at
                // most once, even if several of its links match.
                if (l.discordName().equalsIgnoreCase(needle)) {
                    out.add(e.getKey());
                    break;
                }
            }
        }
        return out;
    }

    synchronized int size() {
        return byUuid.size();
    }
}
