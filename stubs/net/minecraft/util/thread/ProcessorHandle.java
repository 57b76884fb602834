// Stand-in for Minecraft's ProcessorHandle: only what the mod calls.
package net.minecraft.util.thread;

/** Something that takes messages to handle later, in order. */
public interface ProcessorHandle<Msg> {
    void tell(Msg message);
}
