/*
 * Tests what the mod saves into a ReplayMod recording. Each test starts a recording with a fresh
 * PacketListener and stops it afterwards, and recordedPayloads reads that listener's packets back
 * as custom payloads. Sable packets handled on the test's own thread are expected to be saved at
 * once and in handling order. Ones handled on another thread are expected to wait for the next
 * loader.tick(). Snapshots are expected to be thinned by recording.snapshotIntervalTicks. From
 * Sable's UDP channel and ReplayMod's listener, only the expected payloads should be saved, and
 * only while both mods are loaded. One ClientLevel, set as Minecraft's level in load, serves every
 * test.
 */
package dev.beltaro;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.replaymod.recording.ReplayModRecording;
import com.replaymod.recording.packet.PacketListener;

import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotInfoDualPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.ryanhcode.sable.network.udp.AddressedSableUDPPacket;
import dev.ryanhcode.sable.network.udp.handler.SableUDPChannelHandlerClient;

import host.Loader;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class RecordingTest {
    private static final ClientLevel LEVEL = new ClientLevel();
    private static final long PLOT = ChunkPos.asLong(1, 2);

    private static Loader loader;
    private PacketListener recording;

    @BeforeAll
    static void load() throws Exception {
        loader = Loader.load("replaymod", "sable");
        Minecraft.getInstance().level = LEVEL;
    }

    @BeforeEach
    void startRecording() {
        // Each test gets a new listener, so no test sees another test's packets.
        recording = ReplayModRecording.instance.getConnectionEventHandler().startRecording();
    }

    @AfterEach
    void stopRecording() {
        ReplayModRecording.instance.getConnectionEventHandler().stopRecording();
    }

    @Test
    void sablePacketsHandledOnTheClientAreRecordedInOrder() throws Exception {
        var start = new ClientboundStartTrackingSubLevelPacket(PLOT);
        var first = snapshot(1);
        var second = snapshot(2);
        var info = new ClientboundSableSnapshotInfoDualPacket(2);
        // The lambda serves as the PacketContext and hands back LEVEL.
        start.handle(() -> LEVEL);
        first.handleClient(LEVEL);
        second.handleClient(LEVEL);
        info.handleClient(LEVEL);
        // Handled on the test thread, all four are saved at once, in the order they were handled.
        assertEquals(List.of(start, first, second, info), recordedPayloads());

        var offThread = snapshot(3);
        // Handled from another thread, the snapshot is not saved yet: the count stays 4 until
        // loader.tick() runs, which appends it as the fifth payload, at index 4.
        Thread network = new Thread(() -> offThread.handleClient(LEVEL));
        network.start();
        network.join();
        assertEquals(4, recordedPayloads().size());
        loader.tick();
        assertEquals(offThread, recordedPayloads().get(4));
    }

    @Test
    void withoutARecordingNothingIsSavedOrThrown() throws Exception {
        var offThread = snapshot(4);
        Thread network = new Thread(() -> offThread.handleClient(LEVEL));
        network.start();
        network.join();
        // The off-thread snapshot is still waiting when the recording stops, so the tick that
        // would save it finds no listener; neither that nor a new snapshot without a recording may
        // throw.
        stopRecording();

        assertDoesNotThrow(() -> {
            snapshot(5).handleClient(LEVEL);
            loader.tick();
        });
        // recording still refers to the listener from startRecording, which must have received
        // nothing; the AfterEach stop then runs a second time.
        assertEquals(List.of(), recordedPayloads());
    }

    @Test
    void snapshotIntervalKeepsEveryNthSnapshotOnly() {
        // SPEC is shared by all tests, so the finally block puts the interval back to 1 even if a
        // handler throws.
        BeltaRoConfig.SPEC.set("recording.snapshotIntervalTicks", 3);
        try {
            // There are six rounds of start, snapshot and info. With an interval of 3, two of the
            // six snapshots are kept. Start and info packets are never thinned, so each appears
            // six times.
            for (int tick = 0; tick < 6; tick++) {
                new ClientboundStartTrackingSubLevelPacket(PLOT).handle(() -> LEVEL);
                snapshot(tick).handleClient(LEVEL);
                new ClientboundSableSnapshotInfoDualPacket(tick).handleClient(LEVEL);
            }
        } finally {
            BeltaRoConfig.SPEC.set("recording.snapshotIntervalTicks", 1);
        }

        // Counting by type id does not depend on which two snapshots were kept.
        List<String> ids = recordedPayloads().stream().map(payload -> payload.type().id().toString()).toList();
        assertEquals(2, Collections.frequency(ids, "sable:snapshot_packet"));
        assertEquals(6, Collections.frequency(ids, "sable:start_tracking_sub_level"));
        assertEquals(6, Collections.frequency(ids, "sable:snapshot_info_packet"));
    }

    @Test
    void udpAndReplayModListenerCaptureOnlyAeronauticsPayloads() throws Exception {
        // udp goes in through the UDP channel and listened through the listener; other goes in
        // through both and must be left out both times.
        var udp = new Payload(ResourceLocation.fromNamespaceAndPath("sable", "ship_sync"));
        var listened = new Payload(ResourceLocation.fromNamespaceAndPath("create", "contraption_sync"));
        var other = new Payload(ResourceLocation.fromNamespaceAndPath("minecraft", "brand"));
        handOver(udp, listened, other);
        assertEquals(List.of(udp, listened), recordedPayloads());

        // First with only sable loaded, then with only replaymod, the same hand-over is expected
        // to save nothing.
        for (String[] mods : List.of(new String[]{"sable"}, new String[]{"replaymod"})) {
            Loader.load(mods);
            handOver(udp, listened, other);
        }
        // After both are loaded again, the list still holds only the two payloads from the first
        // round.
        Loader.load("replaymod", "sable");
        assertEquals(List.of(udp, listened), recordedPayloads());
    }

    private void handOver(Payload udp, Payload listened, Payload other) {
        // Each call builds a new EmbeddedChannel, so writeInbound runs the UDP handler on the
        // calling thread before returning.
        EmbeddedChannel channel = new EmbeddedChannel(new SableUDPChannelHandlerClient());
        channel.writeInbound(new AddressedSableUDPPacket(udp));
        channel.writeInbound(new AddressedSableUDPPacket(other));
        recording.recordPacket(new ClientboundCustomPayloadPacket(listened));
        recording.recordPacket(new ClientboundCustomPayloadPacket(other));
    }

    private static ClientboundSableSnapshotDualPacket snapshot(int tick) {
        // The tick becomes the x position, so snapshots of different ticks are unequal records and
        // assertEquals can tell them apart.
        return new ClientboundSableSnapshotDualPacket(List.of(new ClientboundSableSnapshotDualPacket.Entry(PLOT, tick, 64, 0, 0)));
    }

    private List<CustomPacketPayload> recordedPayloads() {
        List<CustomPacketPayload> payloads = new ArrayList<>();
        // Every saved packet is cast to ClientboundCustomPayloadPacket, so a saved packet of any
        // other kind would throw ClassCastException here.
        recording.getPackets().forEach(packet -> payloads.add(((ClientboundCustomPayloadPacket) packet).payload()));
        return payloads;
    }

    /**
     * A payload whose id the test chooses freely, used to check which namespaces get saved.
     */
    public record Payload(ResourceLocation id) implements CustomPacketPayload {
        @Override
        public Type<Payload> type() {
            return new Type<>(this.id);
        }
    }
}
