// Stand-in for Minecraft's EndTag: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The empty tag: no payload. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public Tag copy() {
        return this;
    }
}
