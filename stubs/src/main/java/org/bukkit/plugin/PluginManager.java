// Stand-in for the game server's plug-in manager: the stand-in fires no events, so a registered
// listener is not kept.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
   public void registerEvents(Listener listener, JavaPlugin plugin) {
   }
}
