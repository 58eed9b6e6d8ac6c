// Stand-in for Minecraft's client: the one player, its level, the font and the integrated server.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.player.Inventory;

public class Minecraft {
    private static Minecraft instance;

    /** player. */
    public LocalPlayer f_91074_;
    /** level. */
    public ClientLevel f_91073_ = new ClientLevel();
    /** font. */
    public final Font f_91062_ = new Font();
    private final IntegratedServer server;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();

    public Minecraft() {
        // The client and the integrated server share one inventory, so the server's changes show
        // on the client at once.
        Inventory inventory = new Inventory();
        this.server = new IntegratedServer(inventory);
        this.f_91074_ = new LocalPlayer(inventory);
        instance = this;
    }

    /** getInstance. */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getSingleplayerServer. */
    public IntegratedServer m_91092_() {
        return server;
    }

    /** getBlockEntityRenderDispatcher. */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getEntityModels. */
    public EntityModelSet m_167973_() {
        return entityModels;
    }
}
