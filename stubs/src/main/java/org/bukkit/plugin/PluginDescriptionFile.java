// Stand-in for the game server's plugin.yml reader.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
   private final Map<String, Object> yaml;

   /**
    * Unlike the real reader, accepts a missing name, main or version.
    */
   public PluginDescriptionFile(InputStream input) {
      yaml = new Yaml().load(input);
   }

   public String getName() {
      return (String) yaml.get("name");
   }

   public String getVersion() {
      return String.valueOf(yaml.get("version"));
   }

   public String getMain() {
      return (String) yaml.get("main");
   }

   @SuppressWarnings("unchecked")
   public Map<String, Object> getCommands() {
      return (Map<String, Object>) yaml.get("commands");
   }
}
