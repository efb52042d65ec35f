/*
 * A table of rows kept in one JSON file, an object from each row's key to its values. all reads the
 * file (no file: no rows); put and delete rewrite it. The work is done at the call, and the future
 * that it returns is completed, or failed when the file can't be read or written.
 */
package de.galvedor.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public final class Table {

    private final Path file;

    public Table(Path file) {
        this.file = file;
    }

    public CompletableFuture<List<Row>> all() {
        return run(() -> {
            List<Row> rows = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : read().entrySet()) {
                rows.add(new Row(e.getKey(), e.getValue().getAsJsonObject()));
            }
            return rows;
        });
    }

    /** Inserts the row, or replaces the row with its key. */
    public CompletableFuture<Void> put(Row row) {
        return run(() -> {
            JsonObject rows = read();
            rows.add(row.key(), row.values);
            write(rows);
            return null;
        });
    }

    /** True when a row with that key was removed. */
    public CompletableFuture<Boolean> delete(String key) {
        return run(() -> {
            JsonObject rows = read();
            boolean removed = rows.remove(key) != null;
            if (removed) write(rows);
            return removed;
        });
    }

    private synchronized <T> CompletableFuture<T> run(Callable<T> work) {
        try {
            return CompletableFuture.completedFuture(work.call());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private JsonObject read() throws Exception {
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
    }

    private void write(JsonObject rows) throws Exception {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, rows.toString());
    }
}
