/*
 * Defines the byte layout of every custom packet the mod sends. Each record is a payload: its
 * static STREAM_CODEC writes the components in the order listed, reads them back in that order,
 * and rebuilds the record through its constructor. Its type() returns the matching id from Types.
 * Shared codecs for UUIDs and the two mode enums are reused across many payloads, as are the
 * nested value records OnlinePlayerEntry, DamageEventInfo and ChainEdge, so those values have the
 * same layout wherever they appear. Nothing in the stream marks where one field ends and the next
 * begins, so both ends must use these exact codecs.
 */
package com.ixtevan.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ModPayloads {
    /**
     * Writes a UUID as a fixed-width pair of longs through FriendlyByteBuf, so every UUID field
     * costs the same number of bytes whatever its value. Every UUID component in this class goes
     * through it, so a null UUID fails as soon as the payload is encoded.
     */
    private static final StreamCodec<FriendlyByteBuf, UUID> UUID_CODEC = StreamCodec.of(
            (buf, uuid) -> buf.writeUUID(uuid),
            buf -> buf.readUUID()
    );

    /**
     * Enums travel as their ordinal through writeEnum and readEnum, not as their name. The order
     * of the UnextendedMode constants is therefore part of the protocol: inserting or reordering a
     * constant changes which constant a given number decodes to, so both sides must hold the same
     * enum.
     */
    private static final StreamCodec<FriendlyByteBuf, UnextendedMode> UNEXTENDED_MODE_CODEC = StreamCodec.of(
            (buf, mode) -> buf.writeEnum(mode),
            buf -> buf.readEnum(UnextendedMode.class)
    );

    /**
     * Uses the same ordinal encoding for LinkMode and is shared by SetModeC2S and ModeS2C, so a
     * mode decodes to the same constant in either direction as long as the constant order matches.
     */
    private static final StreamCodec<FriendlyByteBuf, LinkMode> LINK_MODE_CODEC = StreamCodec.of(
            (buf, mode) -> buf.writeEnum(mode),
            buf -> buf.readEnum(LinkMode.class)
    );

    /**
     * Holder class only: nothing is instantiated, and everything is reached through the nested
     * types and static codecs.
     */
    private ModPayloads() {}


    /**
     * The declaration order fixes the encoded values: ALLOW is 0, ALLOW_NOTICE is 1 and DENY is 2.
     */
    public enum UnextendedMode {
        ALLOW("允许加入（无提示）"),
        ALLOW_NOTICE("允许加入（有提示）"),
        DENY("禁止加入");

        private final String displayName;
        UnextendedMode(String displayName) { this.displayName = displayName; }
        /**
         * Returns the display label instead of the constant name, so any text built from the enum
         * shows the label; name() still yields ALLOW, ALLOW_NOTICE or DENY when a stable
         * identifier is needed.
         */
        public String toString() { return displayName; }
    }

    /**
     * RANDOM encodes as ordinal 0 and CHAIN as 1, so appending a new constant keeps both values,
     * while inserting one before CHAIN would shift it.
     */
    public enum LinkMode {
        RANDOM("随机转发"),
        CHAIN("链式定向");

        private final String displayName;
        LinkMode(String displayName) { this.displayName = displayName; }
        /**
         * Like UnextendedMode, toString gives the label, and name() gives the constant.
         */
        public String toString() { return displayName; }
    }

    /**
     * One row of the player list. It appears only inside PlayerListS2C, so it has a codec but no
     * payload type of its own.
     */
    public record OnlinePlayerEntry(UUID uuid, String name, boolean hasMod, boolean hasHardware, boolean isHost, boolean isOp) {
        /**
         * Layout: UUID, UTF-8 name, then the four flags as one byte each in the order hasMod,
         * hasHardware, isHost, isOp. Because the flags are untagged, swapping two BOOL lines here
         * would silently swap those flags on decode while still reading the right number of bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, OnlinePlayerEntry> STREAM_CODEC = StreamCodec.composite(
                UUID_CODEC, OnlinePlayerEntry::uuid,
                ByteBufCodecs.STRING_UTF8, OnlinePlayerEntry::name,
                ByteBufCodecs.BOOL, OnlinePlayerEntry::hasMod,
                ByteBufCodecs.BOOL, OnlinePlayerEntry::hasHardware,
                ByteBufCodecs.BOOL, OnlinePlayerEntry::isHost,
                ByteBufCodecs.BOOL, OnlinePlayerEntry::isOp,
                OnlinePlayerEntry::new
        );
    }

    /**
     * Payload ids, all in the ixtevan namespace. Each path must be unique and identical on both
     * sides, because the id alone decides which record and codec a packet belongs to.
     */
    public static final class Types {
        /**
         * Prefixes the shared namespace, so fromName("hello") yields ixtevan:hello.
         */
        private static Identifier fromName(String name) {
            return Identifier.fromNamespaceAndPath("ixtevan", name);
        }

        
        public static final CustomPacketPayload.Type<HelloC2S> HELLO_C2S = new CustomPacketPayload.Type<>(fromName("hello"));
        
        public static final CustomPacketPayload.Type<HardwareStateC2S> HARDWARE_STATE_C2S = new CustomPacketPayload.Type<>(fromName("hardware"));
        
        public static final CustomPacketPayload.Type<StrengthC2S> STRENGTH_C2S = new CustomPacketPayload.Type<>(fromName("strength"));
        
        public static final CustomPacketPayload.Type<RequestLinkC2S> REQUEST_LINK_C2S = new CustomPacketPayload.Type<>(fromName("request_link"));
        
        public static final CustomPacketPayload.Type<RespondC2S> RESPOND_C2S = new CustomPacketPayload.Type<>(fromName("respond"));
        
        public static final CustomPacketPayload.Type<BreakLinkC2S> BREAK_LINK_C2S = new CustomPacketPayload.Type<>(fromName("break_link"));
        
        public static final CustomPacketPayload.Type<BreakIncomingC2S> BREAK_INCOMING_C2S = new CustomPacketPayload.Type<>(fromName("break_incoming"));
        
        public static final CustomPacketPayload.Type<LeaveRandomPoolC2S> LEAVE_RANDOM_POOL_C2S = new CustomPacketPayload.Type<>(fromName("leave_random_pool"));
        
        public static final CustomPacketPayload.Type<SetRuleC2S> SET_RULE_C2S = new CustomPacketPayload.Type<>(fromName("set_rule"));
        
        public static final CustomPacketPayload.Type<SetModeC2S> SET_MODE_C2S = new CustomPacketPayload.Type<>(fromName("set_mode"));

        
        public static final CustomPacketPayload.Type<SyncPresetC2S> SYNC_PRESET_C2S = new CustomPacketPayload.Type<>(fromName("sync_preset"));

        
        public static final CustomPacketPayload.Type<PresetSyncResponseC2S> PRESET_SYNC_RESPONSE_C2S =
                new CustomPacketPayload.Type<>(fromName("preset_sync_response"));

        
        public static final CustomPacketPayload.Type<ParticipateC2S> PARTICIPATE_C2S = new CustomPacketPayload.Type<>(fromName("participate"));

        
        public static final CustomPacketPayload.Type<PlayerListS2C> PLAYER_LIST_S2C = new CustomPacketPayload.Type<>(fromName("player_list"));
        
        public static final CustomPacketPayload.Type<LinkRequestS2C> LINK_REQUEST_S2C = new CustomPacketPayload.Type<>(fromName("link_request"));
        
        public static final CustomPacketPayload.Type<LinkResultS2C> LINK_RESULT_S2C = new CustomPacketPayload.Type<>(fromName("link_result"));
        
        public static final CustomPacketPayload.Type<LinkStatusS2C> LINK_STATUS_S2C = new CustomPacketPayload.Type<>(fromName("link_status"));
        
        public static final CustomPacketPayload.Type<PartnerStrengthS2C> PARTNER_STRENGTH_S2C = new CustomPacketPayload.Type<>(fromName("partner_strength"));
        
        public static final CustomPacketPayload.Type<ModeS2C> MODE_S2C = new CustomPacketPayload.Type<>(fromName("mode"));
        
        public static final CustomPacketPayload.Type<RandomPoolS2C> RANDOM_POOL_S2C = new CustomPacketPayload.Type<>(fromName("random_pool"));
        
        public static final CustomPacketPayload.Type<ChainS2C> CHAIN_S2C = new CustomPacketPayload.Type<>(fromName("chain"));
        
        public static final CustomPacketPayload.Type<TopologyS2C> TOPOLOGY_S2C = new CustomPacketPayload.Type<>(fromName("topology"));

        
        public static final CustomPacketPayload.Type<PresetSyncS2C> PRESET_SYNC_S2C = new CustomPacketPayload.Type<>(fromName("preset_sync"));

        
        public static final CustomPacketPayload.Type<PresetSyncResultS2C> PRESET_SYNC_RESULT_S2C =
                new CustomPacketPayload.Type<>(fromName("preset_sync_result"));

        
        public static final CustomPacketPayload.Type<ToastS2C> TOAST_S2C = new CustomPacketPayload.Type<>(fromName("toast"));

        
        public static final CustomPacketPayload.Type<EntryCheckS2C> ENTRY_CHECK_S2C = new CustomPacketPayload.Type<>(fromName("entry_check"));
    }


    /**
     * A single flag, which costs one byte on the wire.
     */
    public record HelloC2S(boolean hasHardware) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, HelloC2S> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, HelloC2S::hasHardware,
                HelloC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.HELLO_C2S; }
    }

    
    /**
     * Has exactly the same bytes as HelloC2S; only the type id tells the two apart, so decoding
     * one with the other's codec would succeed without error.
     */
    public record HardwareStateC2S(boolean hasHardware) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, HardwareStateC2S> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, HardwareStateC2S::hasHardware,
                HardwareStateC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.HARDWARE_STATE_C2S; }
    }

    
    /**
     * Describes one damage event attached to strength values. durationMs is a fixed 4-byte int,
     * while eventSeq uses VAR_LONG at 7 bits per byte, so small sequence numbers stay short: 5
     * takes one byte, 300 takes two, and any negative value takes ten.
     */
    public record DamageEventInfo(int durationMs, long eventSeq, boolean continuous) {
        public static final StreamCodec<FriendlyByteBuf, DamageEventInfo> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, DamageEventInfo::durationMs,
                ByteBufCodecs.VAR_LONG, DamageEventInfo::eventSeq,
                ByteBufCodecs.BOOL, DamageEventInfo::continuous,
                DamageEventInfo::new
        );
    }

    
    /**
     * Two strength ints followed by the nested event bytes. The event is written with no presence
     * marker, so every StrengthC2S needs a non-null DamageEventInfo to encode.
     */
    public record StrengthC2S(int strengthA, int strengthB, DamageEventInfo event) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, StrengthC2S> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, StrengthC2S::strengthA,
                ByteBufCodecs.INT, StrengthC2S::strengthB,
                DamageEventInfo.STREAM_CODEC, StrengthC2S::event,
                StrengthC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.STRENGTH_C2S; }
    }

    
    /**
     * The target UUID comes first, then the randomPool flag as one byte.
     */
    public record RequestLinkC2S(UUID target, boolean randomPool) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, RequestLinkC2S> STREAM_CODEC = StreamCodec.composite(
                UUID_CODEC, RequestLinkC2S::target,
                ByteBufCodecs.BOOL, RequestLinkC2S::randomPool,
                RequestLinkC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.REQUEST_LINK_C2S; }
    }

    
    /**
     * requestId is a fixed 8-byte LONG, the same encoding as LinkRequestS2C.requestId, so a value
     * read from that packet re-encodes here bit for bit.
     */
    public record RespondC2S(long requestId, boolean accept) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, RespondC2S> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.LONG, RespondC2S::requestId,
                ByteBufCodecs.BOOL, RespondC2S::accept,
                RespondC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.RESPOND_C2S; }
    }

    
    /**
     * StreamCodec.unit writes no bytes and decodes to the single instance given here, so this
     * packet's meaning lies entirely in its type id. Records without components all compare equal,
     * so any BreakLinkC2S passes the unit codec's equality check on encode.
     */
    public record BreakLinkC2S() implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, BreakLinkC2S> STREAM_CODEC = StreamCodec.unit(new BreakLinkC2S());
        @Override public Type<? extends CustomPacketPayload> type() { return Types.BREAK_LINK_C2S; }
    }

    
    public record BreakIncomingC2S() implements CustomPacketPayload {
        /**
         * An empty payload like BreakLinkC2S; only BREAK_INCOMING_C2S distinguishes it.
         */
        public static final StreamCodec<FriendlyByteBuf, BreakIncomingC2S> STREAM_CODEC = StreamCodec.unit(new BreakIncomingC2S());
        @Override public Type<? extends CustomPacketPayload> type() { return Types.BREAK_INCOMING_C2S; }
    }

    
    public record LeaveRandomPoolC2S() implements CustomPacketPayload {
        /**
         * Also empty; it is identified by LEAVE_RANDOM_POOL_C2S alone.
         */
        public static final StreamCodec<FriendlyByteBuf, LeaveRandomPoolC2S> STREAM_CODEC = StreamCodec.unit(new LeaveRandomPoolC2S());
        @Override public Type<? extends CustomPacketPayload> type() { return Types.LEAVE_RANDOM_POOL_C2S; }
    }

    
    /**
     * The rule travels as its ordinal through UNEXTENDED_MODE_CODEC.
     */
    public record SetRuleC2S(UnextendedMode mode) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, SetRuleC2S> STREAM_CODEC = StreamCodec.composite(
                UNEXTENDED_MODE_CODEC, SetRuleC2S::mode,
                SetRuleC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.SET_RULE_C2S; }
    }

    
    /**
     * The mode is sent as a LinkMode ordinal, the same bytes that ModeS2C uses.
     */
    public record SetModeC2S(LinkMode mode) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, SetModeC2S> STREAM_CODEC = StreamCodec.composite(
                LINK_MODE_CODEC, SetModeC2S::mode,
                SetModeC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.SET_MODE_C2S; }
    }

    
    /**
     * Both strings go through STRING_UTF8, which checks its default maximum length on write and on
     * read, so a preset larger than that cannot be carried in one packet. The JSON is passed as
     * opaque text and is not parsed by this codec.
     */
    public record SyncPresetC2S(String presetJson, String channelMode) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, SyncPresetC2S> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, SyncPresetC2S::presetJson,
                ByteBufCodecs.STRING_UTF8, SyncPresetC2S::channelMode,
                SyncPresetC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.SYNC_PRESET_C2S; }
    }

    
    /**
     * The UUID comes first, then the accepted flag.
     */
    public record PresetSyncResponseC2S(UUID senderUuid, boolean accepted) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, PresetSyncResponseC2S> STREAM_CODEC = StreamCodec.composite(
                UUID_CODEC, PresetSyncResponseC2S::senderUuid,
                ByteBufCodecs.BOOL, PresetSyncResponseC2S::accepted,
                PresetSyncResponseC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.PRESET_SYNC_RESPONSE_C2S; }
    }

    
    /**
     * A single flag byte.
     */
    public record ParticipateC2S(boolean allowNoHardware) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, ParticipateC2S> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ParticipateC2S::allowNoHardware,
                ParticipateC2S::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.PARTICIPATE_C2S; }
    }


    
    /**
     * Encoded as a VarInt count followed by each OnlinePlayerEntry, so an empty list costs one
     * byte. Decoding always builds a new ArrayList, so the receiver gets a mutable list whatever
     * list type the sender used.
     */
    public record PlayerListS2C(List<OnlinePlayerEntry> players) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, PlayerListS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.collection(ArrayList::new, OnlinePlayerEntry.STREAM_CODEC), PlayerListS2C::players,
                PlayerListS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.PLAYER_LIST_S2C; }
    }

    
    /**
     * Field order is requestId, fromName, randomPool; requestId uses the fixed LONG codec so it
     * matches RespondC2S exactly.
     */
    public record LinkRequestS2C(long requestId, String fromName, boolean randomPool) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, LinkRequestS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.LONG, LinkRequestS2C::requestId,
                ByteBufCodecs.STRING_UTF8, LinkRequestS2C::fromName,
                ByteBufCodecs.BOOL, LinkRequestS2C::randomPool,
                LinkRequestS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.LINK_REQUEST_S2C; }
    }

    
    /**
     * The target name comes first, then the accepted flag.
     */
    public record LinkResultS2C(String targetName, boolean accepted) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, LinkResultS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, LinkResultS2C::targetName,
                ByteBufCodecs.BOOL, LinkResultS2C::accepted,
                LinkResultS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.LINK_RESULT_S2C; }
    }

    
    /**
     * partnerUuid and partnerName are written even when linked is false, so the sender must still
     * supply non-null values, and readers rely on linked to tell whether they mean anything.
     */
    public record LinkStatusS2C(UUID partnerUuid, String partnerName, boolean linked) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, LinkStatusS2C> STREAM_CODEC = StreamCodec.composite(
                UUID_CODEC, LinkStatusS2C::partnerUuid,
                ByteBufCodecs.STRING_UTF8, LinkStatusS2C::partnerName,
                ByteBufCodecs.BOOL, LinkStatusS2C::linked,
                LinkStatusS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.LINK_STATUS_S2C; }
    }

    
    /**
     * Layout: two ints, the source UUID, the source name, then the DamageEventInfo bytes. The
     * strength ints and the event use the same codecs as StrengthC2S, so values read from that
     * packet encode identically here.
     */
    public record PartnerStrengthS2C(int strengthA, int strengthB, UUID sourceUuid, String sourceName,
                                      DamageEventInfo event) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, PartnerStrengthS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, PartnerStrengthS2C::strengthA,
                ByteBufCodecs.INT, PartnerStrengthS2C::strengthB,
                UUID_CODEC, PartnerStrengthS2C::sourceUuid,
                ByteBufCodecs.STRING_UTF8, PartnerStrengthS2C::sourceName,
                DamageEventInfo.STREAM_CODEC, PartnerStrengthS2C::event,
                PartnerStrengthS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.PARTNER_STRENGTH_S2C; }
    }

    
    /**
     * Same ordinal layout as SetModeC2S, through the shared LINK_MODE_CODEC.
     */
    public record ModeS2C(LinkMode mode) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, ModeS2C> STREAM_CODEC = StreamCodec.composite(
                LINK_MODE_CODEC, ModeS2C::mode,
                ModeS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.MODE_S2C; }
    }

    
    /**
     * A VarInt count, then one fixed-width UUID per member. Duplicates survive the round trip,
     * because the target is a list and not a set.
     */
    public record RandomPoolS2C(List<UUID> members) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, RandomPoolS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.collection(ArrayList::new, UUID_CODEC), RandomPoolS2C::members,
                RandomPoolS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.RANDOM_POOL_S2C; }
    }

    
    /**
     * The message is sent as one UTF-8 string, bounded by STRING_UTF8's default maximum length.
     */
    public record ToastS2C(String message) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, ToastS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ToastS2C::message,
                ToastS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.TOAST_S2C; }
    }

    
    /**
     * An empty payload; the ENTRY_CHECK_S2C id is the whole message.
     */
    public record EntryCheckS2C() implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, EntryCheckS2C> STREAM_CODEC = StreamCodec.unit(new EntryCheckS2C());
        @Override public Type<? extends CustomPacketPayload> type() { return Types.ENTRY_CHECK_S2C; }
    }


    
    /**
     * One directed edge. It carries names alongside the UUIDs, so both ends can be labelled from
     * the packet alone. It is not a payload itself, only an element of TopologyS2C.
     */
    public record ChainEdge(UUID from, String fromName, UUID to, String toName) {
        public static final StreamCodec<FriendlyByteBuf, ChainEdge> STREAM_CODEC = StreamCodec.composite(
                UUID_CODEC, ChainEdge::from,
                ByteBufCodecs.STRING_UTF8, ChainEdge::fromName,
                UUID_CODEC, ChainEdge::to,
                ByteBufCodecs.STRING_UTF8, ChainEdge::toName,
                ChainEdge::new
        );
    }

    
    /**
     * The up and down neighbours are optional only through hasUp and hasDown. The UUID and name
     * after each flag are always encoded, so an absent neighbour still needs non-null values, and
     * the reader must check the flag before using them. The order is flag, UUID, name for up, then
     * the same three for down.
     */
    public record ChainS2C(boolean hasUp, UUID upUuid, String upName,
                           boolean hasDown, UUID downUuid, String downName) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, ChainS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ChainS2C::hasUp,
                UUID_CODEC, ChainS2C::upUuid,
                ByteBufCodecs.STRING_UTF8, ChainS2C::upName,
                ByteBufCodecs.BOOL, ChainS2C::hasDown,
                UUID_CODEC, ChainS2C::downUuid,
                ByteBufCodecs.STRING_UTF8, ChainS2C::downName,
                ChainS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.CHAIN_S2C; }
    }

    
    /**
     * A VarInt edge count, then each ChainEdge in list order; an empty topology encodes as a count
     * of zero.
     */
    public record TopologyS2C(List<ChainEdge> edges) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, TopologyS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.collection(ArrayList::new, ChainEdge.STREAM_CODEC), TopologyS2C::edges,
                TopologyS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.TOPOLOGY_S2C; }
    }

    
    /**
     * Layout: fromName, fromUuid, presetJson, channelMode. The last two use the same codec as
     * SyncPresetC2S, so strings taken from that payload fit here under the same length limit.
     */
    public record PresetSyncS2C(String fromName, UUID fromUuid,
                                  String presetJson, String channelMode) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, PresetSyncS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, PresetSyncS2C::fromName,
                UUID_CODEC, PresetSyncS2C::fromUuid,
                ByteBufCodecs.STRING_UTF8, PresetSyncS2C::presetJson,
                ByteBufCodecs.STRING_UTF8, PresetSyncS2C::channelMode,
                PresetSyncS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.PRESET_SYNC_S2C; }
    }

    
    /**
     * The responder's name comes first, then the accepted flag.
     */
    public record PresetSyncResultS2C(String responderName, boolean accepted) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, PresetSyncResultS2C> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, PresetSyncResultS2C::responderName,
                ByteBufCodecs.BOOL, PresetSyncResultS2C::accepted,
                PresetSyncResultS2C::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return Types.PRESET_SYNC_RESULT_S2C; }
    }
}
