// Stand-in for Minecraft's ByteBufCodecs: codecs of the plain value types the mod's payloads use.
package net.minecraft.network.codec;

import java.util.Collection;
import java.util.function.IntFunction;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of((buf, v) -> buf.unwrap().writeBoolean(v), buf -> buf.unwrap().readBoolean());
    public static final StreamCodec<FriendlyByteBuf, Integer> INT =
            StreamCodec.of((buf, v) -> buf.unwrap().writeInt(v), buf -> buf.unwrap().readInt());
    public static final StreamCodec<FriendlyByteBuf, Long> LONG =
            StreamCodec.of((buf, v) -> buf.unwrap().writeLong(v), buf -> buf.unwrap().readLong());
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG =
            StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    /**
     * No length cap here; Minecraft's STRING_UTF8 rejects strings over 32767 characters.
     */
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 =
            StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    private ByteBufCodecs() {
    }

    public static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return StreamCodec.of((buf, values) -> {
            buf.writeVarLong(values.size());
            for (V v : values) element.encode(buf, v);
        }, buf -> {
            int size = (int) buf.readVarLong();
            C values = factory.apply(size);
            for (int i = 0; i < size; i++) values.add(element.decode(buf));
            return values;
        });
    }
}
