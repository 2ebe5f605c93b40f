// Stand-in for Fabric API's ClientPlayNetworking: receivers of server payloads, run on the client
// thread, and sending to the server the client has joined.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import game.ClientLink;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // A second receiver for the same id replaces the first here; Fabric API keeps the first
        // and returns false.
        RECEIVERS.put(type.id().toString(), handler);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientLink link = ClientLink.current();
        return link != null && link.canSend(type.id().toString());
    }

    public static void send(CustomPacketPayload payload) {
        ClientLink link = ClientLink.current();
        if (link != null) link.send(payload);
    }

    /** A payload from the server arrives: its receiver runs on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id().toString());
        Minecraft client = Minecraft.getInstance();
        if (handler != null) client.execute(() -> handler.receive(payload, new Context(client)));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
