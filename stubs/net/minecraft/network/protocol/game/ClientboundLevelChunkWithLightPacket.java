// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a whole chunk sent to the players tracking it.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final ChunkPos pos;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        // Keeps only the position; Minecraft's also copies blocks and light.
        this.pos = chunk.getPos();
    }
}
