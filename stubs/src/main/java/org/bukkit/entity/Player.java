// Stand-in for the game server's players: what a player is sent, hears and its kick are printed
// with its name; a kicked player leaves the online list.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
   private final String name;

   public Player(String name, Collection<String> permissions) {
      super(permissions);
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public void sendMessage(String message) {
      System.out.println(name + " <- " + message);
   }

   public Location getLocation() {
      return new Location();
   }

   public void playSound(Location location, Sound sound, float volume, float pitch) {
      System.out.println(name + " hears " + sound + " at volume " + volume + " and pitch " + pitch);
   }

   public void kickPlayer(String reason) {
      Bukkit.getOnlinePlayers().remove(this);
      System.out.println(name + " was kicked: " + reason);
   }
}
