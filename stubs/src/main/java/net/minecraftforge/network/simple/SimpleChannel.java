// Stand-in for Forge's SimpleChannel: messages registered by class and id; sendToServer encodes a
// message into bytes, decodes it by its id on the server side and runs its handler there with the
// integrated server's player as the sender.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Class<?>, Registration<?>> byClass = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();
    private boolean connected;

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation name() {
        return name;
    }

    public boolean versionsMatch() {
        String own = version.get();
        return clientAccepted.test(own) && serverAccepted.test(own);
    }

    public void connect() {
        connected = true;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id);
    }

    /** Sends to the integrated server; nothing is sent before the player has joined. */
    public <M> void sendToServer(M message) {
        if (!connected) {
            throw new IllegalStateException("Channel " + name + " is not connected");
        }
        @SuppressWarnings("unchecked")
        Registration<M> sent = (Registration<M>) byClass.get(message.getClass());
        if (sent == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        wire.m_130130_(sent.id);
        sent.encoder.accept(message, wire);
        // Nothing crosses a network or thread here: the server side decodes and handles the bytes
        // at once on the calling thread, where Forge sends them over the connection and handles
        // them later on the server's main thread.
        receiveOnServer(wire);
    }

    private <M> void receiveOnServer(FriendlyByteBuf wire) {
        @SuppressWarnings("unchecked")
        Registration<M> received = (Registration<M>) byId.get(wire.m_130242_());
        M decoded = received.decoder.apply(wire);
        NetworkEvent.Context context = new NetworkEvent.Context(Minecraft.m_91087_().m_91092_().getPlayer());
        received.handler.accept(decoded, () -> context);
        context.setPacketHandled(true);
    }

    private record Registration<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread (here, at once). */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            if (channel.byId.containsKey(id)) {
                throw new IllegalStateException("Duplicate message id " + id + " on " + channel.name);
            }
            Registration<M> registration = new Registration<>(id, encoder, decoder, handler);
            channel.byClass.put(type, registration);
            channel.byId.put(id, registration);
        }
    }
}
