// Stand-in for the host (Minecraft), not the real thing.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ServerPlayer extends Entity {
    public ServerPlayer(MinecraftServer server, String name) {
        // The UUID is random here, while real players take the one in their game profile.
        super(new EntityType("Player"), server, Component.m_237113_(name));
    }
}
