// Stand-in for the game server: loads the plug-in jars in ./plugins, runs 20 ticks a second and
// takes console lines from standard input until a plug-in shuts it down.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
   final BukkitScheduler scheduler = new BukkitScheduler();
   final CommandSender console = new CommandSender(null);
   final List<Player> players = new ArrayList<>();
   private final PluginManager pluginManager = new PluginManager();
   private final List<JavaPlugin> plugins = new ArrayList<>();
   private boolean stopping;

   public Server() {
      Bukkit.server = this;
   }

   public static void main(String[] args) throws Exception {
      Server server = new Server();
      File folder = new File("plugins");
      for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
         server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), folder);
      }
      BlockingQueue<String> lines = new LinkedBlockingQueue<>();
      Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
      reader.setDaemon(true);
      reader.start();
      while (!server.stopping) {
         for (String line = lines.poll(); line != null; line = lines.poll()) {
            server.command(line);
         }
         server.scheduler.tick();
         Thread.sleep(50);
      }
   }

   // Reads plugin.yml through the loader, creates the main class with plugins/<name> as its data
   // folder and enables it.
   public JavaPlugin load(ClassLoader loader, File folder) throws Exception {
      PluginDescriptionFile description;
      try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
         description = new PluginDescriptionFile(input);
      }
      JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
      plugin.init(this, description, new File(folder, description.getName()));
      plugins.add(plugin);
      // The real server calls onLoad on every plug-in before enabling any; this one enables each
      // right after construction and has no onLoad.
      plugin.onEnable();
      return plugin;
   }

   // "join NAME [PERMISSION ...]", "as NAME COMMAND [ARG ...]" or the console's "COMMAND [ARG ...]".
   public void command(String line) {
      List<String> words = Arrays.asList(line.trim().split("\\s+"));
      CommandSender sender = console;
      if (words.get(0).equals("join")) {
         players.add(new Player(words.get(1), words.subList(2, words.size())));
         System.out.println(words.get(1) + " joined the game");
         return;
      }
      if (words.get(0).equals("as")) {
         String name = words.get(1);
         sender = players.stream().filter(player -> player.getName().equals(name)).findFirst().orElse(null);
         if (sender == null) {
            System.out.println("No player " + name + " online");
            return;
         }
         words = words.subList(2, words.size());
      }
      for (JavaPlugin plugin : plugins) {
         // Only the exact plugin.yml command name matches here, and no permission from plugin.yml
         // is tested; the real server lowercases the label, accepts aliases and checks that
         // permission first.
         if (plugin.getDescription().getCommands().containsKey(words.get(0))) {
            // The result is ignored, while the real server sends plugin.yml's usage text when
            // onCommand returns false.
            plugin.onCommand(sender, new Command(words.get(0)), words.get(0), words.subList(1, words.size()).toArray(new String[0]));
            return;
         }
      }
      System.out.println("Unknown command: " + words.get(0));
   }

   void shutdown() {
      if (!stopping) {
         stopping = true;
         for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
         }
      }
   }

   public PluginManager getPluginManager() {
      return pluginManager;
   }
}
