// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, one registry for
// each direction. A side offers the other every channel it has registered.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();

    private final Map<String, StreamCodec<FriendlyByteBuf, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id().toString(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
    }

    public StreamCodec<FriendlyByteBuf, ?> codec(String id) {
        return codecs.get(id);
    }

    /** The channel ids this side offers. */
    public static Set<String> channels() {
        Set<String> all = new HashSet<>(C2S.codecs.keySet());
        all.addAll(S2C.codecs.keySet());
        return all;
    }
}
