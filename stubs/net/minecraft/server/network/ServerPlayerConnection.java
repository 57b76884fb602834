// Stand-in for Minecraft's ServerPlayerConnection: a player's link, through which packets are sent.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public interface ServerPlayerConnection {
    void send(Packet<?> packet);
}
