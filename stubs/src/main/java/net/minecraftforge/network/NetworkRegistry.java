// Stand-in for Forge's NetworkRegistry: named channels and the version check made when the
// player joins.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    private NetworkRegistry() {
    }

    /**
     * The join handshake: the server accepts each channel's client version and the client accepts
     * its server version (one process here, so both report the same), or the join is refused.
     */
    public static void joinWorld() {
        for (SimpleChannel channel : CHANNELS) {
            if (!channel.versionsMatch()) {
                throw new IllegalStateException("Connection refused: channel " + channel.name() + " version mismatch");
            }
            channel.connect();
        }
    }

    public static final class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version;
        private Predicate<String> clientAccepted;
        private Predicate<String> serverAccepted;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            this.clientAccepted = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            this.serverAccepted = accepted;
            return this;
        }

        public SimpleChannel simpleChannel() {
            SimpleChannel channel = new SimpleChannel(name, version, clientAccepted, serverAccepted);
            CHANNELS.add(channel);
            return channel;
        }
    }
}
