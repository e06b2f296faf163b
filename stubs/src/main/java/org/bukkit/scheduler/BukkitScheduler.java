// Stand-in for the game server's scheduler: a task runs on the main thread at the tick it is due,
// or at once on a thread of its own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
   private final Map<Long, List<Runnable>> tasks = new HashMap<>();
   private long tick;

   void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
      tasks.computeIfAbsent(tick + Math.max(1, delay), due -> new ArrayList<>()).add(task);
   }

   public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
      Thread thread = new Thread(task);
      thread.setDaemon(true);
      thread.start();
   }

   // Advances the server one tick and runs the tasks due then.
   public void tick() {
      List<Runnable> due = tasks.remove(++tick);
      if (due != null) {
         due.forEach(Runnable::run);
      }
   }
}
