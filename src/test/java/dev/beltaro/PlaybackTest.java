/*
 * Tests how playback behaves once the mod is loaded. Each test plays packets through
 * FullReplaySender, with custom payloads wrapped by play, and then checks the client state. The
 * loader is loaded once with replaymod and sable and is shared by all tests. startReplay gives
 * every test a fresh ClientLevel whose only entity is a CameraEntity, set as both Minecraft's
 * player and its camera entity. Sublevel containers and rope managers are looked up per level, so
 * they also start empty in each test. Tests that need work done on the next tick call
 * loader.tick() after playing.
 */
package dev.beltaro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.replaymod.replay.FullReplaySender;
import com.replaymod.replay.camera.CameraEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotInfoDualPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager;
import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeDataPacket;
import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeStoppedPacket;

import foundry.veil.api.network.handler.PacketContext;

import host.Loader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PlaybackTest {
    /**
     * One client singleton serves all tests: startReplay overwrites its level, player and camera
     * entity before each test, and some tests change them again partway through.
     */
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    private static Loader loader;
    private ClientLevel level;
    private CameraEntity camera;

    @BeforeAll
    static void load() throws Exception {
        loader = Loader.load("replaymod", "sable");
    }

    @BeforeEach
    void startReplay() {
        level = new ClientLevel();
        camera = new CameraEntity();
        level.addEntity(camera);
        MINECRAFT.level = level;
        MINECRAFT.player = camera;
        MINECRAFT.setCameraEntity(camera);
    }

    @Test
    void snapshotsWaitForTheirPlotWhileSnapshotInfoAppliesAtOnce() {
        // ChunkPos.asLong packs the plot (5, -7) into one long, and getSubLevel takes the two
        // coordinates apart again.
        long plot = ChunkPos.asLong(5, -7);
        play(new ClientboundSableSnapshotDualPacket(List.of(new ClientboundSableSnapshotDualPacket.Entry(plot, 40, 80, 9, 30))));
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // The snapshot names a plot that is not tracked yet, so no sublevel exists for it.
        assertNull(container.getSubLevel(5, -7));

        // Once the plot is tracked, the new sublevel is expected to carry the pose 40, 80, 9, 30
        // from the earlier snapshot, so that snapshot must have been held back and applied after
        // tracking, not dropped.
        play(new ClientboundStartTrackingSubLevelPacket(plot));
        assertArrayEquals(new double[]{40, 80, 9, 30}, container.getSubLevel(5, -7).getPose());

        // The info packet needs no tracked plot and sets the snapshot tick straight away.
        play(new ClientboundSableSnapshotInfoDualPacket(12));
        assertEquals(12, container.getSnapshotTick());
    }

    @Test
    void freezePlayerIsIgnoredOnlyWhileTheReplayCameraIsPresent() {
        // FreezePlayer adds the level of every handle call to its list, so handledIn shows whether
        // it ran and where.
        FreezePlayer freeze = new FreezePlayer(new ArrayList<>());
        play(freeze);
        // With the replay camera as the player, the payload is not handled at all.
        assertEquals(List.of(), freeze.handledIn());

        // With a plain client player as both player and camera entity, the same payload is now
        // handled once, in the test level.
        MINECRAFT.player = new AbstractClientPlayer();
        MINECRAFT.setCameraEntity(MINECRAFT.player);
        play(freeze);
        assertEquals(List.of(level), freeze.handledIn());
    }

    @Test
    void sablePayloadsWithoutALevelAreDropped() {
        long plot = ChunkPos.asLong(-6, 2);
        // With no client level the snapshot is dropped rather than held, so after tracking, the
        // sublevel keeps its starting pose 0, 0, 0, 0 instead of 40, 80, 9, 30.
        MINECRAFT.level = null;
        play(new ClientboundSableSnapshotDualPacket(List.of(new ClientboundSableSnapshotDualPacket.Entry(plot, 40, 80, 9, 30))));

        MINECRAFT.level = level;
        play(new ClientboundStartTrackingSubLevelPacket(plot));
        assertArrayEquals(new double[]{0, 0, 0, 0}, SubLevelContainer.getContainer(level).getSubLevel(-6, 2).getPose());
    }

    @Test
    void ropePacketsChangeStrandsAndStartTrackingClearsThem() {
        UUID rope = UUID.randomUUID();
        ClientLevelRopeManager ropes = ClientLevelRopeManager.getOrCreate(level);
        // Rope data stores a strand of 6 points under the rope's id, and rope stopped removes it
        // again.
        play(new ClientboundRopeDataPacket(rope, 6));
        assertEquals(Map.of(rope, 6), ropes.getRopeStrands());
        play(new ClientboundRopeStoppedPacket(rope));
        assertEquals(Map.of(), ropes.getRopeStrands());

        play(new ClientboundRopeDataPacket(rope, 6));
        // Tracking any plot, here (8, 8), which has no link to the rope, is expected to empty all
        // of the level's rope strands.
        play(new ClientboundStartTrackingSubLevelPacket(ChunkPos.asLong(8, 8)));
        assertEquals(Map.of(), ropes.getRopeStrands());
    }

    @Test
    void farPlayerPositionIsBlockedAndTheCameraMovesToTheRecordedPlayer() {
        // The recorded player stands at 12, 70, -4 with yaw 90 and pitch 10; this is where the
        // camera should jump.
        AbstractClientPlayer recorded = new AbstractClientPlayer();
        recorded.moveTo(12, 70, -4, 90, 10);
        level.addEntity(recorded);

        // A position 2,000,000 blocks out is not applied, so the camera stays at x 0 until the
        // next tick.
        new FullReplaySender().play(List.of(new ClientboundPlayerPositionPacket(2_000_000, 80, 0)));
        assertEquals(0, camera.getX());
        // One tick later the camera has the recorded player's position and rotation, and it is
        // still the camera entity.
        loader.tick();
        assertArrayEquals(new double[]{12, 70, -4, 90, 10},
                new double[]{camera.getX(), camera.getY(), camera.getZ(), camera.getYRot(), camera.getXRot()});
        assertSame(camera, MINECRAFT.getCameraEntity());
    }

    @Test
    void cameraResetGivesUpAfterAHundredTicksWithoutARecordedPlayer() {
        // The far position starts a camera reset, but the level holds no recorded player yet.
        new FullReplaySender().play(List.of(new ClientboundPlayerPositionPacket(0, 80, -3_000_000)));
        // The loop runs tick 0 to 100 inclusive, 101 ticks in all, so the hundred ticks have
        // passed before any player appears.
        for (int tick = 0; tick <= 100; tick++) {
            loader.tick();
        }
        AbstractClientPlayer recorded = new AbstractClientPlayer();
        recorded.moveTo(12, 70, -4, 0, 0);
        level.addEntity(recorded);
        // A player added now comes too late: the reset has been given up, so the camera stays at x
        // 0.
        loader.tick();
        assertEquals(0, camera.getX());
    }

    @Test
    void replayCameraIsStrippedFromPassengers() {
        Entity vehicle = new Entity();
        Entity rider = new Entity();
        level.addEntity(vehicle);
        level.addEntity(rider);

        // As built, the packet seats both the camera and the rider on the vehicle.
        ClientboundSetPassengersPacket both = new ClientboundSetPassengersPacket(vehicle.getId(), camera.getId(), rider.getId());
        new FullReplaySender().play(List.of(both));
        // The camera's id is taken out of the packet itself, so its passenger array holds only the
        // rider and only the rider ends up riding.
        assertArrayEquals(new int[]{rider.getId()}, both.getPassengers());
        assertSame(vehicle, rider.getVehicle());
        assertNull(camera.getVehicle());

        // Had it reached the client, the camera-only packet would have replaced the rider.
        new FullReplaySender().play(List.of(new ClientboundSetPassengersPacket(vehicle.getId(), camera.getId())));
        assertSame(vehicle, rider.getVehicle());
    }

    @Test
    void replayCameraDoesNotRide() {
        Entity vehicle = new Entity();
        Entity rider = new Entity();
        // Even a forced startRiding leaves the camera without a vehicle, while a plain entity
        // rides as usual.
        camera.startRiding(vehicle, true);
        rider.startRiding(vehicle, true);
        assertNull(camera.getVehicle());
        assertSame(vehicle, rider.getVehicle());
    }

    /**
     * Custom payloads are played inside a ClientboundCustomPayloadPacket, the packet form that
     * FullReplaySender takes.
     */
    private static void play(CustomPacketPayload payload) {
        List<Packet<?>> packets = List.of(new ClientboundCustomPayloadPacket(payload));
        new FullReplaySender().play(packets);
    }

    /**
     * A payload with the id sable:freeze_player that adds the level of each handle call to the
     * given list. The test keeps one instance and reads the list after each play.
     */
    public record FreezePlayer(List<Level> handledIn) implements CustomPacketPayload {
        @Override
        public Type<FreezePlayer> type() {
            return new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "freeze_player"));
        }

        public void handle(PacketContext context) {
            this.handledIn.add(context.level());
        }
    }
}
