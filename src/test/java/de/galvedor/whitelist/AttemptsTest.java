/*
 * Checks how Attempts finds a recorded login by name and when it forgets one, using a 1000 ms
 * window.
 */
package de.galvedor.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class AttemptsTest {

    @Test
    void findTakesTheExactNameFirstThenTheStrippedOne() {
        Attempts attempts = new Attempts(1000);
        UUID java = UUID.randomUUID();
        UUID bedrock = UUID.randomUUID();
        attempts.record(java, "Steve", 0);
        attempts.record(bedrock, ".Steve", 0);
        // Case and surrounding spaces are ignored, and the exact Steve wins over .Steve. The query
        // .steve picks the dotted one, while *Steve matches both and is ambiguous until Steve is
        // removed.
        Attempts.Found exact = attempts.find(" steve ", 0);
        assertEquals(java, exact.attempt().uuid());
        assertFalse(exact.ambiguous());
        assertEquals(bedrock, attempts.find(".steve", 0).attempt().uuid());
        assertTrue(attempts.find("*Steve", 0).ambiguous());
        attempts.remove(java);
        assertFalse(attempts.find("*Steve", 0).ambiguous());
    }

    @Test
    void attemptsExpire() {
        Attempts attempts = new Attempts(1000);
        attempts.record(UUID.randomUUID(), "Alex", 0);
        attempts.record(UUID.randomUUID(), ".Bob", 0);
        // An attempt is still found 1000 ms after it was recorded and is gone at 1001; bob finds
        // .Bob.
        assertNotNull(attempts.find("alex", 1000));
        assertNotNull(attempts.find("bob", 1000));
        assertNull(attempts.find("alex", 1001));
        assertNull(attempts.find("bob", 1001));
    }
}
