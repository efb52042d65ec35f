/*
 * Checks Table against its file. With no file, even in a missing folder, there are no rows; put
 * replaces a row by key; delete is true only the first time; and a new Table on the same path
 * reads back what the old one wrote.
 */
package de.galvedor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableTest {

    @Test
    void rowsSurviveInTheFile(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("plugin/links.json");
        assertEquals(List.of(), new Table(file).all().get());
        Table table = new Table(file);
        table.put(Row.of("a").with("name", "Steve").with("time", 1L)).get();
        table.put(Row.of("b").with("name", "Alex")).get();
        // 1L << 40 is past the int range, so the long must survive the JSON round trip intact.
        table.put(Row.of("a").with("name", "Steve2").with("time", 1L << 40)).get();
        assertTrue(table.delete("b").get());
        assertFalse(table.delete("b").get());
        List<Row> rows = new Table(file).all().get();
        assertEquals(1, rows.size());
        assertEquals("a", rows.get(0).key());
        assertEquals("Steve2", rows.get(0).getString("name", "?"));
        assertEquals(1L << 40, rows.get(0).getLong("time", 0));
        assertEquals("?", rows.get(0).getString("discord_id", "?"));
    }
}
