/* Stand-in for the Bukkit API (no registry serves it): only the members that the plugin calls. */
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

/** Runs tasks one after another on the one server thread. */
public class BukkitScheduler {

    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });

    public void runTask(Plugin plugin, Runnable task) {
        serverThread.execute(task);
    }

    /** Stand-in server: runs the task on the server thread after those queued before it, and waits. */
    public void runAndWait(Runnable task) throws InterruptedException, ExecutionException {
        serverThread.submit(task).get();
    }
}
