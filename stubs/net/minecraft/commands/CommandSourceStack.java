// Stand-in for the host (Minecraft), not the real thing.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: the console is named Server, with permission level 4. */
public class CommandSourceStack {
    private final String textName;
    private final int permissionLevel;
    private final MinecraftServer server;

    public CommandSourceStack(String textName, int permissionLevel, MinecraftServer server) {
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    /** Has permission level. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** The server. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** Text name. */
    public String m_81368_() {
        return textName;
    }

    /** Replies to the source; here every source's replies are printed. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; in Minecraft it also informs online operators.
        System.out.println(message.get().getString());
    }
}
