/*
 * Tests LinkStore on a temporary file with codes valid for 1000 ms. It covers the failure lockout,
 * the per-edition limits, the code lifetime, and that a refused redeem leaves the code usable by
 * someone else.
 */
package de.galvedor.whitelist;

import static de.galvedor.whitelist.LinkStore.Result.DISCORD_TAKEN;
import static de.galvedor.whitelist.LinkStore.Result.INVALID;
import static de.galvedor.whitelist.LinkStore.Result.LOCKED;
import static de.galvedor.whitelist.LinkStore.Result.OK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvedor.api.Table;

import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkStoreTest {

    static final UUID JAVA_1 = new UUID(1, 1);
    static final UUID JAVA_2 = new UUID(2, 2);
    /**
     * Its high 64 bits are zero, like PluginTest's BEDROCK, and the limit test shows such ids
     * count toward the Bedrock limit.
     */
    static final UUID BEDROCK_1 = new UUID(0, 3);

    @TempDir
    Path folder;

    LinkStore store(int maxJava, int maxBedrock) {
        return new LinkStore(new Table(folder.resolve("links.json")), Logger.getLogger("test"), 1000, maxJava, maxBedrock);
    }

    @Test
    void failuresLockTheAccountUntilTheWindowEnds() {
        LinkStore store = store(1, 1);
        // MAX_FAILS bad codes at times 0, 1, and so on lock d. After that even a valid code is
        // refused, the lock still holds at FAIL_WINDOW_MS, and linkDirect is refused too until
        // FAIL_WINDOW_MS + 1.
        for (int i = 0; i < LinkStore.MAX_FAILS; i++) assertEquals(INVALID, store.redeem("000000", "d", "D", i).result());
        String code = store.codeFor(JAVA_1, "Steve", 10);
        assertEquals(LOCKED, store.redeem(code, "d", "D", 10).result());
        assertTrue(store.isLocked("d", LinkStore.FAIL_WINDOW_MS));
        assertEquals(LOCKED, store.linkDirect(JAVA_1, "Steve", "d", "D", 10).result());
        assertEquals(OK, store.linkDirect(JAVA_1, "Steve", "d", "D", LinkStore.FAIL_WINDOW_MS + 1).result());
    }

    @Test
    void limitsCountEachEditionAndZeroMeansNone() {
        LinkStore store = store(1, 1);
        // With limits 1 and 1, a second Java link is refused while Bedrock still has room, so
        // limitReached stays null until both editions are full. Then redeem reports DISCORD_TAKEN
        // before it even checks the code.
        assertEquals(OK, store.linkDirect(JAVA_1, "Steve", "d", "D", 0).result());
        assertEquals(DISCORD_TAKEN, store.linkDirect(JAVA_2, "Alex", "d", "D", 0).result());
        assertNull(store.limitReached("d"));
        assertEquals(OK, store.linkDirect(BEDROCK_1, ".Bob", "d", "D", 0).result());
        assertEquals(2, store.limitReached("d").size());
        assertEquals(DISCORD_TAKEN, store.redeem("000000", "d", "D", 0).result(), "full before the code is checked");

        // A Java limit of 0 lets e link any number of Java accounts.
        LinkStore unlimited = store(0, 1);
        assertEquals(OK, unlimited.linkDirect(JAVA_1, "Steve", "e", "E", 0).result());
        assertEquals(OK, unlimited.linkDirect(JAVA_2, "Alex", "e", "E", 0).result());
        assertEquals(OK, unlimited.linkDirect(BEDROCK_1, ".Bob", "e", "E", 0).result());
        assertNull(unlimited.limitReached("e"));
    }

    @Test
    void aCodeHoldsUntilItExpires() {
        LinkStore store = store(1, 1);
        String code = store.codeFor(JAVA_1, "Steve", 0);
        // Asking again within 1000 ms returns the same code; at exactly 1000 the code has expired
        // and a new one is made.
        assertEquals(code, store.codeFor(JAVA_1, "Steve", 999));
        assertEquals(INVALID, store.redeem(code, "d", "D", 1000).result());
        assertNotEquals(code, store.codeFor(JAVA_1, "Steve", 1000));
    }

    @Test
    void aRefusedRedeemKeepsTheCode() {
        // With a Java limit of 1 and Bedrock unlimited, d is full, so the code stays valid for e,
        // whose leading space is ignored, and linking consumes it.
        LinkStore store = store(1, 0);
        assertEquals(OK, store.linkDirect(JAVA_1, "Steve", "d", "D", 0).result());
        String code = store.codeFor(JAVA_2, "Alex", 0);
        assertEquals(DISCORD_TAKEN, store.redeem(code, "d", "D", 0).result());
        LinkStore.Outcome outcome = store.redeem(" " + code, "e", "E", 0);
        assertEquals(OK, outcome.result());
        assertNotNull(store.byUuid(JAVA_2));
        assertEquals(INVALID, store.redeem(code, "f", "F", 0).result(), "consumed by the link");
    }
}
