/*
 * Schedules an automatic server restart cycle when the plugin is enabled, and offers commands to
 * restart at once or to reload settings. onEnable reads delays from the plugin config and queues
 * three independent delayed tasks on the main scheduler: a broadcast with sound, a kick of
 * everyone online, then a server shutdown. An optional asynchronous update check runs alongside.
 * onCommand handles "reset", which warns, kicks and shuts down on short fixed delays, and
 * "restarter", which reloads the config. Every other method reaches the config through the static
 * instance set in onEnable, so they rely on onEnable having run first.
 */
package vb.$restarter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PluginMain extends JavaPlugin implements Listener {
   /**
    * Set in onEnable and read through getInstance by every method and scheduled task; it stays
    * null until the plugin is enabled.
    */
   private static PluginMain instance = null;

   @Override
   public void onEnable() {
      instance = this;
      // mkdir does nothing and returns false when the folder already exists, so repeated enables
      // are harmless.
      getDataFolder().mkdir();
      getServer().getPluginManager().registerEvents(this, this);
      // Writes the bundled config.yml only when none exists in the data folder, so later edits
      // survive restarts; every getConfig lookup below reads from it.
      saveDefaultConfig();
      // One try covers the update check and all three schedules. If any lookup throws, for example
      // a missing "check-updates" making the boolean unboxing fail or a non-numeric "time", the
      // tasks after it are never scheduled and the error is only printed at the end.
      try {
         // The key contains no '&', so translateAlternateColorCodes returns it unchanged; the same
         // holds for every config key in this class.
         if ((boolean) getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "check-updates"))) {
            // The network request runs off the main thread, so a slow or unreachable endpoint does
            // not stall server startup.
            Bukkit.getScheduler().runTaskAsynchronously(getInstance(), () -> {
               try {
                  try (
                     InputStream inputStream = new URL("https://api.spigotmc.org/legacy/update.php?resource=90787").openStream();
                     Scanner scanner = new Scanner(inputStream)
                  ) {
                     // An empty response logs nothing at all.
                     if (scanner.hasNext()) {
                        // Only the first whitespace-separated token of the response is taken as
                        // the latest version, and it is compared case-insensitively with the
                        // version in the plugin description.
                        if (getInstance().getDescription().getVersion().equalsIgnoreCase(scanner.next())) {
                           getInstance().getLogger().info("There is not a new update available.");
                        } else {
                           getInstance().getLogger()
                              .info("\u00a74\u25ba\u00a7c\u25ba\u25ba \u00a7eThere is a new update available. \u00a7c\u25c4\u25c4\u00a74\u25c4\n\u00a73\u25ba\u00a7b\u25ba\u25ba \u00a79Download on https://www.spigotmc.org/resources/restarter.90787/updates \u00a7b\u25c4\u25c4\u00a73\u25c4\u00a7r");
                        }
                     }
                  }
               } catch (IOException exception) {
                  // A failed connection or read is only logged; enabling carries on because this
                  // runs in its own task.
                  getInstance().getLogger().info("\u00a7cCannot look for updates: " + exception.getMessage());
               }
            });
         }

         // Each array element is sent as its own console line, which is how the multi-line banner
         // keeps its layout.
         Bukkit.getConsoleSender()
            .sendMessage(
               new ArrayList<>(
                     Arrays.asList(
                        ChatColor.translateAlternateColorCodes('&', "\u00a77[\u00a76Restarter\u00a77]&e Plugin Enabled!"),
                        ChatColor.translateAlternateColorCodes('&', "\u00a7b ____             _              _"),
                        ChatColor.translateAlternateColorCodes('&', "\u00a7b|  _ \\  ___  ___ | |_  __ _ _ __| |_  ___ _ __"),
                        ChatColor.translateAlternateColorCodes('&', "\u00a7b| |_) |/ _ \\/ __|| __|/ _` | '__| __|/ _ \\ '__|"),
                        ChatColor.translateAlternateColorCodes('&', "\u00a79|   _/|  __/\\__ \\| |_| (_| | |  | |_|  __/ |"),
                        ChatColor.translateAlternateColorCodes('&', "\u00a71|_|\\_\\ \\___ |___/ \\__|\\__,_|_|   \\__|\\___|_|"),
                        ChatColor.translateAlternateColorCodes('&', ""),
                        ChatColor.translateAlternateColorCodes('&', "\u00a7bRe\u00a79star\u00a71ter &7v1.2 \u00a78by Sample Author")
                     )
                  )
                  .toArray(new String[0])
            );
         // The three tasks are timed independently from the moment of enabling, not chained. Each
         // delay is a tick count read from its own key, so their order depends entirely on the
         // configured values. For example, a "time" of 600.7 is truncated by the long cast to 600
         // ticks, about 30 seconds at the nominal 20 ticks per second.
         new BukkitRunnable() {
            public void run() {
               try {
                  // The loop walks a copy made by createList, so players leaving or being kicked
                  // while it runs do not change the list being iterated. An unknown "sound-name"
                  // makes Sound.valueOf throw; that is only printed and the loop goes on.
                  for (Object object : PluginMain.createList(Bukkit.getOnlinePlayers())) {
                     Player player = (Player) object;
                     player.sendMessage(
                        ChatColor.translateAlternateColorCodes(
                           '&', String.valueOf(PluginMain.getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "restart-message")))
                        )
                     );
                     // The message is echoed to the console once per online player, so with four
                     // players it appears four times; with nobody online this task prints nothing.
                     Bukkit.getConsoleSender()
                        .sendMessage(
                           new ArrayList<>(
                                 Arrays.asList(
                                    ChatColor.translateAlternateColorCodes(
                                       '&',
                                       String.valueOf(
                                          PluginMain.getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "restart-message"))
                                       )
                                    )
                                 )
                              )
                              .toArray(new String[0])
                        );
                     try {
                        // Volume is parsed as a double and narrowed to float, while pitch stays
                        // fixed at 1.0.
                        player.playSound(
                           player.getLocation(),
                           Sound.valueOf(
                              String.valueOf(PluginMain.getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "sound-name")))
                           ),
                           (float)Double.parseDouble(
                              String.valueOf(PluginMain.getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "sound-volume")))
                           ),
                           1.0F
                        );
                     } catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         }.runTaskLater(getInstance(), (long)Double.parseDouble(String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "time")))));
         new BukkitRunnable() {
            public void run() {
               try {
                  // Every player online when the task fires gets the same "kick-reason"; players
                  // who join afterwards are not covered by this task.
                  for (Object object : PluginMain.createList(Bukkit.getOnlinePlayers())) {
                     Player player = (Player) object;
                     player.kickPlayer(
                        ChatColor.translateAlternateColorCodes(
                           '&',
                           String.valueOf(PluginMain.getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "kick-reason")))
                        )
                     );
                  }
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         }
            .runTaskLater(
               getInstance(),
               (long)Double.parseDouble(String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "time-kick"))))
            );
         // Shutdown is its own task, so an exception in the kick task does not keep it from
         // running.
         new BukkitRunnable() {
            public void run() {
               try {
                  Bukkit.shutdown();
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         }
            .runTaskLater(
               getInstance(),
               (long)Double.parseDouble(String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "time-shutdown"))))
            );
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onDisable() {
      try {
         // Sends only a console notice; nothing here touches the tasks queued in onEnable.
         Bukkit.getConsoleSender()
            .sendMessage(
               new ArrayList<>(Arrays.asList(ChatColor.translateAlternateColorCodes('&', "&7[\u00a76Restarter&7]&e Plugin Disabled!"))).toArray(new String[0])
            );
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Both command names are checked in turn. The method always returns true, so Bukkit never falls
    * back to printing the command's usage text.
    */
   @Override
   public boolean onCommand(CommandSender commandSender, Command command, String label, String[] commandArgs) {
      if (command.getName().equalsIgnoreCase("reset")) {
         try {
            // Access requires either the permission node named in "restart-permission" or a
            // literal "*" node; otherwise the "no-permission" text is sent.
            if (commandSender.hasPermission(
                  String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "restart-permission")))
               )
               || commandSender.hasPermission(ChatColor.translateAlternateColorCodes('&', "*"))) {
               // With nobody online there is no one to warn or kick, so the server stops right
               // after replying to the sender.
               if (createList(Bukkit.getOnlinePlayers()).isEmpty()) {
                  commandSender.sendMessage(
                     ChatColor.translateAlternateColorCodes(
                        '&', String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "succefully-command-restart")))
                     )
                  );
                  Bukkit.shutdown();
               } else {
                  commandSender.sendMessage(
                     ChatColor.translateAlternateColorCodes(
                        '&', String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "succefully-command-restart")))
                     )
                  );
                  // Each online player gets the warning and sound, then its own kick task at 100
                  // ticks and its own shutdown task at 120 ticks. The 20-tick gap lets the kicks
                  // land before the server stops. With three players, three shutdown tasks are
                  // queued for the same tick.
                  for (Object object : createList(Bukkit.getOnlinePlayers())) {
                     Player player = (Player) object;
                     player.sendMessage(
                        ChatColor.translateAlternateColorCodes(
                           '&', String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "restart-message")))
                        )
                     );
                     Bukkit.getConsoleSender()
                        .sendMessage(
                           new ArrayList<>(
                                 Arrays.asList(
                                    ChatColor.translateAlternateColorCodes(
                                       '&',
                                       String.valueOf(
                                          getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "restart-message"))
                                       )
                                    )
                                 )
                              )
                              .toArray(new String[0])
                        );
                     try {
                        player.playSound(
                           player.getLocation(),
                           Sound.valueOf(
                              String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "sound-name")))
                           ),
                           (float)Double.parseDouble(
                              String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "sound-volume")))
                           ),
                           1.0F
                        );
                     } catch (Exception ex) {
                        // A bad "sound-name" or "sound-volume" is only printed, so the kick and
                        // shutdown below are still scheduled.
                        ex.printStackTrace();
                     }
                     new BukkitRunnable() {
                        @Override
                        public void run() {
                           try {
                              // The player captured from the loop is kicked after the fixed
                              // 100-tick delay, whatever "time-kick" is set to.
                              player.kickPlayer(
                                 ChatColor.translateAlternateColorCodes(
                                    '&', String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "kick-reason")))
                                 )
                              );
                           } catch (Exception ex) {
                              ex.printStackTrace();
                           }
                        }
                     }.runTaskLater(getInstance(), 100L);
                     new BukkitRunnable() {
                        @Override
                        public void run() {
                           try {
                              // Unlike the cycle queued in onEnable, this delay is fixed at 120
                              // ticks and ignores "time-shutdown".
                              Bukkit.shutdown();
                           } catch (Exception ex) {
                              ex.printStackTrace();
                           }
                        }
                     }.runTaskLater(getInstance(), 120L);
                  }
               }
            } else {
               commandSender.sendMessage(
                  ChatColor.translateAlternateColorCodes(
                     '&', String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "no-permission")))
                  )
               );
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (command.getName().equalsIgnoreCase("restarter")) {
         try {
            if (commandSender.hasPermission(
                  String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "restart-permission")))
               )
               || commandSender.hasPermission(ChatColor.translateAlternateColorCodes('&', "*"))) {
               // With no argument, getCommandArg yields null, and checkEquals returns false
               // whenever either side is null. So any first argument other than "reload", or none
               // at all, gets the "command-restarter" text.
               if (!checkEquals(getCommandArg(commandArgs, 0), ChatColor.translateAlternateColorCodes('&', "reload"))
                  && !checkEquals(getCommandArg(commandArgs, 0), null)) {
                  commandSender.sendMessage(
                     ChatColor.translateAlternateColorCodes(
                        '&', String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "command-restarter")))
                     )
                  );
               } else if (checkEquals(getCommandArg(commandArgs, 0), ChatColor.translateAlternateColorCodes('&', "reload"))) {
                  // Re-reads config.yml from disk. Lookups made later by the scheduled tasks see
                  // the new values, but delays already passed to runTaskLater stay as they were.
                  getInstance().reloadConfig();
                  commandSender.sendMessage(
                     ChatColor.translateAlternateColorCodes(
                        '&',
                        String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "succefully-reload-plugin")))
                     )
                  );
               }
            } else {
               commandSender.sendMessage(
                  ChatColor.translateAlternateColorCodes(
                     '&', String.valueOf(getInstance().getConfig().get(ChatColor.translateAlternateColorCodes('&', "no-permission")))
                  )
               );
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return true;
   }

   public static void procedure(String procedure, List procedureArgs) throws Exception {
   }

   public static Object function(String function, List functionArgs) throws Exception {
      return null;
   }

   // Arrays, collections and iterators are flattened into the list; any other object becomes a single element.
   public static List createList(Object o) {
      List list = new ArrayList();
      // A null argument fails here with a NullPointerException from getClass.
      if (o.getClass().isArray()) {
         int length = Array.getLength(o);

         for (int i = 0; i < length; i++) {
            list.add(Array.get(o, i));
         }

         return list;
      } else {
         // An iterator is drained by this call and cannot be reused afterwards. A collection such
         // as the online-players view is copied into a new list, which callers then iterate.
         if (o instanceof Collection) {
            list.addAll((Collection)o);
         } else if (o instanceof Iterator) {
            ((Iterator)o).forEachRemaining(list::add);
         } else {
            list.add(o);
         }

         return list;
      }
   }

   /**
    * Copies a bundled resource of the same relative name, read from the jar root via the leading
    * "/", into the data folder. It does so only when no file exists there yet, so edited copies
    * are never overwritten. Parent folders are created first, so "lang/en.yml" creates "lang".
    */
   public static void createResourceFile(String name) {
      Path path = getInstance().getDataFolder().toPath().resolve(name);
      if (Files.notExists(path)) {
         try (InputStream input = PluginMain.class.getResourceAsStream("/" + name)) {
            Files.createDirectories(path.getParent());
            Files.copy(input, path);
         } catch (IOException e) {
            // Read or write errors are printed, not rethrown, so callers carry on without the
            // file.
            e.printStackTrace();
         }
      }
   }

   public static PluginMain getInstance() {
      return instance;
   }

   public static String getCommandArg(String[] args, int index) {
      // Out-of-range indexes give null instead of throwing: for {"reload"}, index 0 returns
      // "reload" and index 1 returns null. A negative index still throws.
      return args.length > index ? args[index] : null;
   }

   // Numbers are compared by their double value, everything else with equals.
   public static boolean checkEquals(Object o1, Object o2) {
      // Two nulls give false, not true. Integer 5 and Double 5.0 compare equal, while the string
      // "5" and Integer 5 do not.
      return o1 != null && o2 != null
         ? (
            o1 instanceof Number && o2 instanceof Number
               ? ((Number)o1).doubleValue() == ((Number)o2).doubleValue()
               : o1.equals(o2)
         )
         : false;
   }
}
