// Stand-in for the host (Minecraft), not the real thing.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** Literal text. */
    static Component m_237113_(String text) {
        return () -> text;
    }
}
