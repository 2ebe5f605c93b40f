/*
 * Caches link state that the server sends to this client: online players, the host and op flags
 * for the local player, the bound partner and the strength received from it, chain neighbours and
 * edges, the random pool, queued incoming requests, and preset responses. A single lazily created
 * instance is shared. Every method synchronizes on it, and the collection getters return copies,
 * so readers can iterate while payload handlers update state. setSelf should run before
 * setPlayers, because setPlayers uses selfUuid to drop the local player and to compute the host
 * and op flags.
 */
package com.ixtevan.multiplayer;

import com.ixtevan.network.ModPayloads;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Client-side cache for multiplayer linking state driven by server payloads. */
public final class LinkClientState {

    private static LinkClientState instance;

    /**
     * Holds the other online players in server order, without self once selfUuid is known.
     * selectedIndex points into this list.
     */
    private final List<ModPayloads.OnlinePlayerEntry> players = new ArrayList<>();
    private UUID selfUuid;
    /**
     * Stays within players' bounds through setPlayers and selectNext.
     */
    private int selectedIndex = 0;
    private ModPayloads.LinkMode linkMode = ModPayloads.LinkMode.RANDOM;
    private boolean selfIsHost;
    private boolean selfIsOp;

    // Linked partner and the strength received from it.
    private UUID partnerUuid;
    private String partnerName;
    private boolean linked;
    private int receivedStrengthA;
    private int receivedStrengthB;
    private UUID partnerSourceUuid;
    private String partnerSourceName;

    // Chain neighbours: one slot above and one slot below.
    private boolean hasUp;
    private UUID upUuid;
    private String upName;
    private boolean hasDown;
    private UUID downUuid;
    private String downName;

    // Chain edge list.
    private List<ModPayloads.ChainEdge> chainEdges = new ArrayList<>();

    private final Set<UUID> randomPool = new HashSet<>();

    /** Pending incoming requests FIFO. */
    private final Deque<PendingRequestEntry> pendingRequests = new ArrayDeque<>();

    /** Last preset result summary. */
    private final List<String> presetAccepted = new ArrayList<>();
    private final List<String> presetRejected = new ArrayList<>();

    private LinkClientState() {}

    /**
     * Static synchronization makes concurrent first calls create only one instance.
     */
    public static synchronized LinkClientState get() {
        if (instance == null) instance = new LinkClientState();
        return instance;
    }

    public synchronized void setSelf(UUID uuid) {
        this.selfUuid = uuid;
    }

    public synchronized UUID getSelfUuid() {
        return selfUuid;
    }

    public synchronized void setPlayers(List<ModPayloads.OnlinePlayerEntry> all) {
        // The flags are read from the full list before self is filtered out. Both are false when
        // selfUuid is unset or self is absent from the list.
        this.selfIsHost = selfUuid != null && all.stream().anyMatch(e -> e.uuid().equals(selfUuid) && e.isHost());
        this.selfIsOp = selfUuid != null && all.stream().anyMatch(e -> e.uuid().equals(selfUuid) && e.isOp());

        players.clear();
        if (selfUuid != null) {
            for (ModPayloads.OnlinePlayerEntry entry : all) {
                if (!entry.uuid().equals(selfUuid)) {
                    players.add(entry);
                }
            }
        } else {
            players.addAll(all);
        }
        // A selection past the end wraps to the first player instead of clamping. For example,
        // index 4 in a list that shrinks to 3 entries becomes 0.
        if (players.isEmpty()) {
            selectedIndex = 0;
        } else if (selectedIndex >= players.size()) {
            selectedIndex = 0;
        }
    }

    public synchronized List<ModPayloads.OnlinePlayerEntry> getPlayers() {
        return new ArrayList<>(players);
    }

    public synchronized ModPayloads.OnlinePlayerEntry getSelected() {
        // Returns null when no other players are known.
        if (players.isEmpty()) return null;
        return players.get(Math.min(selectedIndex, players.size() - 1));
    }

    public synchronized void selectNext() {
        if (players.isEmpty()) return;
        // Cycles with wrap-around. With 3 players, index 2 goes to 0.
        selectedIndex = (selectedIndex + 1) % players.size();
    }

    public synchronized void setLinkMode(ModPayloads.LinkMode mode) {
        // A null mode is ignored and the previous mode is kept.
        if (mode != null) this.linkMode = mode;
    }

    public synchronized ModPayloads.LinkMode getLinkMode() {
        return linkMode;
    }

    /**
     * Only the partner fields are set here. Strength and chain data change through their own
     * setters or onUnbound.
     */
    public synchronized void onBound(UUID partnerUuid, String partnerName) {
        this.partnerUuid = partnerUuid;
        this.partnerName = partnerName;
        this.linked = true;
    }

    /**
     * Clears partner, strength, source and all chain data. The random pool, pending requests and
     * preset results are left unchanged.
     */
    public synchronized void onUnbound() {
        this.partnerUuid = null;
        this.partnerName = null;
        this.linked = false;
        this.receivedStrengthA = 0;
        this.receivedStrengthB = 0;
        this.partnerSourceUuid = null;
        this.partnerSourceName = null;
        this.hasUp = false;
        this.hasDown = false;
        this.upUuid = null;
        this.downUuid = null;
        this.upName = null;
        this.downName = null;
        this.chainEdges = new ArrayList<>();
    }

    public synchronized boolean isLinked() {
        return linked;
    }

    public synchronized String getPartnerName() {
        return partnerName;
    }

    public synchronized UUID getPartnerUuid() {
        return partnerUuid;
    }

    public synchronized void setReceivedStrength(int strengthA, int strengthB, UUID sourceUuid, String sourceName) {
        // Negative values are stored as 0, so -5 becomes 0. There is no upper bound.
        this.receivedStrengthA = Math.max(0, strengthA);
        this.receivedStrengthB = Math.max(0, strengthB);
        this.partnerSourceUuid = sourceUuid;
        this.partnerSourceName = sourceName;
    }

    public synchronized int getReceivedStrengthA() {
        return receivedStrengthA;
    }

    public synchronized int getReceivedStrengthB() {
        return receivedStrengthB;
    }

    public synchronized UUID getPartnerSourceUuid() {
        return partnerSourceUuid;
    }

    public synchronized String getPartnerSourceName() {
        return partnerSourceName;
    }

    public synchronized void setChain(boolean hasUp, UUID upUuid, String upName,
                                      boolean hasDown, UUID downUuid, String downName) {
        this.hasUp = hasUp;
        this.upUuid = upUuid;
        this.upName = upName;
        this.hasDown = hasDown;
        this.downUuid = downUuid;
        this.downName = downName;
    }

    public synchronized void setTopology(List<ModPayloads.ChainEdge> edges) {
        // The list is copied, so later changes to the caller's list do not reach the cache. A null
        // list becomes an empty one.
        this.chainEdges = edges == null ? new ArrayList<>() : new ArrayList<>(edges);
    }

    public synchronized boolean hasUp() {
        return hasUp;
    }

    public synchronized boolean hasDown() {
        return hasDown;
    }

    public synchronized String getUpName() {
        return upName;
    }

    public synchronized String getDownName() {
        return downName;
    }

    public synchronized UUID getUpUuid() {
        return upUuid;
    }

    public synchronized UUID getDownUuid() {
        return downUuid;
    }

    public synchronized boolean inChain() {
        return hasUp || hasDown;
    }

    public synchronized List<ModPayloads.ChainEdge> getChainEdges() {
        return new ArrayList<>(chainEdges);
    }

    public synchronized void setRandomPool(List<UUID> members) {
        // The pool is replaced as a whole, and null leaves it empty.
        randomPool.clear();
        if (members != null) randomPool.addAll(members);
    }

    public synchronized boolean isSelfInRandomPool() {
        return selfUuid != null && randomPool.contains(selfUuid);
    }

    public synchronized Set<UUID> getRandomPool() {
        return new HashSet<>(randomPool);
    }

    public synchronized boolean isInRandomPool(UUID uuid) {
        return uuid != null && randomPool.contains(uuid);
    }

    public synchronized void enqueuePendingRequest(long requestId, String fromName, boolean randomPoolInvite) {
        // A request id that is already queued is ignored, so a resent request does not appear
        // twice.
        for (PendingRequestEntry e : pendingRequests) {
            if (e.id() == requestId) return;
        }
        pendingRequests.addLast(new PendingRequestEntry(requestId, fromName, randomPoolInvite));
    }

    /**
     * Callers peek at the head to show it and call pollPendingRequest once it is handled, which
     * keeps the order first in, first out.
     */
    public synchronized PendingRequestEntry peekPendingRequest() {
        return pendingRequests.peekFirst();
    }

    public synchronized void pollPendingRequest() {
        pendingRequests.pollFirst();
    }

    public synchronized boolean hasPendingRequest() {
        return !pendingRequests.isEmpty();
    }

    public synchronized boolean isSelfHost() {
        return selfIsHost;
    }

    public synchronized boolean isSelfOp() {
        return selfIsOp;
    }

    public synchronized boolean hasHardwareOf(UUID uuid) {
        // The local player is not stored in players, so asking about self returns false here.
        if (uuid == null) return false;
        for (ModPayloads.OnlinePlayerEntry e : players) {
            if (e.uuid().equals(uuid)) return e.hasHardware();
        }
        return false;
    }

    public synchronized void addPresetResult(String responder, boolean accepted) {
        if (responder == null || responder.isEmpty()) return;
        // Each responder is kept in only one list, and the latest answer wins. A responder who
        // rejected and then accepted ends up only in presetAccepted. Null or empty names are
        // skipped.
        presetAccepted.remove(responder);
        presetRejected.remove(responder);
        (accepted ? presetAccepted : presetRejected).add(responder);
    }

    public synchronized List<String> getPresetAccepted() {
        return new ArrayList<>(presetAccepted);
    }

    public synchronized List<String> getPresetRejected() {
        return new ArrayList<>(presetRejected);
    }

    public synchronized void clearPresetResults() {
        presetAccepted.clear();
        presetRejected.clear();
    }

    /**
     * Unlike onUnbound, this also forgets self, players, the selection, the mode, the pool,
     * requests and presets. It calls onUnbound last to clear the link fields.
     */
    public synchronized void reset() {
        players.clear();
        selfUuid = null;
        selfIsHost = false;
        selfIsOp = false;
        selectedIndex = 0;
        linkMode = ModPayloads.LinkMode.RANDOM;
        randomPool.clear();
        pendingRequests.clear();
        presetAccepted.clear();
        presetRejected.clear();
        onUnbound();
    }

    public record PendingRequestEntry(long id, String fromName, boolean randomPool) {
    }
}
