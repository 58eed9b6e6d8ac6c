/*
 * Builds one Forge SimpleChannel and registers the bind and unbind messages on it. sendToServer is
 * how clients send them. Client and server accept only a peer whose protocol version equals
 * VERSION exactly, so a mismatched peer is refused.
 */
package com.NorveLix.taczcharms.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    private static final String VERSION = "2";
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("tacz_charms", "main"))
            .networkProtocolVersion(() -> VERSION)
            .clientAcceptedVersions(VERSION::equals)
            .serverAcceptedVersions(VERSION::equals)
            .simpleChannel();

    /**
     * Each registration takes the next id: bind gets 0 and unbind gets 1. Both sides must register
     * in this same order for the ids to match.
     */
    private static int id;
    private static boolean registered;

    private ModNetwork() {
    }

    /**
     * The registered flag, guarded by synchronized, makes repeat calls no-ops, so messages are
     * never added twice under new ids.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        CHANNEL.messageBuilder(BindCharmMessage.class, id++)
                .encoder(BindCharmMessage::encode)
                .decoder(BindCharmMessage::decode)
                .consumerMainThread(BindCharmMessage::handle)
                .add();
        CHANNEL.messageBuilder(UnbindCharmMessage.class, id++)
                .encoder(UnbindCharmMessage::encode)
                .decoder(UnbindCharmMessage::decode)
                .consumerMainThread(UnbindCharmMessage::handle)
                .add();
        registered = true;
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
