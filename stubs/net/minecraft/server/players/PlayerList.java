// Stand-in for the host (Minecraft), not the real thing.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** The online players and the whitelist flag; while the whitelist is on, no one may join. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean usingWhitelist;

    /** Turns the whitelist on or off. */
    public void m_6628_(boolean whitelistEnabled) {
        usingWhitelist = whitelistEnabled;
    }

    public boolean isUsingWhitelist() {
        return usingWhitelist;
    }

    /** The online players. */
    public List<ServerPlayer> m_11314_() {
        return players;
    }
}
