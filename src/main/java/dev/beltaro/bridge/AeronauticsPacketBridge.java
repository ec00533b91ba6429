/*
 * Filters incoming client packets down to Aeronautics/Sable custom payloads and hands them to
 * ReplayCaptureBridge for recording. There are two entry points, one for ordinary clientbound
 * packets and one for Sable's UDP wrapper. Both first require a replay mod and an
 * Aeronautics/Sable mod, then read the payload id through public no-arg methods looked up by name,
 * and keep only ids that pass looksLikeAeronauticsPacket. Static flags make each first-occurrence
 * debug message appear once for the life of the process.
 */
package dev.beltaro.bridge;

import dev.beltaro.BeltaRo;

import java.lang.reflect.Method;
import java.util.Locale;

public final class AeronauticsPacketBridge {
    private static boolean loggedFirstPacket;
    private static boolean loggedFirstUdpPacket;
    private static boolean loggedFirstUdpRawPacket;

    private AeronauticsPacketBridge() {
    }

    public static void onClientboundPacket(Object packet) {
        if (!BeltaRo.isReplayModLoaded() || !BeltaRo.isAeronauticsLoaded()) {
            return;
        }

        String packetId = customPayloadId(packet);
        if (packetId == null || !looksLikeAeronauticsPacket(packetId)) {
            return;
        }

        if (!loggedFirstPacket) {
            loggedFirstPacket = true;
            BeltaRo.LOGGER.debug("Detected Aeronautics/Sable payload for replay bridge: {}", packetId);
        }

        ReplayCaptureBridge.captureAeronauticsPayload(packetId, packet);
    }

    public static void onSableUdpPacket(Object addressedPacket) {
        if (!BeltaRo.isReplayModLoaded() || !BeltaRo.isAeronauticsLoaded()) {
            return;
        }

        // The UDP wrapper exposes its inner packet through a public packet() method; if that
        // method is missing or returns null, processing ends.
        Object packet = callNoArg(addressedPacket, "packet");
        if (packet == null) {
            return;
        }

        if (!loggedFirstUdpRawPacket) {
            loggedFirstUdpRawPacket = true;
            BeltaRo.LOGGER.debug("Sable UDP packet reached replay bridge: {}", packet.getClass().getName());
        }

        String packetId = customPayloadId(packet);
        if (packetId == null || !looksLikeAeronauticsPacket(packetId)) {
            // Unlike the clientbound path, this logs every rejected UDP packet at debug level, not
            // just the first.
            BeltaRo.LOGGER.debug(
                    "Ignoring Sable UDP packet without replay-visible id: class={}, id={}",
                    packet.getClass().getName(),
                    packetId
            );
            return;
        }

        if (!loggedFirstUdpPacket) {
            loggedFirstUdpPacket = true;
            BeltaRo.LOGGER.debug("Detected Sable UDP payload for replay bridge: {}", packetId);
        }

        ReplayCaptureBridge.captureAeronauticsPayload(packetId, packet);
    }

    private static boolean looksLikeAeronauticsPacket(String id) {
        // Matching is a case-insensitive substring test, so an id such as sable:snapshot_packet
        // passes through "sable".
        String normalized = id.toLowerCase(Locale.ROOT);
        return normalized.contains("aeronautics")
                || normalized.contains("sable")
                || normalized.contains("sublevel")
                || normalized.contains("contraption");
    }

    // Reads the payload id either from the packet itself or from its wrapped payload.
    private static String customPayloadId(Object packet) {
        // A packet whose payload() returns non-null skips its own type(), so the wrapped payload's
        // id takes precedence; otherwise the object's own type().id() is used.
        Object directType = callNoArg(packet, "payload") != null ? null : callNoArg(packet, "type");
        Object directId = directType == null ? null : callNoArg(directType, "id");
        if (directId != null) {
            return directId.toString();
        }

        Object payload = callNoArg(packet, "payload");
        if (payload == null) {
            return null;
        }

        Object type = callNoArg(payload, "type");
        Object id = type == null ? null : callNoArg(type, "id");
        return id == null ? null : id.toString();
    }

    private static Object callNoArg(Object target, String methodName) {
        try {
            // getMethod finds only public methods, including inherited ones; any failure,
            // including the NullPointerException from a null target, yields null.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
