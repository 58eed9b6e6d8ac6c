// Stand-in for Minecraft's IntegratedServer: the singleplayer server and its one player.
package net.minecraft.client.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/**
 * One player and level, unlike Minecraft's player list and levels.
 */
public class IntegratedServer {
    private final ServerLevel level = new ServerLevel();
    private final ServerPlayer player;

    public IntegratedServer(Inventory sharedInventory) {
        this.player = new ServerPlayer(sharedInventory, level);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
