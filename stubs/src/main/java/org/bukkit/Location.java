// Stand-in for the game server's places: the stand-in has no world, so a place holds nothing.
package org.bukkit;

public class Location {
}
