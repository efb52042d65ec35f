/*
 * Checks WhitelistNames.withoutName on whitelist.json text, including a document that is not an
 * array.
 */
package de.galvedor.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class WhitelistNamesTest {

    @Test
    void withoutNameFindsEntriesWithAMissingNullOrEmptyName() {
        UUID a = new UUID(0, 1);
        UUID b = new UUID(0, 2);
        UUID c = new UUID(0, 3);
        // Entries with no name, a null name or an empty name count. The one named Steve and the
        // one without a uuid are skipped, which leaves a, b, c in that order.
        String json = "[{\"uuid\": \"" + a + "\"}, {\"uuid\": \"" + b + "\", \"name\": null},"
                + " {\"uuid\": \"" + c + "\", \"name\": \"\"}, {\"uuid\": \"" + new UUID(0, 4) + "\", \"name\": \"Steve\"},"
                + " {\"name\": \"\"}]";
        assertEquals(List.of(a, b, c), WhitelistNames.withoutName(json));
        assertEquals(List.of(), WhitelistNames.withoutName("{}"));
    }
}
