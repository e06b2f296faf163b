/*
 * Runs the plug-in end to end inside the org.bukkit test server. start writes a config.yml into a
 * temporary plugins/Restarter folder and loads the plug-in from the test class path.
 * server.command types console or player lines, tick advances the scheduler, and the helpers
 * search everything printed to the captured System.out. The static block answers every https
 * request from the update field without any network, and gathers the Restarter logger's messages
 * into logged, which tests poll with a ten-second wait. Each extra start needs a new Server first,
 * because the constructor rebinds Bukkit to it, while out keeps collecting across all the servers
 * of one test.
 */
package vb.$restarter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the plug-in as the stand-in server does, from the test class path with a
// temporary plugins/ folder, and reads what the server prints.
class PluginMainTest {
   /**
    * Timings are spread so each step has its own tick: the tests expect the warning at 1000, the
    * kick at 1100 and the shutdown at 1200; '&cWarning' reaches the output as §cWarning.
    */
   static final String CONFIG = """
      check-updates: false
      time: 1000
      time-kick: 1100
      time-shutdown: 1200
      restart-message: '&cWarning'
      sound-name: BLOCK_NOTE_BLOCK_PLING
      sound-volume: 0.5
      kick-reason: Bye
      restart-permission: restarter.admin
      no-permission: Denied
      succefully-command-restart: Restarting
      command-restarter: Usage
      succefully-reload-plugin: Reloaded
      """;
   // What the update lookup answers; null makes the read fail. Nothing leaves the machine.
   static volatile String update = "1.2";
   /**
    * Held in a static field because the logging manager keeps named loggers only weakly, so the
    * handler added below could be lost with a collected logger; it is the same logger
    * JavaPlugin.init takes for the name Restarter.
    */
   static final Logger logger = Logger.getLogger("Restarter");
   static final BlockingQueue<String> logged = new LinkedBlockingQueue<>();

   static {
      // URL accepts a stream handler factory only once per JVM, so it is set in the static block;
      // returning null for other protocols leaves their default handlers in place.
      URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
         protected URLConnection openConnection(URL url) {
            return new URLConnection(url) {
               public void connect() {
               }

               public InputStream getInputStream() throws IOException {
                  if (update == null) {
                     throw new IOException("lookup refused");
                  }
                  return new ByteArrayInputStream(update.getBytes());
               }
            };
         }
      });
      logger.addHandler(new Handler() {
         public void publish(LogRecord record) {
            // Only the raw message is kept, unformatted and without its level, so tests compare
            // plain text.
            logged.add(record.getMessage());
         }

         public void flush() {
         }

         public void close() {
         }
      });
   }

   @TempDir
   Path plugins;
   final ByteArrayOutputStream out = new ByteArrayOutputStream();
   /**
    * Captured when the instance is built, before startServer replaces System.out, so
    * restoreConsole can put the real console back.
    */
   final PrintStream console = System.out;
   Server server;

   @BeforeEach
   void startServer() {
      System.setOut(new PrintStream(out, true));
      server = new Server();
   }

   @AfterEach
   void restoreConsole() {
      System.setOut(console);
   }

   /**
    * The config is written before load, so the plug-in finds an existing file and keeps it rather
    * than copying its bundled one.
    */
   PluginMain start(String config) throws Exception {
      Files.createDirectories(plugins.resolve("Restarter"));
      Files.writeString(plugins.resolve("Restarter/config.yml"), config);
      return (PluginMain) server.load(getClass().getClassLoader(), plugins.toFile());
   }

   void tick(int ticks) {
      for (int i = 0; i < ticks; i++) {
         Bukkit.getScheduler().tick();
      }
   }

   long lines(String line) {
      // Counts whole lines equal to the text; a player's message reads "Alex <- text", so a bare
      // match counts only console lines.
      return out.toString().lines().filter(line::equals).count();
   }

   boolean printed(String text) {
      return out.toString().contains(text);
   }

   @Test
   void enableCopiesTheBundledConfigOnceAndPrintsTheBanner() throws Exception {
      // Loaded with no config.yml present, so the bundled one is copied; the bundled settings
      // check for updates, and the answer 1.2 logs that there is no update.
      server.load(getClass().getClassLoader(), plugins.toFile());
      Path config = plugins.resolve("Restarter/config.yml");
      assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(config));
      assertTrue(printed("Plugin Enabled!"));
      assertEquals("There is not a new update available.", logged.poll(10, TimeUnit.SECONDS));

      server = new Server();
      // The second start writes CONFIG first, and the file still equals it afterwards, so an
      // existing config is not overwritten.
      start(CONFIG);
      assertEquals(CONFIG, Files.readString(config));
   }

   @Test
   void updateCheckComparesTheFirstWordWithTheVersion() throws Exception {
      // Only the first word of the answer is compared: "1.2 latest" matches, "1.3" differs, and
      // null makes the read throw.
      String[][] answersAndLogs = {
         {"1.2 latest", "There is not a new update available."},
         {"1.3", "There is a new update available."},
         {null, "Cannot look for updates: lookup refused"}
      };
      for (String[] answerAndLog : answersAndLogs) {
         update = answerAndLog[0];
         logged.clear();
         server = new Server();
         start(CONFIG.replace("check-updates: false", "check-updates: true"));
         String message = logged.poll(10, TimeUnit.SECONDS);
         assertTrue(message.contains(answerAndLog[1]), message);
      }
      // update is static and shared by every test, so the default answer is put back.
      update = "1.2";
   }

   @Test
   void timedRestartWarnsKicksAndShutsDownAtTheirTicks() throws Exception {
      start(CONFIG);
      server.command("join Alex");
      server.command("join Bea");
      // 999 ticks show nothing yet; the 1000th brings the warning and the sound to each joined
      // player.
      tick(999);
      assertFalse(printed("Warning"));
      tick(1);
      assertEquals(1, lines("Alex <- \u00a7cWarning"));
      assertEquals(1, lines("Bea <- \u00a7cWarning"));
      assertEquals(2, lines("\u00a7cWarning"));
      assertTrue(printed("Alex hears BLOCK_NOTE_BLOCK_PLING at volume 0.5"));
      assertTrue(printed("Bea hears BLOCK_NOTE_BLOCK_PLING at volume 0.5"));
      tick(99);
      assertFalse(printed("kicked"));
      tick(1);
      assertEquals(List.of(), Bukkit.getOnlinePlayers());
      assertTrue(printed("Alex was kicked: Bye") && printed("Bea was kicked: Bye"));
      tick(99);
      assertFalse(printed("Plugin Disabled!"));
      tick(1);
      assertTrue(printed("Plugin Disabled!"));
   }

   @Test
   void timedRestartErrors() throws Exception {
      start(CONFIG.replace("BLOCK_NOTE_BLOCK_PLING", "NO_SUCH_SOUND"));
      server.command("join Alex");
      server.command("join Bea");
      tick(1000);
      assertEquals(1, lines("Alex <- \u00a7cWarning"));
      assertEquals(1, lines("Bea <- \u00a7cWarning"));

      server = new Server();
      // A time that is not a number schedules nothing: after 1300 ticks Cy has no message, no kick
      // and no shutdown.
      start(CONFIG.replace("time: 1000", "time: soon"));
      server.command("join Cy");
      tick(1300);
      assertFalse(printed("Cy <-") || printed("Cy was kicked") || printed("Plugin Disabled!"));
   }

   @Test
   void resetWarnsKicksAtHundredTicksAndShutsDownAtHundredTwenty() throws Exception {
      start(CONFIG);
      // Alex holds the configured restart-permission; the reset replies to Alex and warns everyone
      // at once, then kicks 100 ticks later and shuts down at 120.
      server.command("join Alex restarter.admin");
      server.command("join Bea");
      server.command("as Alex reset");
      assertEquals(1, lines("Alex <- Restarting"));
      assertEquals(2, lines("\u00a7cWarning"));
      assertTrue(printed("Bea <- \u00a7cWarning") && printed("Bea hears BLOCK_NOTE_BLOCK_PLING"));
      tick(99);
      assertFalse(printed("kicked"));
      tick(1);
      assertTrue(printed("Alex was kicked: Bye") && printed("Bea was kicked: Bye"));
      tick(19);
      assertFalse(printed("Plugin Disabled!"));
      tick(1);
      assertEquals(1, lines("\u00a77[\u00a76Restarter\u00a77]\u00a7e Plugin Disabled!"));
   }

   @Test
   void resetPermissionsBadSoundAndAnEmptyServer() throws Exception {
      start(CONFIG);
      server.command("join Dan");
      // Dan has no permissions, so the reply is the no-permission text and nothing is scheduled
      // within 200 ticks.
      server.command("as Dan reset");
      assertEquals(1, lines("Dan <- Denied"));
      tick(200);
      assertFalse(printed("kicked") || printed("Plugin Disabled!"));

      // The sender checks permissions literally, so Cy's * grants nothing there by itself;
      // Restarting here shows that the plug-in accepts * as well.
      server.command("join Cy *");
      server.command("as Cy reset");
      assertEquals(1, lines("Cy <- Restarting"));

      server = new Server();
      start(CONFIG);
      // The console holds every permission; with no players online the shutdown follows at once,
      // without any tick.
      server.command("reset");
      assertEquals(1, lines("Restarting"));
      assertTrue(printed("Plugin Disabled!"));

      server = new Server();
      start(CONFIG.replace("sound-volume: 0.5", "sound-volume: loud"));
      server.command("join Eve *");
      server.command("as Eve reset");
      tick(120);
      assertTrue(printed("Eve was kicked: Bye"));
      // Two lines, because out spans all three servers of this test: the console reset above and
      // this one each shut down.
      assertEquals(2, lines("\u00a77[\u00a76Restarter\u00a77]\u00a7e Plugin Disabled!"));
   }

   @Test
   void restarterReloadsOrShowsItsUsage() throws Exception {
      start(CONFIG);
      // Rewritten after enable, so the Edited reply shows that reload reads the file again.
      Files.writeString(plugins.resolve("Restarter/config.yml"), CONFIG.replace("Reloaded", "Edited"));
      server.command("restarter reload");
      assertEquals(1, lines("Edited"));
      server.command("restarter");
      server.command("restarter other");
      // The subcommand match is case-sensitive: no argument, "other" and "Reload" all give the
      // usage text.
      server.command("restarter Reload");
      assertEquals(3, lines("Usage"));
      server.command("join Dan");
      server.command("as Dan restarter reload");
      assertEquals(1, lines("Dan <- Denied"));
   }

   @Test
   void disablePrintsToTheConsole() throws Exception {
      start(CONFIG);
      Bukkit.shutdown();
      assertTrue(printed("Plugin Disabled!"));
   }

   @Test
   void helpers() throws Exception {
      PluginMain plugin = start(CONFIG);
      assertSame(plugin, PluginMain.getInstance());
      assertEquals(List.of("a", "b"), PluginMain.createList(new String[] {"a", "b"}));
      assertEquals(List.of(1, 2), PluginMain.createList(new int[] {1, 2}));
      assertEquals(List.of("a"), PluginMain.createList(List.of("a")));
      assertEquals(List.of("a"), PluginMain.createList(List.of("a").iterator()));
      assertEquals(List.of(7), PluginMain.createList(7));
      // Numbers of different types compare by value, while two nulls do not count as equal.
      assertTrue(PluginMain.checkEquals(1, 1.0));
      assertFalse(PluginMain.checkEquals(null, null));
      assertNull(PluginMain.getCommandArg(new String[] {"a"}, 1));

      Path copy = plugins.resolve("Restarter/plugin.yml");
      PluginMain.createResourceFile("plugin.yml");
      assertEquals(new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes()), Files.readString(copy));
      Files.writeString(copy, "edited");
      PluginMain.createResourceFile("plugin.yml");
      assertEquals("edited", Files.readString(copy));
   }
}
