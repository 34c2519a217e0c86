// Stand-in for the Bukkit API's scheduler: repeating tasks counted in server ticks, run by the
// server's own thread while their plug-in is enabled.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;

	private static class Task {
		final JavaPlugin plugin;
		final Runnable runnable;
		final long period;
		long next;

		Task(JavaPlugin plugin, Runnable runnable, long next, long period) {
			this.plugin = plugin;
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}
	}

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(new Task(plugin, task, currentTick + delay, period));
		return tasks.size();
	}

	public void tick() {
		for (Task task : new ArrayList<>(tasks)) {
			if (task.plugin.isEnabled() && task.next <= currentTick) {
				task.next += task.period;
				task.runnable.run();
			}
		}
		currentTick++;
	}
}
