/*
 * Builds one sample of each payload and checks that the samples cover exactly the set of values of
 * the public fields in ModPayloads.Types. For each sample, it looks up the codec in the registry
 * for the direction named by the class suffix and checks that the opposite registry has none. It
 * then encodes and decodes the sample, expects an equal value, and expects no bytes left in the
 * buffer.
 */
package com.ixtevan.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.ixtevan.network.ModPayloads.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 每种载荷在其方向上注册，并经自己的 STREAM_CODEC 原样往返。 */
class ModPayloadsTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyPayloadIsRegisteredOnItsSideAndRoundTrips() throws Exception {
        // Registers the payload codecs that the registry lookups below depend on.
        ModNetworking.init();
        UUID u = UUID.randomUUID(), w = UUID.randomUUID();
        // Values such as 1L << 40 and 1L << 33 lie beyond the int range, so long fields are tested
        // above 32 bits.
        DamageEventInfo hit = new DamageEventInfo(600, 1L << 40, true);
        List<CustomPacketPayload> samples = List.of(
                new HelloC2S(true), new HardwareStateC2S(true), new StrengthC2S(24, 7, hit),
                new RequestLinkC2S(u, true), new RespondC2S(1L << 33, true), new BreakLinkC2S(),
                new BreakIncomingC2S(), new LeaveRandomPoolC2S(), new SetRuleC2S(UnextendedMode.DENY),
                new SetModeC2S(LinkMode.CHAIN), new SyncPresetC2S("{\"名\":1}", "A_ONLY"),
                new PresetSyncResponseC2S(u, true), new ParticipateC2S(true),
                new PlayerListS2C(List.of(new OnlinePlayerEntry(u, "Alice", true, false, true, false),
                        new OnlinePlayerEntry(w, "鲍勃", false, true, false, true))),
                new LinkRequestS2C(1L << 35, "Alice", true), new LinkResultS2C("Bob", true),
                new LinkStatusS2C(u, "Bob", true), new PartnerStrengthS2C(30, 40, u, "Alice", hit),
                new ModeS2C(LinkMode.CHAIN), new RandomPoolS2C(List.of(u, w)),
                new ChainS2C(true, u, "Alice", false, w, "Bob"),
                new TopologyS2C(List.of(new ChainEdge(u, "Alice", w, "Bob"), new ChainEdge(w, "Bob", u, "Alice"))),
                new PresetSyncS2C("Alice", u, "{}", "BOTH"), new PresetSyncResultS2C("Bob", true),
                new ToastS2C("提示"), new EntryCheckS2C());

        // 样本覆盖 ModPayloads.Types 的全部 26 种
        Set<Object> types = new HashSet<>();
        // Each public field is read with a null receiver, as a static field.
        for (Field f : ModPayloads.Types.class.getFields()) types.add(f.get(null));
        // Comparing sets fails on any missing or extra type.
        assertEquals(types, new HashSet<>(samples.stream().map(CustomPacketPayload::type).toList()));

        for (CustomPacketPayload p : samples) {
            String id = p.type().id().toString();
            // The direction comes only from the class name: anything not ending in C2S is looked
            // up as server-to-client.
            boolean c2s = p.getClass().getSimpleName().endsWith("C2S");
            // Raw StreamCodec lets a single variable hold the codec of every payload type.
            StreamCodec codec = (c2s ? PayloadTypeRegistry.playC2S() : PayloadTypeRegistry.playS2C()).codec(id);
            // An id must not also be registered in the opposite direction.
            assertNull((c2s ? PayloadTypeRegistry.playS2C() : PayloadTypeRegistry.playC2S()).codec(id), id);
            ByteBuf buf = Unpooled.buffer();
            codec.encode(new FriendlyByteBuf(buf), p);
            assertEquals(p, codec.decode(new FriendlyByteBuf(buf)), id);
            // No readable bytes left means the decoder read exactly what the encoder wrote.
            assertEquals(0, buf.readableBytes(), id);
        }
    }
}
