// Stand-in for the host (Minecraft), not the real thing.
package net.minecraft.world.entity;

import net.minecraft.server.MinecraftServer;

/** A mob with no name of its own goes by its type's name. */
public class Mob extends Entity {
    public Mob(EntityType type, MinecraftServer server) {
        super(type, server, type.m_20676_());
    }
}
