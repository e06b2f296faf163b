// Stand-in for the game server's sounds: the names that config.yml and the README use.
package org.bukkit;

public enum Sound {
   BLOCK_NOTE_BLOCK_PLING
}
