// Stand-in for the game server's static entry point: hands on to the running stand-in Server.
package org.bukkit;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
   static Server server;

   public static BukkitScheduler getScheduler() {
      return server.scheduler;
   }

   public static CommandSender getConsoleSender() {
      return server.console;
   }

   public static List<Player> getOnlinePlayers() {
      return server.players;
   }

   public static void shutdown() {
      server.shutdown();
   }
}
