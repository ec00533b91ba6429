// Stand-in for ReplayMod's ConnectionEventHandler (not served): starts and stops a recording; no listener while none runs.
package com.replaymod.recording.handler;

import com.replaymod.recording.packet.PacketListener;

public class ConnectionEventHandler {
    private PacketListener packetListener;

    public PacketListener startRecording() {
        this.packetListener = new PacketListener();
        return this.packetListener;
    }

    public void stopRecording() {
        this.packetListener = null;
    }

    public PacketListener getPacketListener() {
        return this.packetListener;
    }
}
