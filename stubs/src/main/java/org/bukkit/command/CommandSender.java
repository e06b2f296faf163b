// Stand-in for the game server's command senders: the console prints each message to standard
// output and holds every permission (permissions null); a player holds the ones it joined with.
package org.bukkit.command;

import java.util.Collection;

public class CommandSender {
   private final Collection<String> permissions;

   public CommandSender(Collection<String> permissions) {
      this.permissions = permissions;
   }

   public void sendMessage(String message) {
      System.out.println(message);
   }

   public void sendMessage(String[] messages) {
      for (String message : messages) {
         sendMessage(message);
      }
   }

   public boolean hasPermission(String permission) {
      return permissions == null || permissions.contains(permission);
   }
}
