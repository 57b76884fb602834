// Stand-in for Minecraft's RegionFileVersion: only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/** The compression of a chunk's payload in a region file, by the id byte its frame carries. */
public enum RegionFileVersion {
    VERSION_GZIP(1),
    VERSION_DEFLATE(2),
    VERSION_NONE(3);

    private final int id;

    RegionFileVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The version with the id, or null when there is none. */
    public static RegionFileVersion fromId(int id) {
        for (RegionFileVersion version : values()) {
            if (version.id == id) {
                return version;
            }
        }
        return null;
    }

    /**
     * Minecraft wraps the gzip and deflate streams in buffered ones. This stub returns them
     * unbuffered.
     */
    public InputStream wrap(InputStream in) throws IOException {
        return switch (this) {
            case VERSION_GZIP -> new GZIPInputStream(in);
            case VERSION_DEFLATE -> new InflaterInputStream(in);
            case VERSION_NONE -> in;
        };
    }

    public OutputStream wrap(OutputStream out) throws IOException {
        return switch (this) {
            case VERSION_GZIP -> new GZIPOutputStream(out);
            case VERSION_DEFLATE -> new DeflaterOutputStream(out);
            case VERSION_NONE -> out;
        };
    }
}
