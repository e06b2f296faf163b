// Stand-in for the game server's plug-in base class: its data folder, config.yml, description,
// logger and server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
   private Server server;
   private PluginDescriptionFile description;
   private File dataFolder;
   private Logger logger;
   private Map<String, Object> config;

   public void init(Server server, PluginDescriptionFile description, File dataFolder) {
      this.server = server;
      this.description = description;
      this.dataFolder = dataFolder;
      // A plain logger named after the plug-in; the real one prefixes each message with its name.
      logger = Logger.getLogger(description.getName());
   }

   public void onEnable() {
   }

   public void onDisable() {
   }

   public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
      return false;
   }

   public Server getServer() {
      return server;
   }

   public PluginDescriptionFile getDescription() {
      return description;
   }

   public File getDataFolder() {
      return dataFolder;
   }

   public Logger getLogger() {
      return logger;
   }

   // Copies the jar's config.yml into the data folder unless one is there already.
   public void saveDefaultConfig() {
      File file = new File(dataFolder, "config.yml");
      if (!file.exists()) {
         try (InputStream input = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(input, file.toPath());
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
   }

   public Map<String, Object> getConfig() {
      if (config == null) {
         reloadConfig();
      }
      return config;
   }

   /**
    * Throws when config.yml is missing; the real server then loads an empty config with the jar's
    * config.yml as defaults.
    */
   public void reloadConfig() {
      try (InputStream input = Files.newInputStream(new File(dataFolder, "config.yml").toPath())) {
         config = new Yaml().load(input);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
