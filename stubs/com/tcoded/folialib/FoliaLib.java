// Stand-in for FoliaLib, which hands a plug-in the scheduler of whichever server runs it: here every async task
// runs on a thread of its own.
package com.tcoded.folialib;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class FoliaLib {

    private final Scheduler scheduler = new Scheduler();

    /**
     * Ignores the plug-in, which FoliaLib schedules its tasks under.
     */
    public FoliaLib(JavaPlugin plugin) {
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public static class Scheduler {

        /** Runs the task off the calling thread, handing it the thread that runs it. */
        public void runAsync(Consumer<Thread> task) {
            Thread thread = new Thread(() -> task.accept(Thread.currentThread()), "FoliaLib-Async");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
