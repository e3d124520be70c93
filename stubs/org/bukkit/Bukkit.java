// Stand-in for the game server's Bukkit entry point: only the members that ItemFlex calls.
package org.bukkit;

public final class Bukkit {

    /** The server's configured address; blank, as on a server that listens on every interface, until set. */
    private static String ip = "";

    private Bukkit() {
    }

    public static String getIp() {
        return ip;
    }

    /** Set by a test, as server.properties' server-ip sets it on a real server. */
    public static void setIp(String ip) {
        Bukkit.ip = ip;
    }

    /** The game version that the stand-in server plays, in the server's "version-build" form. */
    public static String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }
}
