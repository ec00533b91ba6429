// Stand-in for ReplayMod's recording module (not served): reaches the connection that is being recorded.
package com.replaymod.recording;

import com.replaymod.recording.handler.ConnectionEventHandler;

public class ReplayModRecording {
    public static ReplayModRecording instance = new ReplayModRecording();

    private final ConnectionEventHandler connectionEventHandler = new ConnectionEventHandler();

    public ConnectionEventHandler getConnectionEventHandler() {
        return this.connectionEventHandler;
    }
}
