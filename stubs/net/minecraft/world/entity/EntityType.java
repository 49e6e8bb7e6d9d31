// Stand-in for the host (Minecraft), not the real thing.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class EntityType {
    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    /** The type's display name. */
    public Component m_20676_() {
        return Component.m_237113_(name);
    }
}
