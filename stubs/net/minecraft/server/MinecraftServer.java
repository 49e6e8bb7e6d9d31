// Stand-in for the host (Minecraft's dedicated server), not the real thing.
package net.minecraft.server;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    /** The measured duration, in ns, of each of the last 100 ticks. */
    public final long[] f_129748_ = new long[100];
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel();
    private int tickCount;

    /** Tick count. */
    public int m_129921_() {
        return tickCount;
    }

    /** Player list. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** Is dedicated. */
    public boolean m_6982_() {
        return true;
    }

    /** The overworld. */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** All levels: here the overworld alone. */
    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    /** Player count. */
    public int m_7416_() {
        return playerList.m_11314_().size();
    }

    /** Max players. */
    public int m_7418_() {
        return 20;
    }
}
