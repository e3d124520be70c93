// Stand-in for the game server's Player: a command sender with an identity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    String getName();
}
