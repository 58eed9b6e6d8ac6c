// Stand-in for Minecraft's client: the one player, its level, the font and the integrated server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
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
    /** screen: the open screen, or null. */
    public Screen f_91080_;
    private final IntegratedServer server;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final Window window = new Window();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    /** This frame's delta in ticks, set by the host's frame loop. */
    public float frameDelta;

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

    /** setScreen: opens a screen sized to the window's GUI, or closes it with null. */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getSingleplayerServer. */
    public IntegratedServer m_91092_() {
        return server;
    }

    /** getBlockEntityRenderDispatcher. */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getWindow. */
    public Window m_91268_() {
        return window;
    }

    /** getDeltaFrameTime. */
    public float m_91297_() {
        return frameDelta;
    }

    /** getItemRenderer. */
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** getEntityModels. */
    public EntityModelSet m_167973_() {
        return entityModels;
    }
}
