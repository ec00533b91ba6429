// The start (not part of the mod): loads the mod as NeoForge would, with ReplayMod and Sable present, records a short
// Sable session, replays it with ReplayMod's camera, and prints what happened.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.replaymod.recording.ReplayModRecording;
import com.replaymod.recording.packet.PacketListener;
import com.replaymod.replay.FullReplaySender;
import com.replaymod.replay.camera.CameraEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotInfoDualPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager;
import dev.simulated_team.simulated.network.packets.rope.ClientboundRopeDataPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.world.level.ChunkPos;

public final class Example {
    public static void main(String[] args) throws Exception {
        Loader loader = Loader.load("replaymod", "sable");
        Minecraft minecraft = Minecraft.getInstance();

        // Recording: Sable's packets are handled on the client while ReplayMod records.
        ClientLevel level = new ClientLevel();
        minecraft.level = level;
        PacketListener recording = ReplayModRecording.instance.getConnectionEventHandler().startRecording();
        long plot = ChunkPos.asLong(3, -2);
        new ClientboundStartTrackingSubLevelPacket(plot).handle(() -> level);
        for (int tick = 1; tick <= 3; tick++) {
            new ClientboundSableSnapshotInfoDualPacket(tick).handleClient(level);
            new ClientboundSableSnapshotDualPacket(List.of(
                    new ClientboundSableSnapshotDualPacket.Entry(plot, 10.0 * tick, 64, 5, 15f * tick))).handleClient(level);
            loader.tick();
        }
        ReplayModRecording.instance.getConnectionEventHandler().stopRecording();
        for (Packet<?> packet : recording.getPackets()) {
            System.out.println("recorded " + ((ClientboundCustomPayloadPacket) packet).payload().type().id());
        }

        // Replay: a fresh level with the recorded player, and ReplayMod's camera as the client's player.
        ClientLevel replayLevel = new ClientLevel();
        AbstractClientPlayer recordedPlayer = new AbstractClientPlayer();
        recordedPlayer.moveTo(12, 70, -4, 90, 0);
        CameraEntity camera = new CameraEntity();
        replayLevel.addEntity(recordedPlayer);
        replayLevel.addEntity(camera);
        minecraft.level = replayLevel;
        minecraft.player = camera;
        List<Packet<?>> replay = new ArrayList<>(recording.getPackets());
        UUID rope = UUID.randomUUID();
        replay.add(new ClientboundCustomPayloadPacket(new ClientboundRopeDataPacket(rope, 8)));
        replay.add(new ClientboundPlayerPositionPacket(2_000_000, 80, 2_000_000));
        new FullReplaySender().play(replay);
        loader.tick();

        SubLevelContainer container = SubLevelContainer.getContainer(replayLevel);
        System.out.println("replayed sublevel (3, -2) at snapshot tick " + container.getSnapshotTick()
                + ", pose " + Arrays.toString(container.getSubLevel(3, -2).getPose()));
        System.out.println("replayed rope strands (points): " + ClientLevelRopeManager.getOrCreate(replayLevel).getRopeStrands());
        System.out.println("replay camera at (" + camera.getX() + ", " + camera.getY() + ", " + camera.getZ() + ")");
    }
}
