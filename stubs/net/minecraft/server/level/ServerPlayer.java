// Stand-in for Minecraft's ServerPlayer: only what the mod calls. The stand-in server has no players.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerPlayerConnection;

public class ServerPlayer {
    public ServerPlayerConnection connection;
    private final GameProfile gameProfile;

    public ServerPlayer(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
