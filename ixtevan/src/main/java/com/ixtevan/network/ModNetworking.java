/*
 * Registers each play payload type of the mod's protocol with Fabric's PayloadTypeRegistry,
 * pairing it with the stream codec that encodes and decodes it. There are thirteen types the
 * client sends to the server and thirteen the server sends to clients. init has to run before any
 * of these payloads is sent or received, since Fabric only handles payload types it has
 * registered.
 */
package com.ixtevan.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * 注册联机协议的全部载荷类型（C2S 与 S2C），只注册一次。
 */
public final class ModNetworking {

    /**
     * Private constructor: the class only holds the static init method.
     */
    private ModNetworking() {
    }

    public static void init() {
        // playC2S covers payloads going from client to server; each type must be registered in
        // this direction for the server side to decode it.
        PayloadTypeRegistry c2s = PayloadTypeRegistry.playC2S();
        c2s.register(ModPayloads.Types.HELLO_C2S, ModPayloads.HelloC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.HARDWARE_STATE_C2S, ModPayloads.HardwareStateC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.STRENGTH_C2S, ModPayloads.StrengthC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.REQUEST_LINK_C2S, ModPayloads.RequestLinkC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.RESPOND_C2S, ModPayloads.RespondC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.BREAK_LINK_C2S, ModPayloads.BreakLinkC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.BREAK_INCOMING_C2S, ModPayloads.BreakIncomingC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.LEAVE_RANDOM_POOL_C2S, ModPayloads.LeaveRandomPoolC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.SET_RULE_C2S, ModPayloads.SetRuleC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.SET_MODE_C2S, ModPayloads.SetModeC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.SYNC_PRESET_C2S, ModPayloads.SyncPresetC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.PRESET_SYNC_RESPONSE_C2S, ModPayloads.PresetSyncResponseC2S.STREAM_CODEC);
        c2s.register(ModPayloads.Types.PARTICIPATE_C2S, ModPayloads.ParticipateC2S.STREAM_CODEC);

        // playS2C covers payloads going from server to client; registration is per direction, so a
        // type listed only above cannot travel this way.
        PayloadTypeRegistry s2c = PayloadTypeRegistry.playS2C();
        s2c.register(ModPayloads.Types.PLAYER_LIST_S2C, ModPayloads.PlayerListS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.LINK_REQUEST_S2C, ModPayloads.LinkRequestS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.LINK_RESULT_S2C, ModPayloads.LinkResultS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.LINK_STATUS_S2C, ModPayloads.LinkStatusS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.PARTNER_STRENGTH_S2C, ModPayloads.PartnerStrengthS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.MODE_S2C, ModPayloads.ModeS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.RANDOM_POOL_S2C, ModPayloads.RandomPoolS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.CHAIN_S2C, ModPayloads.ChainS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.TOPOLOGY_S2C, ModPayloads.TopologyS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.PRESET_SYNC_S2C, ModPayloads.PresetSyncS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.PRESET_SYNC_RESULT_S2C, ModPayloads.PresetSyncResultS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.TOAST_S2C, ModPayloads.ToastS2C.STREAM_CODEC);
        s2c.register(ModPayloads.Types.ENTRY_CHECK_S2C, ModPayloads.EntryCheckS2C.STREAM_CODEC);
    }
}
