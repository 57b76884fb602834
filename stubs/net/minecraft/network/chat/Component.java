// Stand-in for Minecraft's Component: chat text, only the plain literal the mod sends.
package net.minecraft.network.chat;

@FunctionalInterface
public interface Component {
    /** The text as shown, § colour codes included. */
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
