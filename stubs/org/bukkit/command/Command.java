// Stand-in for the game server's Command: the plug-in command that a sender ran.
package org.bukkit.command;

/**
 * Unlike Bukkit's Command, this holds no name or usage.
 */
public class Command {
}
