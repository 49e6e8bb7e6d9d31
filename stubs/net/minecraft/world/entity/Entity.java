// Stand-in for the host (Minecraft), not the real thing.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class Entity {
    private final EntityType type;
    private final MinecraftServer server;
    private final Component name;
    private final UUID uuid = UUID.randomUUID();

    public Entity(EntityType type, MinecraftServer server, Component name) {
        this.type = type;
        this.server = server;
        this.name = name;
    }

    /** Its type. */
    public EntityType m_6095_() {
        return type;
    }

    /** Its server. */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** Its name. */
    public Component m_7755_() {
        return name;
    }

    /** Its UUID. */
    public UUID m_20148_() {
        return uuid;
    }
}
