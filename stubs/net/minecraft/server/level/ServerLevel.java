// Stand-in for the host (Minecraft), not the real thing.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/** A world: its day time, its weather and its entities. */
public class ServerLevel {
    private final List<Entity> entities = new ArrayList<>();
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    /** Raining. */
    public boolean m_46471_() {
        return raining;
    }

    /** Thundering. */
    public boolean m_46470_() {
        return thundering;
    }

    /** Day time: it grows by one a tick, across days. */
    public long m_46468_() {
        return dayTime;
    }

    /** All entities. */
    public Iterable<Entity> m_8583_() {
        return entities;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Thunder comes with rain. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    public void tick() {
        // Always advances here, while the real level stops when the daylight cycle game rule is
        // off.
        dayTime++;
    }
}
