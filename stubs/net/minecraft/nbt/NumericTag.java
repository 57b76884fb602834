// Stand-in for Minecraft's NumericTag: only what the mod calls.
package net.minecraft.nbt;

/** A number tag, read back as any width. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public short getAsShort() {
        return getAsNumber().shortValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
            && getAsNumber().equals(((NumericTag) other).getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        // Prints the bare number; Minecraft adds the type suffix, as in 1b or 5L.
        return getAsNumber().toString();
    }
}
